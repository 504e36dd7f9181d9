/*
 * Turns the card set names passed to finish into a home-screen shortcut result. The chosen name is
 * used as the shortcut label, and it is also carried in an intent that opens card management for
 * that set. The result is handed back with setResult before the activity finishes.
 */
package de.peldalor.fluxcards;

import android.content.Intent;
import android.util.Log;

import java.util.List;

public class AddWordShortcutActivity extends CardSetListActivity {
	@Override
	protected void finish(List<String> cardSetNames) {
		String name = null;
		// Only the last name in the list is kept, and an empty list leaves name null.
		for (String n : cardSetNames) {
			name = n;
		}

		if (name == null) {
			Log.e("FluxCards",
					"AddWordShortcutActivity.finish: no name given :(");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Log.d("FluxCards", "AddWordShortcutActivity.finish: adding shortcut for "
				+ name);

		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
				this, R.drawable.addword);

		final Intent intent = new Intent();
		Intent launchIntent = new Intent(this,
				CardManagementActivity.class);
		launchIntent.putExtra("cardSet", name);
		// NEW_CARD opens CardManagementActivity on a new card of the set.
		launchIntent.putExtra("_id", CardManagementActivity.NEW_CARD);

		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// Now, return the result to the launcher

		setResult(RESULT_OK, intent);
		finish();
	}
}
