/*
 * Collects answers to a fixed set of yes/no questions and posts them to feedback.php in one
 * request. When the send button is pressed, the click listener reads each checkbox as "true" or
 * "false", adds the password, uuid and app version fields, shows the progress view and starts
 * FeedbackSendTask. The task posts the form on a background thread and, back on the main thread,
 * hides the progress view and either confirms and closes the activity or shows an error toast.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import de.peldalor.fluxcards.database.CardsDbAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.anddev.andengine.util.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackMultipleChoiceActivity extends Activity {
	
	/**
	 * Stays "?" when the package lookup fails, so the label and the version field still have a
	 * value.
	 */
	private String versionName = "?";
	private View progressBar;
	
	/**
	 * An inner class, so onPostExecute can reach progressBar and finish the activity, while
	 * doInBackground keeps the request off the main thread.
	 */
	class FeedbackSendTask extends AsyncTask<NameValuePair, Void, Boolean> {
		@Override
		protected Boolean doInBackground(NameValuePair... params) {
			return send(Arrays.asList(params));
		}
		@Override
		protected void onPostExecute(Boolean sent) {
			progressBar.setVisibility(View.GONE);
			if (sent) {
				Toast.makeText(FeedbackMultipleChoiceActivity.this,
						R.string.send_feedback_confirmation, Toast.LENGTH_SHORT).show();
				FeedbackMultipleChoiceActivity.this.finish();
			} else {
				Toast.makeText(FeedbackMultipleChoiceActivity.this,
						R.string.send_feedback_error, Toast.LENGTH_SHORT).show();
			}
		}
		/**
		 * Posts all fields as one form; only status 200 counts as sent, and any other status or a
		 * caught exception gives false.
		 */
		private boolean send(List<NameValuePair> parameters) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					Constants.feedbackServer() + "feedback.php");
			boolean sent = false;
			try {
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
						parameters);
				post.setEntity(urlEncodedFormEntity);
				HttpResponse response = httpClient.execute(post);
				if (response.getStatusLine().getStatusCode() == 200) {
					sent = true;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sent;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback_multiple_choice);
		final TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
		try {
			PackageInfo pInfo;
			pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			this.versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.w("FluxCards",
					"FeedbackMultipleChoiceActivity.onCreate: failed to read the version");
		}
		textViewVersion.setText(this.getString(R.string.version, this.versionName));
		
		// Hidden until send is pressed; onPostExecute hides it again whatever the outcome.
		this.progressBar = findViewById(R.id.rellayoutmulti);
		progressBar.setVisibility(View.GONE);

		Button sendButton = (Button) findViewById(R.id.send_feedback_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields go in a fixed order: password, uuid, version, then one per checkbox.
				// Every box always contributes a pair, so an unchecked box is sent as "false"
				// rather than left out.
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(getPasswordUrlPart());
				parameters.add(getUuidUrlPart());
				parameters.add(getVersionUrlPart());
				parameters.add(getCheckboxUrlPart("suggest_to_friend",
						R.id.suggest_checkbox));
				parameters.add(getCheckboxUrlPart("use_widget",
						R.id.tried_widget_checkbox));
				parameters.add(getCheckboxUrlPart("share_sets",
						R.id.share_checkbox));
				parameters.add(getCheckboxUrlPart("more_stats",
						R.id.more_stats_checkbox));
				parameters.add(getCheckboxUrlPart("already_rated",
						R.id.rated_in_the_market_checkbox));
				parameters.add(getCheckboxUrlPart("glitches",
						R.id.glitches_checkbox));
				
				progressBar.setVisibility(View.VISIBLE);
				// No emptiness check is needed, since every question always has a value.
				new FeedbackSendTask().execute(parameters.toArray(new NameValuePair[0]));
			}

			private NameValuePair getUuidUrlPart() {
				// Unlike the free-text dialog, this reads the stored uuid on the main thread,
				// inside the click handler.
				String uuid = CardsDbAdapter.getInstance(FeedbackMultipleChoiceActivity.this).getSetting("uuid");
				return new BasicNameValuePair("uuid", uuid);
			}
			
			private NameValuePair getVersionUrlPart() {
				return new BasicNameValuePair("version", versionName);
			}

			private NameValuePair getPasswordUrlPart() {
				String pw = "YOUR_FEEDBACK_PASSWORD";
				pw = base64Encode(pw);
				return new BasicNameValuePair("pw", pw);
			}
			
			// Strips every '=' padding character from the UTF-8 Base64 text; for example, 2 bytes
			// give 4 characters with one '=', so 3 remain. Returns the empty string if encoding
			// throws.
			private String base64Encode(String string) {
				String outString = "";
				try {
					byte[] bytes = string.getBytes("UTF-8");
					outString = base64Encode(bytes);
					outString = outString.replaceAll("=", "");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return outString;
			}

			private String base64Encode(byte[] bytes) {
				return Base64.encodeToString(bytes, 10);
			}

			private NameValuePair getCheckboxUrlPart(String postParameter, int resId) {
				CheckBox checkBox = (CheckBox) FeedbackMultipleChoiceActivity.this
						.findViewById(resId);
				String urlPart = "false";
				if (checkBox.isChecked()) {
					urlPart = "true";
				}
				return new BasicNameValuePair(postParameter, urlPart);
			}
		});
	}
}
