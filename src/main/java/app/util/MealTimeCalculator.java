/*
 * Sorts a measurement's time of day into a daily slot and meal period, and scales or formats lab
 * readings for display. getTimeSlot reads five "HH:mm" times from preferences, under the keys
 * GET_UP_TIME, BREAKFAST_TIME, LUNCH_TIME, DINNER_TIME and SLEEP_TIME, along with a meal duration.
 * classify receives the same five times as a map. Each builds windows around the meals and tests
 * them in a fixed order, so the first match wins. All comparisons use only hour and minute, so the
 * dates carried by window values never matter. The remaining helpers map numeric codes to enums,
 * read units and durations from preferences, and round converted values down.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import measure.MeasureSource;
import measure.MeasureType;
import app.model.DailyTimeSlot;
import app.model.GlucoseUnit;
import app.model.IntervalHours;
import app.model.LabUnit;
import app.model.MealPeriod;
import app.model.ThresholdDefaults;
import data.Measurement;

public class MealTimeCalculator {
    public static DailyTimeSlot getTimeSlot(Measurement measurement, Context context) {
        // Preferences are reread on every call. With the defaults (wake 07:00, breakfast 08:00,
        // lunch 12:00, dinner 18:00, sleep 23:00) and a one-hour meal, 10:30 misses the night
        // ranges and [07:00, 09:00), then falls in [09:00, 11:00) and gives AfterBreakfast.
        HashMap<String, String> mealTimes = loadMealTimes(context);
        IntervalHours mealDuration = loadEatDuration(context);
        long[] nightRange = getNightRange(mealTimes);
        // Night is tested before every day window, so Midnight wins for any time that a window
        // below also holds. For example, a dinner set at 23:30 makes its window overlap the night.
        if (isInBedTimeRange(measurement.getMeasureTime(), nightRange[0], nightRange[1], nightRange[2],
                nightRange[3])) {
            return DailyTimeSlot.Midnight;
        }
        // The morning window runs from wake-up to the end of breakfast, so the meal itself counts
        // as before breakfast. With the defaults, 08:30 gives BeforeBreakfast.
        long[] morningWindow = getMorningWindow(mealTimes, mealDuration);
        if (isInRange(measurement.getMeasureTime(), morningWindow[0], morningWindow[1])) {
            return DailyTimeSlot.BeforeBreakfast;
        }
        long[] breakfastWindow = getBreakfastWindow(mealTimes, mealDuration);
        if (isInRange(measurement.getMeasureTime(), breakfastWindow[0], breakfastWindow[1])) {
            return DailyTimeSlot.AfterBreakfast;
        }
        long[] lunchAroundWindow = getLunchAroundWindow(mealTimes, mealDuration);
        if (isInRange(measurement.getMeasureTime(), lunchAroundWindow[0], lunchAroundWindow[1])) {
            return DailyTimeSlot.BeforeLaunch;
        }
        long[] lunchWindow = getLunchWindow(mealTimes, mealDuration);
        if (isInRange(measurement.getMeasureTime(), lunchWindow[0], lunchWindow[1])) {
            return DailyTimeSlot.AfterLaunch;
        }
        long[] dinnerAroundWindow = getDinnerAroundWindow(mealTimes, mealDuration);
        if (isInRange(measurement.getMeasureTime(), dinnerAroundWindow[0], dinnerAroundWindow[1])) {
            return DailyTimeSlot.BeforeDinner;
        }
        long[] dinnerWindow = getDinnerWindow(mealTimes, mealDuration);
        if (isInRange(measurement.getMeasureTime(), dinnerWindow[0], dinnerWindow[1])) {
            return DailyTimeSlot.AfterDinner;
        }
        // The bedtime window ends where the night range starts, and isInRange excludes its end, so
        // 23:00 belongs only to the night check above.
        long[] bedtimeWindow = getBedtimeWindow(mealTimes);
        if (isInRange(measurement.getMeasureTime(), bedtimeWindow[0], bedtimeWindow[1])) {
            return DailyTimeSlot.BedTime;
        }
        // With the default times every minute of the day falls in one of the ranges above, so this
        // line is reached only under other settings.
        return DailyTimeSlot.BeforeBreakfast;
    }

    private static long toTimeOfDayMillis(String timeString) {
        // Only the first two parts are used, so "07:30:15" reads as 07:30. A string without ':'
        // fails at parts[1] with ArrayIndexOutOfBoundsException, and a non-numeric part fails with
        // NumberFormatException.
        String[] parts = timeString.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        return DateFormatUtils.timeOfDayMillis(hour, minute);
    }

    private static boolean isInBedTimeRange(long timeMillis, long bedtimeStart, long bedtimeEnd, long midnightStart,
                                            long midnightEnd) {
        // The measurement and all four bounds are cut down to hour and minute, so their dates drop
        // out. The night arrives as two same-day ranges because a single range from sleep to wake
        // would cross midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        long targetMillis = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        cal.setTimeInMillis(bedtimeStart);
        long bedStart = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        cal.setTimeInMillis(midnightEnd);
        long wakeTime = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        cal.setTimeInMillis(bedtimeEnd);
        long bedEnd = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        cal.setTimeInMillis(midnightStart);
        long midStart = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        // Both ranges include their start; the first also includes its end, 23:59, and the second
        // excludes wake-up.
        return (targetMillis >= bedStart && targetMillis <= bedEnd) ||
                (targetMillis >= midStart && targetMillis < wakeTime);
    }

    private static boolean isInRange(long timeMillis, long startMillis, long endMillis) {
        // The range is half-open on the minute. With start 09:00 and end 11:00, both 09:00 and
        // 10:59 match but 11:00 does not, so adjacent windows never both claim a boundary minute.
        // A start later in the day than the end matches nothing.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        long targetMillis = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        cal.setTimeInMillis(startMillis);
        long start = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        cal.setTimeInMillis(endMillis);
        long end = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        return (targetMillis >= start) && (targetMillis < end);
    }

    private static boolean isSleepTime(long currentTime, long wakeUpTime, long sleepTime) {
        // The sleep side starts one minute after sleepTime, which leaves the sleep minute to
        // isInHourBeforeSleep, and that check includes it. The wake side includes wakeUpTime, and
        // isBeforeBreakfast starts strictly after it, so each of those minutes lands in one check
        // only.
        return (currentTime > 0 && currentTime <= wakeUpTime) || (currentTime >= sleepTime + 60 * 1000);
    }

    public static boolean isBeforeBreakfast(long currentTime, long wakeUpTime, long breakfastTime,
                                            IntervalHours mealDuration) {
        // The product is formed before the cast to long, so a fractional hour count is not cut off
        // before scaling. With wake 07:00, breakfast 08:00 and one hour, this holds for 07:01
        // through 09:00.
        long breakfastEnd = (long) (breakfastTime + mealDuration.getHours() * 60 * 60 * 1000);
        return currentTime > wakeUpTime && currentTime <= breakfastEnd;
    }

    private static boolean isAfterBreakfast(long currentTime, long breakfastTime, long lunchTime,
                                            IntervalHours mealDuration) {
        long breakfastEnd = (long) (breakfastTime + mealDuration.getHours() * 60 * 60 * 1000);
        // The end is one hour before lunch and is included here; isBeforeLunch starts strictly
        // after it. With the defaults this covers 09:01 to 11:00.
        return currentTime > breakfastEnd && currentTime <= lunchTime - 60 * 60 * 1000;
    }

    private static boolean isBeforeLunch(long currentTime, long lunchTime, IntervalHours mealDuration) {
        long lunchEnd = (long) (lunchTime + mealDuration.getHours() * 60 * 60 * 1000);
        // With the defaults this holds from 11:01 through 13:00.
        return currentTime > lunchTime - 60 * 60 * 1000 && currentTime <= lunchEnd;
    }

    private static boolean isAfterLunch(long currentTime, long lunchTime, long dinnerTime,
                                        IntervalHours mealDuration) {
        long lunchEnd = (long) (lunchTime + mealDuration.getHours() * 60 * 60 * 1000);
        // With the defaults this holds from 13:01 through 17:00.
        return currentTime > lunchEnd && currentTime <= dinnerTime - 60 * 60 * 1000;
    }

    private static boolean isBeforeDinner(long currentTime, long dinnerTime, IntervalHours mealDuration) {
        long dinnerEnd = (long) (dinnerTime + mealDuration.getHours() * 60 * 60 * 1000);
        // With the defaults this holds from 17:01 through 19:00.
        return currentTime > dinnerTime - 60 * 60 * 1000 && currentTime <= dinnerEnd;
    }

    private static boolean isAfterDinner(long currentTime, long dinnerTime, long sleepTime,
                                         IntervalHours mealDuration) {
        long dinnerEnd = (long) (dinnerTime + mealDuration.getHours() * 60 * 60 * 1000);
        // With the defaults this holds from 19:01 through 22:00.
        return currentTime > dinnerEnd && currentTime <= sleepTime - 60 * 60 * 1000;
    }

    private static boolean isInHourBeforeSleep(long currentTime, long sleepTime) {
        // With the defaults this holds from 22:01 through 23:00; at 23:01 isSleepTime takes over.
        return currentTime > sleepTime - 60 * 60 * 1000 && currentTime <= sleepTime;
    }

    // Returns {meal period code, time slot id} for the given time; QC tests get {-1, -1}.
    public static int[] classify(MeasureSource source, long timeMillis, Map<String, String> times,
                                 IntervalHours mealDuration) {
        // QC returns before any time is read, so a QC reading needs no valid meal times in the
        // map.
        if (source == MeasureSource.QC) {
            return new int[]{-1, -1};
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeMillis);
            long currentTime = DateFormatUtils.timeOfDayMillis(cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE));
            // All five keys must be present and in "HH:mm" form. A missing key throws inside
            // toTimeOfDayMillis.
            long wakeUpTime = toTimeOfDayMillis(times.get("GET_UP_TIME"));
            long breakfastTime = toTimeOfDayMillis(times.get("BREAKFAST_TIME"));
            long lunchTime = toTimeOfDayMillis(times.get("LUNCH_TIME"));
            long dinnerTime = toTimeOfDayMillis(times.get("DINNER_TIME"));
            long sleepTime = toTimeOfDayMillis(times.get("SLEEP_TIME"));
            // result stays null until a window matches, and every later check tests for null
            // first, so the first match in this order decides. The switches have no default
            // branch, so for a source other than General, AC or PC the matching window leaves the
            // array at {0, 0}.
            int[] result = null;
            // Sleep, like the fallback at the end, gives General the pair AM with Midnight. AC is
            // treated as before breakfast and PC as after breakfast.
            if (isSleepTime(currentTime, wakeUpTime, sleepTime)) {
                result = new int[2];
                switch (source) {
                    case General -> {
                        result[0] = MealPeriod.AM.getCode();
                        result[1] = DailyTimeSlot.Midnight.getSlotId();
                    }
                    case AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeBreakfast.getSlotId();
                    }
                    case PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterBreakfast.getSlotId();
                    }
                }
            }
            // From here on, General takes the side of the meal that the window names. AC always
            // gets that meal's before slot and PC its after slot. At 10:30 with the defaults,
            // General and PC give PC with AfterBreakfast, and AC gives AC with BeforeBreakfast.
            if (result == null && isBeforeBreakfast(currentTime, wakeUpTime, breakfastTime, mealDuration)) {
                result = new int[2];
                switch (source) {
                    case General, AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeBreakfast.getSlotId();
                    }
                    case PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterBreakfast.getSlotId();
                    }
                }
            }
            if (result == null && isAfterBreakfast(currentTime, breakfastTime, lunchTime, mealDuration)) {
                result = new int[2];
                switch (source) {
                    case General, PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterBreakfast.getSlotId();
                    }
                    case AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeBreakfast.getSlotId();
                    }
                }
            }
            if (result == null && isBeforeLunch(currentTime, lunchTime, mealDuration)) {
                result = new int[2];
                switch (source) {
                    case General, AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeLaunch.getSlotId();
                    }
                    case PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterLaunch.getSlotId();
                    }
                }
            }
            if (result == null && isAfterLunch(currentTime, lunchTime, dinnerTime, mealDuration)) {
                result = new int[2];
                switch (source) {
                    case General, PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterLaunch.getSlotId();
                    }
                    case AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeLaunch.getSlotId();
                    }
                }
            }
            if (result == null && isBeforeDinner(currentTime, dinnerTime, mealDuration)) {
                result = new int[2];
                switch (source) {
                    case General, AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeDinner.getSlotId();
                    }
                    case PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterDinner.getSlotId();
                    }
                }
            }
            if (result == null && isAfterDinner(currentTime, dinnerTime, sleepTime, mealDuration)) {
                result = new int[2];
                switch (source) {
                    case General, PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterDinner.getSlotId();
                    }
                    case AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeDinner.getSlotId();
                    }
                }
            }
            // In the last hour before sleep only General gets PM with BedTime; AC and PC stay tied
            // to dinner.
            if (result == null && isInHourBeforeSleep(currentTime, sleepTime)) {
                result = new int[2];
                switch (source) {
                    case General -> {
                        result[0] = MealPeriod.PM.getCode();
                        result[1] = DailyTimeSlot.BedTime.getSlotId();
                    }
                    case AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeDinner.getSlotId();
                    }
                    case PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterDinner.getSlotId();
                    }
                }
            }
            // The pairs match the sleep case, so a time that no window holds is treated as night.
            if (result == null) {
                result = new int[2];
                switch (source) {
                    case General -> {
                        result[0] = MealPeriod.AM.getCode();
                        result[1] = DailyTimeSlot.Midnight.getSlotId();
                    }
                    case AC -> {
                        result[0] = MealPeriod.AC.getCode();
                        result[1] = DailyTimeSlot.BeforeBreakfast.getSlotId();
                    }
                    case PC -> {
                        result[0] = MealPeriod.PC.getCode();
                        result[1] = DailyTimeSlot.AfterBreakfast.getSlotId();
                    }
                }
            }
            // For a source other than QC the result is never null; QC alone gets {-1, -1}.
            return result;
        }
    }

    public static MeasureSource toTestType(int targetType) {
        // Codes not listed, such as 4, 5 or 8, leave source null, and that null is returned.
        MeasureSource source = null;
        switch (targetType) {
            case 0 -> source = MeasureSource.General;
            case 1 -> source = MeasureSource.AC;
            case 2 -> source = MeasureSource.PC;
            case 3 -> source = MeasureSource.QC;
            case 6 -> source = MeasureSource.HEMATOCRIT;
            case 7 -> source = MeasureSource.KETONE;
            case 99 -> source = MeasureSource.UNKNOWN;
            case 10 -> {
                source = MeasureSource.HB;
            }
            case 11 -> {
                source = MeasureSource.UA;
            }
            case 12 -> {
                source = MeasureSource.CHOL;
            }
            case 13 -> {
                source = MeasureSource.LACTATE;
            }
        }
        return source;
    }

    public static MeasureType toMeterType(int meterType) {
        // BG is the starting value, so any code not listed, including 0 and 1, maps to BG.
        MeasureType type = MeasureType.BG;
        switch (meterType) {
            case 2 -> type = MeasureType.BP;
            case 7 -> type = MeasureType.SpO2;
            case 8 -> type = MeasureType.BodyWeight;
            case 60 -> type = MeasureType.Ear;
            case 61 -> type = MeasureType.ForHead;
            case 90 -> type = MeasureType.HEMATOCRIT;
            case 91 -> type = MeasureType.HB;
            case 92 -> type = MeasureType.KT;
            case 93 -> type = MeasureType.LACTATE;
            case 94 -> type = MeasureType.UA;
            case 95 -> type = MeasureType.CHOL;
        }
        return type;
    }

    public static double convertHematocrit(double value) {
        // The float literal is widened to double before the multiply, then the result is floored
        // to one decimal. 45 gives 15.3; flooring always rounds down, so 15.39 would also show
        // 15.3.
        value = value * 0.34f;
        return Math.floor(value * 10) / 10.0;
    }

    public static double toCholesterolMmol(double value) {
        // Floors to two decimals: 200 gives 5.172… and returns 5.17.
        value = value / 38.67;
        return Math.floor(value * 100) / 100.0;
    }

    public static double convertKetone(double value) {
        // 50 gives 1.666…, which floors to 1.6 rather than rounding up.
        value = value / 30;
        return Math.floor(value * 10) / 10.0;
    }

    public static double convertLactate(double value) {
        // 20 gives 2.220…, which floors to 2.2.
        value = value / 9.008f;
        return Math.floor(value * 10) / 10.0;
    }

    public static double toGlucoseMmol(double value) {
        // 100 gives 5.555…, which floors to 5.5.
        value = value / 18;
        return Math.floor(value * 10) / 10.0;
    }

    public static double toGlucoseMgdL(double value) {
        // This reverses toGlucoseMmol only up to flooring: 5.5 gives 99.0, so 100 sent through
        // both comes back as 99.0, not 100.
        value = value * 18;
        return Math.floor(value * 10) / 10.0;
    }

    public static long[] getBreakfastWindow(Map<String, String> mealTimes, IntervalHours mealDuration) {
        long[] window = new long[2];
        // Bounds are epoch milliseconds on today's date, meant for isInRange, which reads only
        // hour and minute. With the defaults the window is 09:00 to 11:00. If breakfast plus
        // duration passes lunch minus one hour, start exceeds end and nothing matches.
        long breakfast = toTimeMillis(mealTimes.get("BREAKFAST_TIME"));
        long lunch = toTimeMillis(mealTimes.get("LUNCH_TIME"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(breakfast);
        // Adding minutes past midnight moves the date, which isInRange ignores; a 23:30 breakfast
        // with two hours yields 01:30.
        cal.add(Calendar.MINUTE, (int) (mealDuration.getHours() * 60));
        window[0] = cal.getTimeInMillis();
        cal.setTimeInMillis(lunch);
        cal.add(Calendar.HOUR, -1);
        window[1] = cal.getTimeInMillis();
        return window;
    }

    public static long[] getDinnerWindow(Map<String, String> mealTimes, IntervalHours mealDuration) {
        long[] window = new long[2];
        // Runs from the end of dinner to one hour before sleep, 19:00 to 22:00 with the defaults.
        long dinner = toTimeMillis(mealTimes.get("DINNER_TIME"));
        long bedtime = toTimeMillis(mealTimes.get("SLEEP_TIME"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dinner);
        cal.add(Calendar.MINUTE, (int) (mealDuration.getHours() * 60));
        window[0] = cal.getTimeInMillis();
        cal.setTimeInMillis(bedtime);
        cal.add(Calendar.HOUR, -1);
        window[1] = cal.getTimeInMillis();
        return window;
    }

    public static long[] getLunchWindow(Map<String, String> mealTimes, IntervalHours mealDuration) {
        long[] window = new long[2];
        // Runs from the end of lunch to one hour before dinner, 13:00 to 17:00 with the defaults.
        long lunch = toTimeMillis(mealTimes.get("LUNCH_TIME"));
        long dinner = toTimeMillis(mealTimes.get("DINNER_TIME"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lunch);
        cal.add(Calendar.MINUTE, (int) (mealDuration.getHours() * 60));
        window[0] = cal.getTimeInMillis();
        cal.setTimeInMillis(dinner);
        cal.add(Calendar.HOUR_OF_DAY, -1);
        window[1] = dinner - 1 * 60 * 60 * 1000;
        return window;
    }

    public static long[] getSleepWindow(Map<String, String> mealTimes) {
        long[] window = new long[2];
        long bedtime = toTimeMillis(mealTimes.get("SLEEP_TIME"));
        long wakeUpTime = toTimeMillis(mealTimes.get("GET_UP_TIME"));
        // With the defaults the pair runs from 23:00 to 07:00, across midnight, so it cannot serve
        // as an isInRange start and end. getNightRange splits the same night in two.
        window[0] = bedtime;
        window[1] = wakeUpTime;
        return window;
    }

    public static long[] getNightRange(Map<String, String> mealTimes) {
        long[] window = new long[4];
        long bedtime = toTimeMillis(mealTimes.get("SLEEP_TIME"));
        long lastMinute = toTimeMillis("23:59");
        long midnight = toTimeMillis("00:00");
        long wakeUpTime = toTimeMillis(mealTimes.get("GET_UP_TIME"));
        // The order {sleep, 23:59, 00:00, wake} matches isInBedTimeRange's parameters
        // (bedtimeStart, bedtimeEnd, midnightStart, midnightEnd), since getTimeSlot passes them
        // index by index.
        window[0] = bedtime;
        window[1] = lastMinute;
        window[2] = midnight;
        window[3] = wakeUpTime;
        return window;
    }

    public static long[] getMorningWindow(Map<String, String> mealTimes, IntervalHours mealDuration) {
        long[] window = new long[2];
        // Runs from wake-up to the end of breakfast, 07:00 to 09:00 with the defaults.
        long wakeUpTime = toTimeMillis(mealTimes.get("GET_UP_TIME"));
        long breakfast = toTimeMillis(mealTimes.get("BREAKFAST_TIME"));
        window[0] = wakeUpTime;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(breakfast);
        cal.add(Calendar.MINUTE, (int) (mealDuration.getHours() * 60));
        window[1] = cal.getTimeInMillis();
        return window;
    }

    public static long[] getDinnerAroundWindow(Map<String, String> mealTimes, IntervalHours mealDuration) {
        long[] window = new long[2];
        // Runs from one hour before dinner to the end of the meal, 17:00 to 19:00 with the
        // defaults.
        long dinner = toTimeMillis(mealTimes.get("DINNER_TIME"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dinner);
        cal.add(Calendar.HOUR, -1);
        window[0] = cal.getTimeInMillis();
        cal.setTimeInMillis(dinner);
        cal.add(Calendar.MINUTE, (int) (mealDuration.getHours() * 60));
        window[1] = cal.getTimeInMillis();
        return window;
    }

    public static long[] getLunchAroundWindow(Map<String, String> mealTimes, IntervalHours mealDuration) {
        long[] window = new long[2];
        // Runs from one hour before lunch to the end of the meal, 11:00 to 13:00 with the
        // defaults.
        long lunch = toTimeMillis(mealTimes.get("LUNCH_TIME"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lunch);
        cal.add(Calendar.HOUR, -1);
        window[0] = cal.getTimeInMillis();
        cal.setTimeInMillis(lunch);
        cal.add(Calendar.MINUTE, (int) (mealDuration.getHours() * 60));
        window[1] = cal.getTimeInMillis();
        return window;
    }

    public static long[] getBedtimeWindow(Map<String, String> mealTimes) {
        long[] window = new long[2];
        // Covers the last hour before sleep, 22:00 to 23:00 with the defaults.
        long bedtime = toTimeMillis(mealTimes.get("SLEEP_TIME"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(bedtime);
        cal.add(Calendar.HOUR, -1);
        window[0] = cal.getTimeInMillis();
        window[1] = bedtime;
        return window;
    }

    /**
     * Puts the parsed hour and minute on today's date. Callers compare only hour and minute, so
     * the date and the sub-minute part are irrelevant. Parsing fails the same way as in
     * toTimeOfDayMillis.
     */
    public static long toTimeMillis(String timeString) {
        String[] parts = timeString.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        // Calendar.getInstance starts at the current moment in the default time zone, so only the
        // fields set below change.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    public static HashMap<String, String> loadMealTimes(final Context context) {
        // Fills all five keys that getTimeSlot and classify read, using 07:00, 08:00, 12:00, 18:00
        // and 23:00 for keys never saved. Because each default is a String, getPreference reads
        // with getString.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("GET_UP_TIME", String.valueOf(PreferenceUtils.getPreference(context, "GET_UP_TIME", "07:00")));
        map.put("BREAKFAST_TIME", String.valueOf(PreferenceUtils.getPreference(context, "BREAKFAST_TIME", "08:00")));
        map.put("LUNCH_TIME", String.valueOf(PreferenceUtils.getPreference(context, "LUNCH_TIME", "12:00")));
        map.put("DINNER_TIME", String.valueOf(PreferenceUtils.getPreference(context, "DINNER_TIME", "18:00")));
        map.put("SLEEP_TIME", String.valueOf(PreferenceUtils.getPreference(context, "SLEEP_TIME", "23:00")));
        return map;
    }

    public static GlucoseUnit getCholesterolUnit(final Context context) {
        // The unit is stored as text. "0", the default, gives mg/dL, and any other text gives
        // mmol/L.
        String type = String.valueOf(PreferenceUtils.getPreference(context, "CHOL_UNIT", "0"));
        return type.equals("0") ? GlucoseUnit.mgdL : GlucoseUnit.mmolL;
    }

    public static String formatCholesterol(double value, GlucoseUnit type, Resources res) {
        String pattern;
        // Only the mmolL branch converts, so the value is expected in the unit toCholesterolMmol
        // converts from. 200 becomes 5.17 under pattern "#0.00", while mgdL formats the raw value.
        // A null unit throws NullPointerException at this switch.
        switch (type) {
            case mmolL:
                value = MealTimeCalculator.toCholesterolMmol(value);
                pattern = "#0.00";
                break;
            case mgdL:
                pattern = "###";
                break;
            default:
                return "";
        }
        return NumberFormatter.format(value, pattern);
    }

    public static IntervalHours toEatDuration(float timeSpent) {
        IntervalHours mealDuration = IntervalHours.OneHour;
        // Floats are compared exactly, so only 0.5 and 1 choose HalfHour and OneHour. Every other
        // value, including 2, 0 and 1.5, gives TwoHours.
        if (timeSpent == 0.5f) {
            mealDuration = IntervalHours.HalfHour;
        } else if (timeSpent == 1f) {
            mealDuration = IntervalHours.OneHour;
        } else {
            mealDuration = IntervalHours.TwoHours;
        }
        return mealDuration;
    }

    public static IntervalHours loadEatDuration(final Context context) {
        // getPreference picks the getter from the default's boxed class, and the cast unboxes the
        // result as a float. EAT_TIME must therefore have been saved with the same type as the
        // default.
        return toEatDuration((float) PreferenceUtils.getPreference(context, "EAT_TIME",
                ThresholdDefaults.DEFAULT_ONE_FLOAT));
    }

    public static LabUnit getGlucoseUnit(final Context context) {
        // The default is "1", so glucose is shown in mmol/L until "0" is saved.
        String type = String.valueOf(PreferenceUtils.getPreference(context, "GLUCOSE_UNIT", "1"));
        return type.equals("0") ? LabUnit.mgdL : LabUnit.mmolL;
    }

    public static String formatGlucose(double value, LabUnit type, Resources res) {
        String pattern;
        // As with cholesterol, only mmolL converts: 100 becomes 5.5 under "#0.0". Any other unit
        // yields an empty string.
        switch (type) {
            case mmolL:
                value = MealTimeCalculator.toGlucoseMmol(value);
                pattern = "#0.0";
                break;
            case mgdL:
                pattern = "###";
                break;
            default:
                return "";
        }
        return NumberFormatter.format(value, pattern);
    }

    /**
     * Divides by 30 through convertKetone before formatting.
     */
    public static String formatOneDecimal(double value, Resources res) {
        // 50 becomes 1.6, because 1.666… is floored before formatting.
        return NumberFormatter.format(MealTimeCalculator.convertKetone(value), "#0.0");
    }
}
