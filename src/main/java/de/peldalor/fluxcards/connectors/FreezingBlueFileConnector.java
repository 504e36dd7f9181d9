/*
 * Exchanges card sets with a line-based text format kept in an "iFlashcards" folder on external
 * storage: a meta block naming the set, followed by cards in plain or tagged form. read first
 * pulls the set name out of the meta block with getCardSetName, then hands the same reader,
 * already past that line, to getCardSet, which drives a four-state machine over the remaining
 * lines. write emits the meta block and every card in tagged form, so read can parse its files
 * again. Messages go through onUpdate, which does nothing here.
 */
package de.peldalor.fluxcards.connectors;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import de.peldalor.fluxcards.R;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreezingBlueFileConnector implements IConnector {

    public static final String FREEZING_BLUE_DIR = "iFlashcards";

    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
            FREEZING_BLUE_DIR + File.separator;
    /**
     * The folders are crossed: writing goes to the folder named import, and reading comes from the
     * one named export.
     */
    public static final String EXPORT_PATH = BASE_PATH + "import" + File.separator;
    public static final String IMPORT_PATH = BASE_PATH + "export" + File.separator;
    private static final String EXTENSION = ".txt";

    private final Context context;

    public FreezingBlueFileConnector(Context context) {
        this.context = context;
    }

    @Override
    public Map<String, List<Card>> read() {
        long time = System.currentTimeMillis();
        Map<String, List<Card>> cardSets = new HashMap<String, List<Card>>();

        File importDir = new File(IMPORT_PATH);
        // A missing folder gives an empty map. Null is returned only after an IOException or when
        // the folder cannot be listed.
        if (!importDir.exists()) {
            onUpdate(IMPORT_PATH + "\n" + "No iFlashCards folder detected.");
            onUpdate("Please mail me if you have iFlashCards installed.");
            return cardSets;
        }

        String[] fileNames = importDir.list();
        if (fileNames == null) {
            onUpdate(context.getString(R.string.could_not_read_from_sd_card));
            return null;
        }
        for (String fileName : fileNames) {
            if (fileName.endsWith(EXTENSION)) {
                File f = new File(importDir, fileName);
                try {
                    if(f.exists()) {
                        // Files are not deleted after reading, and one failing file makes read
                        // return null, dropping the sets already read.
                        try (BufferedReader in =new BufferedReader(new FileReader(f))) {
                            // The order matters: getCardSetName consumes lines up to the fileName
                            // line, and getCardSet continues from there.
                            String cardSetName = getCardSetName(in);
                            cardSets.put(cardSetName, getCardSet(in));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onUpdate(context.getString(R.string.could_not_read_from_sd_card));
                    return null;
                }
            } else {
                onUpdate(context.getString(R.string.read_file_with_suspicious_name, fileName));
            }
        }

        Log.d("FluxCards", "FreezingBlueFileConnector.read: time is " + (System.currentTimeMillis() - time) + "ms");
        return cardSets;
    }

    private List<Card> getCardSet(BufferedReader reader) throws IOException {
        List<Card> cardSet = new ArrayList<Card>();
        State state = State.QUESTION;

        // skip the meta block
        String line;
        // Skips ahead to the "</meta>" line; if there is none, the reader is used up here and an
        // empty list comes back.
        do {
            line = reader.readLine();
        } while (line != null && !"</meta>".equals(line));

        Card card = new Card(null, new CardSide(), new CardSide(), null, null);
        while ((line = reader.readLine()) != null) {
            switch (state) {
                case QUESTION:
                    // Only the presence of the tag matters, and other text on the tag line is
                    // dropped. Blank lines in this state are ignored, which absorbs the blank line
                    // written after each tagged card.
                    if (line.contains("<question>")) {
                        state = State.MULTI_QUESTION;
                    } else if (!"".equals(line)) {
                        // A plain-form question is a single line, and the next line already
                        // belongs to the answer. The text is built by string concatenation with
                        // the side object itself, so it relies on that side's string form.
                        card.getQuestion().setText(card.getQuestion() + line + "\n");
                        state = State.ANSWER;
                    }
                    break;
                case MULTI_QUESTION:
                    if (line.contains("</question>")) {
                        String[] split = line.split("</question>");
                        // split drops trailing empty strings, so a line of just "</question>"
                        // gives an empty array and the guard uses "" instead; "Why?</question>"
                        // keeps "Why?" with no newline added.
                        String textPart = split.length > 0 ? split[0] : "";
                        card.getQuestion().setText(card.getQuestion() + textPart);
                        state = State.ANSWER;
                    } else {
                        card.getQuestion().setText(card.getQuestion() + line + "\n");
                    }
                    break;
                case ANSWER:
                    if (line.contains("<answer>")) {
                        state = State.MULTI_ANSWER;
                    } else if ("".equals(line)) {
                        // A blank line ends a plain-form card, as does the end of the file.
                        cardSet.add(card);
                        card = new Card(null, new CardSide(), new CardSide(), null, null);
                        state = State.QUESTION;
                    } else {
                        card.getAnswer().setText(card.getAnswer() + line + "\n");
                    }
                    break;
                case MULTI_ANSWER:
                    if (line.contains("</answer>")) {
                        String[] split = line.split("</answer>");
                        String textPart = split.length > 0 ? split[0] : "";
                        card.getAnswer().setText(card.getAnswer() + textPart);
                        cardSet.add(card);
                        card = new Card(null, new CardSide(), new CardSide(), null, null);
                        state = State.QUESTION;
                    } else {
                        card.getAnswer().setText(card.getAnswer() + line + "\n");
                    }
                    break;
            }
        }
        // At end of file only a card waiting in ANSWER is kept. One still inside a tagged question
        // or answer is dropped, and the fresh card held in QUESTION has nothing to add.
        if (state == State.ANSWER) {
            cardSet.add(card);
        }

        return cardSet;
    }

    /**
     * Reads until the first line that contains "fileName" and returns the text between the opening
     * quote and the last character of that line, e.g. fileName "Verbs" yields Verbs. Reaching end
     * of file first throws, and read turns that into a null result.
     */
    private String getCardSetName(BufferedReader reader) throws IOException {
        String line = null;

        while ((line = reader.readLine()) != null) {
            if (line.contains("fileName")) {
                String[] split = line.split("fileName \"");
                String cardSetName = split[1];
                // remove the closing "
                cardSetName = cardSetName.substring(0, cardSetName.length() - 1);
                return cardSetName;
            }
        }
        throw new IOException("File does not contain a card set name");
    }

    @Override
    public void write(Map<String, List<Card>> cardSets) {
        if (cardSets == null) {
            onUpdate(context.getString(R.string.import_message, 0, 0));
            return;
        }

        long time = System.currentTimeMillis();

        File exportDir = new File(EXPORT_PATH);
        // The folder is not created here; if it is missing, nothing is written.
        if (!exportDir.exists()) {
            onUpdate(EXPORT_PATH + "\n" + "No iFlashCards folder detected.");
            onUpdate("Please mail me if you have iFlashCards installed.");
            return;
        }

        int fileCount = cardSets.size();
        int cardCount = 0;

        for (String cardSetName : cardSets.keySet()) {
            // replaces characters that are not supported in file names
            String fileName = cardSetName.replaceAll("[^a-zA-Z0-9 ]", "_") + EXTENSION;
            File f = new File(exportDir, fileName);
            try {
                if (f.exists()) {
                    f.delete();
                }
                // If createNewFile reports false, write stops and later sets are not written; the
                // summary message is sent only when every set has been written.
                if (!f.createNewFile()) {
                    onUpdate(context.getString(R.string.could_not_write_to_sd_card));
                    return;
                }
                try (FileWriter fw = new FileWriter(f)) {
                    fw.write("<meta>\n");
                    fw.write("\tauthor \"me\"\n");
                    // getCardSetName reads this line back, taking everything between the opening
                    // quote and the final character.
                    fw.write("\tfileName \"" + cardSetName + "\"\n");
                    fw.write("\ttags \"\"\n");
                    fw.write("\tdescription \"\"\n");
                    fw.write("\tfreezingBlueDBID -1.0\n");
                    fw.write("</meta>\n");

                    List<Card> cards = cardSets.get(cardSetName);
                    cardCount += cards.size();

                    for (Card card : cards) {
                        // Every card is written in tagged form followed by a blank line, with each
                        // side inserted through its string form; read skips that blank line while
                        // in the QUESTION state.
                        fw.write("<question>\n" + card.getQuestion() + "</question>\n<answer>\n" + card.getAnswer() + "</answer>\n\n");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                onUpdate(context.getString(R.string.could_not_write_to_sd_card));
                return;
            }
        }

        Log.d("FluxCards", "FreezingBlueFileConnector.write: time is " + (System.currentTimeMillis() - time) + "ms");
        String exportMessage = context.getString(R.string.export_message, cardCount, fileCount);
        onUpdate(exportMessage);
    }

    @Override
    public void onUpdate(String update) {
        // nothing
    }

    /**
     * Tracks which side the next line belongs to and whether that side is single-line or tagged;
     * QUESTION also covers the lines between cards.
     */
    enum State {
        QUESTION, MULTI_QUESTION, ANSWER, MULTI_ANSWER;
    }
}
