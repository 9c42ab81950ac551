package com.peltalin.tdlink.hm;

import com.google.android.gms.common.api.internal.GoogleApiManager;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import analysis.DemoDataManager;
import analysis.MeasureRepository;
import analysis.ReadingStatistics;
import app.taldaro.SettingFragment;
import app.util.DatabaseHelper;

/**
 * Rule for the tests that start MainActivity: each test starts with the app as a new process has it,
 * and MainActivity is stopped after it, so its Bluetooth watch thread does not run into later tests.
 */
public class AppTestSupport implements TestRule {

    private ActivityController<MainActivity> main;

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                freshApp();
                try {
                    test.evaluate();
                } finally {
                    stopMain();
                }
            }
        };
    }

    private static void freshApp() throws Exception {
        // the app keeps these as singletons and statics; each test starts with a new database
        for (Class<?> c : new Class<?>[] {DatabaseHelper.class, MeasureRepository.class, DemoDataManager.class, ReadingStatistics.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        MainActivity.startDialog = null;
        MainActivity.locationState = 0;
        MainActivity.bluetoothPermissionMissing = true;
        ImportActivity.isRunning = false;
        ImportMeterRecordService.isBound = false;
        UploadRecordService.isBound = false;
        UploadRecordService.returnToMainPending = false;
        // Play services keeps its API manager and the manifest value it read for the process
        ReflectionHelpers.setStaticField(GoogleApiManager.class, "zad", null);
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.gms.common.internal.zzag"), "zzb", false);
        // the first-run help has been seen, so the app stays on the tab it opens with
        SettingFragment.helpPromptState = 2;
    }

    /** Starts MainActivity; it is stopped after the test. */
    public ActivityController<MainActivity> start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main;
    }

    private void stopMain() throws InterruptedException {
        if (main != null && MainActivity.isResumed) {
            main.pause().stop();
        }
        // the watch threads end once MainActivity is not resumed; wake them from their sleep and wait for them
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals(MainActivity.class.getName() + "$BluetoothWatchThread")) {
                thread.interrupt();
                thread.join(2000);
            }
        }
    }

    /** Sets the glucose unit in the app's setting table: "0" mg/dL, "1" mmol/L. */
    public static void glucoseUnit(String unit) {
        new DemoDataManager(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase(), false)
                .saveSettings(Collections.singletonMap("GLUCOSE_UNIT", unit));
    }
}
