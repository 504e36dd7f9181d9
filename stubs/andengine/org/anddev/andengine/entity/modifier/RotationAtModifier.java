/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

/**
 * Sets the end rotation at once; AndEngine turns the entity over the duration.
 */
public class RotationAtModifier extends EntityModifier {
	private final float mToRotation;
	private final float mRotationCenterX;
	private final float mRotationCenterY;

	public RotationAtModifier(float duration, float fromRotation, float toRotation, float rotationCenterX,
			float rotationCenterY, EaseQuadOut ease) {
		super(null);
		mToRotation = toRotation;
		mRotationCenterX = rotationCenterX;
		mRotationCenterY = rotationCenterY;
	}

	@Override
	protected void applyEnd(IEntity item) {
		item.setRotationCenter(mRotationCenterX, mRotationCenterY);
		item.setRotation(mToRotation);
	}
}
