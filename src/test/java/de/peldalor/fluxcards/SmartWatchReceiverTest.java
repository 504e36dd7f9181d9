package de.peldalor.fluxcards;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.peldalor.fluxcards.database.CardsDbAdapter;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SmartWatchReceiverTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		settle();
	}

	@Test
	public void watchGetsCardsRatesThemAndIsToldWhenDone() {
		CardsDbAdapter db = CardsDbAdapter.getInstance(app);
		long id = db.createCard("words", card("house", "Haus", null, null));
		db.saveLearnCardSets(new String[] {"words"});

		send(new Intent("de.peldalor.fluxcards.getcard"));
		Intent card = lastBroadcast();
		assertEquals("de.peldalor.fluxcards.cardtobelearned", card.getAction());
		assertEquals("words", card.getStringExtra("de.peldalor.fluxcards.cardset"));
		assertEquals("house", card.getStringExtra("de.peldalor.fluxcards.question.text"));
		assertEquals("Haus", card.getStringExtra("de.peldalor.fluxcards.answer.text"));

		send(new Intent("de.peldalor.fluxcards.cardlearned").putExtra("de.peldalor.fluxcards.known", "KNOWN"));
		assertEquals("de.peldalor.fluxcards.donelearning", lastBroadcast().getAction());
		android.database.Cursor stored = db.fetchCard(id);
		assertEquals(1, stored.getInt(stored.getColumnIndexOrThrow("streak")));
		stored.close();

		send(new Intent("de.peldalor.fluxcards.cram"));
		assertEquals("house", lastBroadcast().getStringExtra("de.peldalor.fluxcards.question.text"));
	}

	/**
	 * The home screen host: an update for the provider reaches each of its widgets.
	 */
	@Implements(AppWidgetManager.class)
	public static class HostAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows = HostAppWidgetManager.class)
	public void widgetShowsTheCountsOfEachStateAndOpensTheMainScreen() {
		CardsDbAdapter db = CardsDbAdapter.getInstance(app); // holds the six example cards, all new
		long now = System.currentTimeMillis();
		db.createCard("words", card("a", "b", now, -1));
		db.createCard("words", card("c", "d", now - Constants.MILLIS_PER_WEEK, 0));
		db.createCard("words", card("e", "f", now, 3));

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(LearnProgressWidgetProvider.class, R.layout.learn_state_widget_content);
		View widget = widgets.getViewFor(widgetId);
		assertEquals("1", text(widget, R.id.widget_unknown));
		assertEquals("1", text(widget, R.id.widget_due));
		assertEquals("6", text(widget, R.id.widget_new));
		assertEquals("1", text(widget, R.id.widget_known));

		widget.findViewById(R.id.widget_frame).performClick();
		assertEquals(FluxCardsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString().trim();
	}
}
