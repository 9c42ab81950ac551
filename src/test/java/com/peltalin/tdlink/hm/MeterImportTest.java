/*
 * Imports readings from a meter object over the Bluetooth shadows: the meter links to the phone,
 * MainActivity starts ImportActivity, and its result returns to MainActivity's Data tab.
 * importFrom starts the app, runs the link request, finds the started ImportActivity intent and
 * drives that activity until it finishes or shows an alert; returnFrom passes its closing intent
 * back to MainActivity. Helpers read the Data tab's list and count stored rows. Other tests cover
 * auto-upload to GatewayServer, a second link that adds only the new reading, and failed imports
 * that store nothing.
 */
package com.peltalin.tdlink.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.peltalin.tdlink.hm.AppTestSupport.glucoseUnit;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import analysis.DemoDataManager;
import analysis.RecordImporter;
import app.model.HbCalculationMode;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;
import m2.MedicalRecordDao;
import measure.MeasureType;
import stub.GatewayServer;
import stub.StubMeter;

/** Importing a meter's readings, started by MainActivity when the paired meter links to the phone. */
@RunWith(RobolectricTestRunner.class)
public class MeterImportTest {

    /**
     * The paired meter's Bluetooth address; a different address is used for an unpaired meter.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by each importFrom call, so it always refers to the latest MainActivity.
     */
    private ActivityController<MainActivity> main;

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Before
    public void setUp() throws Exception {
        // the user has granted the app's permissions; Bluetooth and location are on
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // With permissions granted and Bluetooth and GPS on, MainActivity neither prompts nor
        // finishes before an import.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // glucose in mg/dL
        glucoseUnit("0");
    }

    private static String minutesAgo(int minutes) {
        // Minute precision: minutesAgo(30) is the time 30 minutes before now, formatted as
        // yyyy-MM-dd HH:mm.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** Starts the app, asks for an import (request) and runs the import MainActivity opens until it ends or alerts. */
    private ImportActivity importFrom(Runnable request) throws InterruptedException {
        main = support.start();
        // Three seconds of looper time let MainActivity finish starting before the meter links.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        request.run();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // Other intents may be queued before ImportActivity's; those without a component, or for
        // another class, are skipped.
        while (!ImportActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
            started = shadowOf(main.get()).getNextStartedActivity();
        }
        // MainActivity is paused and stopped, as it is while ImportActivity is in front.
        main.pause().stop();
        ImportActivity importing = Robolectric.buildActivity(ImportActivity.class, started).setup().get();
        // Gives up after 200 rounds of 50 ms, about 10 s of real time, while the import's own
        // threads run.
        for (int i = 0; i < 200 && !importing.isFinishing() && alert(importing) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return importing;
    }

    private static DialogFragment alert(ImportActivity importing) {
        Fragment screen = importing.getSupportFragmentManager().findFragmentByTag("ImportRecordFragment");
        // Returns null while the import screen shows no alert, which is what ends importFrom's
        // loop early.
        return (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
    }

    /** Back in MainActivity with the intent ImportActivity sent. */
    private void returnFrom(ImportActivity importing) {
        assertTrue(importing.isFinishing());
        // ImportActivity's last started intent is the one back to MainActivity; it is delivered as
        // a new intent, then the activity is restarted and resumed.
        main.newIntent(shadowOf(importing).getNextStartedActivity()).restart().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private List<String> listed() {
        View data = main.get().getSupportFragmentManager().findFragmentByTag("DataFragment").requireView();
        ListView list = data.findViewById(R.id.record_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so rows not on screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            String result = ((TextView) row.findViewById(R.id.result)).getText().toString().trim();
            // the list fills the screen with empty rows
            if (!result.isEmpty()) {
                rows.add(result);
            }
        }
        return rows;
    }

    private int storedReadings() {
        // The size of queryByRange with these arguments serves as the number of stored readings.
        return new MedicalRecordDao(DatabaseHelper.getInstance(app).getDatabase()).queryByRange("", "", "", false, false).size();
    }

    @Test
    public void theReadingsOfAPairedMeterAreImportedAndShownInTheDataTab() throws Exception {
        StubMeter meter = new StubMeter(MAC, "SN123", "4183")
                .addReading("HCT", "45", minutesAgo(30))
                .addReading("GLU", "180", minutesAgo(60))
                .addReading("GLU", "120", minutesAgo(600));
        // The meter is paired and switched on, so it answers when it links.
        meter.pair();
        meter.switchOn();
        // the paired meter links to the phone
        returnFrom(importFrom(() -> meter.connectTo(app)));

        assertEquals(MainActivity.TabManager.TAB_DATA, main.get().tabHost.getCurrentTabTag());
        RadioGroup category = main.get().getSupportFragmentManager().findFragmentByTag("DataFragment")
                .requireView().findViewById(R.id.measure_category);
        // the list opens on the type imported last
        assertEquals(R.id.hct, category.getCheckedRadioButtonId());
        // Hematocrit rows are shown with a percent sign.
        assertEquals(Collections.singletonList("45%"), listed());
        category.check(R.id.bg);
        // Newest first: 180 from 60 minutes ago comes before 120 from 600 minutes ago.
        assertEquals(List.of("180", "120"), listed());
        // a 4183 meter's hematocrit is stored with the Hb calculation factor
        assertEquals(HbCalculationMode.NEEDCalculateHB.getFactor(), new MedicalRecordDao(DatabaseHelper.getInstance(app).getDatabase())
                .queryByType(String.valueOf(MeasureType.HEMATOCRIT.getCode()), false).get(0).getValue5(), 0);
    }

    @Test
    public void withAutoUploadTheImportedReadingsGoToTheSite() throws Exception {
        GatewayServer gateway = GatewayServer.start();
        try {
            GatewayServer.Account account = new GatewayServer.Account();
            // The account lists meter SN123, the serial the meter reports.
            account.meters.put("SN123", new String[] {"TD4183", "1"});
            gateway.accounts.put("ann", account);
            new DemoDataManager(DatabaseHelper.getInstance(app).getDatabase(), false)
                    .saveSettings(Collections.singletonMap("USERNAME", "ann"));
            // the site as the Upload service screen saves it (an upload makes the chosen URL the saved one)
            PreferenceUtils.putPreference(app, "TELEHEALTH_URL", gateway.siteUrl());
            // Both URL keys are set, so the upload uses the site whichever key it reads.
            PreferenceUtils.putPreference(app, "TEMP_TELEHEALTH_URL", gateway.siteUrl());
            PreferenceUtils.putPreference(app, "AUTO_UPLOAD", true);
            StubMeter meter = new StubMeter(MAC, "SN123", "4183")
                    .addReading("GLU", "180", minutesAgo(60))
                    .addReading("GLU", "120", minutesAgo(600));
            meter.pair();
            meter.switchOn();
            returnFrom(importFrom(() -> meter.connectTo(app)));
            // the upload runs in the background and unbinds when it ends
            for (int i = 0; i < 200 && UploadRecordService.isBound; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }

            assertEquals(2, gateway.records.size());
            // Values are sent as decimal text, so 180 goes as "180.0".
            assertEquals(Set.of("180.0", "120.0"),
                    Set.of(gateway.records.get(0).get("value_1"), gateway.records.get(1).get("value_1")));
            // After the upload this query returns no rows.
            assertEquals(0, new MedicalRecordDao(DatabaseHelper.getInstance(app).getDatabase()).queryJoinedWithProfile(false).size());
            assertEquals(MainActivity.TabManager.TAB_DATA, main.get().tabHost.getCurrentTabTag());

            // the meter links again (its button is pressed) holding one reading more: only that one is new
            meter.addReading("GLU", "95", minutesAgo(5));
            // The previous MainActivity is stopped before importFrom builds a new one, so its
            // watch thread ends.
            main.pause().stop();
            meter.switchOn();
            returnFrom(importFrom(() -> meter.connectTo(app)));
            for (int i = 0; i < 200 && UploadRecordService.isBound; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }

            // Three rows, not five: the two readings imported before are not stored again.
            assertEquals(3, storedReadings());
            // The second link reuses the meter's profile and does not add another.
            assertEquals(1, new RecordImporter(DatabaseHelper.getInstance(app).getDatabase(), false, app).countProfiles(MAC));
            assertEquals(List.of("95", "180", "120"), listed());
            assertEquals(3, gateway.records.size());
            // The new reading is the third record the site receives.
            assertEquals("95.0", gateway.records.get(2).get("value_1"));
        } finally {
            gateway.stop();
        }
    }

    /** The alert's message of an import that failed; its OK returns to MainActivity. Nothing is stored. */
    private String failedImport(Runnable request) throws Exception {
        // The import ends on an alert, not by finishing, so the message can be read before OK is
        // pressed.
        ImportActivity importing = importFrom(request);
        android.app.AlertDialog alert = (android.app.AlertDialog) alert(importing).getDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertEquals(0, storedReadings());
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        returnFrom(importing);
        // Checked again after OK, since returning to MainActivity must not store anything either.
        assertEquals(0, storedReadings());
        return message;
    }

    @Test
    public void aMeterThatDoesNotAnswerGivesItsMessageAndNothingIsStored() throws Exception {
        StubMeter meter = new StubMeter(MAC, "SN123", "4183").addReading("GLU", "120", minutesAgo(60));
        // Paired but never switched on, so the link gets no answer and times out.
        meter.pair();
        assertEquals(app.getString(R.string.import_communication_timeout), failedImport(() -> meter.connectTo(app)));
    }

    @Test
    public void aMeterOutOfReachOrNotPairedGivesItsMessage() throws Exception {
        StubMeter meter = new StubMeter(MAC, "SN123", "4183").addReading("GLU", "120", minutesAgo(60));
        meter.pair();
        // outOfReach makes the link fail so that the retries run out.
        meter.outOfReach();
        assertEquals(app.getString(R.string.import_exceed_retry_times), failedImport(() -> meter.connectTo(app)));
        // The lambda reads main only when it runs, after importFrom has set it to the new
        // MainActivity, so the unpaired request goes to that one.
        main.pause().stop();
        // a meter the phone is not paired with
        assertEquals(app.getString(R.string.import_need_to_pair_device), failedImport(() -> main.get().onImportRequested("00:11:22:33:44:66")));
    }
}
