/*
 * Downloads the terms of one Quizlet set over HTTP and parses the JSON reply into cards stored
 * under the set name given to the constructor. read builds the request URL from the set id and, on
 * a 200 reply, streams the body through readTerms, readTerm and readImage. write and onUpdate do
 * nothing.
 */
package de.peldalor.fluxcards.connectors;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.peldalor.fluxcards.Constants;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class QuizletConnector implements IConnector {

    private final long setId;
    private final String setName;

    public QuizletConnector(long setId, String setName) {
        this.setId = setId;
        this.setName = setName;
    }

    @Override
    public Map<String, List<Card>> read() {
        long time = System.currentTimeMillis();
        List<Card> cardSet = new ArrayList<Card>();
        Map<String, List<Card>> cardSets = new HashMap<String, List<Card>>();
        // The map is filled before the request, so read always returns one entry under setName; a
        // failed request or a non-200 status leaves its list empty.
        cardSets.put(setName, cardSet);

        HttpClient hc = new DefaultHttpClient();
        try {
            // Joins the API base from Constants, the numeric set id and the client id, e.g. set
            // 415 gives "…sets/415/terms?client_id=…&whitespace=0".
            String url = Constants.setApi() + "sets/" + setId + "/terms?client_id=" + Constants.QUIZLET_CLIENT_ID + "&whitespace=0";
            HttpGet get = new HttpGet(url);
            HttpResponse rp = hc.execute(get);
            if (rp.getStatusLine().getStatusCode() == 200) {
                InputStream in = rp.getEntity().getContent();
                JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                readTerms(cardSet, reader);
                reader.close();
                in.close();
            }
        } catch (IOException e) {
            // An IOException is only printed. Cards parsed before it stay in the list, so a broken
            // reply can give a partial set.
            e.printStackTrace();
        } finally {
            // Runs on every path, releasing the client's connections whether the request succeeded
            // or not.
            hc.getConnectionManager().shutdown();
        }

        Log.d("FluxCards", "QuizletConnector.read: time is " + (System.currentTimeMillis() - time) + "ms");
        return cardSets;
    }

    @Override
    public void write(Map<String, List<Card>> cardSets) {
        // not implemented
    }

    @Override
    public void onUpdate(String update) {
        // nothing
    }

    private void readTerms(List<Card> cardSet, JsonReader reader) throws IOException {
        // The reply body must be a top-level JSON array of term objects; anything else throws and
        // ends in the catch in read.
        reader.beginArray();
        while(reader.hasNext()) {
            Card card = readTerm(reader);
            cardSet.add(card);
        }
        reader.endArray();
    }

    private Card readTerm(JsonReader reader) throws IOException {
        Card card = new Card(null, new CardSide(), new CardSide(), null, null);
        reader.beginObject();

        while(reader.hasNext()) {
            String name = reader.nextName();
            // The fields are crossed: "definition" becomes the question and "term" the answer, and
            // any image is attached to the question side.
            if ("id".equals(name)) {
                reader.skipValue();
            } else if ("term".equals(name)) {
                card.getAnswer().setText(reader.nextString());
            } else if ("definition".equals(name)) {
                card.getQuestion().setText(reader.nextString());
            } else if ("image".equals(name)) {
                readImage(card.getQuestion(), reader);
            } else {
                Log.d("FluxCards", "QuizletConnector.readTerm: unknown value in import file: " + name);
                reader.skipValue();
            }
        }

        reader.endObject();

        return card;
    }

    private void readImage(CardSide cardSide, JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        // A JSON null image is consumed with skipValue so the reader stays aligned; only "url" is
        // kept from an image object.
        if(token != JsonToken.NULL) {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if ("url".equals(name)) {
                    cardSide.setImageUrl(reader.nextString());
                } else if ("width".equals(name)) {
                    reader.skipValue();
                } else if ("height".equals(name)) {
                    reader.skipValue();
                } else {
                    Log.d("FluxCards", "QuizletConnector.readImage: unknown value in import file: " + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else {
            reader.skipValue();
        }
    }
}
