package de.peldalor.fluxcards.stats;

import android.database.Cursor;

import de.peldalor.fluxcards.Constants;
import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.database.CardsDbAdapter;

import java.util.List;

/**
 * How many cards fall due on each of the coming days; the first bar counts the cards already due.
 * New cards have no due time and are left out.
 */
public class StatsDueCountsActivity extends StatsChartActivity {

	private static final int DAYS = 14;

	@Override
	protected int getHeadline() {
		return R.string.due_count_headline;
	}

	@Override
	protected int getInfo() {
		return R.string.stats_due_counts_info;
	}

	@Override
	protected Cursor fetchData(CardsDbAdapter dbAdapter) {
		return dbAdapter.fetchAllCardsForOverview(null);
	}

	@Override
	protected void readData(Cursor cursor, List<String> labels, List<Float> values) {
		long now = System.currentTimeMillis();
		int dueTimeColumn = cursor.getColumnIndexOrThrow("dueTime");
		while (cursor.moveToNext()) {
			if (cursor.isNull(dueTimeColumn)) {
				continue;
			}
			long dueTime = cursor.getLong(dueTimeColumn);
			int day = dueTime < now ? 0 : (int) ((dueTime - now) / Constants.MILLIS_PER_DAY) + 1;
			if (day > DAYS) {
				continue;
			}
			while (values.size() <= day) {
				labels.add(values.size() + "d");
				values.add(0f);
			}
			values.set(day, values.get(day) + 1);
		}
	}
}
