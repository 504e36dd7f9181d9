/*
 * Lets the user name a card set, given as the "cardSet" extra or empty for a new one, and then
 * opens CardManagementActivity for it. The name field tracks the stored name. The Next button
 * writes a changed name through updateName before it moves on. The streak reset in the options
 * menu and the home screen shortcut both read that field.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.peldalor.fluxcards.database.CardsDbAdapter;

public class CardSetManagementActivity extends Activity {
	private CardsDbAdapter dbAdapter;
	private String name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manage_card_set);

		dbAdapter = CardsDbAdapter.getInstance(this);
		final EditText editTextName = (EditText) findViewById(R.id.cardSetName);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("cardSet");
		}
		// A missing extra and a null value both end as "", so name is never null when the Next
		// handler compares it; for a new set any typed text differs and goes through updateName.
		if (name == null) {
			name = "";
		}
		editTextName.setText(name);

		Button nextButton = (Button) findViewById(R.id.nextBtn);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newName = editTextName.getText().toString();
				if (!name.equals(newName)) {
					updateName(newName);
				}
				Intent i = new Intent(CardSetManagementActivity.this,
						CardManagementActivity.class);
				i.putExtra("cardSet", name);
				i.putExtra("_id", -1);
				startActivity(i);
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button shortcutButton = (Button) findViewById(R.id.shortcutButton);
		shortcutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addHomeScreenShortcut();
			}
		});
	}

	/**
	 * The database rename needs the old name, so it has to run before the field is overwritten;
	 * swapping the two lines would rename from the new name.
	 */
	private void updateName(String newName) {
		dbAdapter.updateCardSetName(name, newName);
		name = newName;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// remove the first menu item
		menu.removeItem(0);
		// add the menu item again
		menu.add(0, 0, 0, R.string.reset_all_streaks);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.reset_all_streaks);
		builder.setMessage(R.string.reset_all_streaks_question);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dbAdapter.resetStreaks(name);
			}
		});
		builder.show();
		return true;
	}

	/** 
	 *  Add a shortcut to this card set to the home screen
	 */
	private void addHomeScreenShortcut() {
		Intent shortcutIntent = new Intent(
				this,
				CardManagementActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The shortcut uses the stored name, so text typed but not yet confirmed with Next becomes
		// neither its target nor its label.
		shortcutIntent.putExtra("cardSet", name);
		shortcutIntent.putExtra("_id", -1);

		Intent intent = new Intent();
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(
				Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this,
						R.drawable.addword));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		sendBroadcast(intent);
		// The toast appears right after the broadcast is sent, with no reply from the launcher to
		// confirm that the shortcut was placed.
		Toast.makeText(this, "Button added", Toast.LENGTH_LONG).show();
	}
}
