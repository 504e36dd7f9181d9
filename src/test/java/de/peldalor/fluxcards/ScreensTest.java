/*
 * Opens the statistics charts, the FAQ, the options and the main screen's premium key through
 * Robolectric and checks what each shows. Charts are AndEngine activities whose drawing is read
 * back from their layer's children, texts by content and rectangles as bar. Several expectations
 * count the six example cards, which the first-start test checks.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.stats.StatsCardLoadActivity;
import de.peldalor.fluxcards.stats.StatsCardsFlippedActivity;
import de.peldalor.fluxcards.stats.StatsCardsKnownActivity;
import de.peldalor.fluxcards.stats.StatsDueCountsActivity;
import de.peldalor.fluxcards.stats.StatsOverviewActivity;
import de.peldalor.fluxcards.stats.StatsStreakCountsActivity;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.text.Text;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

	/**
	 * Sets up the chart and settles pending work before drawn reads its layer.
	 */
	private AndEngineActivity chart(Class<? extends AndEngineActivity> type) {
		AndEngineActivity chart = Robolectric.buildActivity(type).setup().get();
		settle();
		return chart;
	}

	/** The texts on the chart's layer, and "bar" for each bar. */
	private static List<String> drawn(AndEngineActivity chart) throws Exception {
		// Children are read in drawing order; anything that is neither Text nor Rectangle shows as
		// ? and so breaks an exact list comparison.
		Entity layer = (Entity) field(chart, "layer");
		List<String> drawn = new ArrayList<String>();
		for (int i = 0; i < layer.getChildCount(); i++) {
			Object child = layer.getChild(i);
			drawn.add(child instanceof Text ? ((Text) child).getText() : child instanceof Rectangle ? "bar" : "?");
		}
		return drawn;
	}

	@Test
	public void theChartsShowTheirDataAndExplainThemselves() throws Exception {
		Activity overview = Robolectric.buildActivity(StatsOverviewActivity.class).setup().get();
		int[] buttons = {R.id.buttonStatsDueCounts, R.id.buttonStatsStreakCounts, R.id.buttonStatsCardLoad,
				R.id.buttonStatsCardsKnown, R.id.buttonStatsCardsFlipped};
		Class<?>[] charts = {StatsDueCountsActivity.class, StatsStreakCountsActivity.class, StatsCardLoadActivity.class,
				StatsCardsKnownActivity.class, StatsCardsFlippedActivity.class};
		// Each overview button must start its chart, paired by index; each click's intent is
		// consumed before the next click.
		for (int i = 0; i < buttons.length; i++) {
			overview.findViewById(buttons[i]).performClick();
			assertEquals(charts[i].getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		}

		// The streak chart counts the six example cards as new.
		assertTrue(drawn(chart(StatsStreakCountsActivity.class)).contains("New: 6"));
		// With nothing to plot, the flipped chart draws only its title and the not-enough-data
		// line.
		assertEquals("[Cards flipped per session, Not enough data to draw something nice yet.]",
				drawn(chart(StatsCardsFlippedActivity.class)).toString());

		CardsDbAdapter db = CardsDbAdapter.getInstance(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		db.createCard("words", card("due now", "a", now, -1));
		db.createCard("words", card("due in two days", "a", now - 12 * 60 * 60 * 1000, 2));
		List<String> due = drawn(chart(StatsDueCountsActivity.class));
		// The due chart draws its title, the top value 1.0, three bars and the day labels 0d and
		// 2d for the two added cards.
		assertEquals("[Cards due per day, 1.0, bar, bar, bar, 0d, 2d]", due.toString());

		// Each quitlearning broadcast is settled before the next; the known chart must then draw
		// two bars, since the first-to-last bar index span plus one must equal 2.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("de.peldalor.fluxcards.quitlearning"));
		settle();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("de.peldalor.fluxcards.quitlearning"));
		settle();
		AndEngineActivity known = chart(StatsCardsKnownActivity.class);
		List<String> history = drawn(known);
		assertEquals("Cards known", history.get(0));
		assertEquals(2, history.lastIndexOf("bar") - history.indexOf("bar") + 1);

		View page = known.getWindow().getDecorView();
		// A touch at 50,50 on the chart starts an explanation screen, whose intent is built into
		// OneTextViewActivity here.
		touch(page, MotionEvent.ACTION_DOWN, 50, 50);
		Intent info = shadowOf(known).getNextStartedActivity();
		Activity text = Robolectric.buildActivity(OneTextViewActivity.class, info).setup().get();
		assertTrue(((TextView) text.findViewById(R.id.the_text_view)).getText().toString().startsWith("How many cards you know"));
	}

	@Test
	public void theFaqShowsEveryQuestionInBoldWithItsAnswer() {
		Activity faq = Robolectric.buildActivity(InfoActivity.class).setup().get();
		Spanned text = (Spanned) ((TextView) faq.findViewById(R.id.the_text_view)).getText();
		String[] questions = faq.getResources().getStringArray(R.array.faq_questions);
		String[] answers = faq.getResources().getStringArray(R.array.faq_answers);
		for (int i = 0; i < questions.length; i++) {
			int at = text.toString().indexOf(questions[i]);
			// The span is looked up at the question's first character; bold[0] throws if no style
			// span covers it.
			StyleSpan[] bold = text.getSpans(at, at + 1, StyleSpan.class);
			assertEquals(Typeface.BOLD, bold[0].getStyle());
			// Each answer must appear somewhere after its question.
			assertTrue(text.toString().indexOf(answers[i]) > at);
		}
	}

	@Test
	public void theOptionsShowEverySettingAndTheScreensReadThem() throws Exception {
		FluxCardsActivity main = Robolectric.buildActivity(FluxCardsActivity.class).setup().get();
		main.findViewById(R.id.optionsMenu).performClick();
		Intent options = shadowOf(main).getNextStartedActivity();
		PreferenceActivity preferences = (PreferenceActivity) Robolectric.buildActivity(
				LearningPreferencesActivity.class, options).setup().get();
		for (String key : new String[] {"font_size", "font_texture_size", "back_percentage", "orientation",
				"checkbox_align_left", "checkbox_show_eyes", "checkbox_show_options_cards_learned",
				"checkbox_show_options_card_set", "checkbox_get_server_messages"}) {
			// Every listed key must exist on the preference screen; the key doubles as the failure
			// message.
			assertNotNull(key, preferences.findPreference(key));
		}

		// font_size is stored as a string; after commit a new chart reads it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("font_size", "15").commit();
		AndEngineActivity chart = chart(StatsCardLoadActivity.class);
		// The font size is 15 scaled by screen density and truncated, e.g. a density of 1.5 gives
		// 22.
		assertEquals((int) (15 * (Float) field(chart, "density")), field(chart, "fontSize"));

		// The learn screen is started on the example set, passed as a one-element array under
		// cardSet.
		Intent intent = new Intent(main, CardLearnActivity.class).putExtra("cardSet", new String[] {"examples 6"});
		CardLearnActivity learn = Robolectric.buildActivity(CardLearnActivity.class, intent).setup().get();
		// The menu key on the learn screen opens the same preferences screen as the main screen's
		// options button.
		learn.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(LearningPreferencesActivity.class.getName(),
				shadowOf(learn).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePremiumKeyButtonOpensTheKeysStorePage() {
		FluxCardsActivity main = Robolectric.buildActivity(FluxCardsActivity.class).setup().get();
		main.findViewById(R.id.premiumKey).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		// The premium key button opens a store details link as a plain view intent.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.flashcards.premiumkey", store.getDataString());
	}

	@Test
	public void theFirstStartCreatesTheExampleSetOfNewCards() {
		Cursor cursor = CardsDbAdapter.getInstance(RuntimeEnvironment.getApplication()).fetchAllCardsForOverview("examples 6");
		assertEquals(6, cursor.getCount());
		while (cursor.moveToNext()) {
			// Any non-null streak maps to learned so that a failure names the problem; all six
			// example cards must still be new.
			assertNull(cursor.isNull(cursor.getColumnIndexOrThrow("streak")) ? null : "learned");
		}
		cursor.close();
	}

	@Test
	public void streakTextsFollowTheDueInterval() {
		// Streaks -1 and 0 share the shortest interval label, 12h.
		assertEquals("12h", Tools.getStreakText(-1));
		assertEquals("12h", Tools.getStreakText(0));
		assertEquals("2w", Tools.getStreakText(5));
		assertEquals("1.4a", Tools.getStreakText(10));
		// Streak 14 gets a smiley instead of an interval.
		assertEquals(":)", Tools.getStreakText(14));
	}
}
