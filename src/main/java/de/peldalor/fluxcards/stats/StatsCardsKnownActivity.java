package de.peldalor.fluxcards.stats;

import android.database.Cursor;

import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.database.CardsDbAdapter;

/**
 * The number of known cards saved each time a learning session ended.
 */
public class StatsCardsKnownActivity extends StatsChartActivity {

	@Override
	protected int getHeadline() {
		return R.string.cards_known_per_day;
	}

	@Override
	protected int getInfo() {
		return R.string.stats_cards_known_per_day_info;
	}

	@Override
	protected Cursor fetchData(CardsDbAdapter dbAdapter) {
		return dbAdapter.fetchCardsKnownHistory();
	}
}
