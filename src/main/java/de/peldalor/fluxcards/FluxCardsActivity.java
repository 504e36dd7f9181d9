/*
 * Builds the app's start screen. Each tile gets its icon and label; most tiles open a fixed
 * activity, and the learn tile opens a card set picker whose result starts a learning session. On
 * creation it also creates the storage directories, loads default preferences, decides premium
 * status from installed packages, shows the matching badge, and optionally fetches a teaser
 * message in the background. The premium flag lives in the shared database adapter, so it must be
 * set before showIfPremium reads it.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.stats.StatsOverviewActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FluxCardsActivity extends Activity {

	/**
	 * Request code sent with the card set picker intent; onActivityResult matches on it to know
	 * that the returned extras hold the chosen set names.
	 */
	protected static final int LIST_CARDS_TO_LEARN = 1;
	
	/**
	 * Shared adapter from CardsDbAdapter.getInstance; it holds the premium flag and the saved
	 * learning card sets.
	 */
	private CardsDbAdapter dbAdapter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        dbAdapter = CardsDbAdapter.getInstance(this);
        // Reset first, so the flag ends up true only when the package scan further down finds the
        // key.
        dbAdapter.setPremium(false); // true only if premium license key was installed
        // The layout must be set before the server message and button setup, since both look up
        // views by id.
        setContentView(R.layout.main);
        
        // teaser
        handleServerMessage();
                
        // info
        assignButtonToImageAndText(R.id.info, R.string.faq, R.drawable.information);
		// overview
        assignButtonToImageAndText(R.id.stats, R.string.stats, R.drawable.statistic);
		// manage
        assignButtonToImageAndText(R.id.manage, R.string.cardManagement, R.drawable.affiliation_student);
		// learn
        assignButtonToImageAndText(R.id.learn, R.string.learn, R.drawable.user_phd);
        // configure premium key acquisition
        assignButtonToImageAndText(R.id.premiumKey, R.string.premiumKey, R.drawable.server_access);
		// feedback
        assignButtonToImageAndText(R.id.feedback, R.string.feedback, R.drawable.observe);
        // options
        assignButtonToImageAndText(R.id.optionsMenu, R.string.options, R.drawable.gear);
                
        // These tiles start their activity with no extras and expect no result; the learn and
        // premium key tiles get their own listeners below.
        assignButtonToActivity(R.id.info, InfoActivity.class);
        assignButtonToActivity(R.id.stats, StatsOverviewActivity.class);
        assignButtonToActivity(R.id.manage, CardSetsManagementActivity.class);
        assignButtonToActivity(R.id.feedback, FeedbackTabActivity.class);
        assignButtonToActivity(R.id.optionsMenu, LearningPreferencesActivity.class);
        
        initLearnButton();
        initPremiumKeyButton();
        
        // create directories on SD card
        new File(Constants.IMPORT_PATH).mkdirs();
        new File(Constants.EXPORT_PATH).mkdirs();
        // mkdirs also creates missing parents and has no effect once a directory exists, so it can
        // run on every start; FileCacher writes downloads into CACHE_PATH_TMP and renames them
        // into CACHE_PATH, so both must exist.
        new File(Constants.CACHE_PATH).mkdirs();
        new File(Constants.CACHE_PATH_SMALL).mkdirs();
        new File(Constants.CACHE_PATH_TMP).mkdirs();

        // Read all preferences and set the default values.
        PreferenceManager.setDefaultValues(this, R.xml.preferences,
                true);
        
        // Premium is decided by whether the separate key package is installed; the loop stops at
        // the first match, and with no match the flag stays false from the reset above.
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info: installedApplications) {
            if ("com.example.flashcards.premiumkey".equals(info.packageName)) {
                dbAdapter.setPremium(true);
                break;
            }
        }        
        // Must run after the scan so the badge matches the flag just set.
        showIfPremium();
	}

    private void handleServerMessage() {
        final TextView messageFromServer = (TextView) findViewById(R.id.messageFromServer);
        // Hidden up front, so nothing shows unless the background request delivers both a message
        // and a color.
        messageFromServer.setVisibility(View.GONE);
        
        // Server messages are on by default, because the preference defaults to true until the
        // user changes it.
        boolean checkboxGetServerMessages = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_get_server_messages", true);
        if (checkboxGetServerMessages) {
            callServerForMessage(messageFromServer);
        }
    }

    private void callServerForMessage(final TextView messageFromServer) {
        // Both fields are written in doInBackground and read in onPostExecute on the UI thread;
        // they stay null after an IOException or a non-200 response.
        new AsyncTask<Void, Void, Void>() {

            private String message;
            private Integer color;

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient hc = new DefaultHttpClient();
                // Locale.toString is appended as is; for example, German in Germany appends de_DE
                // to the teaser server address.
                String url = Constants.teaserServer() + Locale.getDefault();
                Log.d("FluxCards", "FluxCardsActivity.java::handleServerMessage " + url);
                HttpGet get = new HttpGet(url);
                try {
                    HttpResponse response = hc.execute(get);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if(statusCode == HttpStatus.SC_OK){
                        InputStream inputStream = response.getEntity().getContent();
                        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                        // Expects one JSON object; keys other than message and color are skipped,
                        // so the server can add fields without affecting this parser.
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if ("message".equals(name)) {
                                message = reader.nextString();
                            } else if ("color".equals(name)) {
                                // Read as an int and later used as a packed ARGB background color;
                                // for example, -16711936 (0xFF00FF00) is opaque green.
                                color = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        reader.close();
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Shutting down the connection manager in finally releases the client's
                    // connections whether or not the request succeeded.
                    hc.getConnectionManager().shutdown();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // set text
                if (message != null && color != null) {
                    // The message is parsed as HTML, and the link movement method makes any links
                    // in it tappable.
                    messageFromServer.setText(Html.fromHtml(message));
                    messageFromServer.setBackgroundColor(color);
                    messageFromServer.setVisibility(View.VISIBLE);
                    messageFromServer.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }.execute();
    }

	/**
	 * Each tile is a RelativeLayout whose image and text views reuse the same ids, so the lookups
	 * are scoped to the tile instead of the whole screen.
	 */
	private void assignButtonToImageAndText(int imageTextButtonId, int stringId, int drawableId) {
        RelativeLayout rl = (RelativeLayout) findViewById(imageTextButtonId);
        ImageView image = (ImageView) rl.findViewById(R.id.imageViewButton);
        image.setBackgroundResource(drawableId);
        TextView text = (TextView) rl.findViewById(R.id.textButton);
        text.setText(stringId);
	}

	private void initLearnButton() {
		View learnButton = findViewById(R.id.learn);
        learnButton.setOnClickListener(new View.OnClickListener() {
        	
            @Override
        	public void onClick(View v) {
                Intent i = new Intent(FluxCardsActivity.this, CardSetListActivity.class);
                // The picker receives the set names currently stored for learning, under the same
                // extra key it uses to return the chosen names.
                i.putExtra(CardSetListActivity.CARD_SET_NAMES_EXTRA, dbAdapter.loadLearningCardSets());
                FluxCardsActivity.this.startActivityForResult(i, LIST_CARDS_TO_LEARN);
        	}
        });
	}

    private void initPremiumKeyButton() {
        View learnButton = findViewById(R.id.premiumKey);
        learnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.flashcards.premiumkey"));
                startActivity(intent);
            }
        });
    }

    private void assignButtonToActivity(int buttonId,
			final Class<? extends Activity> activityClass) {
        View button = findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FluxCardsActivity.this, activityClass);
                startActivity(intent);
            }
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the picker starts learning; a cancelled picker returns here without
		// changing the saved sets.
		if (requestCode == LIST_CARDS_TO_LEARN) {
			if (resultCode == RESULT_OK) {
				String[] cardSetsToLearn = data.getExtras().getStringArray(CardSetListActivity.CARD_SET_NAMES_EXTRA);
				// Saved before the session starts, so the next picker receives these sets.
				saveLearningCardSets(cardSetsToLearn);
				Intent intent = new Intent(this, CardLearnActivity.class);
				// The learn activity reads the chosen names from the cardSet extra.
				intent.putExtra("cardSet", cardSetsToLearn);
				startActivity(intent);
			}
		}
	}
	
	private void saveLearningCardSets(
			String[] cardSets) {
		
		dbAdapter.saveLearnCardSets(cardSets);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Returning null means this activity supplies no managed dialog for any id.
        return null;
    }

    /**
     * Displays "premium", "non-premium" or "early adopter" indication
     * on main activity.
     */
    private void showIfPremium() {
        // display what user subscribed to
        View premiumIndicatorView = findViewById(R.id.premium_indicator);
        View earlyBirdIndicatorView = findViewById(R.id.early_bird_indicator);
        View nonPremiumIndicatorView = findViewById(R.id.non_premium_indicator);
        // All three are hidden first so that exactly one becomes visible; premium takes priority
        // over early adopter, which takes priority over non-premium.
        premiumIndicatorView.setVisibility(View.GONE);
        earlyBirdIndicatorView.setVisibility(View.GONE);
        nonPremiumIndicatorView.setVisibility(View.GONE);
        if (dbAdapter.isPremium()) {
            premiumIndicatorView.setVisibility(View.VISIBLE);
        } else if (dbAdapter.isEarlyAdopter()) {
            earlyBirdIndicatorView.setVisibility(View.VISIBLE);
        } else {
            nonPremiumIndicatorView.setVisibility(View.VISIBLE);
        }
    }
}
