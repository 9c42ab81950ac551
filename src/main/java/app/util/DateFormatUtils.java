package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time arithmetic and the date texts shown on screen.
 */
public class DateFormatUtils {

    /** Milliseconds from midnight to hour:minute. */
    public static long timeOfDayMillis(int hour, int minute) {
        return (hour * 60L + minute) * 60000L;
    }

    /**
     * The date in the locale's medium style ("Jan 5, 2024"), followed by the time when withTime is
     * set, with seconds when withSeconds is set.
     */
    public static String formatDate(Context context, Locale locale, Date date, boolean withTime, boolean withSeconds) {
        String text = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
        if (withTime) {
            text += " " + new SimpleDateFormat(timePattern(context, withSeconds), locale).format(date);
        }
        return text;
    }

    /** The time of day, in 24-hour or 12-hour form as the device is set. */
    public static String formatTime(Context context, Locale locale, Date date) {
        return new SimpleDateFormat(timePattern(context, false), locale).format(date);
    }

    private static String timePattern(Context context, boolean withSeconds) {
        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
        return (is24Hour ? "HH:mm" : "h:mm") + (withSeconds ? ":ss" : "") + (is24Hour ? "" : " a");
    }

    /** Month and day for a chart axis, in the app's language ("01/05" in English). */
    public static String formatShortDate(Context context, Date date) {
        Locale locale = context.getResources().getConfiguration().locale;
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "MMdd");
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /** Whole minutes between two instants, whichever comes first. */
    public static long diffMinutes(long startMillis, long endMillis) {
        return Math.abs(endMillis - startMillis) / 60000L;
    }

    /** Whole days (24-hour periods) from one date to a later one. */
    public static long daysBetween(Date from, Date to) {
        return (to.getTime() - from.getTime()) / (24L * 60 * 60 * 1000);
    }

    public static Date now() {
        return new Date();
    }

    /** Midnight at the start of today. */
    public static Date today() {
        return getDayStart(new Date());
    }

    public static Date getDayStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The last millisecond of the date's day. */
    public static Date getDayEnd(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDayStart(date));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return new Date(cal.getTimeInMillis() - 1);
    }

    /** Query bound for records from the start of the date's day (records keep epoch millis). */
    public static String formatRangeStart(Date date) {
        return String.valueOf(getDayStart(date).getTime());
    }

    /** Query bound for records up to the end of the date's day. */
    public static String formatRangeEnd(Date date) {
        return String.valueOf(getDayEnd(date).getTime());
    }
}
