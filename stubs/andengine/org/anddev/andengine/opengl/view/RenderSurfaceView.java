/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.opengl.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.anddev.andengine.engine.Engine;

/**
 * A plain View in place of the GL surface; it draws nothing and hands touches to the engine.
 */
public class RenderSurfaceView extends View {
	private Engine mEngine;

	public RenderSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(Engine engine) {
		mEngine = engine;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mEngine != null && mEngine.onTouch(event);
	}
}
