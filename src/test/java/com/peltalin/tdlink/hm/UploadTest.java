/*
 * Runs the app's upload flow end to end under Robolectric against a GatewayServer on a local port.
 * setUp registers account "ann" with meter SN1 on the gateway, saves "ann" as the app's USERNAME
 * and writes the gateway's site URL into preferences. Each test stores glucose readings, opens
 * Settings and then Upload service in MainActivity, and calls tapUpload. tapUpload gives the
 * started UploadActivity a freshly created UploadRecordService, waits for its OK button, reads the
 * message and brings MainActivity back. The tests then check the gateway's records, the readings
 * still waiting, LAST_UPLOAD_TIME and the current tab.
 */
package com.peltalin.tdlink.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import analysis.DemoDataManager;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;
import data.Measurement;
import m2.MedicalRecordDao;
import measure.MeasureType;
import stub.GatewayServer;

/** Upload from Settings, Upload service, Upload: through UploadActivity and UploadRecordService to the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayServer gateway;
    private GatewayServer.Account account;
    /**
     * Set by openUploadService and read by tapUpload, so a test must open the upload service
     * before tapping Upload.
     */
    private ActivityController<MainActivity> main;

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server on an ephemeral port, so its URL differs every time and the
        // preferences below can only be written after it starts.
        gateway = GatewayServer.start();
        account = new GatewayServer.Account();
        account.password = "pw";
        // Only SN1 is mapped to ann. The gateway answers 2002 to a reading whose device_id is not
        // among the account's meters.
        account.meters.put("SN1", new String[] {"TD4183", "1"});
        gateway.accounts.put("ann", account);
        // a user logged in to a site of their own; the app keeps the account in its setting table
        new DemoDataManager(db(), false).saveSettings(Collections.singletonMap("USERNAME", "ann"));
        PreferenceUtils.putPreference(app, "IS_CUSTOM_TELEHEALTH_URL", true);
        PreferenceUtils.putPreference(app, "TELEHEALTH_URL", gateway.siteUrl());
        PreferenceUtils.putPreference(app, "TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED", true);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(app).getDatabase();
    }

    /**
     * Inserts one meter_profile row and links every reading to its row id; the MAC ends in the
     * id's length, so "SN1" gives AA:BB:CC:DD:EE:03.
     */
    private void storeReadings(String meterId, double... values) {
        ContentValues meter = new ContentValues();
        meter.put("device_type", "4183");
        meter.put("device_id", meterId);
        meter.put("device_mac", "AA:BB:CC:DD:EE:0" + meterId.length());
        int profile = (int) db().insertOrThrow("meter_profile", null, meter);
        for (int i = 0; i < values.length; i++) {
            Measurement m = new Measurement();
            m.setType(MeasureType.BG.getCode());
            // The first value is dated one hour ago and the second two hours ago, so no two
            // readings share a time; the gateway refuses an exact repeat of PID, device, type,
            // time and value with 2003.
            m.setMeasureTime(System.currentTimeMillis() - (i + 1) * 3600000L);
            m.setValue1(values[i]);
            m.setMeterProfileId(profile);
            new MedicalRecordDao(db()).insert(m);
        }
    }

    /**
     * The tests expect this count to drop to 0 after a successful upload and to stay at the stored
     * count when the upload fails.
     */
    private int waiting() {
        return new MedicalRecordDao(db()).queryJoinedWithProfile(false).size();
    }

    /**
     * Advances the main looper's clock, so tasks posted with delays of up to that many seconds
     * also run.
     */
    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private void openUploadService() {
        main = support.start();
        idle(3);
        main.get().setCurrentTab("TAB_SETTING");
        idle(1);
        main.get().findViewById(R.id.upload_service).performClick();
        idle(1);
    }

    /** Taps Upload; returns the message the upload screen ends with, or the button's own message. */
    private String tapUpload() throws Exception {
        // Each getNextStartedActivity call pops one intent, so looping until null empties the
        // queue. Without this, the check after the click could read an earlier intent instead of
        // the one Upload starts.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // leaves aside what the app started before (the Bluetooth prompt)
        }
        main.get().findViewById(R.id.btn_upload).performClick();
        idle(1);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // With no activity started, the button answered with a dialog of its own, as in the
        // no-network test, so that dialog's message is returned.
        if (started == null) {
            return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        }
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        main.pause().stop();
        // Robolectric does not create bound services itself: a new service per upload, as Android does
        ServiceController<UploadRecordService> service = Robolectric.buildService(UploadRecordService.class).create();
        // Registers this service's binder for the UploadRecordService intent, so a bind to that
        // service connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UploadRecordService.class),
                new ComponentName(app, UploadRecordService.class), service.get().onBind(null));
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class, started).setup();
        Button ok = upload.get().findViewById(R.id.btn_upload_ok);
        // Polls up to 1000 rounds of 10 ms, about ten seconds, until OK is enabled. The real sleep
        // lets the network exchange with the gateway progress, while idle runs what was posted to
        // the main thread. If OK never enables, the message is read anyway and the caller's
        // assertion fails.
        for (int i = 0; i < 1000 && !ok.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String shown = ((TextView) upload.get().findViewById(R.id.tv_upload_message)).getText().toString();
        ok.performClick();
        // The intent UploadActivity starts on OK is delivered to MainActivity, which the tests
        // then expect on TAB_DATA.
        main.newIntent(shadowOf(upload.get()).getNextStartedActivity()).restart().resume();
        idle(1);
        // Destroying the service lets the next tapUpload build a new one for its own upload.
        service.destroy();
        return shown;
    }

    @Test
    public void uploadSendsTheStoredReadingsOnceAndReturnsToTheDataTab() throws Exception {
        storeReadings("SN1", 110, 145);
        openUploadService();

        assertEquals(app.getString(R.string.upload_message_upload_successful), tapUpload());
        assertEquals(2, gateway.records.size());
        // Compared as sets because the test does not fix the order in which the two readings
        // arrive; value_1 is sent as "110.0", not "110".
        assertEquals(new HashSet<String>(Arrays.asList("110.0", "145.0")),
                new HashSet<String>(Arrays.asList(gateway.records.get(0).get("value_1"), gateway.records.get(1).get("value_1"))));
        assertEquals("ann", gateway.records.get(0).get("PID"));
        assertEquals(0, waiting());
        assertNotEquals(0L, PreferenceUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L));
        assertEquals("TAB_DATA", main.get().getTabHost().getCurrentTabTag());
        assertEquals(false, UploadActivity.isRunning);

        // A second upload with nothing waiting must show the no-record message and add nothing to
        // the gateway's two records.
        main.get().setCurrentTab("TAB_SETTING");
        idle(1);
        main.get().findViewById(R.id.upload_service).performClick();
        idle(1);
        assertEquals(app.getString(R.string.upload_message_no_record_to_upload), tapUpload());
        assertEquals(2, gateway.records.size());
    }

    @Test
    public void aMeterWithoutAccountMappingIsReported() throws Exception {
        // SN7 is not among ann's meters, so the gateway returns 2002. The reading stays waiting,
        // yet LAST_UPLOAD_TIME is still written.
        storeReadings("SN7", 110);
        openUploadService();
        assertEquals(app.getString(R.string.upload_message_no_mapping_result), tapUpload());
        assertEquals(0, gateway.records.size());
        assertEquals(1, waiting());
        assertNotEquals(0L, PreferenceUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L));
    }

    @Test
    public void aRefusingSiteIsReportedAndTheReadingKept() throws Exception {
        // Any state but "1" makes the gateway answer an upload with 4010; the app is expected to
        // show this as the URL error.
        account.state = "2";
        storeReadings("SN1", 110);
        openUploadService();
        assertEquals(app.getString(R.string.upload_message_url_error), tapUpload());
        assertEquals(0, gateway.records.size());
        assertEquals(1, waiting());
    }

    @Test
    public void aSiteOutOfReachIsAConnectionFailure() throws Exception {
        storeReadings("SN1", 110);
        openUploadService();
        // Stopped only after the Upload service screen is open, so just the upload finds nothing
        // listening. A new server is started at the end for tearDown to stop.
        gateway.stop();
        assertEquals(app.getString(R.string.upload_message_connection_fail), tapUpload());
        assertEquals(1, waiting());
        gateway = GatewayServer.start();
    }

    @Test
    public void withoutNetworkTheButtonSaysSoAndOpensNothing() throws Exception {
        storeReadings("SN1", 110);
        openUploadService();
        ConnectivityManager connectivity = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Upload is expected to show a dialog, start no activity and keep
        // the reading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.connet_to_internet), tapUpload());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(1, waiting());
    }
}
