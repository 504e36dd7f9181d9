package de.peldalor.fluxcards.event;

import de.peldalor.fluxcards.entity.Card;

/**
 * Event that is send out after a new card was chosen
 * 
 * 
 */
public class NewCardChosenEvent {

	private final Card card;
	private final Card.State state;

	/**
	 * The state is stored as passed and is not recomputed from the card.
	 */
	public NewCardChosenEvent(Card card, Card.State state) {
		this.card = card;
		this.state = state;
	}

	public Card getCard() {
		return card;
	}

	public Card.State getState() {
		return state;
	}
}
