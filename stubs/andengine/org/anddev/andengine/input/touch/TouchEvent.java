/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.input.touch;

import android.view.MotionEvent;

public class TouchEvent {
	private final float mX;
	private final float mY;
	private final int mAction;
	private final MotionEvent mMotionEvent;

	public TouchEvent(float x, float y, int action, MotionEvent motionEvent) {
		mX = x;
		mY = y;
		mAction = action;
		mMotionEvent = motionEvent;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public int getAction() {
		return mAction;
	}

	public boolean isActionDown() {
		return mAction == MotionEvent.ACTION_DOWN;
	}

	public MotionEvent getMotionEvent() {
		return mMotionEvent;
	}
}
