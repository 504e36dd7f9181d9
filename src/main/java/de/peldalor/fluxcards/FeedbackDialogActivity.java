/*
 * Shows the user's past feedback conversation and lets them send a new free-text message to the
 * feedback server. On creation, PollHistoryAsyncTask posts the stored uuid to history.php, parses
 * the returned JSON array and passes each entry as an HTML line to FeedbackHandler, which builds
 * up the text and renders it on the main thread. The loaded text is handed across configuration
 * changes through onRetainNonConfigurationInstance, so it is not fetched again. The send button
 * splits the typed text into Base64-encoded chunks, and FeedbackSendTask posts each chunk to
 * comment.php together with the password, uuid and version fields; the activity closes only if
 * every chunk gets status 200.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;

import de.peldalor.fluxcards.database.CardsDbAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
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

public class FeedbackDialogActivity extends Activity {

	/**
	 * Message codes for FeedbackHandler's what field: STARTED clears the text, ADD_LINE appends
	 * the HTML line carried in msg.obj, and FINISHED marks the history as complete.
	 */
	private static final int HISTORY_LOADING_FINISHED = 2;
	private static final int HISTORY_LOADING_STARTED = 0;
	private static final int MSG_ADD_LINE = 1;
	private View progressBar;
	private TextView textViewHistory;
	/**
	 * Stays "?" when the package lookup fails, so the version label and the version form field
	 * still get a value.
	 */
	private String versionName = "?";
	/**
	 * Created while the activity is constructed on the main thread, so it handles messages there
	 * and lets PollHistoryAsyncTask's worker thread update the TextView through it.
	 */
	private final Handler handler = new FeedbackHandler(this);
	/**
	 * Set only after loading finished or the text was restored; it decides whether
	 * onRetainNonConfigurationInstance hands the text to the next instance.
	 */
	private boolean historyLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_dialog);

		this.textViewHistory = (TextView) findViewById(R.id.textViewHistory);
		this.textViewHistory.setMovementMethod(LinkMovementMethod.getInstance());

		this.progressBar = findViewById(R.id.linlayout3);
		this.progressBar.setVisibility(View.GONE);

		// Non-null only when a previous instance retained fully loaded history, and then the fetch
		// is skipped; a rotation during loading retains nothing, so the history is fetched again.
		CharSequence lastTextViewHistory = (CharSequence) getLastNonConfigurationInstance();
		if (lastTextViewHistory != null) {
			textViewHistory.setText(lastTextViewHistory);
			historyLoaded = true;
		} else {
			new PollHistoryAsyncTask().execute();
		}

		final TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
		try {
			PackageInfo pInfo;
			pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			this.versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.w("FluxCards",
					"FeedbackDialogActivity.onCreate: failed to read the version");
		}
		textViewVersion.setText(this.getString(R.string.version, this.versionName));

		Button sendButton = (Button) findViewById(R.id.send_feedback_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NameValuePair[] feedbackTexts = getEditTextUrlPart("feedback_text",
						R.id.feedback_text);
				// An empty field yields an empty array, so nothing is sent and only a toast is
				// shown.
				if (feedbackTexts.length >= 1) {
					progressBar.setVisibility(View.VISIBLE);
					new FeedbackSendTask().execute(feedbackTexts);
				} else {
					Toast.makeText(FeedbackDialogActivity.this, "Empty message?",
							Toast.LENGTH_SHORT).show();
				}
			}

			private NameValuePair getVersionUrlPart() {
				return new BasicNameValuePair("version", versionName);
			}

			private NameValuePair getPasswordUrlPart() {
				String pw = "YOUR_FEEDBACK_PASSWORD";
				pw = base64Encode(pw);
				return new BasicNameValuePair("pw", pw);
			}

			// Encodes the UTF-8 bytes and strips every '=' padding character; for example, 2 input
			// bytes give 4 Base64 characters ending in one '=', so 3 remain. Returns the empty
			// string if the encoding throws.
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

			// Splits the text into chunks, each sent as its own request
			private NameValuePair[] getEditTextUrlPart(String postParameter, int resId) {
				EditText editText = (EditText) FeedbackDialogActivity.this.findViewById(resId);
				Editable text = editText.getText();
				List<NameValuePair> urlParts = new ArrayList<NameValuePair>();
				if (text.length() > 0) {
					// The chunk count rounds up: for 800 characters, (800 + 363) / 364 = 3 chunks
					// covering 0–364, 364–728 and 728–800, with Math.min shortening the last one.
					final int chunkSize = 364;
					int chunkCount = (text.length() + chunkSize - 1) / chunkSize;
					String string = "" + text;
					for (int i = 0; i < chunkCount; i++) {
						final int start = i * chunkSize;
						final int end = Math.min((i + 1) * chunkSize, text.length());
						String subString = string.substring(start, end);
						// Each chunk is encoded separately and gets the same parameter name,
						// because each one travels in its own request.
						urlParts.add(new BasicNameValuePair(postParameter, base64Encode(subString)));
					}
				}
				return urlParts.toArray(new NameValuePair[0]);
			}

			// Runs the requests on a worker thread; getUuidUrlPart therefore reads the database
			// off the main thread here.
			class FeedbackSendTask extends AsyncTask<NameValuePair, Void, Boolean> {
				@Override
				protected Boolean doInBackground(NameValuePair... feedbackTexts) {
					boolean sent = true;
					// The shared fields are built once and copied into a fresh list per chunk, so
					// every request carries password, uuid, version and exactly one feedback_text.
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(getPasswordUrlPart());
					parameters.add(getUuidUrlPart());
					parameters.add(getVersionUrlPart());
					for (NameValuePair feedbackText : feedbackTexts) {
						List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
						valuePairs.addAll(parameters);
						valuePairs.add(feedbackText);
						// The &= keeps sending the remaining chunks after a failure, and the
						// result is true only if every request succeeded.
						sent &= send(valuePairs);
					}
					return sent;
				}

				/**
				 * Uses a new client per request; only status 200 counts as sent, and any other
				 * status or an exception gives false. Shutting down in finally releases the
				 * connection on both paths.
				 */
				private boolean send(List<NameValuePair> parameters) {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost post = new HttpPost(
							Constants.feedbackServer() + "comment.php");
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
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
					return sent;
				}

				@Override
				protected void onPostExecute(Boolean sent) {
					progressBar.setVisibility(View.GONE);
					if (sent) {
						Toast.makeText(FeedbackDialogActivity.this,
								R.string.send_feedback_confirmation, Toast.LENGTH_SHORT).show();
						FeedbackDialogActivity.this.finish();
					} else {
						Toast.makeText(FeedbackDialogActivity.this,
								R.string.send_feedback_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns null while loading is incomplete, which makes the next instance fetch the
		// history itself.
		return this.historyLoaded ? this.textViewHistory.getText() : null;
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity reachable; once it is collected, the null check drops the messages.
	 */
	private static class FeedbackHandler extends Handler {
		private final WeakReference<FeedbackDialogActivity> mActivity;
		/**
		 * Holds the HTML of all lines so far; each ADD_LINE re-parses the whole string, because
		 * setText replaces the entire rendered text.
		 */
		private String historyString;

		public FeedbackHandler(FeedbackDialogActivity activity) {
			mActivity = new WeakReference<FeedbackDialogActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FeedbackDialogActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case HISTORY_LOADING_STARTED:
					this.historyString = "";
					activity.textViewHistory.setText(this.historyString);
					break;
				case MSG_ADD_LINE:
					this.historyString += msg.obj;
					activity.textViewHistory.setText(Html.fromHtml(this.historyString));
					break;
				case HISTORY_LOADING_FINISHED:
					// Sent from onPostExecute after any outcome of the fetch, including a failed
					// or non-200 request, so whatever text is shown at that point becomes
					// retainable.
					activity.historyLoaded = true;
				}
			}
		}
	}

	private NameValuePair getUuidUrlPart() {
		String uuid = CardsDbAdapter.getInstance(this).getSetting("uuid");
		return new BasicNameValuePair("uuid", uuid);
	}

	private class PollHistoryAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			// Clears the view before any line arrives; it goes through the handler because this
			// code runs on a worker thread.
			handler.sendEmptyMessage(HISTORY_LOADING_STARTED);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(getUuidUrlPart());
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(Constants.feedbackServer() + "history.php");
			try {
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(parameters);
				post.setEntity(urlEncodedFormEntity);
				HttpResponse response = httpClient.execute(post);
				// The body must be a JSON array of objects. A non-200 status leaves the view
				// empty, and a malformed body throws part way, keeping the lines already posted.
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream inputStream = response.getEntity().getContent();
					JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
					reader.beginArray();
					while (reader.hasNext()) {
						readLine(reader);
					}
					reader.endArray();
					reader.close();
					inputStream.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(HISTORY_LOADING_FINISHED);
		}

		/**
		 * Reads one object and uses only "name" and "comment". Both are HTML-escaped before being
		 * wrapped, so server text cannot add markup, and the <br> replacements come after escaping
		 * so they stay markup. A missing name shows as "null" through String.valueOf.
		 */
		private void readLine(JsonReader reader) throws IOException {
			reader.beginObject();
			String name = null, comment = null;
			while (reader.hasNext()) {
				String nextName = reader.nextName();
				if ("name".equals(nextName)) {
					name = reader.nextString();
				} else if ("comment".equals(nextName)) {
					comment = reader.nextString();
				} else {
					Log.w("FluxCards", "PollHistoryAsyncTask.readLine: skipping " + nextName);
					reader.skipValue();
				}
			}
			Message msg = new Message();
			msg.what = MSG_ADD_LINE;
			comment = TextUtils.htmlEncode(comment).replaceAll("\n", "<br>");
			msg.obj = "<b>" + TextUtils.htmlEncode(String.valueOf(name)) + ":</b> " + comment + "<br>";
			handler.sendMessage(msg);
			reader.endObject();
		}
	}
}
