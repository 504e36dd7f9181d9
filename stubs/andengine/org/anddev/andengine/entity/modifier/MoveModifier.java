/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

/**
 * Jumps to the end position at once; AndEngine animates it over the duration.
 */
public class MoveModifier extends EntityModifier {
	private final float mToX;
	private final float mToY;

	public MoveModifier(float duration, float fromX, float toX, float fromY, float toY, EaseQuadOut ease) {
		this(duration, fromX, toX, fromY, toY, null, ease);
	}

	public MoveModifier(float duration, float fromX, float toX, float fromY, float toY,
			IEntityModifierListener listener, EaseQuadOut ease) {
		super(listener);
		mToX = toX;
		mToY = toY;
	}

	@Override
	protected void applyEnd(IEntity item) {
		item.setPosition(mToX, mToY);
	}
}
