/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class DelayModifier extends EntityModifier {
	public DelayModifier(float duration) {
		super(null);
	}

	@Override
	protected void applyEnd(IEntity item) {

	}
}
