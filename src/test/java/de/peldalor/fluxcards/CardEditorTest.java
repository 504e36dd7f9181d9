/*
 * Drives the card editor through its buttons, its image-source dialog and activity results against
 * a real database, checking what reaches the cards table and the image cache. Each test first sets
 * up the main screen so the app's folders exist, then opens the editor on a set name and card id.
 * click() and chooseImage() call settle(), so background saves and image loads finish before the
 * asserts. FingerPaint runs on its own controller, and its result is handed to the editor by hand.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardEditorTest extends AppTest {

	private CardsDbAdapter db;
	private ActivityController<CardManagementActivity> controller;
	private CardManagementActivity editor;

	@Before
	public void openDb() {
		Robolectric.buildActivity(FluxCardsActivity.class).setup(); // the main screen makes the folders
		db = CardsDbAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	private void open(String set, long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardManagementActivity.class);
		// The editor reads the set name and card id from these extras; the last test passes
		// CardManagementActivity.NEW_CARD to open a blank card.
		intent.putExtra("cardSet", set).putExtra("_id", id);
		controller = Robolectric.buildActivity(CardManagementActivity.class, intent).setup();
		editor = controller.get();
	}

	private EditText question() {
		return (EditText) editor.findViewById(R.id.question);
	}

	private EditText answer() {
		return (EditText) editor.findViewById(R.id.answer);
	}

	private void click(int id) {
		editor.findViewById(id).performClick();
		settle();
	}

	/**
	 * Taps an image view, picks a dialog entry by position and returns the intent the editor then
	 * started. The positions used here are 0 for no image, 1 for the camera, 2 for the gallery and
	 * 3 for the doodle.
	 */
	private Intent chooseImage(int viewId, int item) {
		editor.findViewById(viewId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
		return shadowOf(editor).getNextStartedActivity();
	}

	private String stored(long id, String column) {
		Cursor cursor = db.fetchCard(id);
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		cursor.close();
		return value;
	}

	/**
	 * Copies a PNG from the app's assets into the cache folder, so the editor has a real image
	 * file to load. Each call overwrites picked.png.
	 */
	private File png() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("gfx/options.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(in.readAllBytes());
		out.close();
		in.close();
		return file;
	}

	@Test
	public void theEditorWalksSavesUndoesAndDeletesTheSetsCards() {
		long first = db.createCard("verbs", card("to go", "gehen", null, null));
		long second = db.createCard("verbs", card("to see", "sehen", null, null));
		// On the first card, previous only shows a toast. Next shows the second card, undo
		// restores its shown answer, and moving back writes the edited answer.
		open("verbs", first);
		click(R.id.previous);
		assertEquals("This is the first card", ShadowToast.getTextOfLatestToast());

		click(R.id.next);
		assertEquals("to see", question().getText().toString());
		answer().setText("schauen");
		click(R.id.undo);
		assertEquals("sehen", answer().getText().toString()); // the texts this card was shown with
		answer().setText("schauen");
		click(R.id.previous);
		assertEquals("schauen", stored(second, "answer"));
		assertEquals("to go", question().getText().toString());

		click(R.id.next);
		click(R.id.next);
		assertEquals("", question().getText().toString()); // past the last card: a new one
		click(R.id.delete);
		assertEquals("Select a stored card to delete", ShadowToast.getTextOfLatestToast());
		// From the blank card, previous returns to the second card, so the confirmed delete
		// removes it and leaves the first as the set's last id.
		click(R.id.previous);
		click(R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, count(db.fetchAllCardsForOverview("verbs")));
		assertEquals((Long) first, db.getLastId("verbs"));
	}

	/** The host's media scanner, which Android asks about a file a camera is to write. */
	@Implements(MediaStore.class)
	public static class HostMediaScanner extends ShadowMediaStore {
		/**
		 * Robolectric calls this instead of MediaStore.scanFile and returns the plain file Uri of
		 * the path.
		 */
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			return Uri.fromFile(file);
		}
	}

	@Test
	@Config(shadows = HostMediaScanner.class)
	public void imagesComeFromTheGalleryTheCameraAndTheDoodle() throws Exception {
		long id = db.createCard("verbs", card("to go", "gehen", null, null));
		open("verbs", id);

		// After the gallery result, the editor stores the Uri string as given, writes a cache copy
		// named by its MD5, and shows a drawable.
		Intent gallery = chooseImage(R.id.questionImageView, 2);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		String picked = Uri.fromFile(png()).toString();
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
		settle();
		assertEquals(picked, stored(id, "questionImageUrl"));
		assertTrue(new File(Constants.CACHE_PATH, Tools.md5(picked)).exists());
		assertNotNull(((ImageView) editor.findViewById(R.id.questionImageView)).getDrawable());

		Intent camera = chooseImage(R.id.answerImageView, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's target path is cleared, and the asset PNG is moved there so a real image
		// sits where the editor told the camera to write.
		new File(photo.getPath()).delete();
		png().renameTo(new File(photo.getPath())); // the camera writes the file it was given
		// This camera result carries no data, so the editor has to use the output Uri it chose
		// itself.
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		settle();
		assertEquals(photo.toString(), stored(id, "answerImageUrl"));

		Intent doodle = chooseImage(R.id.answerImageView, 3);
		// The doodle intent starts FingerPaint directly. The three touches on the content view
		// reach the drawing view as one stroke from (10, 10) through (60, 60) to (60, 90).
		ActivityController<FingerPaint> paint = Robolectric.buildActivity(FingerPaint.class, doodle).setup();
		View page = paint.get().getWindow().getDecorView().findViewById(android.R.id.content);
		touch(page, MotionEvent.ACTION_DOWN, 10, 10);
		touch(page, MotionEvent.ACTION_MOVE, 60, 60);
		touch(page, MotionEvent.ACTION_UP, 60, 90);
		// finish() saves the finished stroke, so the result is RESULT_OK with the Uri of a file on
		// disk.
		paint.get().finish();
		assertEquals(Activity.RESULT_OK, shadowOf(paint.get()).getResultCode());
		Intent drawing = shadowOf(paint.get()).getResultIntent();
		assertTrue(new File(drawing.getData().getPath()).exists());
		shadowOf(editor).receiveResult(doodle, Activity.RESULT_OK, drawing);
		settle();
		assertEquals(drawing.getData().toString(), stored(id, "answerImageUrl"));

		chooseImage(R.id.answerImageView, 0); // no image
		// Choosing no image stores an empty URL.
		assertEquals("", stored(id, "answerImageUrl"));
	}

	@Test
	public void imagesStillLoadingForOneCardShowOnTheNext() throws Exception {
		String[] picked = {"content://gallery/1", "content://gallery/2"}; // a set of them holds 1 first
		for (String uri : picked) {
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(Uri.parse(uri), new FileInputStream(png()));
		}
		Card first = card("to go", "gehen", null, null);
		first.getQuestion().setImageUrl(picked[0]);
		Card second = card("to see", "sehen", null, null);
		second.getQuestion().setImageUrl(picked[0]);
		second.getAnswer().setImageUrl(picked[1]);
		open("verbs", db.createCard("verbs", first));
		db.createCard("verbs", second);
		// No settle() ran after opening, so the first card's image load is still queued when the
		// editor moves on. The check shows the second card's answer image was still cached.
		editor.findViewById(R.id.next).performClick(); // before the first card's image is cached
		settle();
		assertTrue(new File(Constants.CACHE_PATH, "70bb514832c1f92523c3c39ac0eca500").exists()); // MD5 of picked[1]
	}

	@Test
	@Config(shadows = HostMediaScanner.class)
	public void aPhotoArrivesAfterTheHostEndedTheEditorWhileTheCameraWasOpen() throws Exception {
		long id = db.createCard("verbs", card("to go", "gehen", null, null));
		open("verbs", id);
		// With no settle here, the camera is still open when the editor's state is saved and the
		// editor destroyed.
		editor.findViewById(R.id.questionImageView).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();

		// The new editor restored from the Bundle must still know the camera's output target and
		// its card, because the result arrives with no data.
		editor = Robolectric.buildActivity(CardManagementActivity.class, editor.getIntent()).setup(state).get();
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png().renameTo(new File(photo.getPath()));
		shadowOf(editor).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		assertEquals(photo.toString(), stored(id, "questionImageUrl"));
	}

	@Test
	public void aNewCardIsCreatedOnceAnEmptyOneRefusedAndAnUnchangedOneNotWritten() {
		open("verbs", CardManagementActivity.NEW_CARD);
		click(R.id.previous); // no stored card before it
		// Choosing no image on the blank new card attempts a save, which the editor refuses with a
		// toast, so the table stays empty.
		chooseImage(R.id.questionImageView, 0); // "no image" on an empty new card
		assertEquals("Not saving an empty card", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(db.fetchAllCardsForOverview("verbs")));

		question().setText("to go");
		answer().setText("gehen");
		// The IME action, previous and pause each give the editor a chance to save; a count of 1
		// shows the new card was inserted only once.
		answer().onEditorAction(EditorInfo.IME_ACTION_DONE);
		click(R.id.previous);
		controller.pause();
		assertEquals(1, count(db.fetchAllCardsForOverview("verbs")));

		ShadowToast.reset();
		open("verbs", db.getFirstId("verbs"));
		click(R.id.next);
		// Passing over the unchanged card shows no "Saved" toast.
		assertNotEquals("Saved", ShadowToast.getTextOfLatestToast());

		// Started with no intent and given no strokes, FingerPaint finishes as RESULT_CANCELED.
		FingerPaint paint = Robolectric.buildActivity(FingerPaint.class).setup().get();
		paint.finish(); // nothing drawn
		assertEquals(Activity.RESULT_CANCELED, shadowOf(paint).getResultCode());
	}
}
