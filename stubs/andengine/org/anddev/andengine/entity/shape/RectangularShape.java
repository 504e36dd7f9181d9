/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.shape;

import org.anddev.andengine.entity.Entity;

public class RectangularShape extends Entity {
	protected float mWidth;
	protected float mHeight;

	public RectangularShape(float x, float y, float width, float height) {
		super(x, y);
		mWidth = width;
		mHeight = height;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public float getWidthScaled() {
		return mWidth * getScale();
	}

	public float getHeightScaled() {
		return mHeight * getScale();
	}

	public void setSize(float width, float height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Whether the scene point lies on the shape as scaled about its scale centre (the top edge
	 * stays in place).
	 */
	public boolean contains(float x, float y) {
		float left = getSceneX() + mScaleCenterX * (1 - getScale());
		float top = getSceneY();
		return x >= left && x < left + getWidthScaled() && y >= top && y < top + getHeightScaled();
	}
}
