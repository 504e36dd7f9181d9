/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy {
	public RatioResolutionPolicy(float width, float height) {
	}
}
