/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.engine.options;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;

public class EngineOptions {
	public enum ScreenOrientation {
		LANDSCAPE, PORTRAIT
	}

	public EngineOptions(boolean fullscreen, ScreenOrientation screenOrientation,
			RatioResolutionPolicy resolutionPolicy, Camera camera) {
	}
}
