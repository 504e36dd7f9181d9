/*
 * Links smartwatch broadcasts to the shared Teacher and reports results back by broadcast.
 * onReceive keeps the latest Context in a static field and, on the first broadcast, registers the
 * static observer with the Teacher and initialises it. It then acts on the action: it starts
 * learning, records a card's state, starts cramming, or computes statistics on a background
 * thread. The observer queues each event the Teacher passes to it and drains that queue,
 * broadcasting the next card or a done signal. The context, the teacher and the flip counter are
 * static, so they persist across receiver instances.
 */
package de.peldalor.fluxcards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;
import de.peldalor.fluxcards.event.FoundSuspiciousCardsEvent;
import de.peldalor.fluxcards.event.LoadingDoneEvent;
import de.peldalor.fluxcards.event.NewCardChosenEvent;
import de.peldalor.fluxcards.event.NoCardsFoundEvent;
import de.peldalor.fluxcards.event.PremiumRequiredEvent;
import de.peldalor.fluxcards.event.StatsChangedEvent;

import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SmartWatchReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every broadcast; the observer's broadcasts and updateStats use whichever
     * context arrived last.
     */
    private static Context context;
    /**
     * Concurrent queue so events added while draining are still processed in arrival order.
     */
    private static final Queue<Object> eventQueue = new ConcurrentLinkedQueue<>();
    /**
     * Counts cardlearned broadcasts since the last statistics save; updateStats writes it and
     * resets it to zero.
     */
    private static int flippedCount = 0;
    /**
     * Kept in a static field so the same instance can be removed and re-added on the Teacher.
     */
    private static final Observer observer = new Observer() {
        @Override
        public void update(Observable observableObject, Object data) {
            eventQueue.add(data);
            processEventQueue();
        }

        // Keeps polling until the queue is empty, so one update call also handles events queued by
        // other calls.
        private void processEventQueue() {
            Object o = eventQueue.poll();
            while (o != null) {
                processEvent(o);
                o = eventQueue.poll();
            }
        }

        private void processEvent(Object object) {
            // Only NewCardChosenEvent and NoCardsFoundEvent lead to a broadcast; the four listed
            // event types are ignored silently and any other type is only logged as a warning.
            if (!(object instanceof NewCardChosenEvent)) {
                if (object instanceof NoCardsFoundEvent) {
                    Log.d("FluxCards", "SmartWatchReceiver.java::processEvent NoCardsFound");
                    finishLearning();
                    return;
                } else if (!(object instanceof LoadingDoneEvent) && !(object instanceof StatsChangedEvent) && !(object instanceof PremiumRequiredEvent) && !(object instanceof FoundSuspiciousCardsEvent)) {
                    Log.w("FluxCards", "SmartWatchReceiver.java::processEvent unknown event " + object);
                    return;
                } else {
                    return;
                }
            }
            NewCardChosenEvent event = (NewCardChosenEvent) object;
            Card card = event.getCard();
            askNextCard(card);
        }

        private void askNextCard(Card card) {
            // Copies the card set and both sides' text, image cache and image URL into extras
            // under fixed keys.
            Intent intent = new Intent();
            intent.setAction("de.peldalor.fluxcards.cardtobelearned");
            CardSide question = card.getQuestion();
            CardSide answer = card.getAnswer();
            intent.putExtra("de.peldalor.fluxcards.cardset", card.getSet());
            intent.putExtra("de.peldalor.fluxcards.question.text", question.getText());
            intent.putExtra("de.peldalor.fluxcards.question.cache", question.getImageCache());
            intent.putExtra("de.peldalor.fluxcards.question.url", question.getImageUrl());
            intent.putExtra("de.peldalor.fluxcards.answer.text", answer.getText());
            intent.putExtra("de.peldalor.fluxcards.answer.cache", answer.getImageCache());
            intent.putExtra("de.peldalor.fluxcards.answer.url", answer.getImageUrl());
            SmartWatchReceiver.context.sendBroadcast(intent);
        }

        private void finishLearning() {
            // Carries no extras; the action alone signals that learning is finished.
            Intent intent = new Intent();
            intent.setAction("de.peldalor.fluxcards.donelearning");
            SmartWatchReceiver.context.sendBroadcast(intent);
        }
    };
    /**
     * Stays null until the first broadcast, so the setup block below runs once per process.
     */
    private static Teacher teacher;

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        context = receiverContext;
        CardsDbAdapter dbAdapter = CardsDbAdapter.getInstance(receiverContext);
        if (teacher == null) {
            teacher = Teacher.getInstance();
            // Removing before adding means the observer is registered only once.
            teacher.deleteObserver(observer);
            teacher.addObserver(observer);
            teacher.init(dbAdapter);
        }
        // Loaded on every broadcast, even for actions that never use the sets.
        String[] learningCardSets = dbAdapter.loadLearningCardSets();
        String action = intent.getAction();
        if (action.equals("de.peldalor.fluxcards.getcard")) {
            teacher.initLearning(learningCardSets);
        } else if (action.equals("de.peldalor.fluxcards.cardlearned")) {
            String cardState = intent.getStringExtra("de.peldalor.fluxcards.known");
            Log.d("FluxCards", "SmartWatchReceiver.java::onReceive " + cardState);
            flippedCount++;
            // Card.State.valueOf throws if the extra is missing or does not match a state name
            // exactly.
            teacher.setCardState(Card.State.valueOf(cardState));
        } else if (action.equals("de.peldalor.fluxcards.cram")) {
            Log.d("FluxCards", "SmartWatchReceiver.java::onReceive cram");
            // The teacher is initialised again before cramming starts.
            teacher.init(dbAdapter);
            teacher.initCramming(learningCardSets, Long.MAX_VALUE);
        } else if (action.equals("de.peldalor.fluxcards.quitlearning")) {
            Log.d("FluxCards", "SmartWatchReceiver.java::onReceive quitlearning");
            // The statistics loop reads every card, so it runs off the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SmartWatchReceiver.this.updateStats();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Each card with a streak adds 1 − 1/interval to the known total and 1/interval to the daily
     * load, so together it contributes exactly 1; for example, an interval of 4 days adds 0.75 and
     * 0.25.
     */
    private void updateStats() {
        CardsDbAdapter dbAdapter = CardsDbAdapter.getInstance(context);
        Cursor cardsCursor = dbAdapter.fetchAllCards();
        double knownCards = 0.0d;
        double learnedCardsPerDay = 0.0d;
        if (cardsCursor.moveToFirst()) {
            do {
                // Cards whose column 9 is null are left out of both totals.
                if (!cardsCursor.isNull(9)) {
                    int streak = cardsCursor.getInt(9);
                    // interval of 12 hours doubled per step, expressed in days, at least one day
                    double dayInterval = Math.max(Math.pow(2.0d, streak) * Constants.MIN_DUE_TIME_MILLIS / Constants.MILLIS_PER_DAY, 1.0d);
                    knownCards += 1.0d - (1.0d / dayInterval);
                    learnedCardsPerDay += 1.0d / dayInterval;
                }
            } while (cardsCursor.moveToNext());
        }
        cardsCursor.close();
        dbAdapter.saveTodayCardLoad((float) learnedCardsPerDay, System.currentTimeMillis());
        dbAdapter.saveTodayCardsKnown((float) knownCards, System.currentTimeMillis());
        dbAdapter.saveCardsFlipped(flippedCount, System.currentTimeMillis());
        // Reset after saving, so the next session's flips are counted from zero.
        flippedCount = 0;
    }
}
