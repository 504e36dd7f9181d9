package de.peldalor.fluxcards.event;

/**
 * Carries no data; its type alone signals that no cards matched.
 */
public class NoCardsFoundEvent {
	/**
	 * This event is send if no cards were found.
	 */
	public NoCardsFoundEvent() {
		
	}
}
