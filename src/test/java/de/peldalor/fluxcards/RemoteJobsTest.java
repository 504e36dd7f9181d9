/*
 * Runs the teaser, the online set search and import, and the feedback screens against stub servers
 * started once for the whole class in a separate java process. The first line the process prints
 * gives its address, and three system properties point the app at it. Two tests repoint one
 * property at a missing path to provoke a server error and restore it in a finally block so later
 * tests still reach the stub. After the last test the process is destroyed and the properties
 * cleared.
 */
package de.peldalor.fluxcards;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.peldalor.fluxcards.connectors.QuizletConnector;
import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teaser, the online set search and the feedback, against stubs/RemoteServers.java started on
 * a free port.
 */
public class RemoteJobsTest extends AppTest {

	/**
	 * Shared by all tests: started once before them and destroyed after them.
	 */
	private static Process servers;
	private static String base;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the stub take a free port; stderr is merged into stdout, so the first line
		// read may come from either.
		servers = new ProcessBuilder("java", "stubs/RemoteServers.java", "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(servers.getInputStream())).readLine();
		base = "http://" + line.substring(line.indexOf("127.0.0.1")) + "/";
		System.setProperty("fluxcards.teaserServer", base + "androidTeaser/");
		System.setProperty("fluxcards.feedbackServer", base);
		System.setProperty("fluxcards.setApi", base + "2.0/");
	}

	@AfterClass
	public static void stopServers() {
		servers.destroy();
		// Clearing the properties keeps the stub addresses from reaching other test classes in the
		// same JVM.
		System.clearProperty("fluxcards.teaserServer");
		System.clearProperty("fluxcards.feedbackServer");
		System.clearProperty("fluxcards.setApi");
	}

	@Test
	public void theMainScreenShowsTheTeaserUnlessItIsSwitchedOff() {
		FluxCardsActivity main = Robolectric.buildActivity(FluxCardsActivity.class).setup().get();
		settle();
		TextView message = (TextView) main.findViewById(R.id.messageFromServer);
		assertEquals(View.VISIBLE, message.getVisibility());
		// With the default preference the message view is visible and holds the stub's teaser
		// text.
		assertTrue(message.getText().toString().startsWith("New: search card sets online"));

		// commit writes synchronously, so the next main screen already reads the switch as off.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("checkbox_get_server_messages", false).commit();
		main = Robolectric.buildActivity(FluxCardsActivity.class).setup().get();
		settle();
		assertEquals(View.GONE, main.findViewById(R.id.messageFromServer).getVisibility());
	}

	@Test
	public void aFoundSetIsDownloadedCachedAndImportedSwapped() throws Exception {
		Robolectric.buildActivity(FluxCardsActivity.class).setup(); // makes the cache folders
		QuizletSetBrowserActivity browser = Robolectric.buildActivity(QuizletSetBrowserActivity.class).setup().get();
		((EditText) browser.findViewById(R.id.quizletSearchEditText)).setText("ger");
		browser.findViewById(R.id.quizletSearchButton).performClick();
		settle();
		ListView list = (ListView) browser.findViewById(R.id.quizletSearchListView);
		assertEquals(0, list.getCount()); // fewer than four characters: no search

		((EditText) browser.findViewById(R.id.quizletSearchEditText)).setText("german");
		browser.findViewById(R.id.quizletSearchButton).performClick();
		settle();
		assertEquals("7 sets found", ((TextView) browser.findViewById(R.id.quizletInfoTextView)).getText().toString());
		list.layout(0, 0, 320, 480); // the list is near its end: the next page loads
		settle();
		// After the second page the list holds all seven sets.
		assertEquals(7, list.getCount());

		list.performItemClick(null, 0, 0);
		// Picking a set asks for confirmation first; the positive answer starts the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		AlertDialog swap = ShadowAlertDialog.getLatestAlertDialog();
		// A second dialog shows the first card as question dog and answer der Hund before its
		// positive answer is pressed.
		assertTrue(shadowOf(swap).getMessage().toString().contains("Question: dog\nAnswer: der Hund"));
		swap.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		Cursor cursor = CardsDbAdapter.getInstance(browser).fetchAllCardsForOverview("anna: German animals");
		// Four cards are stored under the downloaded set's name, and after the swap the first
		// row's question holds the German text.
		assertEquals(4, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("das Pferd", cursor.getString(cursor.getColumnIndexOrThrow("question")));
		cursor.close();
		// The dog image is cached in Constants.CACHE_PATH under the md5 of its full URL.
		assertTrue(new File(Constants.CACHE_PATH, Tools.md5(base + "images/dog.png")).exists());
	}

	@Test
	public void aSearchTheServerRefusesIsReported() {
		QuizletSetBrowserActivity browser = Robolectric.buildActivity(QuizletSetBrowserActivity.class).setup().get();
		// Repointing the set API at a missing path makes the server refuse the search; finally
		// restores the address even if the click throws.
		System.setProperty("fluxcards.setApi", base + "missing/");
		try {
			((EditText) browser.findViewById(R.id.quizletSearchEditText)).setText("german");
			browser.findViewById(R.id.quizletSearchButton).performClick();
			settle();
		} finally {
			System.setProperty("fluxcards.setApi", base + "2.0/");
		}
		// A failed search hides the progress bar and shows the failure string instead of a count.
		assertEquals(View.GONE, browser.findViewById(R.id.progressBar2).getVisibility());
		assertEquals(browser.getString(R.string.quizlet_failed_loading),
				((TextView) browser.findViewById(R.id.quizletInfoTextView)).getText().toString());
	}

	@Test
	public void termsBecomeCardsAskingTheDefinitionWithTheImageOnTheQuestion() {
		// read returns the cards under the name passed in; terms become questions and definitions
		// become answers.
		List<Card> cards = new QuizletConnector(101, "set").read().get("set");
		assertEquals("dog", cards.get(0).getQuestion().getText());
		assertEquals("der Hund", cards.get(0).getAnswer().getText());
		// Only the question side carries the image URL; the answer side, and a term without an
		// image, hold an empty string, not null.
		assertEquals(base + "images/dog.png", cards.get(0).getQuestion().getImageUrl());
		assertEquals("", cards.get(0).getAnswer().getImageUrl());
		assertEquals("", cards.get(2).getQuestion().getImageUrl());
		// An unknown set id yields an empty list under its name rather than a missing key.
		assertEquals(0, new QuizletConnector(999, "none").read().get("none").size());
	}

	@Test
	public void feedbackIsSentAndTheConversationReadBack() {
		FeedbackMultipleChoiceActivity choice = Robolectric.buildActivity(FeedbackMultipleChoiceActivity.class).setup().get();
		// Ticking one checkbox is enough to send; success finishes the activity and shows a
		// thank-you toast.
		choice.findViewById(R.id.glitches_checkbox).performClick();
		choice.findViewById(R.id.send_feedback_button).performClick();
		settle();
		assertTrue(choice.isFinishing());
		assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());

		// 400 null characters, each replaced by x, plus " end" make a 404-character message, all
		// of which must be read back.
		String text = new String(new char[400]).replace('\0', 'x') + " end";
		FeedbackDialogActivity dialog = Robolectric.buildActivity(FeedbackDialogActivity.class).setup().get();
		((EditText) dialog.findViewById(R.id.feedback_text)).setText(text);
		dialog.findViewById(R.id.send_feedback_button).performClick();
		settle();
		assertTrue(dialog.isFinishing());

		dialog = Robolectric.buildActivity(FeedbackDialogActivity.class).setup().get();
		settle();
		// Opening the dialog again loads the conversation, with the sent text prefixed by "you: ".
		assertEquals("you: " + text, ((TextView) dialog.findViewById(R.id.textViewHistory)).getText().toString().trim());
	}

	@Test
	public void anEmptyMessageIsNotSentAndAServerErrorIsShown() {
		FeedbackDialogActivity dialog = Robolectric.buildActivity(FeedbackDialogActivity.class).setup().get();
		// Sending with an empty field only shows a toast.
		dialog.findViewById(R.id.send_feedback_button).performClick();
		assertEquals("Empty message?", ShadowToast.getTextOfLatestToast());

		System.setProperty("fluxcards.feedbackServer", base + "missing/");
		try {
			((EditText) dialog.findViewById(R.id.feedback_text)).setText("hello");
			dialog.findViewById(R.id.send_feedback_button).performClick();
			settle();
		} finally {
			System.setProperty("fluxcards.feedbackServer", base);
		}
		assertEquals("Sending failed", ShadowToast.getTextOfLatestToast());
		// After a failed send the dialog stays open.
		assertTrue(!dialog.isFinishing());
	}
}
