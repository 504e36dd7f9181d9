/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.engine.camera;

public class Camera {
	public Camera(float x, float y, float width, float height) {
	}
}
