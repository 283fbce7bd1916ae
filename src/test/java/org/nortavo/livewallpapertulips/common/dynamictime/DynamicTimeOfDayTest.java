/*
 * Checks that DynamicTimeOfDay takes its time of day from the local clock, and that
 * updateTimeOfDay reports whether that choice changed. It also checks that the clock stops
 * counting once setTimeOfDay fixes a value, and counts again once that value is cleared with null.
 * The local clock is moved by switching the JVM's default time zone, so the zone found at
 * construction is restored after each test.
 */
package org.nortavo.livewallpapertulips.common.dynamictime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicTimeOfDayTest {

    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Moves the local clock by switching to the time zone in which it is now about localHour.
     */
    private static void setLocalHour(int localHour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // This is the UTC offset that makes the local hour equal localHour, folded into -12..11.
        // For example, localHour 2 at 20 UTC gives (2 - 20 + 12) mod 24 = 18, minus 12 is +6, and
        // 20 + 6 = 26 wraps to 2.
        int offset = Math.floorMod(localHour - utcHour + 12, 24) - 12;
        // %+d always prints a sign, as in GMT+6 or GMT-3.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    @Test
    public void theTimeOfDayFollowsTheClockUntilItIsFixed() {
        setLocalHour(13);
        DynamicTimeOfDay timeOfDay = new DynamicTimeOfDay();
        assertEquals(TimeOfDay.Day, timeOfDay.getDynamicTimeOfDay());
        // Still daytime after construction, so no change is reported.
        assertFalse(timeOfDay.updateTimeOfDay());

        setLocalHour(19);
        assertTrue(timeOfDay.updateTimeOfDay());
        assertEquals(TimeOfDay.Dusk, timeOfDay.getDynamicTimeOfDay());

        timeOfDay.setTimeOfDay(TimeOfDay.Dawn);
        // Once Dawn is fixed, the 2 o'clock hour has no effect and no change is reported.
        setLocalHour(2);
        assertFalse(timeOfDay.updateTimeOfDay());
        assertEquals(TimeOfDay.Dawn, timeOfDay.getDynamicTimeOfDay());

        // Clearing the fixed value brings back the clock's hour, 2, which gives Night.
        timeOfDay.setTimeOfDay(null);
        assertEquals(TimeOfDay.Night, timeOfDay.getDynamicTimeOfDay());
    }
}
