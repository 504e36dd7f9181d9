/*
 * Imports card sets from JSON text files in the import folder and exports each set to its own JSON
 * file in the export folder. read lists the folder, parses every ".txt" file with a streaming
 * JsonReader through getCardSet and readCard, and deletes each file once it has been parsed. write
 * turns each set name into a file name and writes the same field names that readCard expects,
 * using addIfNotNull so absent values are left out. Problems are reported as messages through
 * onUpdate, which does nothing here.
 */
package de.peldalor.fluxcards.connectors;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.peldalor.fluxcards.Constants;
import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DroidwaveFileConnector implements IConnector {

    private static final String EXTENSION = ".txt";
    private final Context context;

    public DroidwaveFileConnector(Context context) {
        this.context = context;
    }

    @Override
    public Map<String, List<Card>> read() {
        long time = System.currentTimeMillis();
        Map<String, List<Card>> cardSets = new HashMap<String, List<Card>>();

        File importDir = new File(Constants.IMPORT_PATH);
        // list returns null when the folder is missing or cannot be read, and in that case read
        // returns null rather than an empty map.
        String[] fileNames = importDir.list();
        if (fileNames == null) {
            onUpdate(context.getString(R.string.could_not_read_from_sd_card));
            return null;
        }
        for (String fileName : fileNames) {
            // Files with any other ending are left in place and only reported by name.
            if (fileName.endsWith(EXTENSION)) {
                File f = new File(importDir, fileName);
                try {
                    if(f.exists()) {
                        try (InputStream in = new FileInputStream(f);
                                JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"))) {
                            reader.beginObject();

                            // The set is stored under whatever name is current when "cards" is
                            // reached, so a file that puts "cards" before "cardSetName" lands
                            // under this default name. Two files with the same set name share one
                            // key, and the file read later replaces the earlier one.
                            String cardSetName = "unknown card set name";
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if ("cardSetName".equals(name)) {
                                    cardSetName = reader.nextString();
                                } else if ("cards".equals(name)) {
                                    cardSets.put(cardSetName, getCardSet(reader));
                                } else {
                                    Log.e("FluxCards", "DroidwaveFileConnector.read: unknown value in import file: " + name);
                                    reader.skipValue();
                                }
                            }
                        }
                        // The file is deleted only after the try-with-resources has closed its
                        // streams and the whole object has been parsed; a parse error skips the
                        // delete.
                        f.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onUpdate(context.getString(R.string.could_not_read_from_sd_card));
                    // A file that fails stays in the directory, and the sets of the other files
                    // are still returned.
                }
            } else {
                onUpdate(context.getString(R.string.read_file_with_suspicious_name, fileName));
            }
        }

        Log.d("FluxCards", "DroidwaveFileConnector.read: time is " + (System.currentTimeMillis() - time) + "ms");
        return cardSets;
    }

    /**
     * Expects the reader to be positioned at a JSON array of card objects and leaves it just past
     * the closing bracket.
     */
    private List<Card> getCardSet(JsonReader reader) throws IOException {
        List<Card> cardSet = new ArrayList<Card>();
        reader.beginArray();
        while(reader.hasNext()) {
            Card card = readCard(reader);
            cardSet.add(card);
        }
        reader.endArray();
        return cardSet;
    }

    private Card readCard(JsonReader reader) throws IOException {
        // Every field starts null, so a key missing from the object stays unset; unknown keys are
        // logged and skipped.
        Card card = new Card(null, new CardSide(), new CardSide(), null, null);
        reader.beginObject();

        while(reader.hasNext()) {
            String name = reader.nextName();
            if ("question".equals(name)) {
                card.getQuestion().setText(reader.nextString());
            } else if ("qImgUrl".equals(name)) {
                card.getQuestion().setImageUrl(reader.nextString());
            } else if ("qImgCache".equals(name)) {
                card.getQuestion().setImageCache(reader.nextString());
            } else if ("answer".equals(name)) {
                card.getAnswer().setText(reader.nextString());
            } else if ("aImgUrl".equals(name)) {
                card.getAnswer().setImageUrl(reader.nextString());
            } else if ("aImgCache".equals(name)) {
                card.getAnswer().setImageCache(reader.nextString());
            } else if ("lastKnown".equals(name)) {
                card.setLastKnown(reader.nextLong());
            } else if ("streak".equals(name)) {
                card.setStreak(reader.nextInt());
            } else {
                Log.e("FluxCards", "DroidwaveFileConnector.readCard: unknown value in import file: " + name);
                reader.skipValue();
            }
        }

        // A lastKnown of 0 counts as never known, so both it and streak are cleared, e.g.
        // {"lastKnown":0,"streak":3} yields a card with neither.
        if (card.getLastKnown() == null || card.getLastKnown() == 0) {
            card.setLastKnown(null);
            card.setStreak(null);
        }

        reader.endObject();

        return card;
    }

    @Override
    public void write(Map<String, List<Card>> cardSets) {
        if (cardSets != null) {
            long time = System.currentTimeMillis();

            File exportDir = new File(Constants.EXPORT_PATH);
            int fileCount = cardSets.size();
            int cardCount = 0;

            for (String cardSetName : cardSets.keySet()) {
                // replaces characters that are not supported in file names
                String fileName = cardSetName.replaceAll("[^a-zA-Z0-9 ]", "_") + EXTENSION;
                // For example, "Verbs: A/B" becomes "Verbs_ A_B.txt". Two names that differ only
                // in replaced characters map to one file, and the set written later replaces the
                // earlier one.
                File f = new File(exportDir, fileName);
                try {
                    // An existing file is deleted first so that createNewFile can succeed; if it
                    // still reports false, write stops and the sets after this one are not
                    // written.
                    if (f.exists()) {
                        f.delete();
                    }
                    if (!f.createNewFile()) {
                        onUpdate(context.getString(R.string.could_not_write_to_sd_card));
                        return;
                    }
                    try (OutputStream out = new FileOutputStream(f);
                            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"))) {
                        // Tab indentation only changes the layout; the reader ignores whitespace.
                        writer.setIndent("\t");

                        writer.beginObject();

                        writer.name("cardSetName").value(cardSetName);
                        writer.name("cards").beginArray();

                        List<Card> cards = cardSets.get(cardSetName);
                        // The count is taken inside the try, and any IOException ends the whole
                        // write before the summary message is sent.
                        cardCount += cards.size();

                        for (Card card : cards) {
                            writer.beginObject();

                            addIfNotNull(writer, "question", card.getQuestion().getText());
                            addIfNotNull(writer, "qImgUrl", card.getQuestion().getImageUrl());
                            addIfNotNull(writer, "qImgCache", card.getQuestion().getImageCache());
                            addIfNotNull(writer, "answer", card.getAnswer().getText());
                            addIfNotNull(writer, "aImgUrl", card.getAnswer().getImageUrl());
                            addIfNotNull(writer, "aImgCache", card.getAnswer().getImageCache());
                            addIfNotNull(writer, "lastKnown", card.getLastKnown());
                            addIfNotNull(writer, "streak", card.getStreak());

                            writer.endObject();
                        }

                        writer.endArray();
                        writer.endObject();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onUpdate(context.getString(R.string.could_not_write_to_sd_card));
                    return;
                }
            }

            Log.d("FluxCards", "DroidwaveFileConnector.write: time is " + (System.currentTimeMillis() - time) + "ms");
            // The card count is passed before the set count.
            String exportMessage = context.getString(R.string.export_message, cardCount, fileCount);
            onUpdate(exportMessage);
        } else {
            // A null map sends the import message with both counts at zero.
            onUpdate(context.getString(R.string.import_message, 0, 0));
        }
    }

    /**
     * Leaving null values out keeps their keys absent, and readCard then leaves those fields
     * unset.
     */
    private void addIfNotNull(JsonWriter writer, String name, String value) throws IOException {
        if (value != null) {
            writer.name(name).value(value);
        }
    }

    private void addIfNotNull(JsonWriter writer, String name, Long value) throws IOException {
        if (value != null) {
            writer.name(name).value(value);
        }
    }

    /**
     * Numeric values reach the writer as JSON numbers rather than strings, so readCard can read
     * them back with nextLong and nextInt.
     */
    private void addIfNotNull(JsonWriter writer, String name, Number value) throws IOException {
        if (value != null) {
            writer.name(name).value(value);
        }
    }

    @Override
    public void onUpdate(String update) {
        // nothing
    }
}
