/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class MoveXModifier extends EntityModifier {
	private final float mToX;

	public MoveXModifier(float duration, float fromX, float toX) {
		super(null);
		mToX = toX;
	}

	@Override
	protected void applyEnd(IEntity item) {
		item.setPosition(mToX, item.getY());
	}
}
