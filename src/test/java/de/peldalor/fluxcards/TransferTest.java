package de.peldalor.fluxcards;

import android.database.Cursor;
import android.os.Environment;

import de.peldalor.fluxcards.connectors.DbConnector;
import de.peldalor.fluxcards.connectors.DroidwaveFileConnector;
import de.peldalor.fluxcards.connectors.FreezingBlueFileConnector;
import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TransferTest extends AppTest {

	private CardsDbAdapter db;
	private final List<String> updates = new ArrayList<String>();

	@Before
	public void openDb() {
		Robolectric.buildActivity(FluxCardsActivity.class).setup(); // the main screen makes the folders
		db = CardsDbAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	private void press(int button) {
		Robolectric.buildActivity(CardSetTransferActivity.class).setup().get().findViewById(button).performClick();
		settle();
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	@Test
	public void setsGoOutAsJsonFilesAndComeBackWithTheirStreaks() throws Exception {
		long known = System.currentTimeMillis() - 1000;
		db.createCard("verbs/irregular", card("to go", "gehen", known, 3));
		press(R.id.exportDroidwaveButton);
		File exported = new File(Constants.EXPORT_PATH, "verbs_irregular.txt");
		assertTrue(exported.exists());
		assertTrue(ShadowToast.showedToast("Exported 7 cards in 2 files."));

		db.deleteCardSets(new String[] {"verbs/irregular", "examples 6"});
		assertTrue(exported.renameTo(new File(Constants.IMPORT_PATH, "verbs_irregular.txt")));
		write(new File(Constants.IMPORT_PATH, "notes.doc"), "?");
		press(R.id.importDroidwaveButton);
		assertTrue(ShadowToast.showedToast("Imported 1 card sets with 1 cards."));
		assertTrue(ShadowToast.showedToast("Skipped notes.doc: not a .txt file"));
		assertFalse(new File(Constants.IMPORT_PATH, "verbs_irregular.txt").exists());

		Cursor cursor = db.fetchAllCards();
		assertTrue(cursor.moveToFirst());
		assertEquals("verbs/irregular", cursor.getString(1));
		assertEquals(known, cursor.getLong(8));
		assertEquals(3, cursor.getInt(9));
		cursor.close();
	}

	@Test
	public void iFlashcardsFilesAreWrittenAndReadInTheirFolders() throws Exception {
		press(R.id.exportFreezingBlueButton);
		assertTrue(ShadowToast.showedToast(FreezingBlueFileConnector.EXPORT_PATH + "\nNo iFlashCards folder detected."));

		new File(FreezingBlueFileConnector.EXPORT_PATH).mkdirs();
		press(R.id.exportFreezingBlueButton);
		assertTrue(new File(FreezingBlueFileConnector.EXPORT_PATH, "examples 6.txt").exists());

		write(new File(FreezingBlueFileConnector.IMPORT_PATH, "a.txt"),
				"<meta>\n\tfileName \"animals\"\n</meta>\ndog\nHund\n\n<question>\nbig\ncat\n</question>\n<answer>\nLöwe</answer>\n");
		press(R.id.importFreezingBlueButton);
		Cursor cursor = db.fetchAllCardsForOverview("animals");
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("big\ncat", cursor.getString(2));
		assertEquals("Löwe", cursor.getString(3));
		cursor.close();
	}

	@Test
	public void unmountedStorageIsReported() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		press(R.id.exportDroidwaveButton);
		assertEquals("SD card not ready", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void jsonFilesKeepEveryFieldSkipUnknownKeysAndABadFile() throws Exception {
		Card card = card("q", "a", 1234L, 2);
		card.getQuestion().setImageUrl("http://x/q.png");
		card.getQuestion().setImageCache("qc");
		card.getAnswer().setImageUrl("http://x/a.png");
		card.getAnswer().setImageCache("ac");
		DroidwaveFileConnector files = new DroidwaveFileConnector(RuntimeEnvironment.getApplication());
		files.write(java.util.Collections.singletonMap("set", Arrays.asList(card, card("n", "m", null, 5))));
		new File(Constants.EXPORT_PATH, "set.txt").renameTo(new File(Constants.IMPORT_PATH, "set.txt"));
		write(new File(Constants.IMPORT_PATH, "extra.txt"),
				"{\"colour\": 1, \"cardSetName\": \"extra\", \"cards\": [{\"question\": \"x\", \"mood\": \"?\"}]}");
		Map<String, List<Card>> read = files.read();
		Card back = read.get("set").get(0);
		assertEquals(Arrays.asList("q", "http://x/q.png", "qc", "a", "http://x/a.png", "ac", 1234L, 2),
				Arrays.asList(back.getQuestion().getText(), back.getQuestion().getImageUrl(),
						back.getQuestion().getImageCache(), back.getAnswer().getText(), back.getAnswer().getImageUrl(),
						back.getAnswer().getImageCache(), back.getLastKnown(), back.getStreak()));
		assertNull(read.get("set").get(1).getStreak()); // no lastKnown: never learned
		assertEquals("x", read.get("extra").get(0).getQuestion().getText());

		write(new File(Constants.IMPORT_PATH, "bad.txt"), "{\"cards\": [");
		write(new File(Constants.IMPORT_PATH, "good.txt"), "{\"cardSetName\": \"good\", \"cards\": [{\"question\": \"y\"}]}");
		read = files.read();
		assertEquals("y", read.get("good").get(0).getQuestion().getText());
		assertFalse(new File(Constants.IMPORT_PATH, "good.txt").exists());
		assertTrue(new File(Constants.IMPORT_PATH, "bad.txt").exists());
	}

	@Test
	public void importFoldersThatCannotBeListedAreReported() throws Exception {
		new File(Constants.IMPORT_PATH).delete();
		press(R.id.importDroidwaveButton);
		assertTrue(ShadowToast.showedToast("Could not read from the SD card"));

		ShadowToast.reset();
		write(new File(FreezingBlueFileConnector.IMPORT_PATH), ""); // a file where the folder belongs
		press(R.id.importFreezingBlueButton);
		assertTrue(ShadowToast.showedToast("Could not read from the SD card"));
	}

	@Test
	public void iFlashcardsNamesComeFromTheMetaBlock() throws Exception {
		FreezingBlueFileConnector files = new FreezingBlueFileConnector(RuntimeEnvironment.getApplication());
		write(new File(FreezingBlueFileConnector.IMPORT_PATH, "b.txt"), "<meta>\n\tfileName \"Verbs\"\n</meta>\ngo\ngehen\n\nsee\nsehen\n");
		assertEquals(2, files.read().get("Verbs").size()); // the last card needs no blank line after it
		write(new File(FreezingBlueFileConnector.IMPORT_PATH, "c.txt"), "<meta>\n</meta>\ngo\ngehen\n\n");
		assertNull(files.read());
	}

	@Test
	public void theDatabaseGroupsCardsBySetAndCountsWhatItImports() {
		DbConnector connector = new DbConnector(Robolectric.buildActivity(CardSetTransferActivity.class).get()) {
			@Override
			public void onUpdate(String update) {
				updates.add(update);
			}
		};
		db.createCard("verbs", card("to go", "gehen", null, null));
		Map<String, List<Card>> sets = connector.read();
		assertEquals(6, sets.get("examples 6").size());
		assertEquals(1, sets.get("verbs").size());
		connector.write(sets);
		assertEquals("[Imported 2 card sets with 7 cards.]", updates.toString());
		assertEquals(14, count(db.fetchAllCards()));
	}
}
