/*
 * Stores flashcards, learning progress, settings and daily statistics in a single SQLite database
 * reached through one shared adapter instance. Callers get it from getInstance, which opens a
 * writable database on first use and keeps it for all later calls. Cards live in one table where
 * each row carries its set name, both sides, a streak and a lastKnown time. The streak and
 * lastKnown columns drive classification: a null streak means new, -1 means overdue, and a streak
 * of zero or more is due or known depending on the computed due time. Separate tables hold the
 * chosen learning sets, key/value settings and timestamped history rows.
 */
package de.peldalor.fluxcards.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CardsDbAdapter {

    public static final String COL_ID = "_id";
    public static final String COL_CARD_SET = "cardSet";

    public static final String COL_QUESTION = "question";
    public static final String COL_QUESTION_IMG_URL = "questionImageUrl";
    public static final String COL_QUESTION_IMG_CACHE = "questionImageCache";

    public static final String COL_ANSWER = "answer";
    public static final String COL_ANSWER_IMG_URL = "answerImageUrl";
    public static final String COL_ANSWER_IMG_CACHE = "answerImageCache";

    public static final String COL_LAST_KNOWN = "lastKnown";
    public static final String COL_STREAK = "streak";

    public static final String CARDS_TABLE = "cards";

    public static final String PREFERENCES_LEARN_CARD_SETS_TABLE = "lastLearnedCardSets";

    public static final String SETTINGS_TABLE = "settings";
    public static final String COL_KEY = "keycol";
    public static final String COL_VALUE = "valcol";


    /**
     * Time column shared by all three history tables; COL_COUNT is shared by the known and flipped
     * histories.
     */
    public static final String COL_TIME = "t";
    public static final String COL_COUNT = "cardCount";

    public static final String COL_LOAD = "cardLoad";
    public static final String CARD_LOAD_HISTORY_TABLE= "cardLoadHistory";
    public static final String CARD_KNOWN_HISTORY_TABLE= "cardKnownHistory";
    public static final String CARD_FLIPPED_HISTORY_TABLE= "cardFlippedHistory";

    private SQLiteDatabase database;
    private CardsDbOpenHelper dbHelper;

    /**
     * Created on the first getInstance call and reused afterwards, so only the context passed on
     * that first call is used to open the database.
     */
    private static CardsDbAdapter INSTANCE;

    private CardsDbAdapter(Context context) {
        // The database is opened once here and stays open for the adapter's lifetime; no method in
        // this class closes it.
        dbHelper = new CardsDbOpenHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public static synchronized CardsDbAdapter getInstance(Context context){
        if(INSTANCE==null){
            INSTANCE = new CardsDbAdapter(context);
        }
        return INSTANCE;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long createCard(String setName, Card card) {
        ContentValues values = createContentValues(setName, card);
        return database.insert(CARDS_TABLE, null, values);
    }

    public void createCards(String setName, List<Card> cards) {
        // Wrapping the loop in one transaction commits all inserts together; if an exception
        // escapes, endTransaction runs without setTransactionSuccessful and the whole batch is
        // rolled back.
        database.beginTransaction();
        try {
            for(Card card:cards) {
                createCard(setName,card);
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

    }

    /**
     * Only non-null fields are written, trimmed, so a side whose text, image URL or cache is null
     * keeps its stored value. Both CardSide arguments must be non-null. Returns true when at least
     * one row matched rowId.
     */
    public boolean updateCardContent(long rowId, CardSide question, CardSide answer) {

        ContentValues values = new ContentValues();

        putNonNullValue(values, COL_QUESTION, question.getText());
        putNonNullValue(values, COL_QUESTION_IMG_URL, question.getImageUrl());
        putNonNullValue(values, COL_QUESTION_IMG_CACHE, question.getImageCache());

        putNonNullValue(values, COL_ANSWER, answer.getText());
        putNonNullValue(values, COL_ANSWER_IMG_URL, answer.getImageUrl());
        putNonNullValue(values, COL_ANSWER_IMG_CACHE, answer.getImageCache());

        return database.update(CARDS_TABLE, values, COL_ID + "=" + rowId, null) > 0;
    }

    /**
     * Records a review outcome; the streak and lastKnown written here are what the due-time
     * expressions in fetchAllCardsForOverview and fetchHotCards read.
     */
    public boolean updateCardLearnings(long rowId, int streak, long lastKnown){
        ContentValues values = new ContentValues();
        values.put(COL_STREAK, streak);
        values.put(COL_LAST_KNOWN, lastKnown);
        return database.update(CARDS_TABLE, values, COL_ID + "=" + rowId, null) > 0;
    }

    public boolean deleteCard(long rowId) {
        return database.delete(CARDS_TABLE, COL_ID + "=" + rowId, null) > 0;
    }

    /**
     * With no names nothing is deleted and 0 is returned without a query. Otherwise one
     * placeholder is built per name: three names give "cardSet IN (?,?,?)", bound to the array.
     * Returns the number of deleted cards.
     */
    public int deleteCardSets(String[] cardSetNames) {
        if(cardSetNames.length<1){
            return 0;
        }

        String where = COL_CARD_SET + " IN (?";
        for(int n=0;n<cardSetNames.length-1;n++) {
            where += ",?";
        }
        where += ")";

        return database.delete(CARDS_TABLE, where, cardSetNames);
    }


    public Cursor fetchAllCards() {
        String[] projection = new String[]{
                COL_ID,
                COL_CARD_SET,
                COL_QUESTION,
                COL_QUESTION_IMG_URL,
                COL_QUESTION_IMG_CACHE,
                COL_ANSWER,
                COL_ANSWER_IMG_URL,
                COL_ANSWER_IMG_CACHE,
                COL_LAST_KNOWN,
                COL_STREAK
        };

        return database.query(CARDS_TABLE, projection, null, null, null, null, null);
    }

    public Cursor fetchAllStreakLengths() {
        // count(*) also counts the group of new cards, whose streak is null.
        String sql = "select "+COL_STREAK+", count(*) from "+CARDS_TABLE+" group by "+COL_STREAK+" order by "+COL_STREAK;
        // Rows come back as (streak, count) ascending; SQLite sorts NULL first, so the new-card
        // group is the first row when it exists.
        return database.rawQuery(sql, null);
    }

    public Cursor fetchAllCardsForOverview(String query) {
        long now = System.currentTimeMillis();

        // Due time grows by doubling with the streak: a streak of 2 gives lastKnown + 43200000 *
        // 4, that is lastKnown + 172800000.
        String dueTime = "( lastKnown + 43200000 * ( 1 << streak ) )";

        // dueType is a sum of flags: 1 - overdue; 2 - due; 4 - new; 8 - known

        String overdue= "( IFNULL("+COL_STREAK+",-12) == -1 )";
        // Mapping a null streak to -12 keeps new cards out of both the overdue test (== -1) and
        // the due test (>= 0).
        String due = "( IFNULL("+COL_STREAK+",-12) >= 0 )";
        String isNew = "( "+COL_STREAK+" IS NULL )";
        // For a new card dueTime is null, IFNULL turns it into 0, and so it never counts as known.
        // Example: a card with streak 1 reviewed recently scores due 2 plus known 8, giving
        // dueType 10; once its due time passes it scores only 2.
        String known = "( IFNULL(" + dueTime + ",0) >= "+now+")";

        String dueType = "( "+overdue+" + "+due+" * 2 + "+isNew+" * 4 + "+known+" * 8 ) as dueType" ;


        // cursor creation
        String[] columns = new String[] {
                COL_ID,
                COL_CARD_SET,
                COL_QUESTION,
                COL_ANSWER,
                COL_LAST_KNOWN,
                COL_STREAK,
                dueTime + " as dueTime",
                dueType
        };

        String selection = null;
        String[] selectionArgs = null;
        // The query is bound as a LIKE pattern as given, so any % wildcards must already be in it;
        // a null query returns every card.
        if(query!=null){
            selection = COL_QUESTION + " LIKE ? OR " + COL_ANSWER + " LIKE ? OR " + COL_CARD_SET + " LIKE ?";
            selectionArgs = new String[]{query, query, query};
        }

        String orderBy = COL_CARD_SET+", " + COL_QUESTION;

        return database.query(CARDS_TABLE, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Builds one SQL text as the UNION of four SELECTs, one per category, each ending with the
     * same set filter. The branch conditions on streak and dueTime do not overlap, so each card
     * falls into at most one branch. Rows sort by category (0 overdue, 1 due, 2 new, 3 known) and
     * then by orderCol within it. cardSets must be non-null; an empty array applies no set filter.
     */
    public Cursor fetchHotCards(String[] cardSets, long now) {

        String dueTimeExpression = "IFNULL(lastKnown + 43200000 * (1<<streak),0) as dueTime ";
        String[] args = null;
        String selectExpression = "WHERE 1 ";
        // Each of the four sub queries repeats the same IN list, so the arguments are laid out in
        // four consecutive copies: sets {A, B} give args {A, B, A, B, A, B, A, B}, matching the
        // placeholders in query order.
        if(cardSets.length>0) {
            selectExpression = " ( ?";
            // the card set arguments are repeated once for each of the four sub queries
            args = new String[cardSets.length*4];
            for(int m=0;m<4;m++){
                // The first name is written separately so the loop below can prepend ", " to each
                // further placeholder.
                args[m * cardSets.length +0]=cardSets[0];
            }

            for(int n=1; n<cardSets.length; n++){
                selectExpression += ", ?";
                for(int m=0;m<4;m++){
                    args[m * cardSets.length +n]=cardSets[n];
                }
            }
            selectExpression += ") ";
            selectExpression = "WHERE cardSet IN " + selectExpression + " ";

        }

        String selectionCols = COL_ID +", "
                +COL_CARD_SET +", "
                +COL_QUESTION +", "
                +COL_QUESTION_IMG_URL +", "
                +COL_QUESTION_IMG_CACHE +", "
                +COL_ANSWER +", "
                +COL_ANSWER_IMG_URL +", "
                +COL_ANSWER_IMG_CACHE +", "
                +COL_LAST_KNOWN +", "
                +COL_STREAK;

        // 1 overdue cards
        String overdueCardsQuery = "SELECT "+selectionCols+", 0 as dueType, 1 as dueTime, lastKnown as orderCol " ;
        overdueCardsQuery += "FROM "+CARDS_TABLE+" " ;
        overdueCardsQuery += selectExpression ;
        overdueCardsQuery += " AND "+COL_STREAK + " == -1 ";

        // 2 due cards
        String dueCardsQuery = "SELECT "+selectionCols+", 1 as dueType, "+dueTimeExpression+", RANDOM() as orderCol " ;
        dueCardsQuery += "FROM "+CARDS_TABLE+" " ;
        dueCardsQuery += selectExpression;
        dueCardsQuery += " AND "+COL_STREAK + ">=0 AND "+"dueTime<"+ now+" ";

        // 3 new cards
        String newCardsQuery = "SELECT "+selectionCols+", 2 as dueType, 3 as dueTime, "+ COL_ID+" as orderCol " ;
        newCardsQuery += "FROM "+CARDS_TABLE+" " ;
        newCardsQuery += selectExpression;
        newCardsQuery += " AND "+COL_STREAK + " IS NULL ";

        // 4 known cards
        String knownCardsQuery = "SELECT "+selectionCols+", 3 as dueType, "+dueTimeExpression+", 1 as orderCol " ;
        knownCardsQuery += "FROM "+CARDS_TABLE+" " ;
        knownCardsQuery += selectExpression;
        // No leading space is needed before AND here because selectExpression already ends with
        // one.
        knownCardsQuery += "AND "+COL_STREAK + ">=0 AND "+"dueTime>="+ now+" ";

        // combine all queries
        String finalQuery = overdueCardsQuery+" UNION "+dueCardsQuery+" UNION "+newCardsQuery+" UNION "+knownCardsQuery+" ";

        // order by dueType first, then orderCol
        finalQuery += "ORDER BY dueType, orderCol";

        return database.rawQuery(finalQuery, args) ;
    }

    /**
     * One row per set, with the set name also exposed as _id because Android's CursorAdapter
     * requires an _id column.
     */
    public Cursor fetchAllCardSets() {
        String[] projection = new String[]{
                COL_CARD_SET + " AS _id",
                COL_CARD_SET,
                "COUNT(*) AS count"
        };
        return database.query(CARDS_TABLE, projection, null, null, COL_CARD_SET, null, null);
    }

    /**
     * The cursor is moved to its first row before being returned; when no card has rowId the
     * cursor is empty and moveToFirst has no effect. The caller owns and must close it.
     */
    public Cursor fetchCard(long rowId) throws SQLException {

        Cursor mCursor = database.query(true, CARDS_TABLE, new String[]{
                        COL_ID,
                        COL_CARD_SET,
                        COL_QUESTION,
                        COL_ANSWER,
                        COL_CARD_SET,
                        COL_LAST_KNOWN,
                        COL_STREAK,
                        COL_QUESTION_IMG_CACHE,
                        COL_QUESTION_IMG_URL,
                        COL_ANSWER_IMG_CACHE,
                        COL_ANSWER_IMG_URL
                }, COL_ID + "=" + rowId, null,
                null, null, null, null);


        mCursor.moveToFirst();
        return mCursor;
    }

    /**
     * Returns the id of the first row the query yields among cards in the same set with a larger
     * id, or null when there is none. The cursor is closed before returning.
     */
    public Long getNextId(long currentId, String cardSet) {
        String[] columns = new String[] {COL_ID};
        String selection = COL_ID +"> ? AND "+COL_CARD_SET+"= ?";
        String[] selectionArgs = new String[]{currentId+"",cardSet};

        Cursor mCursor = database.query(true, CARDS_TABLE, columns, selection, selectionArgs, null, null, null, null);

        Long result = null;
        if (mCursor.moveToFirst()) {
            result = mCursor.getLong(0);
        }
        mCursor.close();
        return result;
    }

    /**
     * Mirror of getNextId over smaller ids, taking the last row the query yields; null when none.
     */
    public Long getPreviousId(long currentId, String cardSet) {
        String[] columns = new String[] {COL_ID};
        String selection = COL_ID +"< ? AND "+COL_CARD_SET+"= ?";
        String[] selectionArgs = new String[]{currentId+"",cardSet};

        Cursor mCursor = database.query(true, CARDS_TABLE, columns, selection, selectionArgs, null, null, null, null);

        Long result = null;
        if (mCursor.moveToLast()) {
            result = mCursor.getLong(0);
        }
        mCursor.close();
        return result;
    }

    /**
     * Takes the last row of the set's ids; null for an empty or unknown set.
     */
    public Long getLastId(String cardSet) {
        String[] columns = new String[] {COL_ID};
        String selection = COL_CARD_SET+"= ?";
        String[] selectionArgs = new String[]{cardSet};

        Cursor mCursor = database.query(true, CARDS_TABLE, columns, selection, selectionArgs, null, null, null, null);

        Long result = null;
        if (mCursor.moveToLast()) {
            result = mCursor.getLong(0);
        }
        mCursor.close();
        return result;
    }

    public Long getFirstId(String cardSet) {
        String[] columns = new String[] {COL_ID};
        String selection = COL_CARD_SET+"= ?";
        String[] selectionArgs = new String[]{cardSet};

        Cursor mCursor = database.query(true, CARDS_TABLE, columns, selection, selectionArgs, null, null, null, null);

        Long result = null;
        if (mCursor.moveToFirst()) {
            result = mCursor.getLong(0);
        }
        mCursor.close();
        return result;
    }

    /**
     * Builds insert values for one card. The set name is trimmed and must be non-null. A missing
     * side or field leaves its column out of the values rather than writing null.
     */
    public static ContentValues createContentValues(String cardSet, Card card) {
        ContentValues values = new ContentValues();

        values.put(COL_CARD_SET, cardSet.trim());

        if(card.getQuestion()!=null){
            putNonNullValue(values, COL_QUESTION, card.getQuestion().getText());
            putNonNullValue(values, COL_QUESTION_IMG_URL, card.getQuestion().getImageUrl());
            putNonNullValue(values, COL_QUESTION_IMG_CACHE, card.getQuestion().getImageCache());
        }

        if(card.getAnswer()!=null){
            putNonNullValue(values, COL_ANSWER, card.getAnswer().getText());
            putNonNullValue(values, COL_ANSWER_IMG_URL, card.getAnswer().getImageUrl());
            putNonNullValue(values, COL_ANSWER_IMG_CACHE, card.getAnswer().getImageCache());
        }


        putNonNullValue(values, COL_LAST_KNOWN, card.getLastKnown());
        putNonNullValue(values, COL_STREAK, card.getStreak());

        return values;
    }

    /**
     * Text values are trimmed before storing, so " Paris " is saved as "Paris"; null leaves the
     * column untouched in an update and absent in an insert.
     */
    private static void putNonNullValue(ContentValues values, String col, String text) {
        if(text!=null ){
            values.put(col, text.trim());
        }
    }

    private static void putNonNullValue(ContentValues values, String col, Long number) {
        if( number!=null ){
            values.put(col, number);
        }
    }
    private static void putNonNullValue(ContentValues values, String col, Integer number) {
        if( number!=null ){
            values.put(col, number);
        }
    }


    /**
     * Renames every card of the set at once; the old name is matched exactly while the new one is
     * trimmed. Returns true when at least one card changed.
     */
    public boolean updateCardSetName(String cardSet, String name) {

        ContentValues values = new ContentValues();
        values.put(COL_CARD_SET, name.trim());
        String where = COL_CARD_SET+"= ?";
        String[] whereArgs = new String[]{cardSet};
        return database.update(CARDS_TABLE, values, where, whereArgs) > 0;
    }

    public String[] loadLearningCardSets(){
        // The set removes duplicate rows, so the returned array has each set name once, in no
        // defined order; an empty table gives an empty array.
        Set<String> learningCardSets = new HashSet<>();
        String[] columns = new String[] {"cardSet"};

        Cursor cursor = database.query(PREFERENCES_LEARN_CARD_SETS_TABLE, columns, null, null, null, null, null);

        if(cursor.moveToFirst()) {
            do {
                learningCardSets.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return learningCardSets.toArray(new String[0]);
    }

    /**
     * Replaces the whole stored selection in one transaction, so a failure part-way leaves the
     * previous list intact. The single ContentValues is reused, and each put overwrites the
     * cardSet key before the next insert.
     */
    public void saveLearnCardSets(String[] cardSets){
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            database.delete(PREFERENCES_LEARN_CARD_SETS_TABLE, null, null);

            for(String cardSet:cardSets){
                values.put("cardSet",cardSet);
                database.insert(PREFERENCES_LEARN_CARD_SETS_TABLE,null,values);
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

    }

    /**
     * Pulls any lastKnown lying in the future back to the present: with now 1000, a stored 1500
     * becomes 1000 and 900 is left alone. This keeps due-time calculations from starting after the
     * current time.
     */
    public void fixCardTimes(){
        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();
        values.put("lastKnown", now);

        String where = "lastKnown>"+now;
        database.update(CARDS_TABLE, values, where, null);
    }

    /**
     * Returns the stored value for the key, or null when the key has never been saved.
     */
    public String getSetting(String key) {
        String[] columns = new String[] {COL_VALUE};
        String selection = COL_KEY +"= ?";
        String[] selectionArgs = new String[]{key};

        Cursor cursor = database.query(true, SETTINGS_TABLE, columns, selection, selectionArgs, null, null, null, null);

        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }


    /**
     * Cache for isEarlyAdopter; null until the setting is first read, then reused for the
     * adapter's lifetime.
     */
    private Boolean earlyAdopter = null;

    public boolean isEarlyAdopter(){
        if(earlyAdopter==null) {
            String installedAtVersionString = getSetting("installedAtVersion");
            int installedAtVersion = Integer.parseInt(installedAtVersionString);
            // Example: a stored "27" gives true, "28" gives false.
            earlyAdopter = installedAtVersion < 28;
        }

        return earlyAdopter;
    }

    /**
     * Cached premium flag; setPremium keeps it in step with the stored setting so isPremium need
     * not reread it.
     */
    private Boolean premium = null;

    public void setPremium(boolean newPremium){
        this.premium = newPremium;
        setSetting("premium", Boolean.toString(newPremium));
    }

    public boolean isPremium(){
        if(premium==null) {
            String premiumSetting = getSetting("premium");
            // A missing setting yields null, which Boolean.parseBoolean turns into false.
            premium = Boolean.parseBoolean(premiumSetting);
        }

        return premium;
    }

    public void setSetting(String key, String value){
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        values.put(COL_VALUE, value);

        String where = COL_KEY+"= ?";
        String[] whereArgs = new String[]{key};
        // Deleting before inserting keeps at most one row per key when the setting is written only
        // through this method.
        database.delete(SETTINGS_TABLE, where, whereArgs);
        database.insert(SETTINGS_TABLE,null,values);
    }

    /**
     * Appends a new row on every call; nothing here merges entries for the same day.
     */
    public void saveTodayCardLoad(float cardLoad, long now){
        ContentValues values = new ContentValues();

        values.put(COL_TIME,now);
        values.put(COL_LOAD, cardLoad);

        database.insert(CARD_LOAD_HISTORY_TABLE,null,values);
    }


    public Cursor fetchCardLoadHistory() {
        String[] columns = new String[] {COL_TIME, COL_LOAD};
        return database.query(CARD_LOAD_HISTORY_TABLE, columns, null, null, null, null, null);
    }

    /**
     * The float count is stored in the shared count column, and each call adds another row.
     */
    public void saveTodayCardsKnown(float cardHistoryCount, long now){
        ContentValues values = new ContentValues();

        values.put(COL_TIME,now);
        values.put(COL_COUNT, cardHistoryCount);

        database.insert(CARD_KNOWN_HISTORY_TABLE,null,values);
    }

    public void saveCardsFlipped(int cardFlipCount, long now){
        ContentValues values = new ContentValues();

        values.put(COL_TIME,now);
        values.put(COL_COUNT, cardFlipCount);

        database.insert(CARD_FLIPPED_HISTORY_TABLE,null,values);
    }

    /**
     * No ORDER BY is given, so callers wanting chronological order must sort by the time column
     * themselves.
     */
    public Cursor fetchCardsKnownHistory() {
        String[] columns = new String[] {COL_TIME, COL_COUNT};
        return database.query(CARD_KNOWN_HISTORY_TABLE, columns, null, null, null, null, null);
    }

    public Cursor fetchCardsFlippedHistory() {
        String[] columns = new String[] {COL_TIME, COL_COUNT};
        return database.query(CARD_FLIPPED_HISTORY_TABLE, columns, null, null, null, null, null);
    }

    /**
     * Clearing streak and lastKnown turns every card of the set back into a new card for both the
     * overview and the hot-cards queries. Returns true when at least one card was reset.
     */
    public boolean resetStreaks(String cardSet) {
        ContentValues values = new ContentValues();
        values.putNull(COL_STREAK);
        values.putNull(COL_LAST_KNOWN);
        return database.update(CARDS_TABLE, values, "cardSet= ?", new String[]{cardSet}) > 0;
    }
}
