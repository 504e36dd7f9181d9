package de.peldalor.fluxcards.event;

/**
 * Event that indicates that suspicious cards were found.
 */
public class FoundSuspiciousCardsEvent {
}
