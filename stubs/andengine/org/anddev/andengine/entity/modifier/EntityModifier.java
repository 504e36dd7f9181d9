/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

/**
 * Applied at once: the listener hears of the start, the item takes the end values, then the
 * listener hears of the end.
 */
public abstract class EntityModifier implements IEntityModifier {
	private final IEntityModifierListener mListener;

	protected EntityModifier(IEntityModifierListener listener) {
		mListener = listener;
	}

	public void onUpdate(IEntity item) {
		if (mListener != null) {
			mListener.onModifierStarted(this, item);
		}
		applyEnd(item);
		if (mListener != null) {
			mListener.onModifierFinished(this, item);
		}
	}

	protected abstract void applyEnd(IEntity item);
}
