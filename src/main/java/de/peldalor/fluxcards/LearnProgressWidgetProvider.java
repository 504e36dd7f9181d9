/*
 * Home screen widget provider that recomputes learn progress through LearnProgressWidgetUpdater on
 * every update, without using the given widget ids.
 */
package de.peldalor.fluxcards;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Learn progress widget
 */
public class LearnProgressWidgetProvider extends AppWidgetProvider {
    public LearnProgressWidgetProvider() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LearnProgressWidgetUpdater.updateWidgets(context);
    }
}
