/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.util.modifier;

public interface IModifier<T> {
	/**
	 * Brings the item to the state this modifier ends in.
	 */
	void onUpdate(T item);
}
