/*
 * Checks the Teacher's scheduling rules: the Teacher is fed cards from CardsDbAdapter, and each
 * object it passes to its observers is collected in events, from which the tests read the shown
 * card, the stats and premium requests. Ratings go through setCardState, and stored streaks are
 * read back from the database. Card's due time and state rules and the order of fetchHotCards are
 * checked without the Teacher.
 */
package de.peldalor.fluxcards;

import android.database.Cursor;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.event.NewCardChosenEvent;
import de.peldalor.fluxcards.event.PremiumRequiredEvent;
import de.peldalor.fluxcards.event.StatsChangedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LearningRulesTest extends AppTest {

	private static final long HOUR = 60 * 60 * 1000;

	private CardsDbAdapter db;
	private final Teacher teacher = Teacher.getInstance();
	private final List<Object> events = new ArrayList<Object>();
	private final long now = System.currentTimeMillis();

	@Before
	public void listen() {
		db = CardsDbAdapter.getInstance(RuntimeEnvironment.getApplication());
		// The teacher is initialised with this test's adapter before any learning or cramming
		// starts.
		teacher.init(db);
		teacher.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				events.add(data);
			}
		});
	}

	/**
	 * Scans events from the newest back, so it returns the question of the card shown last, or
	 * null when no card has been chosen yet.
	 */
	private String shownQuestion() {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i) instanceof NewCardChosenEvent) {
				return ((NewCardChosenEvent) events.get(i)).getCard().getQuestion().getText();
			}
		}
		return null;
	}

	/**
	 * The cursor is read without being moved, so fetchCard must return it already on the card's
	 * row.
	 */
	private int storedStreak(long id) {
		Cursor cursor = db.fetchCard(id);
		int streak = cursor.getInt(cursor.getColumnIndexOrThrow("streak"));
		cursor.close();
		return streak;
	}

	@Test
	public void anUnknownCardComesBackCloserEachTime() {
		for (int i = 0; i < 20; i++) {
			db.createCard("words", card("q" + i, "a" + i, null, null));
		}
		teacher.initLearning(new String[] {"words"});
		settle();
		List<Integer> gaps = new ArrayList<Integer>();
		// Counts the cards rated since q0 was last rated UNKNOWN; when q0 shows again that count
		// becomes one gap.
		int sinceUnknown = 0;
		// At most 16 ratings, stopping once two gaps are known; q0 must be the first card shown,
		// since a rating of 0 records no gap, and with fewer than two gaps gaps.get throws.
		for (int rating = 0; rating < 16 && gaps.size() < 2; rating++) {
			if ("q0".equals(shownQuestion())) {
				if (rating > 0) {
					gaps.add(sinceUnknown);
				}
				sinceUnknown = 0;
				teacher.setCardState(Card.State.UNKNOWN);
			} else {
				sinceUnknown++;
				teacher.setCardState(Card.State.KNOWN);
			}
		}
		// The first return comes after 7 other cards and the second after 6, so the unknown card
		// returns sooner each time.
		assertEquals(7, (int) gaps.get(0));
		assertEquals(6, (int) gaps.get(1));
	}

	@Test
	public void withoutPremiumTheStreakStopsAtFiveAndPremiumIsAsked() {
		// Streak 5, last seen 400 days ago, so the card is due; rating it KNOWN leaves the stored
		// streak at 5.
		long id = db.createCard("words", card("q", "a", now - 400 * 24 * HOUR, 5));
		teacher.initLearning(new String[] {"words"});
		settle();
		teacher.setCardState(Card.State.KNOWN);
		settle();
		assertEquals(5, storedStreak(id));
		// The premium request is the third event from the end, so two more events follow it.
		assertTrue(events.get(events.size() - 3) instanceof PremiumRequiredEvent);
	}

	@Test
	public void crammingKeepsTheStreak() {
		long id = db.createCard("words", card("q", "a", now, 2));
		teacher.initCramming(new String[] {"words"}, Long.MAX_VALUE);
		settle();
		// The card is shown although it was seen just now with streak 2.
		assertEquals("q", shownQuestion());
		teacher.setCardState(Card.State.KNOWN);
		settle();
		// A KNOWN rating while cramming leaves streak 2 unchanged.
		assertEquals(2, storedStreak(id));
	}

	@Test
	public void newCardsAreCountedAsNew() {
		db.createCard("words", card("q", "a", null, null));
		db.createCard("words", card("r", "b", now, 4));
		teacher.initLearning(new String[] {"words"});
		settle();
		StatsChangedEvent stats = null;
		// The last StatsChangedEvent wins; if none arrived, stats stays null and the asserts
		// throw.
		for (Object event : events) {
			if (event instanceof StatsChangedEvent) {
				stats = (StatsChangedEvent) event;
			}
		}
		// q, without a streak, counts as new; r, with streak 4 and seen just now, counts as known.
		assertEquals(1, stats.getNewCards());
		assertEquals(1, stats.getKnownCards());
	}

	@Test
	public void dueTimeAndStateFollowTheStreak() {
		// Streak 3 gives a gap of 4 days: 1000 + 345,600,000 ms.
		assertEquals(1000 + 4 * 24 * HOUR, Card.getDueTime(1000, 3));
		assertEquals(Card.State.NEW, card("q", "a", null, null).getState(now));
		assertEquals(Card.State.UNKNOWN, card("q", "a", now, -1).getState(now));
		// Streak 0 falls due between 11 and 13 hours after the card was last seen, so 13 hours ago
		// is DUE and 11 hours ago is still KNOWN.
		assertEquals(Card.State.DUE, card("q", "a", now - 13 * HOUR, 0).getState(now));
		assertEquals(Card.State.KNOWN, card("q", "a", now - 11 * HOUR, 0).getState(now));
	}

	@Test
	public void hotCardsAreOverdueThenDueThenNewThenKnownFromTheGivenSets() {
		db.createCard("words", card("known", "a", now, 3));
		db.createCard("words", card("new", "a", null, null));
		db.createCard("words", card("due", "a", now - 2 * 24 * HOUR, 0));
		db.createCard("words", card("overdue", "a", now, -1));
		db.createCard("other", card("elsewhere", "a", null, null));

		Cursor cursor = db.fetchHotCards(new String[] {"words"}, now);
		List<String> order = new ArrayList<String>();
		while (cursor.moveToNext()) {
			order.add(cursor.getString(2));
		}
		cursor.close();
		// Streak -1 comes first, then streak 0 seen two days ago, then the card without a streak,
		// then streak 3 seen now; the card in other is left out.
		assertEquals("[overdue, due, new, known]", order.toString());

		// An empty set array selects every card: the six example cards plus the five created here.
		assertEquals(6 + 5, count(db.fetchHotCards(new String[0], now)));
	}
}
