/*
 * Places the widget once against whatever the time server answers and prints the three text views
 * and every posted notification, asserting nothing. Unlike WidgetJobsTest, it starts no server and
 * sets no proxy properties, so its requests go wherever the JVM's own settings send them.
 */
package de.evvevex.mercatorseltimewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test; the plain test run leaves it out): places the widget as a launcher does,
 * lets the time server answer, and prints what the widget and the notifications show.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

   @Test
   public void show() throws Exception {
      Launcher launcher = new Launcher();
      launcher.place();
      // Held as a view because both its text and its visibility are printed.
      TextView warning = launcher.view(R.id.Invasionwarning);
      System.out.println("DayTitle:        " + launcher.view(R.id.DayTitle).getText());
      System.out.println("ClockTime:       " + launcher.view(R.id.ClockTime).getText());
      // Visibility is printed because the text alone doesn't show whether the warning is
      // displayed.
      System.out.println("Invasionwarning: " + warning.getText()
         + (warning.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
      NotificationManager manager = (NotificationManager) launcher.app.getSystemService(Context.NOTIFICATION_SERVICE);
      // Lists every notification posted so far, not just the latest, so one placement can print
      // several.
      for (Notification n : shadowOf(manager).getAllNotifications()) {
         System.out.println("Notification:    " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
      }
   }
}
