/*
 * Exercises the Settings tab of MainActivity under Robolectric: health targets, the daily routine,
 * demo mode in About, the meter list and the first-run meter help. Pages open from the settings
 * menu into the child manager of SettingHostFragment and are looked up there by tag. Changes are
 * made through wheel and time-picker dialogs. They are kept only when the save question is
 * answered yes; that question is shown on back, on a tab change or on a title tap. Results are
 * checked in preferences, the database and the reopened page, and the main looper is advanced by
 * whole seconds after each step so delayed UI work runs.
 */
package app.taldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltalin.tdlink.hm.ImportActivity;
import com.peltalin.tdlink.hm.AppTestSupport;
import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.wheel.WheelView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import analysis.DemoDataManager;
import app.model.IntervalHours;
import app.util.DatabaseHelper;
import app.util.MealTimeCalculator;
import app.util.PreferenceUtils;
import stub.StubMeter;

/** The Settings tab's pages, driven from MainActivity: health targets, daily routine, about, meters. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Before
    public void setUp() throws Exception {
        // Bluetooth LE support and both Bluetooth permissions are set before any activity starts,
        // so the meter screens behave as on a device that has them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
    }

    private void start() {
        activity = support.start().get();
        // Three seconds of looper time let the start page pass before the tab is switched.
        idle(3);
        activity.setCurrentTab("TAB_SETTING");
        idle(1);
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by that many seconds and runs every task due in that
        // span, including delayed ones that a plain idle would leave queued.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private Fragment page(String tag) {
        // Settings pages live in the child fragment manager of SettingHostFragment, not in the
        // activity's; the result is null when no page has that tag.
        return activity.getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG)
                .getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Opens a page from the settings menu. */
    private View open(int menuId, String tag) {
        activity.findViewById(menuId).performClick();
        idle(1);
        // requireView throws if the page has no view, so a page that failed to open fails the test
        // here.
        return page(tag).requireView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps the wheel's centre row, or the row below it. */
    private static void tap(WheelView wheel, boolean below) {
        // A third of the wheel height is taken as one row, so a 300 px wheel is tapped at y 150
        // for its centre or at y 250 for the row below.
        float y = wheel.getHeight() / 2f + (below ? wheel.getHeight() / 3f : 0);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp and the horizontal centre, so the wheel sees a tap
            // rather than a drag.
            MotionEvent event = MotionEvent.obtain(t, t, action, wheel.getWidth() / 2f, y, 0);
            wheel.dispatchTouchEvent(event);
            // Obtained events come from a shared pool and are returned once dispatched.
            event.recycle();
        }
        idle(1);
    }

    /** Answers the save question with btn_yes, btn_no or btn_cancel. */
    private void answer(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if no save question is up, instead of clicking a hidden dialog.
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        idle(1);
    }

    /** Picks the low glucose target before meals one row below the stored one. */
    private String pickBeforeMealLow(View page) {
        String before = text(page, R.id.wb_ac_low);
        page.findViewById(R.id.wb_ac_low).performClick();
        idle(1);
        // The dialog's wv_1 wheel is tapped one row below its centre, which moves the value away
        // from the stored one.
        tap((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_1), true);
        String picked = text(page, R.id.wb_ac_low);
        // Guards the later checks: if the tap left the value unchanged, saving it would prove
        // nothing.
        assertNotEquals(before, picked);
        return picked;
    }

    @Test
    public void aHealthTargetPickedAndSavedOnBackIsReadBack() {
        start();
        // Unit "0" is stored before the page opens, so the page shows its values in that unit.
        PreferenceUtils.putPreference(app, "GLUCOSE_UNIT", "0");
        View page = open(R.id.health_target, "TaldaRoFragment");
        String picked = pickBeforeMealLow(page);

        activity.onBackPressed();
        idle(1);
        // Back only asks; yes saves the targets and closes the page.
        answer(R.id.btn_yes);
        assertNull(page("TaldaRoFragment"));
        Object stored = PreferenceUtils.getPreference(app, "AC_TARGET_LOW", 0);
        assertEquals(picked, String.valueOf(stored));
        // The same value must also be in the settings table, read through DemoDataManager with 0
        // as the default.
        assertEquals(stored, new DemoDataManager(DatabaseHelper.getInstance(app).getDatabase(), false)
                .loadSettings(Collections.singletonList("AC_TARGET_LOW"), 0).get("AC_TARGET_LOW"));

        page = open(R.id.health_target, "TaldaRoFragment");
        // The reopened page reads the saved value back.
        assertEquals(picked, text(page, R.id.wb_ac_low));
    }

    @Test
    public void leavingHealthTargetsByTheTabBarAsksFirst() {
        start();
        View page = open(R.id.health_target, "TaldaRoFragment");
        // Read before the edit so that the discarded change can be compared against it.
        Object stored = PreferenceUtils.getPreference(app, "AC_TARGET_LOW", 0);
        pickBeforeMealLow(page);

        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        idle(1);
        // The tab change is held back while the save question is open.
        assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
        answer(R.id.btn_cancel);
        // Cancel keeps the edited page open and the tab unchanged.
        assertNotNull(page("TaldaRoFragment"));

        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        idle(1);
        // No leaves without saving, so the tab changes and the stored target stays as it was.
        answer(R.id.btn_no);
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        assertEquals(stored, PreferenceUtils.getPreference(app, "AC_TARGET_LOW", 0));
    }

    @Test
    public void theDailyRoutineIsEditedAndSavedOnLeaving() {
        start();
        View page = open(R.id.daily_routine, DailyRoutineFragment.TAG);
        page.findViewById(R.id.tv_breakfast).performClick();
        idle(1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets breakfast to 09:30; the positive button applies it to the page.
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        page.findViewById(R.id.wb_eat_time).performClick();
        idle(1);
        // One row below the current eating duration; the assertions below expect
        // IntervalHours.TwoHours after it.
        tap((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv), true);

        // Tapping the title leaves the page, which asks whether to save.
        page.findViewById(R.id.tv_title).performClick();
        idle(1);
        answer(R.id.btn_yes);
        assertEquals("09:30", MealTimeCalculator.loadMealTimes(app).get("BREAKFAST_TIME"));
        assertEquals(IntervalHours.TwoHours, MealTimeCalculator.loadEatDuration(app));

        page = open(R.id.daily_routine, DailyRoutineFragment.TAG);
        assertEquals("09:30", text(page, R.id.tv_breakfast));
        // The untouched get-up time still reads 07:00, so only the edited fields changed.
        assertEquals("07:00", text(page, R.id.tv_get_up));
    }

    @Test
    public void demoModeSwitchedOnInAboutFillsTheDataTab() {
        start();
        View page = open(R.id.about, "AboutFragment");
        // The checkbox alone stores nothing; the save question on leaving does.
        page.findViewById(R.id.cb_demo_mode).performClick();

        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        idle(1);
        answer(R.id.btn_yes);
        assertEquals(true, PreferenceUtils.getPreference(app, "DEMO_MODE", false));
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        // Demo mode fills the data tab, so its fragment exists after the switch.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DataFragment"));

        activity.setCurrentTab("TAB_SETTING");
        idle(1);
        page = open(R.id.about, "AboutFragment");
        assertTrue(((android.widget.CheckBox) page.findViewById(R.id.cb_demo_mode)).isChecked());
    }

    private MeterSettingDialog openMeters() {
        activity.findViewById(R.id.iv_meter).performClick();
        idle(1);
        // The meter list is a MeterSettingDialog in the child manager of SettingFragment, under
        // its own tag.
        return (MeterSettingDialog) page("SettingFragment").getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
    }

    @Test
    public void aMeterAddedByItsAddressAppearsInTheList() throws Exception {
        start();
        // The meter reports this address, serial and model; the list later shows the serial and
        // the address.
        StubMeter meter = new StubMeter("00:11:22:33:44:55", "SN123", "4183");
        meter.pair();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        meter.switchOn();
        View dialog = openMeters().requireView();
        // No meters yet, so the count string is formatted with 0.
        assertEquals(app.getString(R.string.meter_count, 0), text(dialog, R.id.tv_meter_count));
        ((EditText) dialog.findViewById(R.id.et_meter_address)).setText("00:11:22:33:44:5");
        dialog.findViewById(R.id.btn_add_meter).performClick();
        // An address one character short is rejected with an error on the field and starts
        // nothing.
        assertNotNull(((EditText) dialog.findViewById(R.id.et_meter_address)).getError());
        ((EditText) dialog.findViewById(R.id.et_meter_address)).setText("00:11:22:33:44:55");
        dialog.findViewById(R.id.btn_add_meter).performClick();
        idle(1);

        // the app reads the meter once, in listen mode, and comes back
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        // Robolectric records started intents without launching them, so ImportActivity is built
        // from the recorded intent by hand.
        Robolectric.buildActivity(ImportActivity.class, started).setup();
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, while the import runs off
        // the main thread; the next assertion fails if the import never ends.
        for (int i = 0; i < 1000 && ImportActivity.isRunning; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(false, ImportActivity.isRunning);
        activity.setCurrentTab("TAB_SETTING");
        idle(1);

        dialog = openMeters().requireView();
        assertEquals(app.getString(R.string.meter_count, 1), text(dialog, R.id.tv_meter_count));
        // Each row is the serial and the address joined by two spaces.
        assertEquals("SN123  00:11:22:33:44:55", ((ListView) dialog.findViewById(R.id.lv_meter)).getAdapter().getItem(0));
        assertEquals(1, MeterSettingDialog.getMeterCount(app));
    }

    @Test
    public void withoutMetersTheFirstRunOpensTheMeterHelp() {
        // The prompt state is static, so it is reset before the activity starts in order to take
        // the first-run path.
        SettingFragment.helpPromptState = 0;
        activity = support.start().get();
        // after the start page the app goes to the Settings tab by itself
        idle(4);
        assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        MeterSettingDialog meters = (MeterSettingDialog) fm.findFragmentByTag("FRAGMENT_SETTING_METER");
        Fragment help = fm.findFragmentByTag("FRAGMENT_HELP_DIALOG");
        assertNotNull(meters);
        // Tapping the help dismisses it, focuses the address field and records that the help was
        // confirmed.
        help.requireView().performClick();
        idle(1);
        assertNull(fm.findFragmentByTag("FRAGMENT_HELP_DIALOG"));
        assertTrue(meters.requireView().findViewById(R.id.et_meter_address).isFocused());
        assertEquals(true, PreferenceUtils.getPreference(app, "HELP_DIALOG_CONFIRMED", false));
    }
}
