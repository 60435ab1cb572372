/*
 * Fetches a JSON array of game data through a Volley queue, maps its first element into eldata
 * with Gson, and draws day title, clock and invasion warning into the widget. onCreate sets
 * defaults; the first start that carries an intent runs FillFields, which builds the queue, views
 * and widget handles that sendrequest and Fillview use afterward. The success listener records the
 * fetch time, which geteltimeseconds and timeForNetUpdate measure against. It then calls clock to
 * project game time forward and redraw. Invasions and special days also raise a notification,
 * latched by the boolean fields so each fires once.
 */
package de.evvevex.mercatorseltimewidget;

import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import de.evvevex.mercatorseltimewidget.model.eldata;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MercatorTimeWidgetService extends Service {

   /**
    * 300000 ms, five minutes: the first alarm delay and the minimum gap between fetches in
    * timeForNetUpdate.
    */
   public static final long GRACETIME = 1000 * 60 * 5 ;
   public static final String UPDATE = "update" ;
   public static final String FORCE = "force" ;
   public static final String REENABLED = "enabled" ;
   public static final String UPDATECLOCK = "clock" ;
   /**
    * 21600 seconds, six game hours; on REENABLED, data with a larger getEltime is refetched
    * instead of redrawn.
    */
   public static final int TIMEELDAY = 21600 ;
   /**
    * 1800000 ms, thirty minutes: the fetch interval used when needupdate is false.
    */
   public static final long UPDATETIME = 1800000 ;

   private ComponentName widget ;
   private RemoteViews views ;

   private int elday ; // current eternal lands day
   private AppWidgetManager Widgetman ;
   /**
    * Set after the first FillFields so later starts reuse the queue and views instead of
    * rebuilding them.
    */
   public boolean Runthrough ;
   /**
    * Specialday and Invasion are latches that stop Fillview from notifying again for the same
    * special day or ongoing invasion; each is cleared when its condition ends.
    */
   public boolean Specialday ;
   public boolean Invasion ;
   private RequestQueue queue ;
   private eldata eldata ;
   /**
    * Wall-clock millis of the last parsed response; 0 until then, so timeForNetUpdate reports due
    * on every start before the first response.
    */
   private long timestamplastupdate ;
   private int widgetId ;
   public boolean needupdate ;

   // returning START_STICKY lets the system restart the service after it was killed
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      // A sticky restart hands no intent; the alarm's next start fills the fields and fetches.
      if (intent == null) {
         return START_STICKY ;
      }

      if (intent.getAction().equalsIgnoreCase(UPDATECLOCK)) {
         clock() ;
      }

      // FillFields queues its own request, so a first start with FORCE or UPDATE queues two.
      if (!Runthrough) {
         FillFields(intent) ;
         Runthrough = true ;
      }

      // Actions match without case; any other action still fetches once timeForNetUpdate finds the
      // last fetch old enough.
      if (intent.getAction().equalsIgnoreCase(FORCE) || intent.getAction().equalsIgnoreCase(UPDATE) || timeForNetUpdate()) {
         sendrequest() ; // do update request
      }

      // A default eldata from onCreate has eltime 0, which is not over TIMEELDAY, so it is simply
      // redrawn; data past six game hours is refetched.
      if (intent.getAction().equalsIgnoreCase(REENABLED)) {

         if (eldata != null) {
            if (eldata.getEltime() > TIMEELDAY) {
               sendrequest() ;
            } else { Fillview() ; }

         } else {
            sendrequest();
         }
      }

      super.onStartCommand(intent, flags, startId) ;
      return START_STICKY ;
   }

   // fill all fields for the first time while the service is started
   private void FillFields(Intent intent) {
      Log.d("FILLFIELDS", "START") ;

      if (intent != null) {
         Log.d("Fillfields", "Intent not null") ;
         queue = Volley.newRequestQueue(this) ;
         // Defaults to 0 when the extra is absent; Fillview redraws through the ComponentName and
         // not this id.
         widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
         Widgetman = AppWidgetManager.getInstance(this) ;
         views = new RemoteViews(getPackageName(), R.layout.new_app_widget);
         widget = new ComponentName(this, MercatorTimeWidget.class);
         Specialday = false ;
         Invasion = false ;
         sendrequest() ;
      }
   }

   // sends the request for the current game data
   private void sendrequest() {

      // Volley delivers both listeners on the main thread; the error listener does nothing, so a
      // failure leaves the previous eldata and timestamp in place.
      queue.add(new JsonArrayRequest("http://timedata.example/eldata.php", EldataSuccessListener(), EldataErrorListener()));
   }

   @Override
   public void onDestroy() {
      super.onDestroy() ;
      // Cache removal errors are caught here so they do not propagate out of onDestroy.
      try {
         trimCache(this);
      } catch (Exception e) {
      }
   }

   // remove app cache
   public static void trimCache(Context context) {
      try {
         File dir = context.getCacheDir();
         if (dir!= null && dir.isDirectory()) {
            deleteDir(dir);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Works depth first: each child is deleted before its directory, and the first failure ends the
    * walk with false.
    */
   public static boolean deleteDir(File dir) {
      if (dir != null && dir.isDirectory()) {
         String[] children = dir.list();
         for (int i = 0; i < children.length; i++) {
            boolean success = deleteDir(new File(dir, children[i]));
            if (!success) {
               return false;
            }
         }
      }
      // For a file this is the only step; a directory is removed only once all its children are
      // gone.
      return dir.delete();
   }

   @Override
   public void onCreate() {

      // Starts from defaults, so eldata is non-null and a normal day before any response arrives.
      eldata = new eldata() ;
      Runthrough = false  ;
      Specialday = false ;
      Invasion = false ;

      super.onCreate();
   }

   // executes all the methods necessary to sync internal clock
   private void clock() {
      // Example: 7384 seconds gives hour 2 and minute 3; the seconds field keeps the received
      // value.
      long eltimeinseconds = geteltimeseconds() ;
      eldata.setGameHour((int)(eltimeinseconds / 3600)) ;
      eldata.setGameMinute((int)((eltimeinseconds / 60) % 60)) ;
      Fillview();
   }

   // some formulas which sync the internal clock with the eternal landsday
   private long geteltimeseconds() {

      // DIFFERENCE BETWEEN REAL TIME AND ELDAY in total
      long Localtime = System.currentTimeMillis() ;

      long sinceLastUpdate = (Localtime - this.timestamplastupdate);
      long DiffLastUpdate = sinceLastUpdate / 1000 ; // milliseconds to seconds, the unit of getEltime

      // scale the real time passed since the last update to game time
      long eldiff = (long)((DiffLastUpdate * 60) / 60.475) ;

      // Example: 60475 real seconds since the fetch add 60475*60/60.475 = 60000 game seconds to
      // the fetched time of day.
      return (eldata.getEltime() + eldiff);
   }

   // Fills the android widget
   private void Fillview() {
      // Uses the views and Widgetman from FillFields together with the current eldata.
      views.setTextViewText(R.id.DayTitle, eldata.getGameDayDescription());
      views.setViewVisibility(R.id.DayTitle, View.VISIBLE) ;

      views.setTextViewText(R.id.ClockTime, eldata.getGameTime(false)) ;
      views.setViewVisibility(R.id.ClockTime, View.VISIBLE) ;

      // The warning shows while any monsters remain, but the notification fires only when an
      // invasion begins.
      if (eldata.isInvasion()) {
         views.setTextViewText(R.id.Invasionwarning, "INVASION : "+eldata.getGIWS_Monsters()+" left.");
         views.setTextColor(R.id.Invasionwarning, Color.RED);
         views.setViewVisibility(R.id.Invasionwarning, View.VISIBLE);
         if (!Invasion) {
            mynotify("INVASION : "+eldata.getGIWS_Monsters()+" left.",eldata.getGIWS_Text());
            Invasion = true ;
         }
      } else {
         views.setViewVisibility(R.id.Invasionwarning, View.INVISIBLE) ;
         Invasion = false ;
      }
      // A special day notifies once when it starts and again if the game day number changes while
      // days stay special.
      if ((eldata.isSpecialDay() && !Specialday) || (eldata.isSpecialDay() && elday != eldata.getGameDay())) {	// just if the day changes or a new special day happened
         mynotify(eldata.getGameDayDescription(), eldata.getGameDayRolePlay());
         elday = eldata.getGameDay() ;
         Specialday = true ;
      }
      if (!eldata.isSpecialDay() && Specialday) {
         Specialday = false ;
      }

      // Updates every instance of the provider, not only widgetId.
      Widgetman.updateAppWidget(widget, views);
   }

   @Nullable
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }



   private Response.ErrorListener EldataErrorListener() {
      return new Response.ErrorListener() {

         @Override
         public void onErrorResponse(VolleyError error) {
         }
      } ;
   }

   private Response.Listener<JSONArray> EldataSuccessListener() {
      return new Response.Listener<JSONArray>() {

         @Override
         public void onResponse(JSONArray response) {
            Log.d("FILLFIELDS", "ONRESPONSE") ;
            // An empty array leaves the previous data and timestamp untouched, so timeForNetUpdate
            // keeps reporting due.
            if (response.length() != 0) {

               // the first object of the response holds the game data
               Gson gson = new Gson() ;
               JSONObject obj ;
               try {
                  obj = response.getJSONObject(0) ;

                  // Replaces the whole object; Gson starts from the no-arg constructor, so fields
                  // missing from the JSON keep eldata's defaults.
                  eldata = gson.fromJson(obj.toString(), de.evvevex.mercatorseltimewidget.model.eldata.class) ;
                  timestamplastupdate = System.currentTimeMillis() ;

                  queue.getCache().clear(); // clear caching, I just do not want to have it.

                  // The timestamp was just set, so eldiff is 0 here and the widget shows the
                  // received hour and minute.
                  clock();

               } catch (JSONException e) {
                  e.printStackTrace();
               }


            }
         }

      } ;
   }

   private void mynotify(String Title, String Description) {
      NotificationCompat.Builder mBuilder =
         new NotificationCompat.Builder(this, "MercatorTimeWidget")
         .setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle(Title)
         .setContentText(Description)
         .setSound(Settings.System.DEFAULT_NOTIFICATION_URI) ;
      NotificationManager notificationManager =
         (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE) ;
      // Always uses id 0, so each notification replaces the one before it.
      notificationManager.notify(0, mBuilder.build());
   }

   /**
    * Example: 10 minutes after a fetch this is true only if needupdate is set; after 30 minutes it
    * is true either way.
    */
   private boolean timeForNetUpdate() {
      boolean ret = false ;
      long now = System.currentTimeMillis() ;
      if ((now - this.timestamplastupdate) >= MercatorTimeWidgetService.GRACETIME) {
         if (needupdate) {
            ret = true ;
         } else {
            if ((now - this.timestamplastupdate) >= MercatorTimeWidgetService.UPDATETIME) {
               ret = true ;
            }
         }
      }
      return ret ;
   }

}
