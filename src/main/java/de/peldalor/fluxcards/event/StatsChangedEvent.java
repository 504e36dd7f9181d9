/*
 * Carries one snapshot of card counts by state, plus a learned-cards figure, fixed at construction
 * and read back through getters.
 */
package de.peldalor.fluxcards.event;

/**
 * Event for: card statistics changed
 * 
 * 
 */
public class StatsChangedEvent {

	private final int unknownCards;
	private final int dueCards;
	private final int newCards;
	private final int knownCards;
	/**
	 * Not final, unlike the counts, but nothing shown assigns it after the constructor.
	 */
	private float learnedCards;

	public StatsChangedEvent(int unknownCards, int dueCards, int newCards, int knownCards, float learnedCards) {
		super();
		this.unknownCards = unknownCards;
		this.dueCards = dueCards;
		this.newCards = newCards;
		this.knownCards = knownCards;
		this.learnedCards = learnedCards;
	}

	public int getUnknownCards() {
		return unknownCards;
	}

	public int getDueCards() {
		return dueCards;
	}

	public int getNewCards() {
		return newCards;
	}

	public int getKnownCards() {
		return knownCards;
	}

	public float getLearnedCards() {
		return learnedCards;
	}

}
