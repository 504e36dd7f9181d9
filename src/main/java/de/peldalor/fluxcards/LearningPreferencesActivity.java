package de.peldalor.fluxcards;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The learning options; CardLearnActivity, AndEngineActivity and the main screen read them.
 */
public class LearningPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
