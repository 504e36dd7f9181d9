/*
 * Draws a horizontal bar chart of how many cards sit at each streak length, using an AndEngine
 * scene. onSetContentView builds the render surface and triggers a first render. onLoadComplete
 * starts InitCardsTask, which reads (streak length, card count) rows from the card database in the
 * background and copies them into streakCounts and maxStreak on the UI thread before rendering
 * again. Each render clears the layer and stacks one text label plus coloured bar per line, with
 * bars scaled so the largest count spans the free width. Touching the scene opens a text screen
 * explaining the chart.
 */
package de.peldalor.fluxcards.stats;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import de.peldalor.fluxcards.AndEngineActivity;
import de.peldalor.fluxcards.OneTextViewActivity;
import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.Tools;
import de.peldalor.fluxcards.database.CardsDbAdapter;

import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.view.RenderSurfaceView;

public class StatsStreakCountsActivity extends AndEngineActivity {

	// ===========================================================
	// Constants
	// ===========================================================
	
	private final int NEW_CARD_STREAK = -42;
	/**
	 * Serves as the left offset of labels, the spacing subtracted from the bar area, and the
	 * vertical gap between lines.
	 */
	private static final float MARGIN = 15;
	
	// ===========================================================
	// Fields
	// ===========================================================

	private final SparseIntArray streakCounts = new SparseIntArray();

	/**
	 * Horizontal length per card, so a bar for n cards is 1 + n * cardWidth long.
	 */
	private float cardWidth;

	private float labelWidth;

	private int maxStreak;
	
	/**
	 * Count of lines already placed, which fixes the y position of the next one.
	 */
	int lineCount;
	private float lineHeight;
	
	// ===========================================================
	// Lifecycle
	// ===========================================================
	
	@Override
	public void onLoadComplete() {
		// With nothing loaded yet, render only clears the layer because show returns early; the
		// database is queried again on every load completion either way.
		if (streakCounts.size() == 0) render(); //render missing text and start loading
		
		new InitCardsTask().execute();
	}
	
	@Override
	protected void onSetContentView() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		// Only the screen size and the 95% line limit are set here; the bars use the full width.
		maxLineLength = 0.95f * width;
		height = display.getHeight();
		final FrameLayout frameLayout = new FrameLayout(this);
		final FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(
				width, height);

		mRenderSurfaceView = new RenderSurfaceView(this);
		mRenderSurfaceView.setRenderer(mEngine);

		final FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) super.createSurfaceViewLayoutParams());

		frameLayout.addView(mRenderSurfaceView, surfaceViewLayoutParams);

		this.setContentView(frameLayout, frameLayoutLayoutParams);
		
		render();
	}	
	
	// ===========================================================
	// Show
	// ===========================================================
	
	private void render() {
		// Detaching and re-adding children happens on the engine's update thread so the scene is
		// not changed while it is being updated.
		runOnUpdateThread(new Runnable() {			
			public void run() {
				layer.detachChildren();
				show();
			}
		});
	}	
	
	protected void show() {
		if (streakCounts.size() == 0) {
			Log.w("FluxCards", "StatsStreakCountsActivity.show: nothing to show");
			return;
		}
		// Reset so the first line starts at y = MARGIN.
		lineCount = 0;
		measure();
		if(streakCounts.size()>0){
			String headlineText = getString(R.string.streak_count_headline);
			addLine(headlineText, 0, 0, 0.5f, MARGIN);
		} else {
			String text = getString(R.string.streak_count_headline_failed);
			addLine(text, 1, 0, 0, MARGIN);
		}
		
		// SparseIntArray.get returns 0 for a missing key, so 0 means there is no row for new
		// cards.
		int unknownCards = this.streakCounts.get(NEW_CARD_STREAK);
		if(unknownCards!=0) addLine(NEW_CARD_STREAK, getString(R.string.unknown_card)+": ", Color.BLUE);
		
		// A -1 line appears only when cards have that streak.
		if(streakCounts.get(-1)!=0) addLine(-1, "-1: ", Color.RED);
		
		for (int i = 0; i <= maxStreak; i++) {
			addLine(i, Tools.getStreakText(i)+": ", Color.GRAY);
		}
		
	}

	/**
	 * Example: width 480, labelWidth 100, MARGIN 15 leave 350; with a largest count of 70,
	 * cardWidth is 5, so that bar is 351 long.
	 */
	private void measure() {
		int maxCount=0;
		for(int index=0; index<streakCounts.size(); index++){
			int i = streakCounts.keyAt(index);
			maxCount = Math.max(maxCount, streakCounts.get(i));	
		}
		lineHeight = font.getLineHeight();
		// Bars start at MARGIN + labelWidth, measured from a fixed sample string rather than the
		// actual labels.
		labelWidth= font.getStringWidth("New: 9999");
		cardWidth =  (width - labelWidth - 2*MARGIN) / maxCount;
	}

	private void addLine(int i, String string, int color) {
		int cards = this.streakCounts.get(i);
		String text = string+cards;
		// Each channel 0..255 is divided by 256, e.g. 255 becomes about 0.996.
		float r = Color.red(color) / 256.0f;
		float g = Color.green(color) / 256.0f;
		float b = Color.blue(color) / 256.0f;
		// Example: lineCount 2 and lineHeight 20 give y = 15 + 2 * 35 = 85.
		float y = MARGIN  + lineCount * (lineHeight + MARGIN);
		addLine(text, r, g, b, y);
		// bar length proportional to the number of cards
		float width = 1 +  cardWidth*cards;
		// The +1 above keeps a zero-count bar one unit wide; the local width hides the screen
		// width field.
		Rectangle rect = new Rectangle (MARGIN+labelWidth, y,  width, lineHeight);
		rect.setColor(r, g, b);
		layer.attachChild(rect );
	}

	private void addLine(String text, float r, float g, float b, float y) {
		Text textE = new Text(MARGIN, y, font, text);
		textE.setColor(r, g, b);
		layer.attachChild(textE);
		// Every text line, including the headline, advances the layout.
		lineCount++;
	}
	
	// ===========================================================
	// Intent
	// ===========================================================
	
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		boolean touched = false;

		// Only the down event opens the info screen, so one touch starts it once; returning true
		// consumes it.
		if (pSceneTouchEvent.isActionDown()) {
			touched = true;
			final String text = getString(R.string.stats_streak_counts_info);

			// start intent
			Intent myIntent = new Intent(StatsStreakCountsActivity.this,
					OneTextViewActivity.class);
			myIntent.putExtra(OneTextViewActivity.EXTRA_TEXT, text);
			startActivity(myIntent);
		}
		return touched;
	}
	
	// ===========================================================
	// Async Task
	// ===========================================================
	
	private class InitCardsTask extends AsyncTask<Void, Void, Void> {
		
		private SparseIntArray tempCards;

		/**
		 * Cleared by onCancelled so the read loop stops between rows.
		 */
		private boolean running=true;

		@Override
		protected Void doInBackground(Void... args) {

			// Results go into a private array; streakCounts is replaced only in onPostExecute,
			// which runs on the UI thread.
			tempCards = new SparseIntArray();
			
			final CardsDbAdapter dbAdapter = CardsDbAdapter
					.getInstance(StatsStreakCountsActivity.this);
			final Cursor streakLengthsCursor = dbAdapter.fetchAllStreakLengths();
			while (running && streakLengthsCursor != null
					&& !streakLengthsCursor.isClosed()
					&& streakLengthsCursor.moveToNext()) {
				// A NULL streak length marks new cards and is stored under the NEW_CARD_STREAK
				// key; put overwrites, so a later row for the same length wins.
				Integer streakLength = streakLengthsCursor.isNull(0) ? null : streakLengthsCursor.getInt(0);
				int cardCount = streakLengthsCursor.getInt(1);
				if(streakLength==null) tempCards.put(NEW_CARD_STREAK, cardCount);
				else tempCards.put(streakLength, cardCount);
			}
			streakLengthsCursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Starting at -2 means that, with only the new-card or -1 keys present, the
			// 0..maxStreak loop draws nothing.
			maxStreak = -2;
			streakCounts.clear();
			for(int i=0; i<tempCards.size(); i++){
				int key = tempCards.keyAt(i);
				int value = tempCards.valueAt(i);
				streakCounts.put(key, value);
				maxStreak = Math.max(maxStreak, key);
			}
			render();
		}

		@Override
		protected void onCancelled() {
			running = false;
			super.onCancelled();
		}
	}

}
