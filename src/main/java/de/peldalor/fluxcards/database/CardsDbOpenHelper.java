/*
 * Builds and migrates the app's SQLite schema through one chain of steps. onCreate runs onUpgrade
 * from version 0, so fresh installs and upgrades pass through the same ordered, version-gated
 * blocks. Each block runs only when the stored version is below its threshold, so blocks must stay
 * in ascending order; later ones rely on tables created by earlier ones. The version-34 block also
 * fills a card set with example cards, built from string-array resources by getCard and inserted
 * in one transaction.
 */
package de.peldalor.fluxcards.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * the database Helper class that creates an table for storing the flashcards
 *
 */
public class CardsDbOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "applicationdata";

	/**
	 * Raising this value makes the framework call onUpgrade on existing databases; each new
	 * migration needs its own block gated on oldVersion being below the new value.
	 */
	private static final int DATABASE_VERSION = 35;
	/**
	 * Kept so createExampleCards can read the example string arrays from resources.
	 */
	private final Context context;

	public CardsDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Passing 0 makes every "oldVersion < n" block run, so a fresh database reaches the same
		// schema as an upgraded one.
		onUpgrade(database, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.w("FluxCards", "Upgrading database from version "
				+ oldVersion + " to " + newVersion);

		// create table cards
		if (oldVersion < 1) {
			String sql = "CREATE TABLE IF NOT EXISTS cards";
			sql += " (_id integer primary key autoincrement, ";
			sql += "cardSet varchar(20) NOT NULL, ";
			sql += "question varchar(500), ";
			sql += "answer varchar(500), ";
			sql += "streak integer, ";
			sql += "lastKnown long);";
			db.execSQL(sql);
		}

		// create table lastLearnedCardSets
		if (oldVersion < 9) {
			String sql = "CREATE TABLE IF NOT EXISTS lastLearnedCardSets";
			sql += " (cardSet varchar(20) NOT NULL);";
			db.execSQL(sql);
		}

		// raise the streak of every card with a streak above -1 by one
		if (oldVersion < 13) {
			// On a fresh install the cards table is still empty, so this only shifts existing
			// streaks; negative streaks, which Card.getState treats as UNKNOWN, are left as they
			// are.
			String sql = "UPDATE cards SET streak = streak + 1 WHERE streak > -1;";
			db.execSQL(sql);
		}

		// create settings table
		if (oldVersion < 19) {
			String sql = "CREATE TABLE IF NOT EXISTS settings";
			sql += " (keycol varchar(20) primary key, ";
			sql += "valcol varchar(120) NOT NULL);";
			db.execSQL(sql);

			ContentValues data = new ContentValues();
			data.put("keycol", "uuid");
			// The random UUID is written only in this block, so it is generated once per database.
			data.put("valcol", UUID.randomUUID().toString());
			db.insert("settings", null, data);
		}

		// create card load history table
		if (oldVersion < 23) {
			// Dropping first lets the plain CREATE TABLE below succeed even if the table already
			// exists, at the cost of its old rows.
			db.execSQL("DROP TABLE IF EXISTS cardLoadHistory;"); // careful...drops table data!

			String sql = "CREATE TABLE cardLoadHistory";
			sql += " (t long NOT NULL, ";
			sql += "cardLoad float NOT NULL);";
			db.execSQL(sql);
		}

		// create card known history table
		if (oldVersion < 24) {
			db.execSQL("DROP TABLE IF EXISTS cardKnownHistory;"); // careful...drops table data!

			String sql = "CREATE TABLE cardKnownHistory";
			sql += " (t long NOT NULL, ";
			sql += "cardCount float NOT NULL);";
			db.execSQL(sql);
		}

		// change question / answer column format
		if (oldVersion < 25) {
			// The copy, drop and recreate steps share one transaction, so an exception partway
			// rolls back and leaves the original cards table in place.
			db.beginTransaction();
			try {
				// create temporary backup table
				String sql = "CREATE TEMPORARY TABLE cardsBak";
				sql += " (_id integer primary key autoincrement, ";
				sql += "cardSet varchar(20) NOT NULL, ";
				sql += "question GLOB, ";
				sql += "answer GLOB, ";
				sql += "streak integer, ";
				sql += "lastKnown long);";
				db.execSQL(sql);

				// copy data
				sql = "INSERT INTO cardsBak SELECT _id, ";
				sql += "cardSet, question, answer, ";
				sql += "streak, lastKnown FROM cards;";
				db.execSQL(sql);

				// drop old table
				db.execSQL("DROP TABLE cards;");

				// recreate the table and copy data from temp table
				sql = "CREATE TABLE cards";
				sql += " (_id integer primary key autoincrement, ";
				sql += "cardSet varchar(20) NOT NULL, ";
				sql += "question GLOB, ";
				sql += "answer GLOB, ";
				sql += "streak integer, ";
				sql += "lastKnown long);";
				db.execSQL(sql);
				// Copying _id back keeps existing card ids unchanged.
				sql = "INSERT INTO cards SELECT _id, ";
				sql += "cardSet, question, answer, ";
				sql += "streak, lastKnown FROM cardsBak;";
				db.execSQL(sql);
				db.execSQL("DROP TABLE cardsBak;");

				// set transaction as successful
				db.setTransactionSuccessful();
			} finally {
				// end transaction - rolled back unless marked successful
				db.endTransaction();
			}
		}

		// create card flipped history table
		if (oldVersion < 26) {
			String sql = "CREATE TABLE cardFlippedHistory";
			sql += " (t long NOT NULL, ";
			sql += "cardCount int NOT NULL);";
			db.execSQL(sql);
		}

		// store installedAtVersion
		if (oldVersion < 27) {
			// Example: an upgrade from version 20 stores "20"; a fresh install (oldVersion 0)
			// stores newVersion, currently "35".
			String installedAtVersion = "";
			if (oldVersion > 0) {
				installedAtVersion += oldVersion;
			} else {
				installedAtVersion += newVersion;
			}
			ContentValues data = new ContentValues();
			data.put("keycol", "installedAtVersion");
			data.put("valcol", installedAtVersion);
			db.insert("settings", null, data);
		}

		// add image columns and the example cards
		if (oldVersion < 34) {
			// If one column already exists, its SQLException skips the ALTERs after it in this
			// try, and the error is only logged, so the upgrade continues.
			try {
				db.execSQL("ALTER TABLE cards ADD COLUMN questionImageUrl varchar(400);");
				db.execSQL("ALTER TABLE cards ADD COLUMN answerImageUrl varchar(400);");
				db.execSQL("ALTER TABLE cards ADD COLUMN questionImageCache varchar(50);");
				db.execSQL("ALTER TABLE cards ADD COLUMN answerImageCache varchar(50);");
			}
			catch (SQLException ex) {
				Log.e("FluxCards", "CardsDbOpenHelper.onUpgrade: apparently the database already contained the columns?");
			}

			// This also runs on fresh installs, so every new database starts with this example
			// set.
			createExampleCards("examples 6", db);
		}
		
		// halve the stored card load values
		if (oldVersion < 35) {
			// This affects only rows that already exist; on a fresh install the table is empty.
			db.execSQL("UPDATE cardLoadHistory SET cardLoad=cardLoad/2;");
		}
	}

	/**
	 * Pairs the four arrays by index, so each must be at least as long as example_questions, or
	 * the loop throws ArrayIndexOutOfBoundsException. An exception during insertion rolls back
	 * every example card.
	 */
	private void createExampleCards(String cardSetName, SQLiteDatabase db) {
		List<Card> cards = new ArrayList<Card>();

		String[] exampleQuestions = context.getResources().getStringArray(R.array.example_questions);
		String[] exampleQuestionImgUrls = context.getResources().getStringArray(R.array.example_question_img_urls);
		String[] exampleAnswers = context.getResources().getStringArray(R.array.example_answers);
		String[] exampleAnswerImgUrls = context.getResources().getStringArray(R.array.example_answer_img_urls);

		for (int i = 0; i < exampleQuestions.length; i++) {
			cards.add(getCard(exampleQuestions[i], exampleQuestionImgUrls[i], exampleAnswers[i], exampleAnswerImgUrls[i]));
		}

		db.beginTransaction();
		try {
			for (Card card : cards) {
				ContentValues initialValues = CardsDbAdapter.createContentValues(cardSetName, card);
				db.insert("cards", null, initialValues);
			}

			// set transaction as successful
			db.setTransactionSuccessful();
		} finally {
			// end transaction - rolled back unless marked successful
			db.endTransaction();
		}
	}

	private Card getCard(String question, String questionImageUrl, String answer, String answerImageUrl) {
		CardSide cardQuestion = new CardSide();
		cardQuestion.setText(question);
		cardQuestion.setImageUrl(questionImageUrl);

		CardSide cardAnswer = new CardSide();
		cardAnswer.setText(answer);
		cardAnswer.setImageUrl(answerImageUrl);

		// Null id, lastKnown and streak leave the card unlearned; Card.getState reports a null
		// streak as NEW. The set stays null because createExampleCards passes the set name
		// separately.
		return new Card(null, cardQuestion, cardAnswer, null, null);
	}
}
