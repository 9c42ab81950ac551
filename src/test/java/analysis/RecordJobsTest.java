/*
 * Runs Robolectric tests against a fresh in-memory SQLite database built by
 * DatabaseHelper.onCreate, working through the app's storage classes. DemoDataManager copies and
 * saves settings and makes or clears demo readings, and MeasureRepository and MedicalRecordDao
 * store, count, list, join and delete readings. Readings are written with store, or with row plus
 * dao.insert, and flagged as demo or real. Each query is checked with its demo flag, so every test
 * shows the two sets kept apart.
 */
package analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.DailyTimeSlot;
import app.model.ThresholdDefaults;
import app.record.BgReading;
import app.record.Record;
import app.record.ValueRecord;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;
import data.Measurement;
import m2.MedicalRecordDao;
import m2.ProfileStore;
import measure.MeasureType;
import meter.MeterInfo;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * SQLiteDatabase.create(null) opens a private in-memory database. JUnit builds a new test
     * object for each test, so every test starts empty, and tearDown closes the database.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    private MedicalRecordDao dao;

    @Before
    public void setUp() {
        // Only the schema and the seeded settings come from the helper. Passing db puts them into
        // this in-memory database, and this must happen before the DAO is used.
        DatabaseHelper.getInstance(context).onCreate(db);
        dao = new MedicalRecordDao(db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** 1 May 2024 at the given hour, plus days. */
    private static long at(int days, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear() also zeroes the seconds and milliseconds, so equal arguments give equal times;
        // at(1, 8) is 2 May 2024, 08:00 local time.
        cal.clear();
        cal.set(2024, Calendar.MAY, 1 + days, hour, 0);
        return cal.getTimeInMillis();
    }

    private static Measurement row(MeasureType type, long time, double value) {
        Measurement m = new Measurement();
        m.setType(type.getCode());
        m.setMeasureTime(time);
        m.setValue1(value);
        return m;
    }

    private void store(MeasureType type, long time, double value, DailyTimeSlot slot, boolean demo) {
        Measurement m = row(type, time, value);
        // A null slot is stored as slot id 0.
        m.setMeasureSlot(slot == null ? 0 : slot.getSlotId());
        m.setIsDemo(demo ? 1 : 0);
        dao.insert(m);
    }

    @Test
    public void exportDefaultsToPrefsCopiesSeededSettings() {
        // Reads the seeded setting rows and writes them into shared preferences, keeping each
        // value's type: an int height, a string unit and float thresholds.
        new DemoDataManager(db, false).exportDefaultsToPrefs(context);
        assertEquals(170, PreferenceUtils.getPreference(context, "HEIGHT", 0));
        assertEquals("1", PreferenceUtils.getPreference(context, "GLUCOSE_UNIT", ""));
        // float thresholds arrive as floats
        assertEquals(ThresholdDefaults.KT_HIGH, PreferenceUtils.getPreference(context, "KT_HIGH", 0f));
        assertEquals(ThresholdDefaults.HB_LOW, PreferenceUtils.getPreference(context, "HB_LOW", 0f));
    }

    @Test
    public void savedSettingsUpdateExistingKeysAndAddNewOnes() {
        DemoDataManager manager = new DemoDataManager(db, false);
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("HEIGHT", 182);
        prefs.put("USERNAME", "ann");
        prefs.put("SHOW_HELP", true);
        manager.saveSettings(prefs);
        List<String> keys = new ArrayList<>(prefs.keySet());
        assertEquals(182, manager.loadSettings(keys, 0).get("HEIGHT"));
        // The boolean true is read back as the integer 1.
        assertEquals(1, manager.loadSettings(keys, 0).get("SHOW_HELP"));
        assertEquals("ann", manager.loadSettings(keys, 1).get("USERNAME"));
    }

    @Test
    public void readingsAreStoredCountedListedAndDeletedByTypeAndRange() {
        store(MeasureType.BG, at(0, 8), 120, null, false);
        store(MeasureType.KT, at(0, 9), 20, null, false);
        store(MeasureType.BG, at(1, 8), 140, null, false);
        // The demo copy has the same time as the first reading, so any count or list that took it
        // in would be off by one.
        store(MeasureType.BG, at(0, 8), 99, null, true);
        MeasureRepository repo = new MeasureRepository(db, false);

        assertEquals(3, repo.countRecords(false));
        // Counts type "1" between the two midnights. The KT row is another type, the day-1 row
        // falls outside the range and the demo row is excluded, which leaves only the 120 reading.
        assertEquals(1, dao.countRecords("1", String.valueOf(at(0, 0)), String.valueOf(at(1, 0)), false));
        List<Record> bgs = repo.getAllByType(MeasureType.BG, false);
        assertEquals(2, bgs.size());
        // The newest BG reading comes first: 140, from day 1.
        assertEquals(140, ((BgReading) bgs.get(0)).getValue(), 0);
        ValueRecord kt = (ValueRecord) repo.getLatest(MeasureType.KT, false);
        assertEquals(20, kt.getValue(), 0);

        // Deletes the real rows only; the demo row survives and is still counted with the demo
        // flag.
        dao.deleteByDemo(false);
        assertEquals(0, repo.countRecords(false));
        assertEquals(1, repo.countRecords(true));
    }

    @Test
    public void joinedQueryGivesMeterProfileAndFoldsHematocritIntoGlucose() {
        MeterInfo meter = new MeterInfo();
        meter.setModel("4183");
        meter.setName("SN-1");
        meter.setDeviceId("00:11:22:33:44:55");
        ProfileStore profiles = new ProfileStore(db, false);
        profiles.insert(meter);
        int profileId = profiles.findByKey("00:11:22:33:44:55").getId();

        // The hematocrit row is stored just before its glucose row; an uploaded row is left out.
        Measurement hct = row(MeasureType.HEMATOCRIT, at(0, 8), 42);
        hct.setMeterProfileId(profileId);
        dao.insert(hct);
        Measurement bg = row(MeasureType.BG, at(0, 8), 110);
        bg.setMeterProfileId(profileId);
        dao.insert(bg);
        // Inserting the same object again, now marked as uploaded, adds a second row, and the
        // joined query leaves that row out.
        bg.setUploadState(1);
        dao.insert(bg);

        List<Object[]> rows = dao.queryJoinedWithProfile(false);
        assertEquals(1, rows.size());
        // The single row is the glucose reading: its value is at index 3, the hematocrit value is
        // folded in at 7, and the meter model and name are at 9 and 10.
        assertEquals(110.0, rows.get(0)[3]);
        assertEquals(42, rows.get(0)[7]);
        assertEquals("4183", rows.get(0)[9]);
        assertEquals("SN-1", rows.get(0)[10]);
    }

    @Test
    public void demoRecordIsFoundAfterRealRecordsWereLoaded() {
        store(MeasureType.BG, at(0, 8), 120, null, false);
        store(MeasureType.BG, at(0, 9), 99, null, true);
        // Empty range strings with the demo flag set list the demo rows; the only one is the 99
        // reading.
        int demoId = dao.queryByRange("", "", "", true, false).get(0).getId();
        dao.loadAll(null, false);
        // Fetched after loadAll has filled the DAO with real rows, the demo id must still be
        // found.
        Measurement demo = dao.getById(String.valueOf(demoId), true);
        assertNotNull(demo);
        assertEquals(99, demo.getValue1(), 0);

        // a demo load of one type leaves the other demo types to the next loads
        store(MeasureType.KT, at(0, 10), 20, null, true);
        // Only the demo BG row is of type "1".
        assertEquals(1, dao.loadAll("1", true).size());
        List<Measurement> all = dao.loadAll(null, true);
        // Loading all demo types afterwards returns both the BG and the KT demo rows.
        assertEquals(2, all.size());
        // a list once returned keeps its rows when the cache is emptied, as the record list does on opening
        dao.cache.clear();
        assertEquals(2, all.size());
    }

    @Test
    public void demoRecordsAreGeneratedAndCleared() {
        DemoDataManager demo = new DemoDataManager(db, true);
        // Generates demo readings: glucose rows, as many rows of type "90" and of type "92", and
        // no real rows.
        demo.refreshDemo(context);
        int glucose = dao.countRecords("1", null, null, true);
        assertTrue(glucose > 0);
        assertEquals(glucose, dao.countRecords("90", null, null, true));
        assertEquals(glucose, dao.countRecords("92", null, null, true));
        assertEquals(0, dao.countRecords(null, null, null, false));

        // Afterwards no demo rows remain.
        demo.startDemo(context, true);
        assertEquals(0, dao.countRecords(null, null, null, true));
    }
}
