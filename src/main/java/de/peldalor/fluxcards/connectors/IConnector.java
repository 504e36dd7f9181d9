package de.peldalor.fluxcards.connectors;

import de.peldalor.fluxcards.entity.Card;

import java.util.List;
import java.util.Map;

/**
 * Interface for reading and writing card objects to storages.
 */
public interface IConnector {

    /**
     * Reads cards from a specific storage.
     * @return A map of card set names to card sets.
     */
    Map<String, List<Card>> read();

    /**
     * Writes cards to a specific storage.
     * @param cardSets Map of card set names to card sets.
     */
    void write(Map<String, List<Card>> cardSets);

    /**
     * Gets called if the child processes update info
     * @param update Description of what has happened / changed
     */
    void onUpdate(String update);
}
