package app.util;

import android.content.Context;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 * Number formatting and parsing for the values shown on screen.
 */
public class NumberFormatter {

    /**
     * Formats with a DecimalFormat pattern ("###", "#0.0", "#0.00") in the default locale, so the
     * decimal separator may be a comma; halves round up.
     */
    public static String format(double value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /** An hour count in the app's language with at most one decimal: "0.5", "1", "2". */
    public static String format(Context context, float hours) {
        NumberFormat format = NumberFormat.getInstance(context.getResources().getConfiguration().locale);
        format.setMaximumFractionDigits(1);
        return format.format(hours);
    }

    /** Parses text written by format, with a point or a comma; -1 when it is not a number. */
    public static double parse(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    /** Rewrites a number's text with one decimal. */
    public static String formatDecimal(String text) {
        return format(parse(text), "#0.0");
    }

    public static void sort(int[] values) {
        Arrays.sort(values);
    }
}
