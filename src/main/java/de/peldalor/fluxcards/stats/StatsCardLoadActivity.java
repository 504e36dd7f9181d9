package de.peldalor.fluxcards.stats;

import android.database.Cursor;

import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.database.CardsDbAdapter;

/**
 * The daily card load saved each time a learning session ended.
 */
public class StatsCardLoadActivity extends StatsChartActivity {

	@Override
	protected int getHeadline() {
		return R.string.daily_card_load;
	}

	@Override
	protected int getInfo() {
		return R.string.stats_cards_due_per_day_info;
	}

	@Override
	protected Cursor fetchData(CardsDbAdapter dbAdapter) {
		return dbAdapter.fetchCardLoadHistory();
	}
}
