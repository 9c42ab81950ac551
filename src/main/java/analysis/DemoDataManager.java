/*
 * Builds and manages demo data and settings on one SQLite database through four stores: a settings
 * table, a state store, a medical record DAO and a profile store. startDemo clears records and
 * profiles for the given demo flag. refreshDemo reads the demo dates saved in preferences and
 * turns them into a starting cycle day and a day count with computeDemoDays. generateDemoRecords
 * then writes six kinds of synthetic readings built from the repeating 30-day DemoTables pattern.
 * loadSettings and saveSettings move typed values between maps and the settings table, and
 * exportDefaultsToPrefs copies chosen settings into preferences in three typed batches.
 */
package analysis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.DemoTables;

import app.util.DateFormatUtils;
import app.util.PreferenceUtils;

import measure.MeasureSource;
import measure.MeasureStatus;
import measure.MeasureType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import m2.MedicalRecordDao;
import m2.ProfileStore;
import m2.SettingsTable;
import m2.StateStore;

import data.ChoiceItem;
import data.Measurement;
import data.Setting;

public class DemoDataManager {

    /**
     * Set by startDemo and refreshDemo to the context they are given.
     */
    private Context context;

    private SettingsTable settingStore;

    private StateStore stateStore;

    private MedicalRecordDao recordStore;

    private ProfileStore profileStore;

    /**
     * Shared instance, created by the first getInstance call.
     */
    private static DemoDataManager instance = null;

    /**
     * All four stores wrap the same database; only the profile store is told whether demo mode is
     * on.
     */
    public DemoDataManager(SQLiteDatabase hbsDatabase, boolean isDemoMode) {
        settingStore = new SettingsTable(hbsDatabase);
        stateStore = new StateStore(hbsDatabase);
        recordStore = new MedicalRecordDao(hbsDatabase);
        profileStore = new ProfileStore(hbsDatabase, isDemoMode);
    }

    /**
     * Returns {cycle day to start from, number of days to generate}, which refreshDemo reads in
     * that order. The start is the gap between DEMO_CREATE_DATE and DEMO_UPDATED_DATE folded into
     * the 1..30 cycle; the count is the gap from DEMO_UPDATED_DATE to today, less one.
     */
    private int[] computeDemoDays(Context context) {
        int dayOfBeginToCreateDate;
        int dayOfBeginToUpdateDate;

        Calendar rangeTo = Calendar.getInstance();
        Calendar rangeFrom = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        long timeInMillis;
        timeInMillis = Long.valueOf(
                PreferenceUtils.getPreference(context, "DEMO_UPDATED_DATE", -1L).toString());
        // With no saved update date, the day count is measured from 30 days before today.
        if (timeInMillis == -1) {
            rangeTo.add(Calendar.DATE, -30);
        } else {
            rangeTo.setTimeInMillis(timeInMillis);
        }

        timeInMillis = Long.valueOf(
                PreferenceUtils.getPreference(context, "DEMO_CREATE_DATE", -1L).toString());
        rangeFrom.setTimeInMillis(timeInMillis);

        dayOfBeginToUpdateDate = (int) DateFormatUtils.daysBetween(rangeFrom.getTime(), rangeTo.getTime());
        // Folds the gap into 1..30: 45 gives (44 % 30) + 1 = 15 and 30 gives 30, while 0 stays 0
        // because Java's remainder of -1 keeps its sign.
        dayOfBeginToUpdateDate = ((dayOfBeginToUpdateDate - 1) % 30) + 1;

        dayOfBeginToCreateDate = (int) DateFormatUtils.daysBetween(rangeTo.getTime(), today.getTime()) - 1;

        // A count that comes out as zero while the update date's day of month is below today's is
        // raised to one, so one day (offset 0, today) is generated; for example, updated on the
        // 5th with today the 6th.
        if ((dayOfBeginToCreateDate == 0) && (rangeTo.get(Calendar.DAY_OF_MONTH) < today.get(Calendar.DAY_OF_MONTH))) {
            dayOfBeginToCreateDate = 1;
        }

        int days[] = new int[2];
        days[0] = dayOfBeginToUpdateDate;
        days[1] = dayOfBeginToCreateDate;

        return days;
    }

    /**
     * For each of six kinds, generates relativeDay days, oldest first (offset -i from today). The
     * inner loop stops at the first table day above the current one, so DemoTables.dayOffsets must be
     * ascending. dayToBeginWith is not reset between kinds.
     */
    private void generateDemoRecords(int dayToBeginWith, int relativeDay, boolean avoidAboveTarget) {
        // 0 ketone, 1 lactate, 2 uric acid, 3 cholesterol, 4 hemoglobin, 5 glucose with hematocrit
        for (int type = 0; type < 6; ++type) {
            // One list per kind, filled across all days and inserted with a single insertAll call
            // once that kind's days are done.
            List<Measurement> measurementList = new ArrayList<>();

            int length = DemoTables.dayOffsets.length;
            // i is the day offset back from today, so relativeDay 3 gives two days ago, yesterday
            // and today, in that order; a relativeDay of zero or less generates nothing for any
            // kind.
            for (int i = (relativeDay - 1); i >= 0; --i) {

                // Scans the table for entries of the current cycle day; several entries for the
                // same day give several readings on that date.
                for (int k = 0; k < length; ++k) {
                    if (DemoTables.dayOffsets[k] != dayToBeginWith) {

                        if (DemoTables.dayOffsets[k] > dayToBeginWith) {
                            break;
                        } else {
                            continue;
                        }
                    }

                    // refreshDemo sets this when a demo update date is saved; table values above
                    // 200 then yield no reading for any of the six kinds.
                    if (avoidAboveTarget && DemoTables.values[k] > 200) {
                        continue;
                    }

                    Measurement measurement = new Measurement();
                    measurement.setStatus(MeasureStatus.Normal);

                    Calendar calendar = Calendar.getInstance();
                    // The date comes from the day offset, and the clock time comes from the table
                    // entry.
                    calendar.add(Calendar.DATE, -i);

                    String time = DemoTables.times[k];

                    // Table times are read by fixed positions of an HH:MM:SS string: characters
                    // 0-1 are hours, 3-4 minutes and 6-7 seconds.
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                    calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                    calendar.set(Calendar.MILLISECOND, 0);

                    measurement.setMeasureTime(calendar.getTimeInMillis());

                    double value = 0;
                    Measurement hctMeasurement = null;

                    switch (type) {
                        case 0:
                            // Ketone: table value 120 six days back gives 15 + 2 + 1 = 18.0.
                            // Entries below 130 whose result would exceed 90 are set to 80 before
                            // rounding.
                            value = DemoTables.values[k] / 8.0f + 2.0f + i / 6.0f;
                            if (DemoTables.values[k] < 130 && value > 90) {
                                value = 80;
                            }
                            // Floors to one decimal place with floor(x * 10) / 10, so 18.37
                            // becomes 18.3; kinds 1 to 4 do the same.
                            value = Math.floor(value * 10) / 10;

                            measurement.setType(MeasureType.KT.getCode());
                            measurement.setValue6(MeasureSource.KETONE.getCode());
                            measurement.setValue1(value);
                            break;

                        case 1:
                            // Lactate: table value 150 today gives 1 + 0.6 + 0 = 1.6; each day
                            // further back adds 1/12.
                            value = DemoTables.values[k] / 150.0f + 0.6f + i / 12.0f;
                            value = Math.floor(value * 10) / 10;

                            measurement.setType(MeasureType.LACTATE.getCode());
                            measurement.setValue6(MeasureSource.LACTATE.getCode());
                            measurement.setValue1(value);
                            break;

                        case 2:
                            // Uric acid: table value 150 twelve days back gives 1.5 + 2.5 + 1 =
                            // 5.0.
                            value = DemoTables.values[k] / 100.0f + 2.5f + i / 12.0f;
                            value = Math.floor(value * 10) / 10;

                            measurement.setType(MeasureType.UA.getCode());
                            measurement.setValue6(MeasureSource.UA.getCode());
                            measurement.setValue1(value);
                            break;

                        case 3:
                            // Cholesterol is the table value plus 60 plus one per day back, so 120
                            // five days back gives 185.0.
                            value = DemoTables.values[k] / 1.0f + 60.0f + i / 1.0f;
                            value = Math.floor(value * 10) / 10;

                            measurement.setType(MeasureType.CHOL.getCode());
                            measurement.setValue6(MeasureSource.CHOL.getCode());
                            measurement.setValue1(value);
                            break;

                        case 4: {
                            // Hemoglobin starts from the same whole number the glucose kind stores
                            // as hematocrit and multiplies it by 0.34: 120 gives floor(15 + 30) =
                            // 45, then 15.3.
                            value = Math.floor(DemoTables.values[k] / 8.0f + 30.0f);
                            value = value * 0.34;
                            value = Math.floor(value * 10) / 10;

                            measurement.setType(MeasureType.HB.getCode());
                            measurement.setValue6(MeasureSource.HB.getCode());
                            measurement.setValue1(value);
                            break;
                        }

                        default:
                            // The glucose kind writes two rows per table entry: the glucose
                            // reading, then a hematocrit reading with the same time. The
                            // hematocrit row gets its flags here because the shared settings below
                            // touch only the glucose row.
                            hctMeasurement = new Measurement();
                            hctMeasurement.setStatus(MeasureStatus.Normal);
                            hctMeasurement.setMeasureTime(calendar.getTimeInMillis());

                            value = Math.floor(DemoTables.values[k] / 8.0f + 30.0f);

                            hctMeasurement.setType(MeasureType.HEMATOCRIT.getCode());
                            hctMeasurement.setValue1(value);
                            hctMeasurement.setUploadState(1);
                            hctMeasurement.setIsDemo(1);
                            hctMeasurement.setMeterProfileId(1);

                            measurement.setType(MeasureType.BG.getCode());
                            measurement.setValue6(0);
                            // Glucose keeps the table value unchanged and takes its meal slot from
                            // the table.
                            measurement.setValue1(DemoTables.values[k]);
                            measurement.setValue2(0.0d);
                            measurement.setMeasureSlot(DemoTables.slots[k].getSlotId());
                            measurement.setValue5(0.0);
                            break;
                    }

                    // Shared by every kind: each row gets device id "0", upload state 1, the demo
                    // mark and meter profile 1.
                    measurement.setValue4(0);
                    measurement.setDeviceId("0");
                    measurement.setUploadState(1);
                    measurement.setIsDemo(1);
                    measurement.setMeterProfileId(1);

                    measurementList.add(measurement);

                    if (hctMeasurement != null) {
                        measurementList.add(hctMeasurement);
                    }
                }

                // Advances the cycle day and wraps 30 back to 1: 29 becomes 30, and 30 becomes 31
                // % 30 = 1.
                ++dayToBeginWith;
                dayToBeginWith %= 30;
                if (dayToBeginWith == 0) {
                    dayToBeginWith = 30;
                }
            }

            recordStore.insertAll(measurementList);
        }
    }

    /**
     * True once DEMO_UPDATED_DATE holds anything other than the -1 default.
     */
    private boolean isDemoStarted(Context context) {
        long timeInMillis = Long.valueOf(
                PreferenceUtils.getPreference(context, "DEMO_UPDATED_DATE", -1L).toString());
        return (timeInMillis != -1);
    }

    /**
     * Creates the instance on the first call only; later calls return that instance and ignore
     * their arguments.
     */
    public static synchronized DemoDataManager getInstance(SQLiteDatabase hbsDatabase, boolean isDemoMode) {
        if (instance == null) {
            instance = new DemoDataManager(hbsDatabase, isDemoMode);
        }

        return instance;
    }

    public void startDemo(Context context, boolean isDemoMode) {
        this.context = context;
        // The same demo flag is passed to deleteByDemo on both the record and the profile store.
        recordStore.deleteByDemo(isDemoMode);
        profileStore.deleteByDemo(isDemoMode);
    }

    public void refreshDemo(Context context) {
        this.context = context;

        // Read before generation, because a saved update date makes generateDemoRecords skip table
        // values above 200.
        boolean isDemoStarted = isDemoStarted(context);
        int days[] = computeDemoDays(context);
        // days[0] is the cycle day to start from and days[1] the number of days, as
        // computeDemoDays returns them.
        generateDemoRecords(days[0], days[1], isDemoStarted);
    }

    public List<ChoiceItem> loadStates(Context context) {

        Locale locale = context.getResources().getConfiguration().locale;

        // The list from stateStore is returned as that same object.
        List<ChoiceItem> states = stateStore.getChoices();
        for (ChoiceItem state : states) {
            state.getLabel().toLowerCase(Locale.US);
            if (!locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                continue;
            }

            locale.getCountry().equals(Locale.CHINA.getCountry());
        }

        return states;
    }

    /**
     * Returns only settings whose key is in keys; a key with no stored setting is absent, so get
     * on the result gives null. receivedDataType picks the getter: 0 int, 1 string with null
     * turned into an empty string, 2 boolean, 3 float; any other type leaves a bare Object as the
     * value.
     */
    public Map<String, Object> loadSettings(List<String> keys, int receivedDataType) {

        // Reads the whole table and filters in memory; when two settings share a key, the later
        // one in getAll's order wins.
        List<Setting> settings = settingStore.getAll();
        Map<String, Object> results = new HashMap<>();
        Object value;

        for (Setting setting : settings) {

            if (!keys.contains(setting.getKey())) {
                if (setting.getKey().equals("USERNAME")) {
                    Log.e("aho", "aho222");
                }
                continue;
            }

            // -1 takes the type of the first matching setting for all later ones
            if (receivedDataType == -1) {
                receivedDataType = setting.getType();
            }
            value = new Object();

            switch (receivedDataType) {
                case 0:
                    value = setting.getIntValue();
                    break;

                case 1:
                    value = setting.getStringValue();
                    value = value == null ? "" : value;
                    break;

                case 2:
                    value = setting.getBoolValue();
                    break;

                case 3:
                    value = setting.getFloatValue();
                    break;

            }

            results.put(setting.getKey(), value);

        }

        return results;
    }

    /**
     * Boolean and Integer values are both stored as type 0 ints, with Boolean as 1 or 0; String is
     * type 1 and Float is type 2. A value of any other class, or null, still adds a setting with
     * only its key set. All settings are written in one saveAll call.
     */
    public void saveSettings(Map<String, ?> preferences) {

        List<Setting> list = new ArrayList<>();

        for (String key : preferences.keySet()) {
            Object value = preferences.get(key);
            Setting setting = new Setting();
            setting.setKey(key);

            if (value instanceof Boolean) {
                setting.setType(0);
                setting.setIntValue((Boolean) value ? 1 : 0);
            } else if (value instanceof Integer) {
                setting.setType(0);
                setting.setIntValue((Integer) value);
            } else if (value instanceof String) {
                setting.setType(1);
                setting.setStringValue((String) value);
            } else if (value instanceof Float) {
                setting.setType(2);
                setting.setFloatValue((Float) value);
            }

            list.add(setting);
        }

        settingStore.saveAll(list);
    }

    /**
     * Copies settings into preferences in three batches, each read with one fixed type: twelve
     * user fields as strings, thirteen keys including INITIALIZED as ints, and four thresholds as
     * floats. A key with no stored setting reaches putPreference as null.
     */
    public void exportDefaultsToPrefs(Context context) {

        // user info
        List<String> keys = new ArrayList<>();

        keys.add("GENDER_TYPE");
        keys.add("GLUCOSE_UNIT");
        keys.add("INIT_EMAIL");
        keys.add("INIT_PHONE");
        keys.add("INIT_FIRSTNAME");
        keys.add("INIT_LASTNAME");
        keys.add("USERNAME");
        keys.add("PASSWORD");
        keys.add("METER");
        keys.add("REGISTER_EXTENSION");

        keys.add("SHEALTH_SW");
        keys.add("SHEALTH_AUTO_SW");


        // Type 1 makes every value in this batch a string, the two switch keys included.
        Map<String, Object> settings = loadSettings(keys, 1);
        
        PreferenceUtils.putPreference(context, "GENDER_TYPE", settings.get("GENDER_TYPE"));
        PreferenceUtils.putPreference(context, "GLUCOSE_UNIT", settings.get("GLUCOSE_UNIT"));
        PreferenceUtils.putPreference(context, "INIT_EMAIL", settings.get("INIT_EMAIL"));
        PreferenceUtils.putPreference(context, "INIT_PHONE", settings.get("INIT_PHONE"));
        PreferenceUtils.putPreference(context, "INIT_FIRSTNAME", settings.get("INIT_FIRSTNAME"));
        PreferenceUtils.putPreference(context, "INIT_LASTNAME", settings.get("INIT_LASTNAME"));
        PreferenceUtils.putPreference(context, "USERNAME", settings.get("USERNAME"));
        PreferenceUtils.putPreference(context, "PASSWORD", settings.get("PASSWORD"));
        PreferenceUtils.putPreference(context, "METER", settings.get("METER"));
        PreferenceUtils.putPreference(context, "REGISTER_EXTENSION", settings.get("REGISTER_EXTENSION"));

        PreferenceUtils.putPreference(context, "SHEALTH_SW", settings.get("SHEALTH_SW"));
        PreferenceUtils.putPreference(context, "SHEALTH_AUTO_SW", settings.get("SHEALTH_AUTO_SW"));

        // threshold
        keys.clear();
        keys.add("HEIGHT");
        keys.add("AC_TARGET_LOW");
        keys.add("AC_TARGET_HIGH");
        keys.add("PC_TARGET_LOW");
        keys.add("PC_TARGET_HIGH");
        keys.add("NIGHT_TARGET_LOW");
        keys.add("NIGHT_TARGET_HIGH");
        keys.add("SLEEP_TARGET_LOW");
        keys.add("SLEEP_TARGET_HIGH");

        keys.add("HCT_LOW");
        keys.add("HCT_HIGH");

        keys.add("CHOL_HIGH");

        keys.add("INITIALIZED");

        settings.clear();
        // Type 0 reads every key in this batch with getIntValue.
        settings = loadSettings(keys, 0);

        PreferenceUtils.putPreference(context, "HEIGHT", settings.get("HEIGHT"));
        PreferenceUtils.putPreference(context, "AC_TARGET_LOW", settings.get("AC_TARGET_LOW"));
        PreferenceUtils.putPreference(context, "AC_TARGET_HIGH", settings.get("AC_TARGET_HIGH"));
        PreferenceUtils.putPreference(context, "PC_TARGET_LOW", settings.get("PC_TARGET_LOW"));
        PreferenceUtils.putPreference(context, "PC_TARGET_HIGH", settings.get("PC_TARGET_HIGH"));
        PreferenceUtils.putPreference(context, "NIGHT_TARGET_LOW", settings.get("NIGHT_TARGET_LOW"));
        PreferenceUtils.putPreference(context, "NIGHT_TARGET_HIGH", settings.get("NIGHT_TARGET_HIGH"));
        PreferenceUtils.putPreference(context, "SLEEP_TARGET_LOW", settings.get("SLEEP_TARGET_LOW"));
        PreferenceUtils.putPreference(context, "SLEEP_TARGET_HIGH", settings.get("SLEEP_TARGET_HIGH"));

        PreferenceUtils.putPreference(context, "INITIALIZED", settings.get("INITIALIZED"));

        PreferenceUtils.putPreference(context, "HCT_LOW", settings.get("HCT_LOW"));
        PreferenceUtils.putPreference(context, "HCT_HIGH", settings.get("HCT_HIGH"));
        PreferenceUtils.putPreference(context, "CHOL_HIGH", settings.get("CHOL_HIGH"));

        // float thresholds
        keys.clear();
        keys.add("KT_HIGH");
        keys.add("HB_LOW");
        keys.add("HB_HIGH");
        keys.add("UA_HIGH");

        settings.clear();
        // Type 3 reads these four keys with getFloatValue.
        settings = loadSettings(keys, 3);

        PreferenceUtils.putPreference(context, "KT_HIGH", settings.get("KT_HIGH"));
        PreferenceUtils.putPreference(context, "HB_LOW", settings.get("HB_LOW"));
        PreferenceUtils.putPreference(context, "HB_HIGH", settings.get("HB_HIGH"));
        PreferenceUtils.putPreference(context, "UA_HIGH", settings.get("UA_HIGH"));
    }
}
