/*
 * Drives the card set screens through Robolectric, starting from the hub activity and following
 * each started intent into the next screen, then checks the stored cards through CardsDbAdapter.
 * Screens started for a result hand their answer back with receiveResult, so the hub reacts as it
 * would to a returned picker. The counts assume the six example cards are already present: seven
 * rows in the full list, and six left after the verbs set is deleted.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.peldalor.fluxcards.database.CardsDbAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CardSetsTest extends AppTest {

	/**
	 * Fetched anew before each test from the current application.
	 */
	private CardsDbAdapter db;

	@Before
	public void openDb() {
		db = CardsDbAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns the class name of the next intent the activity started; Robolectric removes that
	 * intent from its queue, so consecutive calls see consecutive starts, and a call with nothing
	 * started ends in a NullPointerException on getComponent.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Starts what the activity started, as Android would. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Like started, it consumes the next started intent, and it builds the screen from that
		// intent so the extras the caller put in reach it.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	@Test
	public void theHubShowsSixButtonsThatOpenTheirScreens() {
		CardSetsManagementActivity hub = Robolectric.buildActivity(CardSetsManagementActivity.class).setup().get();
		// Buttons and expected screens are paired by index; editing and deleting both open the set
		// list picker, so the last two entries repeat it.
		int[] buttons = {R.id.createCardSet, R.id.transferCardSet, R.id.listCards, R.id.startQuizletSearch,
				R.id.editCardSet, R.id.deleteCardSet};
		Class<?>[] screens = {CardSetManagementActivity.class, CardSetTransferActivity.class, CardListActivity.class,
				QuizletSetBrowserActivity.class, CardSetListActivity.class, CardSetListActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			View button = hub.findViewById(buttons[i]);
			// Each hub button is a compound view whose image must have a background and whose
			// label must not be empty.
			assertNotNull(((ImageView) button.findViewById(R.id.imageViewButton)).getBackground());
			assertEquals(true, ((TextView) button.findViewById(R.id.textButton)).getText().length() > 0);
			button.performClick();
			// The intent from this click is consumed here, so the next pass of the loop sees only
			// its own button's start.
			assertEquals(screens[i].getName(), started(hub));
		}
	}

	@Test
	public void aNewSetIsNamedAndItsCardsAreStored() {
		CardSetsManagementActivity hub = Robolectric.buildActivity(CardSetsManagementActivity.class).setup().get();
		hub.findViewById(R.id.createCardSet).performClick();
		CardSetManagementActivity set = follow(hub, CardSetManagementActivity.class);
		EditText name = (EditText) set.findViewById(R.id.cardSetName);
		// A new set starts with an empty name field.
		assertEquals("", name.getText().toString());
		name.setText("verbs");
		set.findViewById(R.id.nextBtn).performClick();

		// The editor is built from the intent the next button started, so it works on the set
		// named above.
		CardManagementActivity editor = follow(set, CardManagementActivity.class);
		((EditText) editor.findViewById(R.id.question)).setText("to go");
		((EditText) editor.findViewById(R.id.answer)).setText("gehen");
		// Each press of next stores the current pair, so two presses leave two cards in the set.
		editor.findViewById(R.id.next).performClick();
		((EditText) editor.findViewById(R.id.question)).setText("to see");
		((EditText) editor.findViewById(R.id.answer)).setText("sehen");
		editor.findViewById(R.id.next).performClick();

		assertEquals(2, count(db.fetchAllCardsForOverview("verbs")));
	}

	@Test
	public void anEditedSetIsRenamedResetAndGetsAShortcut() {
		// The card gets streak 3 and a current timestamp, so the reset below has a value to clear.
		db.createCard("verbs", card("to go", "gehen", System.currentTimeMillis(), 3));
		CardSetsManagementActivity hub = Robolectric.buildActivity(CardSetsManagementActivity.class).setup().get();
		hub.findViewById(R.id.editCardSet).performClick();
		Intent pick = shadowOf(hub).getNextStartedActivity();
		// The picker is built from the hub's own request intent so its result can be routed back
		// to that request.
		CardSetListActivity picker = Robolectric.buildActivity(CardSetListActivity.class, pick).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.listView);
		list.performItemClick(null, 1, 1); // "verbs (1)"
		// Handing the picker's result back makes the hub start the set screen for the picked set,
		// which follow then builds.
		shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		CardSetManagementActivity set = follow(hub, CardSetManagementActivity.class);
		set.findViewById(R.id.shortcutButton).performClick();
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast the application sent is taken as the shortcut; earlier ones are
		// ignored.
		Intent shortcut = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("verbs", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CardManagementActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("Button added", ShadowToast.getTextOfLatestToast());

		// Menu item 0 opens a confirmation dialog, which the test answers twice: first negative,
		// then positive.
		set.onOptionsItemSelected(new RoboMenuItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		// After the negative answer the set's one card must still come back from fetchHotCards.
		assertEquals(1, count(db.fetchHotCards(new String[] {"verbs"}, 0)));
		set.onOptionsItemSelected(new RoboMenuItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Cursor reset = db.fetchAllCards();
		reset.moveToLast();
		// After the positive answer column 9 of the last row must be null; isNull is checked first
		// because getInt would turn a null into a number.
		assertNull(reset.isNull(9) ? null : reset.getInt(9));
		reset.close();

		((EditText) set.findViewById(R.id.cardSetName)).setText("Verben");
		// Saving under a new name moves the existing card: the new name finds it and the old name
		// finds nothing.
		set.findViewById(R.id.nextBtn).performClick();
		assertEquals(1, count(db.fetchAllCardsForOverview("Verben")));
		assertEquals(0, count(db.fetchAllCardsForOverview("verbs")));
	}

	@Test
	public void chosenSetsAreDeletedOnceConfirmed() {
		db.createCard("verbs", card("to go", "gehen", null, null));
		db.createCard("verbs", card("to see", "sehen", null, null));
		CardSetsManagementActivity hub = Robolectric.buildActivity(CardSetsManagementActivity.class).setup().get();
		hub.findViewById(R.id.deleteCardSet).performClick();
		Intent pick = shadowOf(hub).getNextStartedActivity();
		CardSetListActivity picker = Robolectric.buildActivity(CardSetListActivity.class, pick).setup().get();
		picker.findViewById(R.id.ok).performClick(); // nothing picked
		shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// Returning with nothing picked only shows a toast, and both verbs cards survive into the
		// next step.
		assertEquals("No card sets selected", ShadowToast.getTextOfLatestToast());

		// A fresh picker is built from the same request intent, since the first one has already
		// returned.
		picker = Robolectric.buildActivity(CardSetListActivity.class, pick).setup().get();
		((ListView) picker.findViewById(R.id.listView)).setItemChecked(1, true);
		// Row 1 is checked before OK, so the result names one set.
		picker.findViewById(R.id.ok).performClick();
		shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// Deletion waits for the positive answer of the confirmation dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("2 cards deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(db.fetchAllCardsForOverview("verbs")));
		// Six cards remain, as many as the example set holds, while both verbs cards are gone.
		assertEquals(6, count(db.fetchAllCards()));
	}

	@Test
	public void theCardListFiltersAndOpensACard() {
		long id = db.createCard("verbs", card("to go", "gehen", System.currentTimeMillis(), 2));
		CardListActivity cards = Robolectric.buildActivity(CardListActivity.class).setup().get();
		ListView list = (ListView) cards.findViewById(R.id.listView);
		// Seven rows: the six example cards plus the one created here.
		assertEquals(7, list.getAdapter().getCount());

		((EditText) cards.findViewById(R.id.wordListSearchEditText)).setText("geh");
		// The list view is looked up again after typing; only the card whose answer contains geh
		// remains.
		list = (ListView) cards.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("verbs", ((TextView) row.findViewById(R.id.card_set_label)).getText().toString());
		// The row shows the card's set name and its stored streak as plain text.
		assertEquals("2", ((TextView) row.findViewById(R.id.streak_label)).getText().toString());
		row.findViewById(R.id.question).performClick();
		// Tapping the question starts an editor carrying the card id under _id; the default 0
		// makes a missing extra fail the check.
		assertEquals(id, shadowOf(cards).getNextStartedActivity().getLongExtra("_id", 0));
	}

	@Test
	public void theAddWordShortcutOpensTheEditorOnANewCardOfTheSet() {
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		// The chooser is launched with ACTION_CREATE_SHORTCUT, the way a launcher asks for a
		// shortcut.
		AddWordShortcutActivity chooser = Robolectric.buildActivity(AddWordShortcutActivity.class, create).setup().get();
		((ListView) chooser.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// Picking row 0 answers with RESULT_OK and a shortcut named after that set.
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent shortcut = shadowOf(chooser).getResultIntent();
		assertEquals("examples 6", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The controller is kept so the editor can be paused after saving.
		ActivityController<CardManagementActivity> editor = Robolectric.buildActivity(CardManagementActivity.class, opens).setup();
		// The shortcut's target opens the editor on a blank card rather than an existing one.
		assertEquals("", ((EditText) editor.get().findViewById(R.id.question)).getText().toString());
		((EditText) editor.get().findViewById(R.id.question)).setText("word");
		editor.get().findViewById(R.id.save).performClick();
		editor.pause();
		// Saving the new word after pausing grows the example set from six to seven cards.
		assertEquals(7, count(db.fetchAllCardsForOverview("examples 6")));

		chooser = Robolectric.buildActivity(AddWordShortcutActivity.class, create).setup().get();
		// Backing out of a second chooser answers RESULT_CANCELED.
		chooser.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}
}
