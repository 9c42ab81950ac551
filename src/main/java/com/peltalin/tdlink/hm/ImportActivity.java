/*
 * Hosts the import dialog. On a fresh start it resets ImportMeterRecordService's shared status,
 * then shows ImportRecordFragment with the meter address, the listen-mode flag and whether
 * Bluetooth is unusable. The fragment calls back through ImportCallbacks for its parameters. When
 * the import ends, onImportFinished opens MainActivity and closes this activity. isRunning stays
 * true from onCreate until onImportFinished.
 */
package com.peltalin.tdlink.hm;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.callback.ImportCallbacks;
import app.model.RecordImportParams;
import app.taldaro.ImportRecordFragment;
import app.util.MealTimeCalculator;
import app.util.PreferenceUtils;

/**
 * Shows ImportRecordFragment for the meter MainActivity names, and returns to MainActivity's
 * Data tab when the import ends.
 */
public class ImportActivity extends AppCompatActivity implements ImportCallbacks {

    public static boolean isRunning;

    private static final String FRAGMENT_TAG = "ImportRecordFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        // MainActivity re-opens a running import without an address: the fragment already
        // showing keeps the import.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            // Status 0 is READY_START_IMPORT's index in the service's action list, so a previous
            // session's last step does not carry into the new dialog.
            ImportMeterRecordService.status = 0;
            ImportMeterRecordService.statusMessage = getString(R.string.import_ready_start);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The last argument is true when the device has no adapter at all or Bluetooth is
            // switched off.
            ImportRecordFragment.newInstance(
                    getIntent().getStringExtra("METER_MAC_ADDRESS"),
                    getIntent().getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false),
                    false, // the meter is read over classic Bluetooth (RFCOMM)
                    adapter == null || !adapter.isEnabled())
                    .show(getSupportFragmentManager(), FRAGMENT_TAG);
        }
    }

    @Override
    public RecordImportParams getImportParams() {
        // The preference comes back as an Object and is judged by its text through
        // Boolean.valueOf, so only a stored true, in any letter case, turns demo mode on.
        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString());
        return new RecordImportParams(MealTimeCalculator.loadMealTimes(this), isDemo);
    }

    @Override
    public void onImportServiceBound() {
    }

    @Override
    public void onAlertShown() {
    }

    @Override
    public void onImportFinished() {
        isRunning = false;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The BACK_FROM_IMPORT_ACTIVITY extra tells MainActivity the import is over, and finish()
        // then takes this screen off the stack.
        intent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        startActivity(intent);
        finish();
    }
}
