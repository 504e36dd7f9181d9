/*
 * Exercises the learning screen end to end: choosing sets from the main screen, rating cards by
 * touch and by watch broadcast, the cramming offer when nothing is due, and the histories saved on
 * pause. The screen is an engine activity, so tests read its private fields, such as questionText,
 * width and height, through field() and dispatch raw touches at screen positions. learn() builds
 * the activity for the given sets and settles it, so the first card is already shown when a test
 * starts asserting.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;

import java.io.InputStream;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.anddev.andengine.entity.text.ChangeableText;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardLearnActivityTest extends AppTest {

	private CardsDbAdapter db;

	@Before
	public void openDb() {
		db = CardsDbAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	private ActivityController<CardLearnActivity> learn(String... sets) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardLearnActivity.class);
		// Passed as a String array, so several sets can be learned together.
		intent.putExtra("cardSet", sets);
		ActivityController<CardLearnActivity> controller = Robolectric.buildActivity(CardLearnActivity.class, intent).setup();
		settle();
		return controller;
	}

	private static void tap(CardLearnActivity activity, float x, float y) {
		View view = activity.getWindow().getDecorView();
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void theLearnButtonOffersTheLastSetsAndStartsLearningThem() {
		db.createCard("words", card("house", "Haus", null, null));
		db.saveLearnCardSets(new String[] {"words"});
		FluxCardsActivity main = Robolectric.buildActivity(FluxCardsActivity.class).setup().get();
		main.findViewById(R.id.learn).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();

		CardSetListActivity picker = Robolectric.buildActivity(CardSetListActivity.class, pick).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.listView);
		// Item 1 is the stored set with its card count. It starts checked because it was saved as
		// the last learned set; item 0 does not.
		assertEquals("words (1)", list.getAdapter().getItem(1));
		assertFalse(list.isItemChecked(0));
		assertTrue(list.isItemChecked(1));
		// Checking item 0 as well makes two sets. The result intent carries them to the learn
		// screen, and they are saved as the new last sets.
		list.setItemChecked(0, true);
		picker.findViewById(R.id.ok).performClick();

		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Intent learn = shadowOf(main).getNextStartedActivity();
		assertEquals(CardLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(2, learn.getStringArrayExtra("cardSet").length);
		assertEquals(2, db.loadLearningCardSets().length);
	}

	@Test
	public void learnsACardFromTheLearnScreen() throws Exception {
		long id = db.createCard("words", card("house", "Haus", null, null));
		db.createCard("words", card("tree", "Baum", null, null));
		CardLearnActivity activity = learn("words").get();

		assertEquals("house", ((ChangeableText) field(activity, "questionText")).getText());
		// Both cards are new, so the new-card counter reads 2.
		assertEquals("2", ((ChangeableText) field(activity, "newText")).getText());
		int width = (Integer) field(activity, "width");
		int height = (Integer) field(activity, "height");
		tap(activity, width / 2, height / 2); // a quick flick of the cover card
		settle();
		// After the flick the screen is in the answer phase.
		assertFalse((Boolean) field(activity, "isQuestionPhase"));

		tap(activity, width * 7 / 8, height - 2); // the known button
		settle();
		Cursor stored = db.fetchCard(id);
		// Rated known once, the card's streak goes from null to 1 and lastKnown gets a positive
		// time; then tree is shown.
		assertEquals(1, stored.getInt(stored.getColumnIndexOrThrow("streak")));
		assertTrue(stored.getLong(stored.getColumnIndexOrThrow("lastKnown")) > 0);
		stored.close();
		assertEquals("tree", ((ChangeableText) field(activity, "questionText")).getText());
	}

	@Test
	public void aCardsImageIsUnloadedWhenTheNextCardComes() throws Exception {
		Robolectric.buildActivity(FluxCardsActivity.class).setup(); // the main screen makes the folders
		for (String question : new String[] {"house", "tree"}) {
			Card card = card(question, "-", null, null);
			card.getQuestion().setImageUrl("content://gallery/" + question);
			InputStream png = RuntimeEnvironment.getApplication().getAssets().open("gfx/options.png");
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStream(Uri.parse(card.getQuestion().getImageUrl()), png);
			db.createCard("words", card);
		}
		CardLearnActivity activity = learn("words").get();
		// The engine's set of loaded textures, read by reflection. Its size while the first card's
		// image is showing is the baseline.
		Set<?> textures = (Set<?>) field(activity.getEngine().getTextureManager(), "mTexturesLoaded");
		int withOneImage = textures.size();
		int width = (Integer) field(activity, "width");
		int height = (Integer) field(activity, "height");
		tap(activity, width / 2, height / 2);
		settle();
		tap(activity, width * 7 / 8, height - 2); // known
		settle();
		assertEquals("tree", ((ChangeableText) field(activity, "questionText")).getText());
		assertNotNull(field(activity, "questionSprite"));
		// The second card shows its own image, yet the count is unchanged, so the first image's
		// texture was unloaded.
		assertEquals(withOneImage, textures.size());
	}

	@Test
	public void aRatingFromTheWatchWhileTheScreenIsPausedShowsTheNextCardOnResume() throws Exception {
		db.createCard("words", card("house", "Haus", null, null));
		db.createCard("words", card("tree", "Baum", null, null));
		db.createCard("words", card("car", "Auto", null, null));
		ActivityController<CardLearnActivity> controller = learn("words");
		String rated = ((ChangeableText) field(controller.get(), "questionText")).getText();
		// Paused before the broadcast, so the rating reaches the Teacher while the screen is not
		// showing.
		controller.pause();
		settle();

		// The action and extra a watch sends for a known rating.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("de.peldalor.fluxcards.cardlearned")
				.putExtra("de.peldalor.fluxcards.known", "KNOWN"));
		settle();
		controller.resume();
		settle();
		Card next = (Card) ((List<?>) field(Teacher.getInstance(), "activeCards")).get(0);
		assertNotEquals(rated, next.getQuestion().getText());
		// On resume the screen shows the Teacher's current first active card, not the one that was
		// rated.
		assertEquals(next.getQuestion().getText(), ((ChangeableText) field(controller.get(), "questionText")).getText());
	}

	@Test
	public void nothingDueOffersCrammingAndCrammingShowsTomorrowsCards() throws Exception {
		db.createCard("words", card("house", "Haus", System.currentTimeMillis(), 0)); // due in 12 h
		CardLearnActivity activity = learn("words").get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// When nothing is due, the screen offers a cramming dialog with six choices.
		assertEquals(6, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(1); // tomorrow
		settle();
		assertEquals("house", ((ChangeableText) field(activity, "questionText")).getText());
		// Choosing tomorrow puts the Teacher into cramming and shows the card that was not yet
		// due.
		assertTrue(Teacher.getInstance().isCramming());
	}

	@Test
	public void aSetWithoutCardsOffersCramming() {
		learn("deleted");
		// A set name with no cards leads to the same six-choice dialog.
		assertEquals(6, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void cardsKnownInTheFutureAreFixedAfterOk() {
		// A lastKnown time one week after the current time.
		long future = System.currentTimeMillis() + Constants.MILLIS_PER_WEEK;
		long id = db.createCard("words", card("house", "Haus", future, 0));
		learn("words");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog rewrites lastKnown to a time no later than now.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Cursor stored = db.fetchCard(id);
		assertTrue(stored.getLong(stored.getColumnIndexOrThrow("lastKnown")) <= System.currentTimeMillis());
		stored.close();
	}

	@Test
	public void quittingSavesTodaysLoadKnownCardsAndFlips() throws Exception {
		// Pausing right after learn() ends the session without any card rated.
		db.createCard("words", card("house", "Haus", System.currentTimeMillis(), 3));
		ActivityController<CardLearnActivity> controller = learn("words");
		controller.pause();
		settle();

		// Each history gets one row, and the flipped row's value column is 0 because nothing was
		// rated.
		assertEquals(1, count(db.fetchCardLoadHistory()));
		assertEquals(1, count(db.fetchCardsKnownHistory()));
		Cursor flips = db.fetchCardsFlippedHistory();
		assertTrue(flips.moveToFirst());
		assertEquals(0, flips.getInt(1));
		flips.close();
		controller.stop().destroy();
		// Starts a new session after the screen has been destroyed.
		Teacher.getInstance().initLearning(new String[] {"words"});
		settle();
		assertTrue(((Queue<?>) field(controller.get(), "eventQueue")).isEmpty()); // no longer told

	}
}
