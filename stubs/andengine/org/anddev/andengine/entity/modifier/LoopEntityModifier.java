/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class LoopEntityModifier extends EntityModifier {
	private final IEntityModifier mModifier;

	/**
	 * A loop would never end; it is applied once.
	 */
	public LoopEntityModifier(IEntityModifier modifier) {
		super(null);
		mModifier = modifier;
	}

	@Override
	protected void applyEnd(IEntity item) {
		mModifier.onUpdate(item);
	}
}
