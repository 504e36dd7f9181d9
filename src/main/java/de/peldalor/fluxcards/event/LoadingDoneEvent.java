package de.peldalor.fluxcards.event;

/**
 * Carries no data; its type alone signals that loading finished.
 */
public class LoadingDoneEvent {
	/**
	 * Event that indicates that loading is done.
	 */
	public LoadingDoneEvent() {
		
	}
}
