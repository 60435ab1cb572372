/*
 * Shadows AppWidgetManager so a provider-wide update, which the base shadow doesn't route, reaches
 * each widget id the test created for that provider.
 */
package de.evvevex.mercatorseltimewidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the part of the launcher's widget host that Robolectric's shadow lacks:
 * updateAppWidget(ComponentName, RemoteViews) hands the views on to every widget of that provider.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

   @Implementation
   protected void updateAppWidget(ComponentName provider, RemoteViews views) {
      // The ids come from the widgets created through the shadow; with none placed the array is
      // empty and nothing is drawn.
      updateAppWidget(getAppWidgetIds(provider), views);
   }
}
