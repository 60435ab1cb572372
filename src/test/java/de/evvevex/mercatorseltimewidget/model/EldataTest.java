/*
 * Checks eldata's time arithmetic and its two flags directly, without any server or service. The
 * at helper varies only hour, minute, second and the two timestamps, so each case shows how these
 * alone change the derived values.
 */
package de.evvevex.mercatorseltimewidget.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EldataTest {

   private static eldata at(int hour, int minute, int second, long timestamp, long gametimestamp) {
      // The remaining constructor arguments are fixed, including the day name "Normal Day".
      return new eldata(1, hour, 0, 0, minute, second, timestamp, gametimestamp, "Normal Day", "", "", 0, "", 0);
   }

   @Test
   public void timeTextAndSecondsSinceMidnight() {
      eldata day = at(5, 7, 9, 0, 0);
      assertEquals("5:07", day.getGameTime(false));
      assertEquals("5:07:09", day.getGameTime(true));
      // 5 * 3600 + 7 * 60 + 9 = 18429 seconds since midnight.
      assertEquals(5 * 3600 + 7 * 60 + 9, day.getEltime());
   }

   @Test
   public void constructorAddsTheServerLagToTheSecondsWhichWrap() {
      // A timestamp of 75000 against a gametimestamp of 0 adds 15 seconds: 10 becomes 25.
      assertEquals(25, at(0, 0, 10, 75000, 0).getGameSecond());
      eldata wrapped = at(0, 0, 50, 75000, 0);
      // 50 + 15 = 65 wraps to 5, and getEltime is 5 as well, so the wrap carries nothing into the
      // minute.
      assertEquals(5, wrapped.getGameSecond());
      assertEquals(5, wrapped.getEltime());
      // 61000 - 5000 = 56000 ms for a second value of 5.
      assertEquals(61000 - 5000, wrapped.syncronizetime());
   }

   @Test
   public void isdayRunsFromHourZeroMinute36ToHourThreeMinute35() {
      // Both ends are inclusive: 0:36 and 3:35 count as day, 0:35 and 3:36 don't.
      assertFalse(at(0, 35, 0, 0, 0).isday());
      assertTrue(at(0, 36, 0, 0, 0).isday());
      assertTrue(at(1, 50, 0, 0, 0).isday());
      assertTrue(at(3, 35, 0, 0, 0).isday());
      assertFalse(at(3, 36, 0, 0, 0).isday());
   }

   @Test
   public void invasionAndSpecialDay() {
      eldata day = new eldata();
      assertFalse(day.isInvasion());
      assertFalse(day.isSpecialDay());
      // A monster count of -1 counts as an invasion, and the lowercase name "normal day" as a
      // special day.
      day.setGIWS_Monsters(-1);
      day.setGameDayName("normal day");
      assertTrue(day.isInvasion());
      assertTrue(day.isSpecialDay());
   }
}
