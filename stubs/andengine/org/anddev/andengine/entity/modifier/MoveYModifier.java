/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

public class MoveYModifier extends EntityModifier {
	private final float mToY;

	public MoveYModifier(float duration, float fromY, float toY, EaseQuadOut ease) {
		super(null);
		mToY = toY;
	}

	@Override
	protected void applyEnd(IEntity item) {
		item.setPosition(item.getX(), mToY);
	}
}
