/*
 * Runs one study session: a background task loads due and new cards from the database into a
 * queue, and observers get events as the user rates each card. Call init with the adapter first,
 * then initLearning or initCramming, which fix the session time and restart the loader.
 * setCardState takes the head of the queue, gives it a new streak, requeues it if needed, updates
 * the counts, announces the next card and saves the result on a background thread. The queue and
 * Stats are shared with the loader thread and are guarded by the Teacher monitor. Stats counts
 * cards per state and a "learned" score, and a card is removed from it before any change and added
 * back after.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.util.Log;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.Card.State;
import de.peldalor.fluxcards.entity.CardSide;
import de.peldalor.fluxcards.event.FoundSuspiciousCardsEvent;
import de.peldalor.fluxcards.event.LoadingDoneEvent;
import de.peldalor.fluxcards.event.NewCardChosenEvent;
import de.peldalor.fluxcards.event.NoCardsFoundEvent;
import de.peldalor.fluxcards.event.PremiumRequiredEvent;
import de.peldalor.fluxcards.event.StatsChangedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * The Teacher keeps track of all events concerning active cards, their order, the current streak etc.
 */
public class Teacher extends Observable {

    /**
     * The single shared instance; the private constructor stops any other instance from being
     * made.
     */
    private static final Teacher INSTANCE = new Teacher();
    /**
     * Queue for the session; index 0 is the card on screen. InitCardsTask fills it and
     * setCardState reorders it, both under the Teacher lock.
     */
    private final List<CardViewModel> activeCards = new ArrayList<>();
    private String[] cardSets;
    /**
     * Time used for every due check in this session. When cramming it lies in the future, so cards
     * that fall due within the span count as due now.
     */
    private long timeMillis;
    private boolean isCramming;
    private Stats stats;
    /**
     * Chance from 0 to 100 that question and answer are swapped when a card is shown; at 100 they
     * are always swapped.
     */
    private int backPercentage = 0;
    private CardsDbAdapter dbAdapter;
    /**
     * The current loader, kept so the next setCardSets can cancel it.
     */
    private AsyncTask<Void, Void, Void> initCardsTask;

    private Teacher() {
    }

    public static Teacher getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before a session starts, because the loader, rating and save steps all use
     * dbAdapter.
     */
    public void init(CardsDbAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    /**
     * Cramming keeps streaks from rising in setCardState and moves the due cutoff ahead by
     * timeSpan, e.g. now plus one day fetches cards due within the next day.
     */
    public void initCramming(String[] newCardSets, long timeSpan) {
        isCramming = true;

        timeMillis = System.currentTimeMillis();
        timeMillis += timeSpan;
        // Infinity
        timeMillis = timeMillis > 0 ? timeMillis : Long.MAX_VALUE;

        setCardSets(newCardSets);
    }

    public void initLearning(String[] newCardSets) {
        isCramming = false;

        timeMillis = System.currentTimeMillis();
        setCardSets(newCardSets);
    }

    /**
     * cancel(false) does not stop a running doInBackground, so the old task checks isCancelled
     * under this lock before it adds a card; it stops there and AsyncTask skips its onPostExecute.
     */
    private synchronized void setCardSets(String[] newCardSets) {
        // The loader reads cardSets and timeMillis when it runs, not when it is created, so both
        // must be set before execute.
        cardSets = newCardSets;

        // Cancel old task if there is one
        if (initCardsTask != null && !initCardsTask.isCancelled()) {
            initCardsTask.cancel(false);
        }

        // The queue and counts are reset under the lock, so a cancelled task that is still running
        // cannot add cards to the new session.
        activeCards.clear();
        stats = new Stats();

        // Start new task
        initCardsTask = new InitCardsTask();
        initCardsTask.execute();

    }

    /**
     * Applies the user's rating to the head card. NEW only logs a warning and drops the card from
     * the queue. UNKNOWN requeues it. DUE and KNOWN drop it from the queue after setting its
     * streak.
     */
    public synchronized void setCardState(Card.State cardState) {
        if (activeCards.size() < 1) {
            Log.w("FluxCards", "Teacher.setCardState: called when there were no cards to rate.");
            return;
        }
        // Take the current card off the queue
        CardViewModel oldCard = activeCards.remove(0);
        // The card must leave Stats before its streak or lastKnown changes, because both affect
        // its state and learned value; otherwise the subtraction would not match the earlier
        // addition.
        stats.removeCard(oldCard);
        switch (cardState) {
            case NEW:
                Log.w("FluxCards", "Unexpected target state NEW");
                break;
            case UNKNOWN:
                oldCard.setStreak(-1);

                // Put the card back a few places ahead, closer with each unknown rating
                int offset = Math.min(Constants.ACTIVE_CARD_COUNT - oldCard.streakUnknown, activeCards.size());
                int index = Math.max(offset, 0);
                oldCard.streakUnknown++;
                activeCards.add(index, oldCard);
                break;
            case DUE:
                oldCard.setStreak(0);
                break;
            case KNOWN:
                // Increase streak
                int streak = oldCard.getState(timeMillis) == State.NEW ? 0 : oldCard.getStreak();
                int newStreak = Math.max(0, isCramming ? streak : streak + 1);
                // Limit to 5 for free users!
                if (!dbAdapter.isPremium() && newStreak > 5) {
                    if (!dbAdapter.isEarlyAdopter()) {
                        newStreak = 5;
                    }
                    setChanged();
                    notifyObservers(new PremiumRequiredEvent());
                }
                oldCard.setStreak(newStreak);
                break;
        }
        // Every rating stamps the session time, not the current clock, as lastKnown.
        oldCard.setLastKnown(timeMillis);

        // Re-add card to stats
        stats.addCard(oldCard);
        notifyStats();

        if (activeCards.size() > 0) {
            notifyNewCard(activeCards.get(0));
        } else {
            notifyNoCards();
        }

        // Saves the streak with the current clock time, not timeMillis. Only the database write
        // runs on a worker thread.
        new WriteCardsTask().execute(oldCard);
    }

    /**
     * Observers get a copy whose sides may be swapped, so the queued card keeps its own
     * orientation. With backPercentage 30, a draw in [0,100) above 30 keeps the normal order,
     * about 70% of the time.
     */
    private void notifyNewCard(Card card) {
        setChanged();
        // Chose side
        CardSide oldQuestion = card.getQuestion();
        CardSide oldAnswer = card.getAnswer();
        CardSide question, answer;
        if (Math.random() * 100D > backPercentage) {
            question = oldQuestion;
            answer = oldAnswer;
        } else {
            question = oldAnswer;
            answer = oldQuestion;
        }
        Card newCard = new Card(card.getId(), question, answer, card.getLastKnown(), card.getStreak(), card.getSet());
        notifyObservers(new NewCardChosenEvent(newCard, newCard.getState(timeMillis)));
    }

    private void notifyNoCards() {
        setChanged();
        notifyObservers(new NoCardsFoundEvent());
    }

    private void notifyStats() {
        setChanged();
        notifyObservers(new StatsChangedEvent(getUnknown(), getDue(), getNew(), getKnown(), getLearned()));
    }

    /**
     * The getters rely on the Stats constructor putting all four states in the map, so unboxing
     * finds a value.
     */
    private int getKnown() {
        return stats.stateCount.get(State.KNOWN);
    }

    private int getUnknown() {
        return stats.stateCount.get(State.UNKNOWN);
    }

    private int getDue() {
        return stats.stateCount.get(State.DUE);
    }

    private int getNew() {
        return stats.stateCount.get(State.NEW);
    }

    private float getLearned() {
        return stats.learnedCount;
    }

    /**
     * Opens the editor for the card on screen; the result comes back to the caller through
     * EDIT_CARD_REQUEST_CODE.
     */
    public void startEditActivity(Activity current) {
        if (activeCards.size() < 1) {
            Log.w("FluxCards", "Teacher.startEditActivity: no cards selected to edit");
            return;
        }
        Intent i = new Intent(current, CardManagementActivity.class);
        i.putExtra("_id", activeCards.get(0).getId());
        current.startActivityForResult(i, CardLearnActivity.EDIT_CARD_REQUEST_CODE);
    }

    public boolean isCramming() {
        return isCramming;
    }

    /**
     * Collects each distinct character in the question and answer texts of the queued cards. The
     * order follows the HashSet and is not fixed.
     */
    public synchronized char[] getUsedChars() {
        Set<Character> chars = new HashSet<>();
        for (Card card : activeCards) {
            addChars(card.getQuestion().getText(), chars);
            addChars(card.getAnswer().getText(), chars);
        }

        char[] array = new char[chars.size()];
        int i = 0;
        for (char s : chars) {
            array[i++] = s;
        }
        return array;
    }

    private void addChars(String text, Set<Character> chars) {

        for (int i = 0; i < text.length(); i++) {
            chars.add(text.charAt(i));
        }
    }

    public void setBackPercentage(int backPercentage) {
        this.backPercentage = backPercentage;
    }

    /**
     * Adds a count of unknown ratings that lives only in memory for this session; WriteCardsTask
     * never saves it.
     */
    private class CardViewModel extends Card {
        public int streakUnknown = 0;

        public CardViewModel(Long id, CardSide question, CardSide answer, Long lastKnown, int streak, String cardSet) {
            super(id, question, answer, lastKnown, streak, cardSet);
        }
    }

    /**
     * Running totals per state plus a learned score, kept in step with the cards by adding and
     * removing them.
     */
    private class Stats {
        public float learnedCount = 0f;
        public Map<State, Integer> stateCount;

        public Stats() {
            stateCount = new HashMap<>();
            stateCount.put(State.UNKNOWN, 0);
            stateCount.put(State.DUE, 0);
            stateCount.put(State.NEW, 0);
            stateCount.put(State.KNOWN, 0);
        }

        public void addCard(Card card) {
            addCard(card, 1);
        }

        public void removeCard(Card card) {
            addCard(card, -1);
        }

        /**
         * Multiplier -1 undoes an earlier +1, so state and streak must be the same at both calls.
         * A null streak (a new card) counts toward its state but not toward learned.
         */
        private void addCard(Card card, int multiplier) {
            // Update state count
            State state = card.getState(timeMillis);
            updateStateCount(state, multiplier);

            // Update 'learned' count
            if (card.getStreak() == null) {
                return;
            }
            // Turns the streak's interval into days, at least 1, and scores 1 - 1/days. A 4-day
            // interval adds 0.75, and anything of one day or less adds 0.
            double toKnow = Math.pow(2, card.getStreak()) * Constants.MIN_DUE_TIME_MILLIS;
            double toLearn = toKnow / Constants.MILLIS_PER_DAY;
            toLearn = Math.max(toLearn, 1);
            // Factor in how well you know the card, but minimum = 1
            double factor = 1 - 1 / toLearn;

            learnedCount += multiplier * factor;
        }

        private void updateStateCount(State state, int multiplier) {
            stateCount.put(state, stateCount.get(state) + multiplier);
        }
    }

    private class WriteCardsTask extends AsyncTask<Card, Void, Void> {

        @Override
        protected Void doInBackground(Card... newCards) {
            for (Card card : newCards) {
                dbAdapter.updateCardLearnings(card.getId(), card.getStreak(), System.currentTimeMillis());
            }
            return null;
        }
    }

    /**
     * Loads in two phases. The first card is read alone and announced at once, then the rest are
     * read with stats events sent along the way. Each step takes the Teacher lock and stops once
     * the task is cancelled.
     */
    private class InitCardsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Cleared by onCancelled or by a failure, which ends both read loops.
         */
        private boolean running = true;
        /**
         * Largest positive lastKnown seen, or -1 if there is none; onPostExecute checks it.
         */
        private long newestCardMillis = -1;

        @Override
        protected Void doInBackground(Void... params) {
            Cursor hotCardsCursor = dbAdapter.fetchHotCards(cardSets, timeMillis);
            try {
                if (hotCardsCursor.moveToFirst()) {
                    int processed = 0;
                    // The break at the end makes this loop run at most once; it only reads the
                    // first card.
                    while (running && hotCardsCursor != null && !hotCardsCursor.isClosed() && !hotCardsCursor.isAfterLast()) {
                        synchronized (Teacher.this) {
                            if (isCancelled()) break;
                            getThisCard(hotCardsCursor);
                            if (activeCards.size() > 0) {
                                Card card = activeCards.get(0);
                                notifyNewCard(card);
                            } else {
                                notifyNoCards();
                            }
                        }
                        hotCardsCursor.moveToNext();
                        break;
                    }
                    while (running && hotCardsCursor != null && !hotCardsCursor.isClosed() && !hotCardsCursor.isAfterLast()) {
                        synchronized (Teacher.this) {
                            if (isCancelled()) break;
                            getThisCard(hotCardsCursor);
                            hotCardsCursor.moveToNext();
                            // Sends stats on the first card of this phase and then on every 50th
                            // card: counts 0, 50, 100 and so on.
                            if (processed++ % 50 == 0) {
                                notifyStats();
                            }
                        }
                    }
                } else {
                    notifyNoCards();
                }
            } catch (StaleDataException e) {
                Log.e("FluxCards", "Teacher.InitCardsTask.doInBackground: ", e);
                running = false;
                return null;
            } catch (Exception e) {
                Log.e("FluxCards", "Teacher.InitCardsTask.doInBackground: ", e);
                running = false;
                return null;
            } finally {
                hotCardsCursor.close();
            }
            return null;
        }

        /**
         * Column layout: 0 id, 1 set, 2 to 4 question text, image URL and cache, 5 to 7 the same
         * for the answer, 8 lastKnown, 9 streak. A null streak marks a new card.
         */
        private void getThisCard(Cursor hotCardsCursor) {
            CardSide question = new CardSide();
            CardSide answer = new CardSide();
            question.setText(hotCardsCursor.getString(2));
            question.setImageUrl(hotCardsCursor.getString(3));
            question.setImageCache(hotCardsCursor.getString(4));
            answer.setText(hotCardsCursor.getString(5));
            answer.setImageUrl(hotCardsCursor.getString(6));
            answer.setImageCache(hotCardsCursor.getString(7));
            CardViewModel card = new CardViewModel(hotCardsCursor.getLong(0), question,
                    answer, hotCardsCursor.getLong(8),
                    hotCardsCursor.getInt(9),
                    hotCardsCursor.getString(1));
            if (hotCardsCursor.isNull(9)) {
                // No streak -> New card
                card.setStreak(null);
                activeCards.add(card);
            } else {
                // Check if card is due
                if (card.getStreak() >= 0 && card.getDueTime() >= timeMillis) {
                    // Not due ;-)
                } else {
                    activeCards.add(card);
                }
            }

            // Find the 'newest' card
            long lastKnown = card.getLastKnown();
            if (lastKnown > 0) {
                newestCardMillis = Math.max(newestCardMillis, lastKnown);
            }

            stats.addCard(card);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Notify stats (if there are cards)
            if (activeCards.size() > 0) {
                notifyStats();

                // Post event that loading is done
                setChanged();
                notifyObservers(new LoadingDoneEvent());
            }

            // Check new card date
            if (newestCardMillis > System.currentTimeMillis()) {
                Log.w("FluxCards", "Teacher.InitCardsTask.onPostExecute: found suspicious cards");
                setChanged();
                notifyObservers(new FoundSuspiciousCardsEvent());
            }
        }

        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }
    }
}
