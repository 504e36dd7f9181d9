package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Presents a TabHost that swaps between the multiple choice and the free text
 * feedback activities.
 */
public class FeedbackTabActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tab_host_view);

		this.addTab("multichoice", R.string.feedback_multiple_choice, FeedbackMultipleChoiceActivity.class);
		this.addTab("dialog", R.string.feedback_dialog, FeedbackDialogActivity.class);
		
	}
	
	private void addTab(final String tag, final int nameResId,
			final Class<? extends Activity> activity) {
		final TabHost tabHost = this.getTabHost();

		final Intent intent = new Intent(this, activity);

		// Initialize a TabSpec for the tab and add it to the TabHost
		final TabHost.TabSpec spec = tabHost.newTabSpec(tag)
				.setIndicator(this.getString(nameResId)).setContent(intent);
		tabHost.addTab(spec);
	}
}
