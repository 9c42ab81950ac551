/*
 * Tests the Upload service page of Settings and its account dialogs against a GatewayServer
 * started for each test. One account is seeded on the server, and the Demo site's database row is
 * pointed at the server. Helpers walk the UI to UploadServiceFragment, choose a site on its wheel,
 * and open LoginFragment through Register; the register and forgotten-password forms open from
 * LoginFragment. Gateway calls finish off the main thread, so awaitMessage idles and polls until
 * an alert other than the one showing before the click appears. The tests cover saving the site
 * and auto upload, form checks, account creation, meter linking, login, logout, password-reset
 * replies and an unreachable gateway.
 */
package app.taldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltalin.tdlink.hm.AppTestSupport;
import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.actionsheet.TeleHealthWheelButton;
import com.peltalin.tdlink.hm.widget.wheel.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;

import analysis.DemoDataManager;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;
import data.ChoiceItem;
import stub.GatewayServer;

/** Settings, Upload service: the site and auto upload, and the account jobs against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceAccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GatewayServer gateway;
    private MainActivity activity;
    private UploadServiceFragment upload;

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Before
    public void setUp() throws Exception {
        // a spinner tells its listener of a selection at layout, as Android does, not at once
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        gateway = GatewayServer.start();
        // the Demo site row points at the stand-in: partner sites are the ones with an account
        ContentValues url = new ContentValues();
        url.put("url", gateway.siteUrl());
        // Only the row whose site_name is the Demo site gets the server's address; the other sites
        // keep theirs.
        DatabaseHelper.getInstance(context).getDatabase().update("tele_health_system_url", url, "site_name = ?", new String[] {"HealthSite Demo"});
        GatewayServer.Account bob = new GatewayServer.Account();
        bob.password = "bobpw";
        bob.email = "bob@example.com";
        // One meter is already linked to the seeded account before any login.
        bob.meters.put("4183000002", new String[] {"TD4183", "1"});
        gateway.accounts.put("bob", bob);
        // The activity starts after the server and the database row are ready, so the page reads
        // the updated site.
        activity = support.start().get();
    }

    @After
    public void tearDown() {
        // The timeout test stops the server and clears this field, so the server is not stopped
        // twice.
        if (gateway != null) gateway.stop();
        // Cleared so that the spinner setting from setUp does not carry into other tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openUploadService() {
        activity.getTabHost().setCurrentTabByTag(MainActivity.TabManager.TAB_SETTING);
        idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
        // The Upload service row sits in SettingFragment, a child of SettingHostFragment.
        host.getChildFragmentManager().findFragmentByTag("SettingFragment").getView().findViewById(R.id.upload_service).performClick();
        idle();
        upload = (UploadServiceFragment) host.getChildFragmentManager().findFragmentByTag("UploadServiceFragment");
    }

    private View view(int id) {
        return upload.getView().findViewById(id);
    }

    // Opens the site wheel and taps the row with that label ("Other" is the last row).
    private void pickSite(String label) {
        view(R.id.list_telehealth_url).performClick();
        WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        List<ChoiceItem> sites = DemoDataManager.getInstance(DatabaseHelper.getInstance(context).getDatabase(), false).loadStates(context);
        // Defaults to one past the last site, which is the row the wheel adds for Other.
        int row = sites.size();
        // Scanning from the end and overwriting keeps the lowest matching index. A label that is
        // not found, such as Other, keeps the default, so with three sites Other gives row 3.
        for (int i = sites.size() - 1; i >= 0; i--) {
            if (sites.get(i).getLabel().equals(label)) row = i;
        }
        // Calls the wheel's first click listener directly instead of sending touches.
        wheel.getClickingListeners().get(0).onItemClicked(wheel, row);
        idle();
    }

    // Choose the Demo site, then Register: saving the changed site opens the login dialog.
    private LoginFragment openLogin() {
        openUploadService();
        pickSite("HealthSite Demo");
        view(R.id.btn_register).performClick();
        // A changed site makes Register ask to save first; yes saves the site and opens the login
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();
        return upload.loginFragment;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    // The next message shown, once the gateway has answered.
    private static String awaitMessage(AlertDialog before) throws InterruptedException {
        // Makes up to 500 tries about 10 ms apart, about five seconds, idling first so results
        // posted from the network thread are shown.
        for (int i = 0; i < 500; i++) {
            idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // before is the alert that was showing when the action was taken, or null if there was
            // none. Only a different alert that is showing counts, so an old message is never read
            // twice.
            if (alert != null && alert != before && alert.isShowing()) {
                return shadowOf(alert).getMessage().toString();
            }
            Thread.sleep(10);
        }
        fail("no message shown");
        return null;
    }

    private static void ok() {
        // Dismisses the latest alert with its positive button, then lets the follow-up run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void siteFromWheelOrOtherUrlAndAutoUploadAreSavedOnLeaving() {
        openUploadService();
        // the country's partner site is preset, with its account controls
        assertEquals("HealthSite US", ((TextView) view(R.id.list_telehealth_url)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.btn_register).getVisibility());

        pickSite("Other");
        String url = gateway.baseUrl() + "/site2/DeliverData/GatewayAPI.aspx";
        TeleHealthWheelButton site = (TeleHealthWheelButton) view(R.id.list_telehealth_url);
        site.setText(url);
        // Back before the IME closes ends editing, which takes the typed address as the site.
        site.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        view(R.id.auto_upload).performClick();
        // An address outside the partner list hides the account controls.
        assertEquals(View.GONE, view(R.id.btn_register).getVisibility());
        assertTrue(upload.hasUnsavedChanges());

        view(R.id.btn_back).performClick();
        // Back asks whether to save; yes writes the site and auto upload to preferences.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();
        assertEquals(url, PreferenceUtils.getPreference(context, "TELEHEALTH_URL", ""));
        assertEquals(true, PreferenceUtils.getPreference(context, "AUTO_UPLOAD", false));

        openUploadService();
        assertEquals(url, ((TextView) view(R.id.list_telehealth_url)).getText().toString());
        // Auto upload is now shown as on.
        assertEquals(context.getString(R.string.on), ((TextView) view(R.id.auto_upload)).getText().toString());
        pickSite("HealthSite Demo");
        // Returning to a partner site brings back Register and counts as a change.
        assertEquals(View.VISIBLE, view(R.id.btn_register).getVisibility());
        assertTrue(upload.hasUnsavedChanges());
    }

    @Test
    public void registerChecksTheFormThenCreatesTheAccountAndMapsTheMeter() throws Exception {
        LoginFragment login = openLogin();
        type(login.getView(), R.id.et_meter, "4183000001");
        login.getView().findViewById(R.id.btn_register).performClick();
        idle();
        View form = login.registerFragment.getView();
        // markup characters in the account, password and name are sent as text
        type(form, R.id.et_account, "alice&co");
        type(form, R.id.et_password, "a&b<c");
        type(form, R.id.et_password_again, "a&b<c");
        type(form, R.id.et_email, "alice-at-example");
        form.findViewById(R.id.btn_registered).performClick();
        // Full name and nickname are still empty. The fill-field error is reported while the
        // e-mail is also malformed, so the field check comes first.
        assertEquals(context.getString(R.string.callwebservice_fill_field_error), awaitMessage(null));
        type(form, R.id.et_fname, "Ann & Al");
        type(form, R.id.et_nname, "Al");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.btn_registered).performClick();
        assertEquals(context.getString(R.string.incorrect_email), awaitMessage(before));
        type(form, R.id.et_email, "alice@example.com");

        before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.btn_registered).performClick();
        assertEquals(context.getString(R.string.register_new_account_success), awaitMessage(before));
        // The server received the password exactly as typed, markup characters included.
        assertEquals("a&b<c", gateway.accounts.get("alice&co").password);
        ok();
        // back on the login dialog with the new account filled in
        assertNull(login.registerFragment);
        assertEquals("alice&co", ((EditText) login.getView().findViewById(R.id.et_account)).getText().toString());

        before = ShadowAlertDialog.getLatestAlertDialog();
        login.getView().findViewById(R.id.btn_login).performClick();
        // The meter typed on the login dialog before the form opened is linked by this login.
        assertEquals(context.getString(R.string.register_map_success), awaitMessage(before));
        assertTrue(gateway.accounts.get("alice&co").meters.containsKey("4183000001"));
        ok();
        assertNull(upload.loginFragment);
        assertEquals(context.getString(R.string.logout), ((TextView) view(R.id.btn_login)).getText().toString());
        // Linked meters are listed with a leading dash.
        assertEquals("-4183000001", ((TextView) view(R.id.tv_meter)).getText().toString().trim());

        // the same account again: the server's reason is shown
        view(R.id.btn_register).performClick();
        idle();
        login = upload.loginFragment;
        login.getView().findViewById(R.id.btn_register).performClick();
        idle();
        form = login.registerFragment.getView();
        type(form, R.id.et_account, "alice&co");
        type(form, R.id.et_password, "x");
        type(form, R.id.et_password_again, "x");
        type(form, R.id.et_email, "a@example.com");
        type(form, R.id.et_fname, "A");
        type(form, R.id.et_nname, "B");
        before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.btn_registered).performClick();
        // A server refusal shows the failure text with the server's reason on a new line.
        assertEquals(context.getString(R.string.register_map_fail) + "\nAccount already exists", awaitMessage(before));
    }

    @Test
    public void loginChecksThePasswordThenShowsTheAccountsMetersAndLogsOut() throws Exception {
        LoginFragment login = openLogin();
        type(login.getView(), R.id.et_account, "bob");
        login.getView().findViewById(R.id.btn_login).performClick();
        // The password is empty, so the fill-field error shows.
        assertEquals(context.getString(R.string.callwebservice_fill_field_error), awaitMessage(null));

        type(login.getView(), R.id.et_password, "wrong");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.getView().findViewById(R.id.btn_login).performClick();
        // A wrong password fails with the server's reason appended.
        assertEquals(context.getString(R.string.register_fail) + "\nWrong password", awaitMessage(before));
        ok();

        // bob logs in with a meter his account does not have yet: the gateway links it (A0002)
        type(login.getView(), R.id.et_password, "bobpw");
        type(login.getView(), R.id.et_meter, "4183000009");
        before = ShadowAlertDialog.getLatestAlertDialog();
        login.getView().findViewById(R.id.btn_login).performClick();
        assertEquals(context.getString(R.string.register_map_success), awaitMessage(before));
        ok();
        assertEquals(Set.of("4183000002", "4183000009"), gateway.accounts.get("bob").meters.keySet());
        // Meters are stored as account:serial pairs, the meter the account already had first and
        // then the new one.
        assertEquals("bob:4183000002,bob:4183000009", PreferenceUtils.getPreference(context, "METER", ""));
        // One entry per meter in the same order: 1 for the seeded meter, whose second value is
        // "1", then 0 for the new link.
        assertEquals("bob:1,bob:0", PreferenceUtils.getPreference(context, "REGISTER_EXTENSION", ""));
        assertEquals(View.VISIBLE, view(R.id.tv_meter).getVisibility());
        assertEquals("-4183000002\n-4183000009", ((TextView) view(R.id.tv_meter)).getText().toString().trim());
        assertEquals(true, PreferenceUtils.getPreference(context, "LOGIN_STATUS", false));

        view(R.id.btn_login).performClick();
        // Logout clears the login state at once; no message is awaited.
        assertEquals(false, PreferenceUtils.getPreference(context, "LOGIN_STATUS", true));
        assertEquals(context.getString(R.string.login), ((TextView) view(R.id.btn_login)).getText().toString());

        // logging in again with the meter now linked adds nothing twice
        view(R.id.btn_register).performClick();
        idle();
        login = upload.loginFragment;
        type(login.getView(), R.id.et_account, "bob");
        type(login.getView(), R.id.et_password, "bobpw");
        type(login.getView(), R.id.et_meter, "4183000009");
        before = ShadowAlertDialog.getLatestAlertDialog();
        login.getView().findViewById(R.id.btn_login).performClick();
        assertEquals(context.getString(R.string.register_map_success), awaitMessage(before));
        ok();
        assertEquals("bob:4183000002,bob:4183000009", PreferenceUtils.getPreference(context, "METER", ""));
        // Still two entries on each side: the repeat login added no duplicate.
        assertEquals(2, PreferenceUtils.getPreference(context, "REGISTER_EXTENSION", "").toString().split(",").length);
        assertEquals(2, gateway.accounts.get("bob").meters.size());
    }

    @Test
    public void forgottenPasswordShowsTheReplyOrTheErrorCodesText() throws Exception {
        LoginFragment login = openLogin();
        login.getView().findViewById(R.id.btn_forget).performClick();
        idle();
        // The reset form opens in the manager that holds the upload page, not under the login
        // dialog.
        Fragment forget = upload.getParentFragmentManager().findFragmentByTag(ForgetPassFragment.TAG);
        View form = forget.getView();
        type(form, R.id.et_account, "bob");
        type(form, R.id.et_email, "other@example.com");
        form.findViewById(R.id.btn_send).performClick();
        // An e-mail that does not match the account gives the failure text with the server's
        // reason.
        assertEquals(context.getString(R.string.forget_pass_fail) + "\nE-mail does not match the account", awaitMessage(null));

        // a blank account reaches the gateway, which answers with code 4006
        type(form, R.id.et_account, " ");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.btn_send).performClick();
        // The message is the sixth entry of the forget_err array, with no failure prefix.
        assertEquals(context.getResources().getStringArray(R.array.forget_err)[5], awaitMessage(before));

        // a short reply that is no code ends the wait without a message
        before = ShadowAlertDialog.getLatestAlertDialog();
        // The server now sends this short reply instead of a result.
        gateway.shortReply = "Busy";
        form.findViewById(R.id.btn_send).performClick();
        // The i == 0 term makes the loop idle at least once, because the progress dialog may not
        // be added yet at the first check; the loop then waits up to about five seconds for the
        // dialog to go.
        for (int i = 0; i == 0 || i < 500 && activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) != null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
        // No new alert was shown.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        // The server sends normal replies again for the final send.
        gateway.shortReply = null;

        type(form, R.id.et_account, "bob");
        type(form, R.id.et_email, "bob@example.com");
        before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(context.getString(R.string.forget_pass_sent), awaitMessage(before));
        // A successful send closes the form.
        assertFalse(forget.isAdded());
    }

    @Test
    public void gatewayThatDoesNotAnswerGivesTheTimeoutMessage() throws Exception {
        LoginFragment login = openLogin();
        // With the server stopped the login cannot connect; clearing the field keeps tearDown from
        // stopping the server again.
        gateway.stop();
        gateway = null;
        type(login.getView(), R.id.et_account, "bob");
        type(login.getView(), R.id.et_password, "bobpw");
        login.getView().findViewById(R.id.btn_login).performClick();
        // A failed connection is reported with the timeout message.
        assertEquals(context.getString(R.string.upload_message_connection_timeout), awaitMessage(null));
    }
}
