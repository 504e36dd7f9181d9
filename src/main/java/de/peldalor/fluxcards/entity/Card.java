package de.peldalor.fluxcards.entity;

import de.peldalor.fluxcards.Constants;

public class Card {

	public enum State {
		NEW, UNKNOWN, DUE, KNOWN;
	}

	private Long id;
	private CardSide question;
	private CardSide answer;
	private Long lastKnown;
	private Integer streak;
	private String set;

	public Card(Long id, CardSide question, CardSide answer, Long lastKnown, Integer streak, String set) {
		this.id = id;
		this.question = question;
		this.answer = answer;
		this.lastKnown = lastKnown;
		this.streak = streak;

		this.set = set;
	}

	public Card(Long id, CardSide question, CardSide answer, Long lastKnown, Integer streak) {
		this(id, question, answer, lastKnown, streak, null);
	}

	public Card() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public CardSide getQuestion() {
		return question;
	}

	public void setQuestion(CardSide question) {
		this.question = question;
	}

	public CardSide getAnswer() {
		return answer;
	}

	public void setAnswer(CardSide answer) {
		this.answer = answer;
	}

	public Long getLastKnown() {
		return lastKnown;
	}

	public void setLastKnown(Long lastKnown) {
		this.lastKnown = lastKnown;
	}

	public Integer getStreak() {
		return streak;
	}

	public void setStreak(Integer streak) {
		this.streak = streak;
	}

	public String getSet() {
		return set;
	}

	public void setSet(String set) {
		this.set = set;
	}

	/**
	 * Unboxes both fields and throws NullPointerException if lastKnown or streak is null.
	 */
	public Long getDueTime() {
		return getDueTime(lastKnown, streak);
	}

	/**
	 * A card is due 12 hours times two to the power of its streak after the
	 * time it was last known.
	 */
	public static long getDueTime(long lastKnown, int streak) {
		// Example: streak 3 gives 12 h × 8, i.e. 4 days after lastKnown. Streaks from 63 up
		// overflow the shift.
		return lastKnown + Constants.MIN_DUE_TIME_MILLIS * (1L << streak);
	}

	// get current state of a card (based on its due time):
	public State getState(long time) {
		return // return cards state
		(streak == null)
				? // maybe the card is unlearned
				State.NEW
				: // otherwise the card has status learned
				((streak < 0)
						? // maybe it is still unknown
						State.UNKNOWN
						: // otherwise it is due or known
						((getDueTime() < time)
								? // maybe it is due
								State.DUE
								: // otherwise it is known
								State.KNOWN));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the id, matching equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Card other = (Card) obj;
		// A card without an id equals no other card, even one with the same contents; only the
		// identical instance matches.
		if (id == null) {
			return false;
		} else if (other.id == null) {
			return false;
		} else if (id.longValue() != other.id.longValue()) {
			return false;
		}
		return true;
	}
}
