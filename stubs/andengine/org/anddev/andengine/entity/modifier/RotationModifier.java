/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class RotationModifier extends EntityModifier {
	private final float mToRotation;

	public RotationModifier(float duration, float fromRotation, float toRotation) {
		super(null);
		mToRotation = toRotation;
	}

	@Override
	protected void applyEnd(IEntity item) {
		item.setRotation(mToRotation);
	}
}
