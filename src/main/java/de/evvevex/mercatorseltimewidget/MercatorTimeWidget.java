/*
 * Keeps home-screen widgets fed with game time by starting MercatorTimeWidgetService in three
 * cases. Each widget update starts it with UPDATE, and also arms a repeating alarm that starts it
 * again every minute. A network connection starts it with FORCE, and enabling the first widget
 * starts it with REENABLED. onUpdate must build the shared static intent before updateAppWidget
 * adds the widget id to it and wraps it for the alarm. The layout pushed here is blank; the
 * service fills in the text.
 */
package de.evvevex.mercatorseltimewidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class MercatorTimeWidget extends AppWidgetProvider {
   public static final String TAG = "MercatorTimeWidget" ;
   /**
    * Shared by all calls and built once in onUpdate; updateAppWidget writes each widget id into it
    * before wrapping it in the alarm's PendingIntent.
    */
   private static Intent intent;

   static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			       int appWidgetId) {

      Log.d(TAG, "onUpdate() called") ;
      AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);
      if (intent != null) {
         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) ;
      }
      // Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent for all widgets, with its
      // extras replaced by the latest id, so setRepeating on it replaces any earlier alarm instead
      // of adding one per widget.
      PendingIntent pendingintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) ;
      // First run is GRACETIME (300000 ms) from now, then every 60000 ms, and each run starts the
      // service with the UPDATE action.
      manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + MercatorTimeWidgetService.GRACETIME, 60 * 1000L, pendingintent) ;

      appWidgetManager.updateAppWidget(appWidgetId, views) ;

   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds) ;

      if (intent == null) {
         intent = new Intent(context, MercatorTimeWidgetService.class) ;
         intent.setAction(MercatorTimeWidgetService.UPDATE) ;
      }

      // Started before the loop below, so on the first call the intent has no widget id extra yet.
      context.startService(intent) ; // this is executed later
      for (int appWidgetId : appWidgetIds) {
         updateAppWidget(context, appWidgetManager, appWidgetId);
      }
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // was it a network connection action
      if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

         // did we connect to network, or disconnect from it?
         NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

         // we connected
         if (ni.isConnected()) {
            // Any new connection triggers a forced refetch, whatever the age of the last one.
            Log.d(TAG, "Network is now connected");
            Intent i = new Intent(context, MercatorTimeWidgetService.class);
            i.setAction(MercatorTimeWidgetService.FORCE);
            context.startService(i);
         }
      }
      // Runs for every broadcast, so the base class still routes widget update and enable events
      // to onUpdate and onEnabled.
      super.onReceive(context, intent);
   }

   @Override
   public void onEnabled(Context context) {
      // REENABLED lets the service choose between redrawing its current data and fetching.
      Intent i = new Intent(context, MercatorTimeWidgetService.class) ;
      i.setAction(MercatorTimeWidgetService.REENABLED) ;
      context.startService(i) ;

      super.onEnabled(context);
   }


}
