/*
 * Loads every stored card from the app's database into a map from card-set name to cards, and
 * hands such a map to the database adapter to store. read walks one cursor from fetchAllCards and
 * groups rows by their set-name column. write passes each set to createCards and then reports the
 * set and card counts through onUpdate, which does nothing here.
 */
package de.peldalor.fluxcards.connectors;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbConnector implements IConnector {

    /**
     * The activity is kept only to look up the import message string in write.
     */
    private final Activity activity;
    private final CardsDbAdapter dbAdapter;

    public DbConnector(Activity activity) {
        this.activity = activity;
        this.dbAdapter = CardsDbAdapter.getInstance(activity);
    }

    @Override
    public Map<String, List<Card>> read() {
        long time = System.currentTimeMillis();
        Map<String, List<Card>> cardSets = new HashMap<String, List<Card>>();

        // An empty table makes moveToFirst return false, so the loop is skipped and an empty map
        // is returned.
        Cursor cursor = dbAdapter.fetchAllCards();
        if(cursor.moveToFirst()) {
            do {
                CardSide question = new CardSide();
                CardSide answer = new CardSide();

                // column order: id, card set name, question text/url/cache, answer text/url/cache, last known, streak
                String cardSetName = cursor.getString(1);
                question.setText(cursor.getString(2));
                question.setImageUrl(cursor.getString(3));
                question.setImageCache(cursor.getString(4));
                answer.setText(cursor.getString(5));
                answer.setImageUrl(cursor.getString(6));
                answer.setImageCache(cursor.getString(7));
                long lastKnown = cursor.getLong(8);
                int streak = cursor.getInt(9);

                // The first constructor argument is left null, so cards read here carry no value
                // in it; last-known time and streak come straight from the row.
                Card card = new Card(null, question, answer, lastKnown, streak);
                // Rows of one set need not be adjacent: the list is created on the first row with
                // a new set name and reused for every later row with that name.
                List<Card> cardSet= cardSets.get(cardSetName);
                if (cardSet == null) {
                    cardSet = new ArrayList<Card>();
                    cardSets.put(cardSetName, cardSet);
                }

                cardSet.add(card);
            } while (cursor.moveToNext());
        }
        cursor.close();

        Log.d("FluxCards", "DbConnector.read: time is " + (System.currentTimeMillis() - time) + "ms");
        return cardSets;
    }

    @Override
    public void write(Map<String, List<Card>> cardSets) {
        if (cardSets != null) {
            long time = System.currentTimeMillis();
            int fileCount = cardSets.size();
            int cardCount = 0;

            for (String cardSetName : cardSets.keySet()) {
                List<Card> cards = cardSets.get(cardSetName);
                cardCount += cards.size();
                dbAdapter.createCards(cardSetName, cards);
            }

            Log.d("FluxCards", "DbConnector.write: time is " + (System.currentTimeMillis() - time) + "ms");
            // The counts are of sets and cards, e.g. two sets of 3 and 4 cards give 2 and 7; a
            // null map reports zeros instead.
            onUpdate(activity.getString(R.string.import_message, fileCount, cardCount));
        } else {
            onUpdate(activity.getString(R.string.import_message, 0, 0));
        }
    }

    @Override
    public void onUpdate(String update) {
        // nothing
    }
}
