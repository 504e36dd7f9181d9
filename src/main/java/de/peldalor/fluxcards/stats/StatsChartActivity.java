/*
 * Loads the chart data on a background task once the engine reports that loading is complete, then
 * lays out text and bar entities on the engine's layer. Subclasses choose the cursor and may
 * replace readData. show() uses the value count for the bars but reads only the first and last
 * label, so readData should add one label per value.
 */
package de.peldalor.fluxcards.stats;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import de.peldalor.fluxcards.AndEngineActivity;
import de.peldalor.fluxcards.OneTextViewActivity;
import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.database.CardsDbAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * Draws one vertical bar per value under a headline, labelled with the largest value and the first
 * and last label. By default the data is a history: rows of time (column 0) and value (column 1).
 * A touch opens the chart's info text.
 */
public abstract class StatsChartActivity extends AndEngineActivity {

	private static final float MARGIN = 15;

	/**
	 * Written only in onPostExecute on the main thread, before show() is queued.
	 */
	private final List<String> labels = new ArrayList<String>();
	private final List<Float> values = new ArrayList<Float>();

	protected abstract int getHeadline();

	protected abstract int getInfo();

	protected abstract Cursor fetchData(CardsDbAdapter dbAdapter);

	protected void readData(Cursor cursor, List<String> labels, List<Float> values) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
		while (cursor.moveToNext()) {
			labels.add(dateFormat.format(cursor.getLong(0)));
			values.add(cursor.getFloat(1));
		}
	}

	@Override
	public void onLoadComplete() {
		new LoadTask().execute();
	}

	private void show() {
		layer.detachChildren();
		float lineHeight = font.getLineHeight();
		addText(getString(getHeadline()), MARGIN, MARGIN);
		if (values.size() < 2) {
			addText(getString(R.string.not_enough_data_to_draw_something_nice_yet), MARGIN, MARGIN * 2 + lineHeight);
			return;
		}
		float max = 0;
		for (float value : values) {
			max = Math.max(max, value);
		}
		// The largest value is rounded to one decimal: 12.345 becomes round(123.45) = 123, which
		// is then 12.3.
		addText("" + Math.round(max * 10) / 10f, MARGIN, MARGIN * 2 + lineHeight);

		// With MARGIN 15, lineHeight 20 and height 800, bars run from top 85 to bottom 750, and a
		// value half of max is 1 + 0.5 * 665 = 333.5 high. If every value is zero, max stays 0 and
		// each bar is 1 high, with no division.
		float top = MARGIN * 3 + lineHeight * 2;
		float bottom = height - MARGIN * 2 - lineHeight;
		// Width 480 with 10 values gives (480 - 30) / 10 = 45 per bar. Each bar is drawn 1
		// narrower to leave a gap, but never narrower than 1.
		float barWidth = (width - 2 * MARGIN) / values.size();
		for (int i = 0; i < values.size(); i++) {
			// The extra 1 keeps a zero visible as a thin bar.
			float barHeight = 1 + (max > 0 ? values.get(i) / max * (bottom - top) : 0);
			Rectangle bar = new Rectangle(MARGIN + i * barWidth, bottom - barHeight, Math.max(1, barWidth - 1), barHeight);
			bar.setColor(0, 0.5f, 0);
			layer.attachChild(bar);
		}
		addText(labels.get(0), MARGIN, bottom + MARGIN);
		// Placed at x 0 only to learn its width, then moved so its right edge sits MARGIN from the
		// right side.
		Text last = addText(labels.get(labels.size() - 1), 0, bottom + MARGIN);
		last.setPosition(width - MARGIN - last.getWidth(), last.getY());
	}

	private Text addText(String string, float x, float y) {
		Text text = new Text(x, y, font, string);
		text.setColor(0, 0, 0);
		layer.attachChild(text);
		return text;
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		if (pSceneTouchEvent.isActionDown()) {
			Intent intent = new Intent(this, OneTextViewActivity.class);
			intent.putExtra(OneTextViewActivity.EXTRA_TEXT, getString(getInfo()));
			startActivity(intent);
			return true;
		}
		return false;
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {
		private final List<String> tempLabels = new ArrayList<String>();
		private final List<Float> tempValues = new ArrayList<Float>();

		@Override
		protected Void doInBackground(Void... args) {
			// Runs off the main thread and fills task-local lists, so the activity's lists are not
			// touched from here.
			Cursor cursor = fetchData(CardsDbAdapter.getInstance(StatsChartActivity.this));
			readData(cursor, tempLabels, tempValues);
			cursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			labels.addAll(tempLabels);
			values.addAll(tempValues);
			// The entity tree is changed on the engine's update thread.
			runOnUpdateThread(new Runnable() {
				public void run() {
					show();
				}
			});
		}
	}
}
