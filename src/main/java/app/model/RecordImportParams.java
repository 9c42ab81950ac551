package app.model;

import java.util.Map;

/**
 * What an import needs besides the meter's readings: the demo flag and the user's meal times
 * ("HH:mm" by GET_UP_TIME, BREAKFAST_TIME, LUNCH_TIME, DINNER_TIME, SLEEP_TIME), as
 * RecordImporter.importRecords takes them.
 */
public class RecordImportParams {

    private final boolean demoMode;
    private final Map<String, String> mealTimes;

    public RecordImportParams(Map<String, String> mealTimes, boolean demoMode) {
        this.mealTimes = mealTimes;
        this.demoMode = demoMode;
    }

    public boolean isDemoMode() { return demoMode; }
    public Map<String, String> getMealTimes() { return mealTimes; }
}
