/*
 * Checks CardsDbAdapter directly: set renames and deletions match whole names, id stepping stays
 * within one set, and the overview search matches set names, questions and answers while reporting
 * a due type for each card.
 */
package de.peldalor.fluxcards;

import android.database.Cursor;

import de.peldalor.fluxcards.database.CardsDbAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CardsDbAdapterTest extends AppTest {

	private CardsDbAdapter db;
	/**
	 * Taken once per instance, so every card in a test shares one reference time.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void openDb() {
		db = CardsDbAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void setsAreRenamedAndDeletedByExactName() {
		db.createCard("a", card("1", "1", null, null));
		db.createCard("ab", card("2", "2", null, null));
		db.createCard("b", card("3", "3", null, null));
		db.createCard("b", card("4", "4", null, null));

		// Only the set named exactly a is renamed; ab keeps its card, and the padded new name is
		// found again as plain c.
		db.updateCardSetName("a", " c ");
		assertEquals(1, count(db.fetchAllCardsForOverview("c")));
		assertEquals(1, count(db.fetchAllCardsForOverview("ab")));

		// An empty name array deletes nothing and returns 0; the next call returns 3, one card
		// from c plus two from b.
		assertEquals(0, db.deleteCardSets(new String[0]));
		assertEquals(3, db.deleteCardSets(new String[] {"c", "b"}));
		assertEquals(1, count(db.fetchAllCardsForOverview("ab")));
	}

	@Test
	public void idsStepWithinTheirSet() {
		long a1 = db.createCard("a", card("1", "1", null, null));
		long b1 = db.createCard("b", card("2", "2", null, null));
		long a2 = db.createCard("a", card("3", "3", null, null));

		// Stepping from a1 skips b's card between them, and each end of a set yields null rather
		// than wrapping.
		assertEquals((Long) a2, db.getNextId(a1, "a"));
		assertNull(db.getNextId(a2, "a"));
		assertEquals((Long) a1, db.getPreviousId(a2, "a"));
		assertNull(db.getPreviousId(b1, "b"));
		assertEquals((Long) a1, db.getFirstId("a"));
		assertEquals((Long) a2, db.getLastId("a"));
		assertNull(db.getLastId("none"));
	}

	@Test
	public void theOverviewSearchesAllTextsAndFlagsTheDueType() {
		db.createCard("words", card("house", "Haus", null, null));
		db.createCard("words", card("tree", "Baum", now, -1));
		db.createCard("words", card("dog", "Hund", now - Constants.MILLIS_PER_WEEK, 0));
		db.createCard("words", card("cat", "Katze", now, 3));

		// %word% matches all four through the set name, %atz% only Katze's answer, and %dog% only
		// dog's question.
		assertEquals(4, count(db.fetchAllCardsForOverview("%word%")));
		assertEquals(1, count(db.fetchAllCardsForOverview("%atz%")));
		assertEquals(1, count(db.fetchAllCardsForOverview("%dog%")));
		Cursor cursor = db.fetchAllCardsForOverview("words");
		List<String> flags = new ArrayList<String>();
		while (cursor.moveToNext()) {
			flags.add(cursor.getString(2) + "=" + cursor.getInt(cursor.getColumnIndexOrThrow("dueType")));
		}
		cursor.close();
		// Rows come back sorted by question text, not in insertion order; cat with streak 3 seen
		// now has due type 10, dog with streak 0 a week old 2, house without a streak 4, and tree
		// with streak -1 1.
		assertEquals("[cat=10, dog=2, house=4, tree=1]", flags.toString());
	}
}
