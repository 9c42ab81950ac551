/*
 * Checks the date and number helpers against the exact strings the screens show. The date test
 * fixes the 24-hour setting and one US-locale moment, then checks date, time and short-date text,
 * minute differences, time-of-day offsets and the day's bounds. The number test covers patterns,
 * rounding, parsing and the trimming of trailing zeros.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void datesComeOutAsTheScreensShowThem() {
        // With the 12/24 setting at "24", the time parts below read 14:30 and not a 12-hour form.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        Calendar cal = Calendar.getInstance();
        // Calendar.set leaves the current millisecond in place, so date keeps whatever millisecond
        // the test ran at.
        cal.set(2024, Calendar.JANUARY, 5, 14, 30, 15);
        Date date = cal.getTime();
        assertEquals("Jan 5, 2024", DateFormatUtils.formatDate(context, Locale.US, date, false, false));
        assertEquals("Jan 5, 2024 14:30", DateFormatUtils.formatDate(context, Locale.US, date, true, false));
        assertEquals("14:30", DateFormatUtils.formatTime(context, Locale.US, date));
        assertEquals("01/05", DateFormatUtils.formatShortDate(context, date));
        // age of a reading, either way round
        assertEquals(125, DateFormatUtils.diffMinutes(date.getTime(), date.getTime() + 125 * 60000L + 59000L));
        // The check above shows that 125 minutes and 59 seconds gives 125, so the part minute is
        // dropped, not rounded.
        assertEquals(125, DateFormatUtils.diffMinutes(date.getTime() + 125 * 60000L, date.getTime()));
        assertEquals((14 * 60 + 30) * 60000L, DateFormatUtils.timeOfDayMillis(14, 30));
        cal.set(2024, Calendar.JANUARY, 5, 0, 0, 0);
        // This clears the leftover millisecond, so the expected value is exactly midnight.
        cal.set(Calendar.MILLISECOND, 0);
        assertEquals(cal.getTime(), DateFormatUtils.getDayStart(date));
        // 86399999 is one day of 86,400,000 ms less one, so the day ends at 23:59:59.999.
        assertEquals(cal.getTimeInMillis() + 86399999L, DateFormatUtils.getDayEnd(date).getTime());
    }

    @Test
    public void numbersComeOutAsTheScreensShowThem() {
        // "###" must equal String.valueOf(int): the glucose wheel looks its rows up that way
        assertEquals("120", NumberFormatter.format(120, "###"));
        assertEquals("1234", NumberFormatter.format(1234, "###"));
        // 4.25 gives 4.3, so a half is rounded up and not to the even digit.
        assertEquals("4.3", NumberFormatter.format(4.25, "#0.0"));
        assertEquals("0.50", NumberFormatter.format(0.5, "#0.00"));
        // 0.5f gives "0.5" and 2f gives "2": the context overload drops trailing zeros.
        assertEquals("0.5", NumberFormatter.format(context, 0.5f));
        assertEquals("2", NumberFormatter.format(context, 2f));
        assertEquals(5.5, NumberFormatter.parse("5,5"), 0);
        // Empty input gives -1 and does not throw.
        assertEquals(-1, NumberFormatter.parse(""), 0);
        assertEquals("0.6", NumberFormatter.formatDecimal("0.5555555"));
    }
}
