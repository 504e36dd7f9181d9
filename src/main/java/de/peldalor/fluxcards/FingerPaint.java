/*
 * Shows a finger drawing page and, when the activity finishes, hands the drawing back as a PNG
 * file Uri. The inner view keeps a white off-screen bitmap: each finished stroke is painted into
 * it, and the stroke in progress is only drawn over it on screen. finish() reads the view's drawn
 * flag and bitmap, so it relies on the view having been sized first.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draw with a finger on a white page. Leaving with a drawing saves it as PNG in
 * Constants.CACHE_PATH_TMP and returns its Uri; leaving without one cancels.
 */
public class FingerPaint extends Activity {

	private DoodleView doodleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doodleView = new DoodleView(this);
		setContentView(doodleView);
	}

	@Override
	public void finish() {
		// Set first, so a page with no finished stroke, or a save that throws, ends as cancelled.
		setResult(RESULT_CANCELED);
		if (doodleView.drawn) {
			try {
				// PNG is lossless, so the quality of 100 has no effect.
				File file = new File(Constants.CACHE_PATH_TMP, Tools.md5() + ".png");
				FileOutputStream out = new FileOutputStream(file);
				doodleView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			} catch (Exception e) {
				Log.e("FluxCards", "FingerPaint.finish: could not save the drawing", e);
			}
		}
		super.finish();
	}

	private static class DoodleView extends View {
		private final Paint paint = new Paint();
		private final Path path = new Path();
		private Bitmap bitmap;
		private Canvas canvas;
		private boolean drawn = false;

		public DoodleView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(8);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A new size gives a new blank white bitmap, so earlier strokes are dropped and drawn
			// goes back to false.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			drawn = false;
		}

		@Override
		protected void onDraw(Canvas viewCanvas) {
			// Finished strokes come first and the live path goes on top, so a stroke shows before
			// the finger lifts.
			viewCanvas.drawBitmap(bitmap, 0, 0, null);
			viewCanvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(event.getX(), event.getY());
				// On lift the stroke is painted into the bitmap and the path cleared. Only then
				// does the page count as drawn, so a touch that never lifts leaves it undrawn.
				canvas.drawPath(path, paint);
				path.reset();
				drawn = true;
				break;
			}
			invalidate();
			return true;
		}
	}
}
