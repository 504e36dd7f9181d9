/*
 * Builds the main screen and checks that its statistics button is labelled and opens the
 * statistics overview, and that of the three indicators only the non-premium one is visible.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import de.peldalor.fluxcards.stats.StatsOverviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FluxCardsActivityTest extends AppTest {

	@Test
	public void mainScreenButtonsOpenTheirScreensAndShowNonPremium() {
		Activity main = Robolectric.buildActivity(FluxCardsActivity.class).setup().get();
		settle();

		TextView statsLabel = (TextView) main.findViewById(R.id.stats).findViewById(R.id.textButton);
		assertEquals("Statistics", statsLabel.getText().toString());
		// The label is read from the button's inner text view, while the click goes to the button
		// itself.
		main.findViewById(R.id.stats).performClick();
		assertEquals(StatsOverviewActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		assertEquals(View.VISIBLE, main.findViewById(R.id.non_premium_indicator).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.premium_indicator).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.early_bird_indicator).getVisibility());
	}
}
