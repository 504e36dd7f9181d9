/*
 * Moves all card data between the database and two file formats. Each of the four buttons pairs a
 * source connector with a target: exports go from DbConnector to a file connector, and imports go
 * the other way. A click first checks that external storage is mounted. An AsyncTask then reads
 * everything from the source into a map and writes that map to the target, while the activity sets
 * RESULT_OK and finishes without waiting. Progress text from the connectors' onUpdate goes through
 * the shared handler, which shows it as a toast.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import de.peldalor.fluxcards.connectors.DbConnector;
import de.peldalor.fluxcards.connectors.DroidwaveFileConnector;
import de.peldalor.fluxcards.connectors.FreezingBlueFileConnector;
import de.peldalor.fluxcards.connectors.IConnector;
import de.peldalor.fluxcards.entity.Card;

import java.util.List;
import java.util.Map;

public class CardSetTransferActivity extends Activity {
	/**
	 * Static, so there is one handler for every instance. onCreate points it at the application's
	 * context, which the toasts use and which outlives the activity that finishes at once.
	 */
	private static ConnectorUpdateHandler handler = new ConnectorUpdateHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_card_sets);

		handler.setContext(getApplicationContext());

		IConnector dbConnector = new DbConnector(this) {
			@Override
			public void onUpdate(String update) {
				toast(update);
			}
		};

		IConnector freezingBlueFileConnector = new FreezingBlueFileConnector(
				this) {
			@Override
			public void onUpdate(String update) {
				toast(update);
			}
		};

		IConnector droidwaveFileConnector = new DroidwaveFileConnector(this) {
			@Override
			public void onUpdate(String update) {
				toast(update);
			}
		};
		assignMoveToButton(R.id.exportFreezingBlueButton, dbConnector,
				freezingBlueFileConnector);
		assignMoveToButton(R.id.importFreezingBlueButton,
				freezingBlueFileConnector, dbConnector);

		assignMoveToButton(R.id.exportDroidwaveButton, dbConnector,
				droidwaveFileConnector);
		assignMoveToButton(R.id.importDroidwaveButton,
				droidwaveFileConnector, dbConnector);
	}

	private void toast(String update) {
		// read and write run in doInBackground, so onUpdate can be called off the main thread;
		// posting a Message lets the handler show the toast on the looper it is bound to.
		Message message = new Message();
		message.obj = update;
		handler.sendMessage(message);
	}

	private void assignMoveToButton(int viewId,
			final IConnector fromConnector, final IConnector toConnector) {
		View view = findViewById(viewId);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				move(fromConnector, toConnector);
			}
		});
	}

	private void move(final IConnector fromConnector, final IConnector toConnector) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, R.string.sd_card_not_ready,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Reading data \u2026", Toast.LENGTH_LONG).show();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... v) {
					Map<String, List<Card>> data = fromConnector.read();
					// publishProgress queues onProgressUpdate on the main thread, so the writing
					// toast appears once reading is done while write goes on.
					publishProgress();
					toConnector.write(data);
					return null;
				}

				@Override
				protected void onProgressUpdate(Void... p) {
					Toast.makeText(CardSetTransferActivity.this,
							"Writing data \u2026", Toast.LENGTH_LONG).show();
				}

			}.execute();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private static class ConnectorUpdateHandler extends Handler {
		private Context context;

		public void setContext(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Concatenating with "" turns a null obj into the text "null" instead of failing.
			Toast.makeText(context, message.obj + "", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
