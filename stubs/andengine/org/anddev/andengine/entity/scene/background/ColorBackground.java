/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.scene.background;

public class ColorBackground {
	public ColorBackground(float red, float green, float blue, float alpha) {
	}
}
