/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class SequenceEntityModifier extends EntityModifier {
	private final IEntityModifier[] mModifiers;

	public SequenceEntityModifier(IEntityModifier... modifiers) {
		super(null);
		mModifiers = modifiers;
	}

	@Override
	protected void applyEnd(IEntity item) {
		for (IEntityModifier modifier : mModifiers) {
			modifier.onUpdate(item);
		}
	}
}
