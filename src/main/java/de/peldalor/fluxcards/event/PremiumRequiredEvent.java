package de.peldalor.fluxcards.event;

/**
 * Event that indicates that the user has to be a premium user to do this.
 *
 */
public class PremiumRequiredEvent {
	/**
	 * Carries no data; its type alone signals the premium requirement.
	 */
	public PremiumRequiredEvent() {
	}
}
