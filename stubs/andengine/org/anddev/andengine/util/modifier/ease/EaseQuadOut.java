/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.util.modifier.ease;

/**
 * Modifiers jump to their end, so the easing curve is never evaluated.
 */
public class EaseQuadOut {
	private static final EaseQuadOut INSTANCE = new EaseQuadOut();

	public static EaseQuadOut getInstance() {
		return INSTANCE;
	}
}
