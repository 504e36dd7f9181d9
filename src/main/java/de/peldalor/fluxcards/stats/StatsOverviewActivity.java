/*
 * Turns a stats menu screen into a launcher: after the layout is inflated, each of five buttons is
 * wired so that a tap starts its own statistics activity. The mapping from button id to activity
 * class is fixed in onCreate.
 */
package de.peldalor.fluxcards.stats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.peldalor.fluxcards.R;

public class StatsOverviewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
		
		assignActivityToButton(R.id.buttonStatsDueCounts, StatsDueCountsActivity.class);
		assignActivityToButton(R.id.buttonStatsStreakCounts, StatsStreakCountsActivity.class);
		assignActivityToButton(R.id.buttonStatsCardLoad, StatsCardLoadActivity.class);
		assignActivityToButton(R.id.buttonStatsCardsKnown, StatsCardsKnownActivity.class);
		assignActivityToButton(R.id.buttonStatsCardsFlipped, StatsCardsFlippedActivity.class);
		
	}
	
	/**
	 * Looks the button up in the layout that setContentView already inflated, so this must run
	 * after that call. The class is captured by the listener and a new explicit Intent is built on
	 * every click.
	 */
	private void assignActivityToButton(int buttonId, final Class<? extends Activity> activityClass) {
		Button button = (Button)findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(StatsOverviewActivity.this, activityClass));
			}
		});
	}
	
}
