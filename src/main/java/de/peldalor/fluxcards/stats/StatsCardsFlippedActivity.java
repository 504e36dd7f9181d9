/*
 * Charts the cards-flipped history from the database with the shared bar chart, giving its own
 * headline and touch info text; rows go through the default time-and-value readData.
 */
package de.peldalor.fluxcards.stats;

import android.database.Cursor;

import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.database.CardsDbAdapter;

/**
 * The number of cards rated in each learning session.
 */
public class StatsCardsFlippedActivity extends StatsChartActivity {

	@Override
	protected int getHeadline() {
		return R.string.stats_cards_flipped_headline;
	}

	@Override
	protected int getInfo() {
		return R.string.stats_cards_flipped_info;
	}

	@Override
	protected Cursor fetchData(CardsDbAdapter dbAdapter) {
		return dbAdapter.fetchCardsFlippedHistory();
	}
}
