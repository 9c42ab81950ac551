package app.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Demo glucose readings for a 30-day cycle, in parallel arrays (one index per reading, ordered by
 * day), and the label sets of the trend chart's y axes (top label first).
 */
public class DemoTables {

    /** Per reading of a day: its time, slot, meal period and base value in mg/dL. */
    private static final String[] DAY_TIMES = {"07:10:00", "09:40:00", "17:50:00", "22:30:00"};
    private static final DailyTimeSlot[] DAY_SLOTS = {DailyTimeSlot.BeforeBreakfast, DailyTimeSlot.AfterBreakfast,
            DailyTimeSlot.BeforeDinner, DailyTimeSlot.BedTime};
    private static final MealPeriod[] DAY_PERIODS = {MealPeriod.AC, MealPeriod.PC, MealPeriod.AC, MealPeriod.AM};
    private static final int[] DAY_BASES = {95, 150, 110, 130};

    /** Cycle day 1..30, ascending. */
    public static final int[] dayOffsets = new int[30 * DAY_TIMES.length];
    public static final int[] values = new int[dayOffsets.length];
    public static final String[] times = new String[dayOffsets.length];
    public static final DailyTimeSlot[] slots = new DailyTimeSlot[dayOffsets.length];
    public static final MealPeriod[] mealPeriods = new MealPeriod[dayOffsets.length];

    /** Glucose labels in mg/dL, smallest range first. */
    public static final List<String[]> yAxisLists = new ArrayList<>();
    /** Ketone labels in mmol/L, smallest range first. */
    public static final List<String[]> ketoneYLabels = new ArrayList<>();

    static {
        for (int k = 0; k < dayOffsets.length; k++) {
            int day = k / DAY_TIMES.length + 1;
            int s = k % DAY_TIMES.length;
            dayOffsets[k] = day;
            times[k] = DAY_TIMES[s];
            slots[k] = DAY_SLOTS[s];
            mealPeriods[k] = DAY_PERIODS[s];
            // Values swing by up to 60 around the base; every seventh day's after-meal reading is
            // above 200.
            values[k] = DAY_BASES[s] + (day * 37 + s * 17) % 60 - 20 + (day % 7 == 0 && s == 1 ? 70 : 0);
        }
        for (int step = 20; step <= 70; step += 10) {
            String[] labels = new String[10];
            for (int i = 0; i < 10; i++) {
                labels[i] = String.valueOf(step * (9 - i));
            }
            yAxisLists.add(labels);
        }
        for (double top : new double[] {2.0, 4.0, 8.0}) {
            String[] labels = new String[10];
            for (int i = 0; i < 10; i++) {
                labels[i] = String.format(Locale.US, "%.2f", top * (9 - i) / 9);
            }
            ketoneYLabels.add(labels);
        }
    }
}
