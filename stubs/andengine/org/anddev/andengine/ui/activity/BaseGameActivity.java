/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.view.RenderSurfaceView;

/**
 * Loads the game once, after the activity's own onResume has finished (onPostResume), and runs
 * update-thread runnables on the main looper once the scene is loaded.
 */
public abstract class BaseGameActivity extends Activity {
	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;
	private boolean mGameLoaded;
	private final Handler mUpdateHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> mPendingRunnables = new ArrayList<Runnable>();

	public abstract Engine onLoadEngine();

	public abstract void onLoadResources();

	public abstract Scene onLoadScene();

	public abstract void onLoadComplete();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEngine = onLoadEngine();
		onSetContentView();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (!mGameLoaded) {
			onLoadResources();
			mEngine.setScene(onLoadScene());
			onLoadComplete();
			mGameLoaded = true;
			for (Runnable runnable : mPendingRunnables) {
				mUpdateHandler.post(runnable);
			}
			mPendingRunnables.clear();
		}
	}

	/**
	 * AndEngine hands these runnables to its own update thread, not to the main looper as here.
	 */
	public void runOnUpdateThread(Runnable runnable) {
		if (mGameLoaded) {
			mUpdateHandler.post(runnable);
		} else {
			mPendingRunnables.add(runnable);
		}
	}

	public Engine getEngine() {
		return mEngine;
	}

	protected void onSetContentView() {
		mRenderSurfaceView = new RenderSurfaceView(this);
		mRenderSurfaceView.setRenderer(mEngine);
		setContentView(mRenderSurfaceView, createSurfaceViewLayoutParams());
	}

	protected FrameLayout.LayoutParams createSurfaceViewLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}
}
