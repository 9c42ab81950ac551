/*
 * Runs the uploader against a local stub gateway. The gateway knows account "ann" with password
 * "pw" and meter SN1. The in-memory database holds the tables from HealthDbSchema, two meter
 * profiles and the test's readings, and params carries the site URL, the gateway id and type, and
 * the uploader's system list. The test sends a reading, marks it unsent again, and checks that the
 * second send ends in an UploadException carrying the site's code.
 */
package analysis;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.exception.UploadException;
import app.model.HealthDbSchema;
import app.util.PreferenceUtils;
import stub.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class TelehealthUploaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private GatewayServer gateway;
    private SQLiteDatabase db;
    private TelehealthUploader uploader;
    private HashMap<String, Object> params = new HashMap<String, Object>();

    @Before
    public void setUp() throws Exception {
        gateway = GatewayServer.start();
        GatewayServer.Account account = new GatewayServer.Account();
        account.password = "pw";
        account.meters.put("SN1", new String[]{"TD4183", "1"});
        gateway.accounts.put("ann", account);
        // The stored user name is the same as the gateway account's key.
        PreferenceUtils.putPreference(context, "USERNAME", "ann");

        db = SQLiteDatabase.create(null);
        for (String sql : HealthDbSchema.createTableSql) {
            db.execSQL(sql);
        }
        addMeter("SN1", "AA:01");
        // SN9 gets a profile but is not mapped to the account on the gateway.
        addMeter("SN9", "AA:09");
        uploader = new TelehealthUploader(db);
        params.put("TELEHEALTH_URL", gateway.siteUrl());
        params.put("GATEWAY_ID", "1122334455667788");
        params.put("GATEWAY_TYPE", "TDLink");
        // The system list comes from the uploader itself, so the uploader must be built before
        // params are filled.
        params.put("TELE_HEALTH_SYSTEM_URL", uploader.getSystems());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private void addMeter(String id, String mac) {
        ContentValues meter = new ContentValues();
        meter.put("device_type", "4183");
        meter.put("device_id", id);
        meter.put("device_mac", mac);
        db.insertOrThrow("meter_profile", null, meter);
    }

    private void addReading(int profileId, long time, double value) {
        ContentValues reading = new ContentValues();
        reading.put("m_type", 1);
        reading.put("m_datetime", time);
        reading.put("value_1", value);
        reading.put("type1", 0);
        reading.put("type2", 0);
        reading.put("meter_profile_id", profileId);
        db.insertOrThrow("medical_record", null, reading);
    }

    @Test
    public void readingTheSiteHasStopsWithItsCode() throws Exception {
        addReading(1, 1700000000000L, 110);
        uploader.upload(params, ui, false, context);
        // Resetting rec_status on every row makes the reading count as unsent again, so the second
        // upload sends it once more.
        db.execSQL("UPDATE medical_record SET rec_status = 0");
        try {
            uploader.upload(params, ui, false, context);
            // Reached only if the upload returned normally, which fails the test.
            throw new AssertionError("no UploadException");
        } catch (UploadException e) {
            assertEquals("2003", e.getDetail());
        }
        // After the error, the joined query returns no rows for the reading.
        assertEquals(0, new m2.MedicalRecordDao(db).queryJoinedWithProfile(false).size());
    }
}
