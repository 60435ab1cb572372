/*
 * Checks the widget service end to end: a local TimeServer serves a temp JSON file, and the JDK's
 * HTTP proxy properties route the app's plain-HTTP requests to it. Each test rewrites the file
 * through serve, starts the service with an action through start, and reads widget text and
 * notifications back through the Launcher. Every test gets a fresh Launcher and so a fresh
 * service, but the server and the file are shared by the class, and the file keeps whatever an
 * earlier test wrote until serve replaces it.
 */
package de.evvevex.mercatorseltimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;

import timeserver.TimeServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
   private static Path data;
   private static HttpServer server;
   private final Launcher launcher = new Launcher();

   @BeforeClass
   public static void startTimeServer() throws Exception {
      // Starts empty; the server reads it anew at each request, so rewriting it between starts
      // changes the next answer.
      data = Files.createTempFile("eldata", ".json");
      // Port 0 lets the OS pick a free port, read back from getAddress for the proxy setting.
      server = TimeServer.serve(0, data);
      // With a proxy set, plain-HTTP requests go to this server whatever host they name.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
   }

   @AfterClass
   public static void stopTimeServer() {
      // Zero delay closes the server at once without waiting for open exchanges.
      server.stop(0);
   }

   /** Has the time server answer with one object made of these keys and values. */
   private static void serve(Object... keysAndValues) throws Exception {
      Map<Object, Object> day = new HashMap<>();
      // Keys and values alternate; an odd count throws at i + 1. serve("GameHour", 3) writes
      // [{"GameHour":3}], a one-element array.
      for (int i = 0; i < keysAndValues.length; i += 2) {
         day.put(keysAndValues[i], keysAndValues[i + 1]);
      }
      Files.writeString(data, new Gson().toJson(List.of(day)));
   }

   private void start(String action) throws Exception {
      // Under Robolectric this only records the intent; deliver hands it to the service and waits
      // for the fetch.
      launcher.app.startService(new Intent(launcher.app, MercatorTimeWidgetService.class).setAction(action));
      launcher.deliver();
   }

   private String text(int id) {
      return launcher.view(id).getText().toString();
   }

   private void assertNotification(String title, String text) {
      NotificationManager manager = (NotificationManager) launcher.app.getSystemService(Context.NOTIFICATION_SERVICE);
      // Reads the notification posted with id 0 and no tag; a later post under that id replaces
      // it, so this sees only the latest.
      Notification shown = shadowOf(manager).getNotification(0);
      // String.valueOf turns the CharSequence, or null into "null", into a String that equals can
      // compare.
      assertEquals(title, String.valueOf(shadowOf(shown).getContentTitle()));
      assertEquals(text, String.valueOf(shadowOf(shown).getContentText()));
   }

   private ScheduledAlarm alarm() {
      return shadowOf((AlarmManager) launcher.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
   }

   @Test
   public void placingStartsTheServiceAndArmsTheRepeatingAlarm() {
      // Created without deliver so the recorded starts stay queued and can be read in order.
      shadowOf(AppWidgetManager.getInstance(launcher.app)).createWidget(MercatorTimeWidget.class, R.layout.new_app_widget);

      // The REENABLED start is recorded before the UPDATE start.
      assertEquals(MercatorTimeWidgetService.REENABLED, shadowOf(launcher.app).getNextStartedService().getAction());
      assertEquals(MercatorTimeWidgetService.UPDATE, shadowOf(launcher.app).getNextStartedService().getAction());
      ScheduledAlarm alarm = alarm();
      assertEquals(AlarmManager.RTC, alarm.getType());
      // The shadow clock doesn't move unless the looper is idled for a time, so the first trigger
      // is exactly five minutes from now, then once a minute.
      assertEquals(ShadowSystem.currentTimeMillis() + 5 * 60 * 1000, alarm.getTriggerAtMs());
      assertEquals(60 * 1000, alarm.getIntervalMs());
      assertEquals(MercatorTimeWidgetService.UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
   }

   @Test
   public void showsTheGameDayAndClockAndKeepsThemOnAnEmptyOrFailedAnswer() throws Exception {
      serve("GameDayDescription", "Harvest moon", "GameHour", 3, "GameMinute", 5);
      launcher.place();
      assertEquals("Harvest moon", text(R.id.DayTitle));
      assertEquals("3:05", text(R.id.ClockTime));

      // An empty array carries no day object, and the shown title must survive it.
      Files.writeString(data, "[]");
      start(MercatorTimeWidgetService.FORCE);
      assertEquals("Harvest moon", text(R.id.DayTitle));

      // A later serve call creates the file again, since writeString creates a missing file.
      Files.delete(data); // the time server drops the connection
      start(MercatorTimeWidgetService.FORCE);
      assertEquals("Harvest moon", text(R.id.DayTitle));
      assertEquals("3:05", text(R.id.ClockTime));
   }

   @Test
   public void warnsOfAnInvasionAndNotifiesOnceWhenItStarts() throws Exception {
      serve("GIWS_Monsters", 7, "GIWS_Text", "Orcs at the gate");
      launcher.place();
      TextView warning = launcher.view(R.id.Invasionwarning);
      // Seven monsters give the text "INVASION : 7 left.", drawn in red and made visible.
      assertEquals("INVASION : 7 left.", warning.getText().toString());
      assertEquals(View.VISIBLE, warning.getVisibility());
      assertEquals(Color.RED, warning.getCurrentTextColor());
      assertNotification("INVASION : 7 left.", "Orcs at the gate");

      serve("GIWS_Monsters", 5, "GIWS_Text", "Orcs at the gate");
      start(MercatorTimeWidgetService.FORCE);
      assertEquals("INVASION : 5 left.", text(R.id.Invasionwarning));
      // Still the count of 7: a falling count during the same invasion posts no new notification.
      assertNotification("INVASION : 7 left.", "Orcs at the gate");

      // Zero monsters and no text end the invasion, hiding the warning.
      serve("GIWS_Monsters", 0);
      start(MercatorTimeWidgetService.FORCE);
      assertEquals(View.INVISIBLE, launcher.view(R.id.Invasionwarning).getVisibility());

      // After the warning was hidden, a new invasion notifies again with its own count and text.
      serve("GIWS_Monsters", 3, "GIWS_Text", "Trolls");
      start(MercatorTimeWidgetService.FORCE);
      assertNotification("INVASION : 3 left.", "Trolls");
   }

   @Test
   public void notifiesOfASpecialDayOnceAndAgainWhenTheDayChanges() throws Exception {
      serve("GameDay", 4, "GameDayName", "Harvest", "GameDayDescription", "Harvest moon", "GameDayRolePlay", "Bring the sheaves");
      launcher.place();
      assertNotification("Harvest moon", "Bring the sheaves");

      // Same GameDay 4 with another description posts nothing new; only GameDay 5 below does.
      serve("GameDay", 4, "GameDayName", "Harvest", "GameDayDescription", "Late harvest", "GameDayRolePlay", "Rest");
      start(MercatorTimeWidgetService.FORCE);
      assertNotification("Harvest moon", "Bring the sheaves");

      serve("GameDay", 5, "GameDayName", "Harvest", "GameDayDescription", "Second harvest", "GameDayRolePlay", "Sing");
      start(MercatorTimeWidgetService.FORCE);
      assertNotification("Second harvest", "Sing");
   }

   @Test
   public void refetchesWhenTheNetworkComesBack() throws Exception {
      serve("GameDayDescription", "Before");
      launcher.place();
      serve("GameDayDescription", "After");

      launcher.app.sendBroadcast(connectivity(NetworkInfo.State.DISCONNECTED));
      // Idling runs the receiver for the broadcast; peek leaves any recorded start queued, so
      // deliver can still consume it later.
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(launcher.app).peekNextStartedService());

      launcher.app.sendBroadcast(connectivity(NetworkInfo.State.CONNECTED));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(MercatorTimeWidgetService.FORCE, shadowOf(launcher.app).peekNextStartedService().getAction());
      launcher.deliver();
      assertEquals("After", text(R.id.DayTitle));
   }

   private static Intent connectivity(NetworkInfo.State state) {
      // NetworkInfo.State and DetailedState share the names CONNECTED and DISCONNECTED, so valueOf
      // maps the two states used here.
      NetworkInfo.DetailedState detailed = NetworkInfo.DetailedState.valueOf(state.name());
      // A Wi-Fi network, subtype 0, marked available.
      NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
      return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
   }

   @Test
   public void reenabledRedrawsHeldDataWithinOneGameDayElseRefetches() throws Exception {
      serve("GameDayDescription", "Held", "GameHour", 2);
      launcher.place();
      serve("GameDayDescription", "Newer", "GameHour", 2);
      // Blanking the title means the REENABLED redraw must put it back from held data.
      launcher.view(R.id.DayTitle).setText("");
      start(MercatorTimeWidgetService.REENABLED);
      // "Held" rather than the newly served "Newer" shows that REENABLED redrew without fetching.
      assertEquals("Held", text(R.id.DayTitle));

      serve("GameDayDescription", "Late", "GameHour", 6, "GameMinute", 30);
      // FORCE moves the held data to game time 6:30, so the next REENABLED has to fetch and shows
      // "Next day".
      start(MercatorTimeWidgetService.FORCE);
      serve("GameDayDescription", "Next day", "GameHour", 0);
      start(MercatorTimeWidgetService.REENABLED);
      assertEquals("Next day", text(R.id.DayTitle));
   }

   @Test
   public void alarmTickRefetches() throws Exception {
      serve("GameDayDescription", "Before");
      launcher.place();
      serve("GameDayDescription", "After");
      launcher.service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1); // a sticky restart hands no intent
      // Firing the alarm's PendingIntent records an UPDATE start, which deliver hands to the
      // service, showing the service still works after the null-intent call.
      alarm().operation.send();
      launcher.deliver();
      assertEquals("After", text(R.id.DayTitle));
   }

   @Test
   public void clockAdvancesWithLocalTimeAndRefetchesOnlyAfterUpdateTime() throws Exception {
      serve("GameDayDescription", "Held", "GameHour", 2, "GameMinute", 7, "GameSecond", 0);
      launcher.place();
      // Game time 2:07:00, so the clock shows 2:07.
      start(MercatorTimeWidgetService.UPDATECLOCK);
      assertEquals("2:07", text(R.id.ClockTime));

      serve("GameDayDescription", "Newer", "GameHour", 2, "GameMinute", 7);
      // Ten minutes of shadow time move the clock to 2:16 while the title stays "Held", so
      // UPDATECLOCK computed the time locally without fetching.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
      start(MercatorTimeWidgetService.UPDATECLOCK);
      assertEquals("2:16", text(R.id.ClockTime));
      assertEquals("Held", text(R.id.DayTitle));

      // Another 21 minutes, 31 in all, and UPDATECLOCK fetches, bringing in "Newer".
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
      start(MercatorTimeWidgetService.UPDATECLOCK);
      assertEquals("Newer", text(R.id.DayTitle));
   }

   @Test
   public void stoppingEmptiesTheCache() throws Exception {
      File cached = new File(launcher.app.getCacheDir(), "left.json");
      cached.createNewFile();
      // Destroying the service runs onDestroy, which must delete files it didn't create itself.
      launcher.service.destroy();
      assertFalse(cached.exists());
   }
}
