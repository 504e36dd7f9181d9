/*
 * Counts every card by learning state and pushes the four totals to the home screen widgets.
 * updateWidgets scans all cards once and lets Card.getState classify each one at the current time.
 * updateWidget then fills a RemoteViews layout, makes a tap open the start screen, and applies the
 * result to all widgets of the provider class.
 */
package de.peldalor.fluxcards;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;

public class LearnProgressWidgetUpdater {

    public static void updateWidgets(Context context) {
        CardsDbAdapter dbAdapter = CardsDbAdapter.getInstance(context);

        Cursor allCardsCursor = dbAdapter.fetchAllCards();

        // One timestamp is taken for the whole scan, so every card is judged against the same
        // moment.
        long now = System.currentTimeMillis();

        int unknownCards = 0;
        int dueCards = 0;
        int newCards = 0;
        int knownCards = 0;

        if (allCardsCursor.moveToFirst()) {
            // A single Card is reused for every row; only the last known time and streak are set
            // from each row before getState is called.
            Card card = new Card();
            do {
                // column 8: last known time, column 9: streak
                card.setLastKnown(allCardsCursor.getLong(8));
                // A null streak column is kept as null rather than read by getInt as 0, so
                // getState receives null and not a zero streak.
                if (allCardsCursor.isNull(9)) {
                    card.setStreak(null);
                } else {
                    card.setStreak(allCardsCursor.getInt(9));
                }
                Card.State state = card.getState(now);
                switch (state) {
                    case NEW:
                        newCards++;
                        break;
                    case UNKNOWN:
                        unknownCards++;
                        break;
                    case DUE:
                        dueCards++;
                        break;
                    case KNOWN:
                        knownCards++;
                        break;
                }
            } while (allCardsCursor.moveToNext());
        }
        // With an empty cursor all four counts stay 0, and the widget is still updated.
        updateWidget(context, unknownCards, dueCards, newCards, knownCards,
                     LearnProgressWidgetProvider.class.getName(), R.layout.learn_state_widget_content);

        allCardsCursor.close();
    }

    private static void updateWidget(Context context, int unknownCards, int dueCards, int newCards, int knownCards, String className, int resourceLayout) {
        RemoteViews view = new RemoteViews(context.getPackageName(), resourceLayout);

        // Set state numbers
        view.setTextViewText(R.id.widget_unknown, "" + unknownCards);
        // Only the unknown count has no leading space; the other counts get one, so 3 due cards
        // display as " 3".
        view.setTextViewText(R.id.widget_due, " " + dueCards);
        view.setTextViewText(R.id.widget_new, " " + newCards);
        view.setTextViewText(R.id.widget_known, " " + knownCards);

        // Set on click intent
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setComponent(ComponentName.unflattenFromString("de.peldalor.fluxcards/de.peldalor.fluxcards.FluxCardsActivity"));
        // Request code and flags are both 0, so repeated updates reuse a matching existing
        // PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);

        view.setOnClickPendingIntent(R.id.widget_frame, pending);

        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // Updating by provider component applies the view to every placed instance of this widget.
        awm.updateAppWidget(new ComponentName(context.getPackageName(), className), view);
    }
}
