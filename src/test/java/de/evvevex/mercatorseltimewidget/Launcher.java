/*
 * Tests use one Launcher per case: place creates the widget and runs what that triggers, and after
 * each further startService, deliver hands the recorded intents to the live service and waits out
 * its requests. view reads back what the widget last drew as a TextView, so assertions see only
 * what the service pushed through AppWidgetManager.
 */
package de.evvevex.mercatorseltimewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the launcher and the OS under Robolectric, which records service starts but runs no
 * service: it places the widget, hands every start the app asks for to one live service, and lets
 * the main looper run until the service's requests have answered.
 */
public class Launcher {
   final Application app = RuntimeEnvironment.getApplication();
   /**
    * Built and created once per Launcher, so every delivered intent reaches the same service
    * instance and its fields, including its request queue, persist between starts.
    */
   final ServiceController<MercatorTimeWidgetService> service =
      Robolectric.buildService(MercatorTimeWidgetService.class).create();
   int widgetId;

   void place() throws Exception {
      // Creating the widget runs the provider's update, which is what records the service starts
      // that deliver then runs.
      widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MercatorTimeWidget.class, R.layout.new_app_widget);
      deliver();
   }

   /** Hands each service start the app asked for to the service, then waits for the answers. */
   void deliver() throws Exception {
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
         service.withIntent(intent).startCommand(0, 0);
      }
      // The service's private queue field and Volley's mCurrentRequests are read by reflection;
      // that set holds requests not yet finished, so empty means every answer arrived.
      Field queue = MercatorTimeWidgetService.class.getDeclaredField("queue");
      Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
      queue.setAccessible(true);
      current.setAccessible(true);
      Set<?> inFlight = (Set<?>) current.get(queue.get(service.get()));
      // At most 1000 rounds of 10 ms, about ten seconds; each idle runs the main-thread callbacks
      // that deliver responses, and if requests are still pending afterwards the method just
      // returns without failing.
      for (int i = 0; i < 1000; i++) {
         shadowOf(Looper.getMainLooper()).idle();
         if (inFlight.isEmpty()) {
            return;
         }
         Thread.sleep(10);
      }
   }

   TextView view(int id) {
      return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
   }
}
