/*
 * Drives MainActivity through Robolectric, moving the main looper's clock by hand and in places
 * sleeping in real time for its background threads. Each test starts the activity through the
 * AppTestSupport rule, which resets the app's statics first and stops the activity afterwards.
 * Tests set the device state first (permissions, Bluetooth adapter, location provider, stored
 * readings, help prompt), then start, idle and check tabs, fragments, dialogs, permission requests
 * and started intents.
 */
package com.peltalin.tdlink.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.taldaro.FaqFragment;
import app.taldaro.ImportStackHostFragment;
import app.taldaro.NoDataFragment;
import app.taldaro.StartDialogFragment;
import app.taldaro.SettingFragment;
import app.taldaro.SettingHostFragment;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;
import data.Measurement;
import m2.MedicalRecordDao;
import measure.MeasureType;
import stub.GatewayServer;

import com.peltalin.tdlink.hm.MainActivity.TabManager;

/** MainActivity's jobs: start dialog, the four tabs, the guide, permissions and radio checks, Back and tab touches. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the application context shared with the app, so preferences and the database written
     * here are the ones MainActivity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private GatewayServer gateway;

    /**
     * The rule resets singletons and statics before each test, and after it pauses MainActivity
     * and waits for its Bluetooth watch threads, so no test sees state from an earlier one.
     */
    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Before
    public void setUp() throws Exception {
        // the FAQ tab loads its list from the stand-in site
        gateway = GatewayServer.start();
        // This must run before start(), since the FAQ URL is read from the preferences.
        PreferenceUtils.putPreference(context, FaqFragment.FAQ_URL, gateway.faqUrl());
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, so each test gets its own.
        gateway.stop();
    }

    private void start() {
        // Starting through the rule, and not directly, lets the rule stop this activity after the
        // test.
        activity = support.start().get();
    }

    private static void idle(int millis) {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due, such
        // as the start dialog's delayed close.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void tab(String tag) {
        activity.getTabHost().setCurrentTabByTag(tag);
        // 500 ms lets the fragment transactions of the tab switch finish before the checks.
        idle(500);
    }

    private void touchTab(int index) {
        activity.getTabHost().getTabWidget().getChildAt(index)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(500);
    }

    private void storeReading() {
        Measurement m = new Measurement();
        m.setType(MeasureType.BG.getCode());
        // 600000 ms is ten minutes ago. One stored reading gives the Data tab a record list in
        // place of the empty screen.
        m.setMeasureTime(System.currentTimeMillis() - 600000L);
        m.setValue1(120);
        new MedicalRecordDao(DatabaseHelper.getInstance(context).getDatabase()).insert(m);
    }

    @Test
    public void theStartDialogClosesAfterItsDelayAndTheAppMovesOnceToSettingsWhenNothingIsSetUp() {
        // Overrides the rule's value of 2, so the first-run help counts as unseen and the app
        // moves on to Settings.
        SettingFragment.helpPromptState = 0;
        start();
        assertTrue(fragment("FRAGMENT_START_DIALOG") instanceof StartDialogFragment);
        assertEquals(TabManager.TAB_DATA, activity.getTabHost().getCurrentTabTag());

        // 4 s is past the dialog's delay, so it has closed and the one-time move to Settings has
        // run.
        idle(4000);
        assertNull(fragment("FRAGMENT_START_DIALOG"));
        assertEquals(TabManager.TAB_SETTING, activity.getTabHost().getCurrentTabTag());
        assertNotNull(fragment(SettingHostFragment.TAG));

        // only once: back on the Data tab the app stays there
        tab(TabManager.TAB_DATA);
        idle(1000);
        assertEquals(TabManager.TAB_DATA, activity.getTabHost().getCurrentTabTag());
    }

    @Test
    public void aStartDialogRecreatedBeforeItsDelayStillCloses() {
        ActivityController<MainActivity> main = support.start();
        idle(1000);
        // Recreated 1 s in, before the dialog's delay ends; after 4 s more it must still close on
        // its own.
        activity = main.recreate().get();
        idle(4000);
        assertNull(fragment("FRAGMENT_START_DIALOG"));
        assertTrue(activity.startDialogDismissed);
    }

    @Test
    public void eachTabShowsItsLabelIconAndRootFragmentAndIsColouredWhenChosen() {
        start();
        idle(4000);
        String[] tabs = {TabManager.TAB_DATA, TabManager.TAB_ANALYSIS, TabManager.TAB_FAQ, TabManager.TAB_SETTING};
        String[] roots = {"NoDataFragment", ImportStackHostFragment.TAG, FaqFragment.TAG, SettingHostFragment.TAG};
        String[] labels = {"Data", "Analysis", "FAQ", "Settings"};
        // The Data, Analysis, FAQ and Settings tabs, in that order, which touchTab's index
        // follows.
        assertEquals(4, activity.getTabHost().getTabWidget().getChildCount());
        for (int i = 0; i < tabs.length; i++) {
            tab(tabs[i]);
            Fragment root = fragment(roots[i]);
            assertTrue(roots[i], root != null && root.isVisible());
            for (int j = 0; j < tabs.length; j++) {
                View indicator = activity.getTabHost().getTabWidget().getChildAt(j);
                TextView title = indicator.findViewById(R.id.title);
                assertEquals(labels[j], title.getText().toString());
                assertNotNull(((android.widget.ImageView) indicator.findViewById(R.id.icon)).getDrawable());
                // The chosen tab's title takes the accent colour; every other title stays white.
                assertEquals(i == j ? Color.rgb(0x5B, 0xAB, 0xCB) : Color.WHITE, title.getCurrentTextColor());
                // the other tabs' root fragments are taken off the screen
                Fragment other = fragment(roots[j]);
                if (j != i && other != null) assertFalse(roots[j], other.isVisible());
            }
        }
        tab(TabManager.TAB_DATA);
        assertTrue(fragment("NoDataFragment") instanceof NoDataFragment);
        assertTrue(fragment("NoDataFragment").isVisible());
    }

    @Test
    public void afterARecreationTheAnalysisAndSettingsTabsHoldOneRootScreenEach() {
        ActivityController<MainActivity> main = support.start();
        activity = main.get();
        idle(4000);
        tab(TabManager.TAB_ANALYSIS);
        tab(TabManager.TAB_SETTING);
        tab(TabManager.TAB_DATA);
        activity = main.recreate().get();
        idle(4000);
        tab(TabManager.TAB_ANALYSIS);
        // After recreation, opening the tab again must not add a second root to the host's child
        // fragments.
        assertEquals(1, fragment(ImportStackHostFragment.TAG).getChildFragmentManager().getFragments().size());
        tab(TabManager.TAB_SETTING);
        assertEquals(1, fragment(SettingHostFragment.TAG).getChildFragmentManager().getFragments().size());
    }

    @Test
    public void theGuideSlidesInHidesOnATouchAndAfterItsTimer() throws Exception {
        storeReading();
        start();
        // the record list shows the guide 2 s after it is built
        idle(4000);
        // After 4 s the guide, shown 2 s after the list is built, is visible.
        assertEquals(View.VISIBLE, activity.mainGuideLayout.getVisibility());
        activity.mainGuideLayout.performClick();
        idle(1000);
        assertEquals(View.INVISIBLE, activity.mainGuideLayout.getVisibility());

        // Shows the guide again to test its own hide timer instead of a touch.
        activity.setGuideVisible(true);
        idle(1500);
        assertEquals(View.VISIBLE, activity.mainGuideLayout.getVisibility());
        // The hide timer runs on real time, so the test sleeps past it; the idle then runs the
        // hide posted to the looper.
        Thread.sleep(5300);
        idle(1000);
        assertEquals(View.INVISIBLE, activity.mainGuideLayout.getVisibility());
    }

    @Test
    public void locationThenBluetoothPermissionsAreAskedAndADeniedBluetoothPermissionIsExplained() {
        start();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Request code 1 asks for location first; Bluetooth is asked only after location is
        // granted.
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));

        // Granting in the shadow first makes later permission checks see the grant, matching the
        // result passed in.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {0, 0});
        request = shadow.getLastRequestedPermission();
        // Request code 3 is the Bluetooth scan and connect request.
        assertEquals(3, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(request.requestedPermissions));

        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {-1, -1});
        assertTrue(MainActivity.bluetoothPermissionMissing);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.error_bluetooth_not_granted), shadowOf(alert).getMessage().toString());
        // answered: the Bluetooth permission is not asked again after the next location grant
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        // The same request object means no new request was made.
        assertSame(request, shadow.getLastRequestedPermission());
        // finishReason is set to 2, yet the activity does not finish.
        assertEquals(2, activity.finishReason);
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {0, 0});
        // Granting later clears the static flag.
        assertFalse(MainActivity.bluetoothPermissionMissing);
    }

    @Test
    public void aDeniedLocationPermissionClosesTheApp() {
        start();
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
        assertTrue(activity.isFinishing());
        // Denial both finishes the activity and stores use_device_location as false.
        assertEquals(Boolean.FALSE, PreferenceUtils.getPreference(context, "use_device_location", true));
    }

    @Test
    public void whileBluetoothIsOffTheAppAsksOnceToTurnItOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The permissions are granted so that the only thing missing is the adapter being on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        // The Bluetooth watch thread sleeps in real time between checks, so the test sleeps past
        // one round before running the looper.
        Thread.sleep(1300);
        idle(100);
        Intent prompt = enablePrompt();
        assertNotNull(prompt);

        // refused: not asked again in this session
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        Thread.sleep(1300);
        idle(100);
        assertNull(enablePrompt());
    }

    private Intent enablePrompt() {
        // Drains the started-activity queue and returns the first enable-Bluetooth intent, or
        // null; because drained intents are gone, a later call sees only new ones.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void withLocationOffThePlayServicesSettingsCheckRunsAndItsFailureIsHandled() throws Exception {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the app runs the Play services location settings check.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        // under Robolectric the check ends in an ApiException (no Play services app), which the app catches
        Thread.sleep(300);
        idle(1000);
        // The failed check leaves locationState at 3, and the app keeps running.
        assertEquals(3, MainActivity.locationState);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDeviceWithoutBluetoothGetsItsDialogAndStillShowsTheTabs() {
        // With no Bluetooth support, the app shows BluetoothUnsupportedDialog under
        // FRAGMENT_ALERT_DIALOG.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        idle(4000);
        Fragment dialog = fragment("FRAGMENT_ALERT_DIALOG");
        assertTrue(dialog instanceof MainActivity.BluetoothUnsupportedDialog);
        AlertDialog alert = (AlertDialog) ((DialogFragment) dialog).getDialog();
        assertEquals(context.getString(R.string.android_device_not_support_bluetooth),
                shadowOf(alert).getMessage().toString());
        assertEquals(4, activity.getTabHost().getTabWidget().getChildCount());
    }

    @Test
    public void backAndRetouchingATabCloseTheOpenSubScreenFirst() {
        start();
        idle(4000);
        // FAQ: touching the tab again closes the open page
        tab(TabManager.TAB_FAQ);
        fragment(FaqFragment.TAG).requireView().findViewById(R.id.tv_follow_us).performClick();
        // The follow-us page is pushed onto FaqFragment's child back stack.
        assertEquals(1, fragment(FaqFragment.TAG).getChildFragmentManager().getBackStackEntryCount());
        // Index 2 is the FAQ tab, which is already chosen.
        touchTab(2);
        assertEquals(0, fragment(FaqFragment.TAG).getChildFragmentManager().getBackStackEntryCount());

        // Settings: Back leaves the open sub-screen, not the app
        tab(TabManager.TAB_SETTING);
        Fragment host = fragment(SettingHostFragment.TAG);
        // health_target opens TaldaRoFragment inside the settings host's child fragment manager.
        host.requireView().findViewById(R.id.health_target).performClick();
        idle(500);
        assertNotNull(host.getChildFragmentManager().findFragmentByTag("TaldaRoFragment"));
        activity.onBackPressed();
        idle(500);
        assertNull(host.getChildFragmentManager().findFragmentByTag("TaldaRoFragment"));
        assertFalse(activity.isFinishing());

        // on the Data tab Back closes the app
        tab(TabManager.TAB_DATA);
        activity.onBackPressed();
        // With no sub-screen open, Back on the Data tab finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
