/*
 * Drives a settings screen where the user picks a telehealth gateway from a wheel or types a
 * custom URL, toggles auto upload, logs in or registers an account, and starts an upload. Edits
 * are staged in pendingSettings, and snapshotSettings copies them into savedSettings;
 * hasUnsavedChanges compares the two to decide whether leaving needs a save prompt. The unsaved
 * gateway choice is also copied into TEMP_ preferences, which the LoginFragment callbacks read
 * when building requests. Every server request goes through telehealthClient, and its replies come
 * back on registerListener, where awaitingLoginResult tells whether a reply answers this screen's
 * own login or registration or a request from LoginFragment. onCreate must run initServices before
 * onCreateView, because onCreateView loads the site list from siteRepository before loadSettings
 * fills the views.
 */
package app.taldaro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peltalin.tdlink.hm.ImportActivity;
import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.UploadActivity;
import com.peltalin.tdlink.hm.widget.actionsheet.TeleHealthWheelButton;
import com.peltalin.tdlink.hm.widget.edittext.AEditText;

import app.model.HealthDbSchema;
import app.model.NavigationOrigin;
import app.model.ThresholdDefaults;
import app.model.UploadStatus;
import app.model.YesNoFlag;
import m2.MedicalRecordDao;
import analysis.DemoDataManager;
import analysis.RecordImporter;
import callback.InterchangeListener;
import callback.LoginCallback;
import data.ChoiceItem;
import meter.MeterInfo;
import app.util.DatabaseHelper;
import app.util.DateFormatUtils;
import app.util.DialogUtils;
import app.util.NetworkUtils;
import app.util.PreferenceUtils;
import telehealth.interchange.ApiRequest;
import telehealth.interchange.CaseMeterRequest;
import telehealth.interchange.InterchangeClient;
import telehealth.interchange.LoginRequest;
import telehealth.interchange.RegisterRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// The page settings where user can configure gateway, auto upload and at the same time upload user records.
public class UploadServiceFragment extends Fragment {

    /**
     * View references that bindViews looks up from the upload_service layout. They stay null until
     * onCreateView runs, so the listeners and helpers that touch them must only run after that
     * point.
     */
    private ImageButton backButton;
    private TextView titleView;
    private TeleHealthWheelButton telehealthWheel;
    private TextView autoUploadView;
    private Button uploadButton;
    private TextView uploadStatusView;
    private Button registerButton;
    private TextView registerHintView;
    private LinearLayout accountLayout;
    private TextView accountView;
    private TextView passwordView;
    private TextView emailView;
    /**
     * The save prompt currently on screen. It is kept so that a new prompt dismisses the old one
     * first, and so that onPause can close it while ImportActivity.isRunning is set.
     */
    private Dialog activeDialog;
    private Button loginButton;
    /**
     * Public flag. It is set while the save prompt is open or a tab change is under way, and
     * cleared when the prompt is answered or the switch completes.
     */
    public boolean tabSwitching;
    private TextView meterView;

    /**
     * Known gateway sites, loaded from siteRepository in onCreateView. Each item pairs a display
     * label with a URL value; loadSettings, restoreDefaultSite, resetUploadTimeIfSiteChanged and
     * the wheel listener translate between labels and URLs through this list.
     */
    private List<ChoiceItem> telehealthSites;
    /**
     * Staged edits keyed by TELEHEALTH_URL, TELEHEALTH_SITE_NAME, AUTO_UPLOAD and
     * IS_CUSTOM_TELEHEALTH_URL. The two flags are held as the literal strings "1" or "0".
     * loadSettings fills all four keys, and saveSettings and hasUnsavedChanges rely on each key
     * being present.
     */
    private HashMap<String, String> pendingSettings;
    /**
     * Copy of pendingSettings taken by snapshotSettings after loading or saving.
     * hasUnsavedChanges, saveSettings and resetUploadTimeIfSiteChanged compare the staged values
     * against it.
     */
    private HashMap<String, String> savedSettings;

    /**
     * Built in initServices on the shared writable database, with DEMO_MODE as read at that
     * moment. Here it supplies the site list and stores account settings after registration.
     */
    private DemoDataManager siteRepository;
    private RecordImporter uploader;
    /**
     * Queried by the upload button to find the records waiting for upload; an empty result blocks
     * the upload with a message.
     */
    private MedicalRecordDao uploadRecordStore;
    /**
     * The login/register dialog while it is shown, otherwise null. openLoginFragment only creates
     * a dialog when this is null, and the dismiss callback clears it again.
     */
    public LoginFragment loginFragment;

    /**
     * Created on the first onResume with registerListener as its callback, so every server reply
     * handled below arrives through that listener. The same instance is handed to LoginFragment.
     */
    private InterchangeClient telehealthClient;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Login state as a YesNoFlag integer. loginClickListener treats any nonzero value as logged in
     * and logs out when the button is clicked.
     */
    private int loginState = YesNoFlag.Not.getFlagValue();

    /**
     * Callbacks from LoginFragment. The three request methods follow one pattern: read the
     * temporary gateway URL, get that gateway's group and API credentials from MainActivity, wrap
     * the request XML in an ApiRequest with an operation code, and send it through
     * telehealthClient. If no temporary URL is stored, nothing is sent.
     */
    private LoginCallback loginFragmentListener = new LoginCallback() {

        @Override
        public void onDismiss() {
            // The null check makes a second dismiss do nothing. The meter service is resumed only
            // while MainActivity reports itself as resumed.
            if (loginFragment != null) {
                loginFragment.dismiss();
                loginFragment = null;
                if (MainActivity.isResumed) {
                    ((MainActivity)getActivity()).resumeMeterService();
                }
            }
        }

        @Override
        public void onSubmitCase(String account, String password, MeterInfo meter, int meterExId) {
            // Requests from the login dialog target the site chosen on this screen, even if it is
            // not yet saved; openLoginFragment and both wheel listeners keep TEMP_TELEHEALTH_URL
            // up to date for this.
            String telehealthUrl = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();

            MainActivity.TelehealthConfig config = MainActivity.getTelehealthConfig(telehealthUrl);
            if (!TextUtils.isEmpty(telehealthUrl)) {
                String gAcc = config.username;
                String gPsw = config.password;
                String apAcc = config.apiUser;
                String apPsw = config.apiPassword;
                // Case submission shows no progress dialog, unlike the two query callbacks below.
                CaseMeterRequest req = new CaseMeterRequest(gAcc, gPsw, account, meter, meterExId);
                ApiRequest apiReq = new ApiRequest(apAcc, apPsw, "A0002", req.toXml(), false, false);
                telehealthClient.submitCase(apiReq.toXml(), false, false);
            }
        }

        @Override
        public void onCheckAccount(String account, String email, MeterInfo meter, int meterExId) {
            String telehealthUrl = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
            MainActivity.TelehealthConfig config = MainActivity.getTelehealthConfig(telehealthUrl);
            if (!TextUtils.isEmpty(telehealthUrl)) {
                String gAcc = config.username;
                String gPsw = config.password;
                String apAcc = config.apiUser;
                String apPsw = config.apiPassword;
                RegisterRequest req = new RegisterRequest(gAcc, gPsw, account, email);
                ApiRequest apiReq = new ApiRequest(apAcc, apPsw, "Q0005", req.toXml(), false, false);
                ((MainActivity)getActivity()).showProgressDialog();
                telehealthClient.queryAccount(apiReq.toXml());
            }
        }

        @Override
        public void onQueryMeters(String account, String password, MeterInfo meter, int meterExId) {
            String telehealthUrl = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();

            MainActivity.TelehealthConfig config = MainActivity.getTelehealthConfig(telehealthUrl);
            if (!TextUtils.isEmpty(telehealthUrl)) {
                String gAcc = config.username;
                String gPsw = config.password;
                String apAcc = config.apiUser;
                String apPsw = config.apiPassword;
                LoginRequest req = new LoginRequest(gAcc, gPsw, account);
                ApiRequest apiReq = new ApiRequest(apAcc, apPsw, "Q0004", req.toXml(), false, false);
                ((MainActivity)getActivity()).showProgressDialog();
                telehealthClient.queryMeters(apiReq.toXml());
            }
        }
    };

    /**
     * Handles a pick from the site wheel. A normal label is turned into its URL through
     * telehealthSites and staged as a non-custom choice. The "other" entry instead makes the wheel
     * editable and sends it a synthetic tap so the user can type; urlEditListener then stages the
     * typed text. In both cases the current login is cleared, because the account belongs to the
     * previous site.
     */
    private TeleHealthWheelButton.ChoiceResultListener urlSelectListener = new TeleHealthWheelButton.ChoiceResultListener() {

        public void onResult(TeleHealthWheelButton view, String value) {
            if (view != null && value != null) {
                if (!value.equals(getActivity().getResources().getString(R.string.other))) {
                    telehealthWheel.setText(value);
                    for (ChoiceItem item : telehealthSites) {
                        // Labels are matched ignoring case. If no label matches and the list is
                        // not empty, value stays as the lowercased text, and that text is staged
                        // as the URL.
                        value = value.toLowerCase(Locale.US);
                        if (value.equals(item.getLabel().toLowerCase(Locale.US)))
                        {
                            // Translate label to value.
                            value = item.getValue();
                            break;
                        }
                    }
                    // A custom flag of 0 marks a choice made from the list, as opposed to a URL
                    // the user typed.
                    pendingSettings.put("TELEHEALTH_URL", value);
                    pendingSettings.put("IS_CUSTOM_TELEHEALTH_URL", "0");
                    // The site name comes from the wheel text when that text is a known region
                    // name. Otherwise it is looked up from the URL through siteNameForUrl, and it
                    // stays empty if neither lookup matches.
                    String siteName = findKnownSiteName(view.getText().toString());
                    if (TextUtils.isEmpty(siteName)) {
                        siteName = siteNameForUrl(value);
                    }
                    pendingSettings.put("TELEHEALTH_SITE_NAME", siteName);
                    // The TEMP_ keys hold the unsaved choice for LoginFragment requests. The
                    // permanent keys change only when settings are saved, loaded or reset to the
                    // country default.
                    PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_URL", value);
                    PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", siteName);
                    // Auto upload can only be toggled while the wheel shows some text.
                    autoUploadView.setClickable((telehealthWheel.getText().length() > 0 ? true : false));
                }
                else {
                    autoUploadView.setClickable(false);
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    // The wheel text is cleared only when the previous entry came from the list,
                    // so an earlier custom URL stays in the field for editing. Every value stored
                    // under this key is one of the literals "1" or "0", which is why the reference
                    // comparison behaves like equals here.
                    if (pendingSettings.get("IS_CUSTOM_TELEHEALTH_URL") == "0") {
                        view.setText("");
                    }
                    // The 200 ms delay lets the wheel become focusable before the synthetic down
                    // and up events, both at coordinates 0,0, are dispatched to it.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        telehealthWheel.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN,0,0,0));
                        telehealthWheel.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,0,0,0));
                        }
                    }, 200);
                }
                // Every handled pick logs out, which also clears the stored username and password.
                // The register controls and preset credentials are then refreshed for the new
                // label.
                logout();
                updateRegisterVisibility();
                applyPresetCredentials();
                if (!isPresetSite(telehealthWheel.getText().toString())) {
                    uploadButton.setClickable(true);
                    uploadButton.setEnabled(true);
                }
            }
        }

        @Override
        public void onOpening(TeleHealthWheelButton telehealthWheelButton) {
            // Sets the wheel's selected value from its current text just before the picker opens.
            telehealthWheel.setValue(telehealthWheel.getText().toString());
        }
    };

    /**
     * Receives every reply from telehealthClient. Result code "00" counts as success in each
     * handler. Most branches first close the progress dialog opened when the request was sent,
     * then show an alert under the registration title; failure alerts add the server message below
     * a headline string.
     */
    private InterchangeListener registerListener = new InterchangeListener()
    {

        @Override
        public void onAccountRegistered(String checkResultCode, String reMsg, String caregiver, String cName)
        {
            ((MainActivity)getActivity()).dismissProgressDialog();
            // On success, the OK button copies the TEMP_ registration data into the permanent
            // preferences, shows it on screen, stores the credentials in the repository, and then
            // presses the register dialog's confirm button to log in automatically.
            if(checkResultCode.equals("00"))
            {
                DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.register_new_account_success, false, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A click while LOGIN_STATUS is true takes loginClickListener's logout
                        // path, so the new account replaces the old one.
                        if((Boolean)PreferenceUtils.getPreference(getActivity(), "LOGIN_STATUS", false)) {
                            loginButton.performClick();
                        }

                        String account = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
                        String password = PreferenceUtils.getPreference(getActivity(), "TEMP_PASSWORD", "").toString();
                        String email = PreferenceUtils.getPreference(getActivity(), "TEMP_EMAIL", "").toString();
                        String meter = PreferenceUtils.getPreference(getActivity(), "TEMP_METER", "").toString();
                        String ext = PreferenceUtils.getPreference(getActivity(), "TEMP_REGISTER_EXTENSION", "").toString();

                        // The birthday parts fall back to ThresholdDefaults values when no
                        // temporary value is stored, and they are saved below as read.
                        int year = (int)PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", ThresholdDefaults.DEFAULT_YEAR);
                        int month = (int)PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", ThresholdDefaults.DEFAULT_ZERO_INT);
                        int date = (int)PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_DAY", ThresholdDefaults.DEFAULT_ONE_INT);

                        Calendar c = Calendar.getInstance();
                        if (year > 0) {
                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, month);
                            c.set(Calendar.DAY_OF_MONTH, date);
                        }
                        // A stored gender type of "0" counts as male; any other value is saved
                        // back as "1".
                        boolean isMale = (PreferenceUtils.getPreference(getActivity(), "TEMP_GENDER_TYPE", "0").toString().equals("0"))? true: false;

                        // Save parameters.
                        PreferenceUtils.putPreference(getActivity(), "USERNAME", account);
                        PreferenceUtils.putPreference(getActivity(), "PASSWORD", password);
                        PreferenceUtils.putPreference(getActivity(), "EMAIL", email);
                        PreferenceUtils.putPreference(getActivity(), "BIRTHDAY_YEAR", year);
                        PreferenceUtils.putPreference(getActivity(), "BIRTHDAY_MONTH", month);
                        PreferenceUtils.putPreference(getActivity(), "BIRTHDAY_DAY", date);
                        PreferenceUtils.putPreference(getActivity(), "GENDER_TYPE", (isMale ? "0" : "1"));

                        accountView.setText(account);
                        passwordView.setText(password);
                        emailView.setText(email);

                        // This local map hides the field of the same name, so storing the account
                        // in the repository leaves the staged site settings untouched.
                        HashMap<String, String> pendingSettings = new HashMap<String, String>();
                        pendingSettings.put("USERNAME", account);
                        pendingSettings.put("PASSWORD", password);
                        siteRepository.saveSettings(pendingSettings);

                        // Auto login with register data.
                        loginFragment.registerFragment.confirmButton.performClick();
                        // Half a second after the automatic confirm click, LOGIN_STATUS is
                        // checked, and a normal login is attempted if the first one has not yet
                        // succeeded.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!((Boolean)PreferenceUtils.getPreference(getActivity(), "LOGIN_STATUS", false))) {
                                    loginButton.performClick();
                                }
                            }
                        }, 500);
                    }


                });
            } else
            {
                DialogUtils.showAlert(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_map_fail), reMsg), false, null);
            }
        }

        @Override
        public void onMeterRegistered(String checkResultCode, String reMsg, String caregiver, String cName)
        {
            ((MainActivity)getActivity()).dismissProgressDialog();
            // On success, OK closes the login dialog through its cancel layout and shows the
            // account as logged in.
            if(checkResultCode.equals("00")) {
                DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.register_map_success, false, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        loginFragment.cancelLayout.performClick();
                        applyAccountState(true);
                    }


                });
            } else
            {
                DialogUtils.showAlert(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_meter_fail), reMsg), false, null);
            }
        }

        @Override
        public void onGatewayResult(String code, String reMsg, String caregiver, String cName)
        {
            // A successful gateway check goes straight on to registration and leaves the progress
            // dialog open; only the failure path closes it.
            if(code.equals("00")) {
                loginFragment.registerWithGateway();
            } else
            {
                ((MainActivity)getActivity()).dismissProgressDialog();
                DialogUtils.showAlert(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_fail), reMsg), false, null);
            }
        }

        @Override
        public void onLoginResult(String checkResultCode, String reMsg, String reData, String groupName, String acctType, String acctAuthName, String acctState)
        {
            PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
            boolean isOk = checkResultCode.equals("00");

            // The flag is true when this screen sent the request itself through sendLoginRequest
            // or sendRegisterRequest, and false when the request came from LoginFragment.
            if (awaitingLoginResult) {
                // Register or Login
                if (isOk && !TextUtils.isEmpty(acctState)) {
                    // Login with new ID & password.
                    PreferenceUtils.putPreference(getActivity(), "USERNAME", accountView.getText().toString());
                    PreferenceUtils.putPreference(getActivity(), "PASSWORD", passwordView.getText().toString());

                    awaitingLoginResult = false;

                    performLogin();
                }
                else {
                    awaitingLoginResult = false;
                    logout();

                    // Register fail.
                    PreferenceUtils.putPreference(getActivity(), "TEMP_USERNAME", accountView.getText().toString());
                    PreferenceUtils.putPreference(getActivity(), "TEMP_PASSWORD", passwordView.getText().toString());
                    ((MainActivity)getActivity()).dismissProgressDialog();
                    DialogUtils.showAlert(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_fail), reMsg), false, null);
                }
            }
            else {
                if (isOk) {
                    // acctState is parsed as an integer. A value of 1 hands over to the dialog's
                    // submitRegistration and returns with the progress dialog still open. Values 0
                    // and 2 become the disabled and locked messages, and any other number becomes
                    // the generic failure message. A non-numeric state throws
                    // NumberFormatException. The status variable is reused to hold the string
                    // resource id.
                    int status = Integer.valueOf(acctState);
                    switch (status) {
                        case 0:
                            status = R.string.account_disable;
                            break;
                        case 1:
                            loginFragment.submitRegistration();
                            return;
                        case 2:
                            status = R.string.account_lock;
                            break;
                        default:
                            status = R.string.register_fail;
                            break;
                    }

                    ((MainActivity) getActivity()).dismissProgressDialog();
                    DialogUtils.showAlert(getActivity(), R.string.registeration, status, false, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginFragment.cancelLayout.performClick();
                        }


                    });
                } else {
                    // The typed account and password are kept as TEMP_ values before the failure
                    // is reported.
                    PreferenceUtils.putPreference(getActivity(), "TEMP_USERNAME", accountView.getText().toString());
                    PreferenceUtils.putPreference(getActivity(), "TEMP_PASSWORD", passwordView.getText().toString());
                    ((MainActivity) getActivity()).dismissProgressDialog();
                    DialogUtils.showAlert(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_fail), reMsg), false, null);
                }
            }
        }

        @Override
        public void onMetersQueried(String checkResultCode, String reMsg, String reData, String caseMeterData, String meter, String meterTypes, String meterExIds, String meterIds, String gatewayIds)
        {

            // With the flag set, this reply answers sendLoginRequest. On success the user is
            // marked as logged in, both in the preferences and in loginState, upload is enabled
            // and the meter service resumes. On failure the user is logged out.
            if (awaitingLoginResult) {
                awaitingLoginResult = false;
                if (checkResultCode.equals("00")) {
                    loginButton.setText(R.string.logout);
                    PreferenceUtils.putPreference(getActivity(), "LOGIN_STATUS", true);
                    PreferenceUtils.putPreference(getActivity(), "LOGIN_CONFIRMED", true);
                    loginState = YesNoFlag.YES.getFlagValue();
                    uploadButton.setClickable(true);
                    uploadButton.setEnabled(true);

                    updateRegisterVisibility();
                    ((MainActivity)getActivity()).resumeMeterService();
                } else {
                    logout();
                    DialogUtils.showAlert(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_fail), reMsg), false, null);
                }
            }
            else {
                if (checkResultCode.equals("00"))
                {
                    // Without the flag, the reply answers LoginFragment's meter query. The stored
                    // meter mappings for the temporary account are replaced with the returned
                    // lists, and the meter chosen in the dialog is looked up among them.
                    String userAcc = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
                    String tempMeter = PreferenceUtils.getPreference(getActivity(), "TEMP_METER", "").toString();
                    // meterIds and meterExIds are parallel comma-separated lists, and index i of
                    // one pairs with index i of the other; for example "A,B" with "7,9" maps A to
                    // 7 and B to 9. split never returns an empty array here, so an empty meterIds
                    // still removes the old mappings, and the emptiness check below stops anything
                    // from being added.
                    String[] sn = meterIds.split(",");
                    String[] exIds = meterExIds.split(",");
                    boolean found = false;
                    if (sn.length > 0) {

                        ((MainActivity)getActivity()).removeUserMeters(userAcc);

                        if (!TextUtils.isEmpty(meterIds)) {
                            for (int i = 0; i < sn.length; i++) {
                                ((MainActivity) getActivity()).addMeterMapping(userAcc, sn[i], exIds[i]);
                                if (tempMeter.length() > 0 && !found)
                                {
                                    found = sn[i].equals(tempMeter)? true: false;
                                }
                            }
                        }
                    }
                    // If a meter was chosen in the dialog but is not among the returned ids,
                    // loginFragment.login is called. Otherwise the mapping is reported as
                    // complete, and OK closes the dialog and shows the account as logged in.
                    if (!found && tempMeter.length() > 0) {
                        loginFragment.login();
                        PreferenceUtils.putPreference(getActivity(), "USERNAME", userAcc);
                    }
                    else {
                        PreferenceUtils.putPreference(getActivity(), "USERNAME", userAcc);

                        ((MainActivity) getActivity()).dismissProgressDialog();
                        DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.register_map_success, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loginFragment.cancelLayout.performClick();
                                applyAccountState(true);
                            }
                        });
                    }
                } else
                {
                    PreferenceUtils.putPreference(getActivity(), "TEMP_USERNAME", accountView.getText().toString());
                    PreferenceUtils.putPreference(getActivity(), "TEMP_PASSWORD", passwordView.getText().toString());
                    ((MainActivity)getActivity()).dismissProgressDialog();
                    DialogUtils.showAlert(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_fail), reMsg), false, null);
                }
            }
        }

        @Override
        public void onTimeout()
        {
            ((MainActivity)getActivity()).dismissProgressDialog();
            DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.upload_message_connection_timeout, false, null);
        }

        @Override
        public void onErrorCode(int err)
        {
            ((MainActivity)getActivity()).dismissProgressDialog();
            // Codes 4001 to 4012 index the forget_err string array, so 4001 shows entry 0 and 4012
            // shows entry 11. Any other code leaves the description empty and shows no alert,
            // although the progress dialog has already been closed.
            String errDesc = "";
            String[] errors = getResources().getStringArray(R.array.forget_err);
            if (err >= 4001 && err <= 4012)
            {
                errDesc = errors[err - 4001];
            }
            if (!TextUtils.isEmpty(errDesc))
            {
                DialogUtils.showAlert(getActivity(), R.string.registeration, errDesc, false, null);
            }
        }

        @Override
        public void onFailure()
        {
            // A failure is reported exactly like a timeout.
            onTimeout();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onPasswordSent(String code, String reMsg) {
            ((MainActivity)getActivity()).dismissProgressDialog();
            if (code.equals("00")) {
                // On success, the forgot-password dialog found under ForgetPassFragment.TAG is
                // closed before the confirmation appears.
                DialogUtils.dismissDialog(getParentFragmentManager(), ForgetPassFragment.TAG);
                DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.forget_pass_sent, false, null);
            } else {
                DialogUtils.showAlert(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.forget_pass_fail), reMsg), false, null);
            }
        }
    };

    /**
     * Runs when the user leaves the editable wheel with the back key. uploadClickListener and
     * hasUnsavedChanges also call it directly while the wheel still has focus, so a typed URL is
     * staged before it is checked. It stages the text as a custom URL, derives a site name when
     * the text matches a known name or gateway URL, and turns auto upload off when the text is
     * empty.
     */
    private AEditText.ImeBackListener urlEditListener = new AEditText.ImeBackListener() {

        @Override
        public void onImeBack(AEditText editable, String value) {
            // Dropping focus here means later isFocused checks in the upload and change-detection
            // paths will not run this listener a second time.
            editable.setFocusable(false);
            editable.setFocusableInTouchMode(false);

            DialogUtils.hideKeyboard(getActivity(), editable, 4);
            String userInput = editable.getText().toString();
            pendingSettings.put("TELEHEALTH_URL", userInput);
            pendingSettings.put("IS_CUSTOM_TELEHEALTH_URL", "1");
            String siteName = findKnownSiteName(userInput);
            if (TextUtils.isEmpty(siteName)) {
                siteName = siteNameForUrl(userInput);
            }
            pendingSettings.put("TELEHEALTH_SITE_NAME", siteName);

            if (userInput.length() > 0) {
                autoUploadView.setClickable(true);
            }
            else {
                // An empty URL turns auto upload off in the staged settings and in the toggle's
                // tag and text, so the saved state and the displayed state agree.
                pendingSettings.put("AUTO_UPLOAD", "0");
                autoUploadView.setTag("0");
                autoUploadView.setText(R.string.off);
            }
            PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_URL", userInput);
            PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", siteName);
            updateRegisterVisibility();
            applyPresetCredentials();
            int visibility = registerButton.getVisibility();
            uploadButton.setClickable(true);
            uploadButton.setEnabled(true);
        }

    };

    /**
     * The toggle keeps its state in the view tag as "1" or "0". Each click flips the tag and
     * stages the new value; hasUnsavedChanges reads the tag again later, so the tag is the source
     * of truth.
     */
    private View.OnClickListener autoUploadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.auto_upload:
                    String tag = v.getTag().toString();
                    if (tag.equals("1")) {
                        v.setTag("0");
                        ((TextView)v).setText(R.string.off);
                    }
                    else {
                        v.setTag("1");
                        ((TextView)v).setText(R.string.on);
                    }
                    pendingSettings.put("AUTO_UPLOAD", v.getTag().toString());
                    break;
            }
        }
    };
    /**
     * Needs a network connection. When edits are unsaved, the prompt opens with saved set to true:
     * answering Yes saves and then opens the login dialog, while No closes the prompt without
     * opening it. With no unsaved edits the dialog opens directly.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                // Network is not available, so display an error dialog
                DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.connet_to_internet, false, null);
            }
            else {
                boolean dirty = hasUnsavedChanges();
                if (dirty) {
                    showSaveChangesDialog(NavigationOrigin.Register, getString(R.string.saveandleave), null, true);
                } else {
                    openLoginFragment();
                }
            }
        }
    };

    /**
     * Switches between logout and performLogin according to loginState, then refreshes which
     * account controls are visible.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (loginState != 0) {
                logout();
            }
            else {
                performLogin();
            }
            updateRegisterVisibility();
        }
    };

    /**
     * Set to true by sendLoginRequest and sendRegisterRequest just before sending, and cleared by
     * the reply handlers. A reply that arrives while the flag is false is handled as an answer to
     * a LoginFragment request.
     */
    private boolean awaitingLoginResult = false;

    /**
     * Saves the settings, then runs the checks in order: network, non-empty URL, at least one
     * waiting record, URL format. The first failing check picks the message. With no message,
     * UploadActivity starts; otherwise a message dialog appears under the settings fragment and
     * the last upload time is reset.
     */
    private View.OnClickListener uploadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String telehealthUrl = (String) PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_SITE_NAME", "");
            String uploadMessage = "";
            // Sync setting first, then announce invalid message.
            if (telehealthWheel.isFocused()) {
                urlEditListener.onImeBack(telehealthWheel, telehealthWheel.getText().toString());
            }
            // This must run before saveSettings, because saveSettings takes a new snapshot and
            // replaces the saved URL that this method compares against.
            resetUploadTimeIfSiteChanged();
            saveSettings();
            UploadStatus status = UploadStatus.NoError;
            if(!NetworkUtils.isNetworkAvailable(getActivity())) {
                status = UploadStatus.NoInternet;

            }else
            {
                // Check current URL.
                String telehealthURL = pendingSettings.get("TELEHEALTH_URL");
                // loadSettings always stores a non-null URL, so trim has a value to work on. The
                // empty check comes before the record query, so an empty URL is reported even when
                // there are no records.
                if (TextUtils.isEmpty(telehealthURL.trim())) {
                    status = UploadStatus.UnknownURL;
                }
                else {
                    // Check there are records to upload, then check the URL format.
                    boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
                    List<?> uploadRecords = uploadRecordStore.queryJoinedWithProfile(isDemo);
                    if (uploadRecords.size() == 0)
                    {
                        status = UploadStatus.NoUploadRecord;
                    }
                    else {
                        // The URL format is only checked once records are known to exist, so an
                        // invalid URL with nothing to upload reports the missing records instead.
                        if(!isValidUrl(telehealthURL))
                        {
                            status = UploadStatus.InvalidURL;
                        }
                    }
                }
            }

            switch(status)
            {
                case NoError:
                    break;
                case NoInternet:
                    uploadMessage =  getActivity().getString(R.string.connet_to_internet);

                    break;
                case InvalidURL:
                    uploadMessage =  getActivity().getString(R.string.upload_message_url_error);
                    break;
                case UnknownURL:
                    uploadMessage =  getActivity().getString(R.string.upload_message_url_is_empty);
                    break;
                case NoUploadRecord:
                    uploadMessage =  getString(R.string.upload_message_no_record_to_upload);
                    break;
                default:
                    break;
            }

            if (TextUtils.isEmpty(uploadMessage)) {
                // Start the upload activity.
                Intent intent = new Intent(getActivity(), UploadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                getActivity().startActivity(intent);
            }
            else {
                // Post results in a alert dialog fragment
                Fragment parent = getActivity().getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
                if (parent != null) {
                    Fragment child = parent.getChildFragmentManager().findFragmentByTag("SettingFragment");
                    if (child != null) {
                        FragmentManager manager = child.getParentFragmentManager();
                        MessageDialogFragment dialog = MessageDialogFragment.newInstance(uploadMessage);
                        dialog.show(manager, "FRAGMENT_ALERT_DIALOG");

                        // Reset upload time when a message dialog is shown.
                        PreferenceUtils.putPreference(getActivity(), "LAST_UPLOAD_TIME", (long)0);
                    }
                }
            }
        }
    };

    /**
     * Null or empty input fails at once. Otherwise matches() requires the whole string, not just
     * part of it, to fit Android's Patterns.WEB_URL.
     */
    public static boolean isValidUrl(String url)
    {
        if (url == null || url.length() == 0) {
            return false;
        }
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            return false;
        }
        return true;
    }

    /**
     * An alert with the data upload title and a single OK button that only closes it. The message
     * travels in the argument bundle, which the framework keeps when it recreates the fragment;
     * onCreate reads it back before onCreateDialog builds the dialog.
     */
    public static class MessageDialogFragment extends DialogFragment
    {
        private String message;

        public static MessageDialogFragment newInstance(String message)
        {
            MessageDialogFragment fragment = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("MESSAGE", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.data_upload).setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
            return builder.create();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            message = args.getString("MESSAGE");
        }
    }

    /**
     * The back button and the title both go through confirmLeave with origin Back, so either one
     * can trigger the save prompt.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            confirmLeave(NavigationOrigin.Back, null);
        }
    };

    /**
     * Shows the result of a completed registration. MainActivity saves it, and the temporary
     * account and password are displayed. When loggedIn is true, the button becomes logout and
     * LOGIN_STATUS is set. The meter line is refreshed from the temporary username in both cases.
     */
    private void applyAccountState(boolean loggedIn)
    {
        ((MainActivity)getActivity()).saveRegistration(loggedIn);
        String account = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
        String password = PreferenceUtils.getPreference(getActivity(), "TEMP_PASSWORD", "").toString();
        accountLayout.setVisibility(View.VISIBLE);
        emailView.setVisibility(View.GONE);
        accountView.setText(account);
        passwordView.setText(password);
        if (loggedIn)
        {
            loginButton.setText(R.string.logout);
            loginState = YesNoFlag.YES.getFlagValue();
            PreferenceUtils.putPreference(getActivity(), "LOGIN_STATUS", true);
        }
        updateMeterLabel();
    }

    /**
     * Commits the staged settings to preferences. A changed URL or site name resets
     * LAST_UPLOAD_TIME to zero and writes the new value; unchanged values are not rewritten. Auto
     * upload and the custom flag are written as booleans that are true only for "1". All four keys
     * must exist in both maps, or toString throws NullPointerException. A final snapshot makes
     * later comparisons start from what was just saved.
     */
    private void saveSettings()
    {
        String pendingUrl = pendingSettings.get("TELEHEALTH_URL").toString();
        String savedUrl = savedSettings.get("TELEHEALTH_URL").toString();
        Long zero = 0L;
        if (!pendingUrl.equals(savedUrl))
        {
            PreferenceUtils.putPreference(getActivity(), "LAST_UPLOAD_TIME", zero);
            PreferenceUtils.putPreference(getActivity(), "TELEHEALTH_URL", pendingSettings.get("TELEHEALTH_URL").toString());
        }
        if (!pendingSettings.get("TELEHEALTH_SITE_NAME").toString().equals(savedSettings.get("TELEHEALTH_SITE_NAME").toString()))
        {
            PreferenceUtils.putPreference(getActivity(), "LAST_UPLOAD_TIME", zero);
            PreferenceUtils.putPreference(getActivity(), "TELEHEALTH_SITE_NAME", pendingSettings.get("TELEHEALTH_SITE_NAME").toString());
        }
        PreferenceUtils.putPreference(getActivity(), "AUTO_UPLOAD", pendingSettings.get("AUTO_UPLOAD") == "1");
        PreferenceUtils.putPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", pendingSettings.get("IS_CUSTOM_TELEHEALTH_URL").toString() == "1");
        snapshotSettings();
    }

    /**
     * Builds the repository, importer and record store on the shared writable database, using the
     * DEMO_MODE flag as it is read now. The flag is not read again for these objects afterwards.
     */
    private void initServices()
    {

        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());

        this.dbHelper = DatabaseHelper.getInstance(getActivity());
        this.database = dbHelper.getWritableDatabase();
        this.siteRepository = DemoDataManager.getInstance(database, isDemo);

        this.uploader = new RecordImporter(database, isDemo, getActivity());
        this.uploadRecordStore = new MedicalRecordDao(database);
    }

    /**
     * Must run after bindViews, because it attaches the fragment's listeners to the views that
     * bindViews looked up.
     */
    private void bindClickListeners() {
        this.backButton.setOnClickListener(backClickListener);
        this.titleView.setOnClickListener(backClickListener);
        this.telehealthWheel.setOnResultListener(urlSelectListener);
        this.telehealthWheel.setOnEditTextImeBackListener(urlEditListener);
        this.uploadButton.setOnClickListener(uploadClickListener);
        this.autoUploadView.setOnClickListener(autoUploadClickListener);
        this.registerButton.setOnClickListener(registerClickListener);
        this.loginButton.setOnClickListener(loginClickListener);
    }

    /**
     * Shows the save prompt, replacing any prompt already open, and sets tabSwitching until it is
     * answered. Yes saves, leaves towards origin, records that the user saved, and opens the login
     * dialog when saved is true. No leaves without saving; when saved is false it first takes a
     * snapshot so the discarded edits stop counting as changes. Cancel only clears tabSwitching.
     */
    private void showSaveChangesDialog(final NavigationOrigin origin, String message, final Object param, final boolean saved)
    {
        if (activeDialog != null)
        {
            activeDialog.dismiss();
        }
        activeDialog = DialogUtils.showSaveDialog(getActivity(), new View.OnClickListener()
        {

            public void onClick(View v)
            {
                activeDialog.dismiss();
                switch (v.getId())
                {
                    case R.id.btn_yes:
                        saveSettings();
                        snapshotSettings();
                        handleLeaveAction(origin, R.string.yes, param);
                        tabSwitching = false;
                        // Once this preference is true, restoreDefaultSite stops replacing the
                        // site with the country default on later loads.
                        PreferenceUtils.putPreference(getActivity(), "TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED", true);
                        if (saved)
                        {
                            openLoginFragment();
                        }
                        break;
                    case R.id.btn_no:
                        if(!saved)
                        {
                            snapshotSettings();
                        }
                        // The No case falls through into the cancel case, so tabSwitching is
                        // cleared for it too.
                        handleLeaveAction(origin, R.string.no, param);
                    case R.id.btn_cancel:
                        tabSwitching = false;
                        break;
                }
            }
        });
        this.tabSwitching = true;
    }

    /**
     * Copies the staged URL and site name into the TEMP_ keys that LoginFragment's callbacks read,
     * then shows the dialog with cancelOnResume set. Does nothing while a dialog is already open.
     */
    private void openLoginFragment()
    {
        if (loginFragment == null)
        {
            PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_URL", pendingSettings.get("TELEHEALTH_URL"));
            PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", pendingSettings.get("TELEHEALTH_SITE_NAME"));
            loginFragment = LoginFragment.newInstance(loginFragmentListener, telehealthClient);
            loginFragment.cancelOnResume = true;
            loginFragment.show(getParentFragmentManager(), LoginFragment.TAG);
        }
    }

    /**
     * Zero means nothing has been uploaded since the last reset. Any other value is read as epoch
     * milliseconds and shown after the last_upload_time label, formatted for the device locale.
     */
    private void showLastUploadTime()
    {
        long lastUploadTime = Long.valueOf(PreferenceUtils.getPreference(getActivity(), "LAST_UPLOAD_TIME", 0L).toString());
        Calendar cal = Calendar.getInstance();
        if (lastUploadTime != 0L)
        {
            cal.setTimeInMillis(lastUploadTime);
            uploadStatusView.setText((new StringBuilder(String.valueOf(getActivity().getResources().getString(R.string.last_upload_time))))
                    .append(" ")
                    .append(DateFormatUtils.formatDate(getActivity(), getActivity().getResources().getConfiguration().locale, cal.getTime(), true, false)).toString());
        }
        else
        {
            uploadStatusView.setText(getActivity().getResources().getString(R.string.no_upload_records));
        }
    }

    /**
     * Looks up the label of the saved URL in telehealthSites and compares it, ignoring case, with
     * the wheel text. If the saved URL has no label or the labels differ, a nonzero
     * LAST_UPLOAD_TIME is reset. For example, a saved custom URL that matches no site value gets
     * no label, so any stored time is cleared.
     */
    private void resetUploadTimeIfSiteChanged()
    {
        String saved = savedSettings.get("TELEHEALTH_URL");
        String selected = telehealthWheel.getText().toString();
        long lastUploadTime = Long.valueOf(PreferenceUtils.getPreference(getActivity(), "LAST_UPLOAD_TIME", 0L).toString());

        String savedSiteName = "";
        for(ChoiceItem item: telehealthSites)
        {
            if(saved.equalsIgnoreCase(item.getValue()))
            {
                savedSiteName = item.getLabel();
                break;
            }
        }
        if((savedSiteName.length() == 0 || !savedSiteName.equalsIgnoreCase(selected)) && lastUploadTime != 0L)
        {
            PreferenceUtils.putPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
        }
    }

    /**
     * Back and TabTouch pop the settings back stack. Tab pops it as well and switches to the tab
     * named by param, which must not be null; tabSwitching stays true during the switch. An answer
     * equal to cancel returns to the settings tab instead. Other origins, such as Register, do
     * nothing.
     */
    private void handleLeaveAction(NavigationOrigin origin, int answer, Object param)
    {
        switch (origin) {
            case Back:
            case TabTouch:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                TabHost tabHost = ((MainActivity)getActivity()).getTabHost();
                if (tabHost != null)
                {
                    if (answer == R.string.cancel)
                    {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    }
                    else
                    {
                        tabSwitching = true;
                        getParentFragment().getChildFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(param.toString());
                        tabSwitching = false;
                    }
                }
                break;
        }
    }

    /**
     * Builds a new map instead of refilling the old one, so savedSettings never shares an instance
     * with pendingSettings. A null pendingSettings makes savedSettings null as well.
     */
    private void snapshotSettings()
    {
        if(pendingSettings != null)
        {
            savedSettings = new HashMap<String, String>();
            savedSettings.put("TELEHEALTH_URL", pendingSettings.get("TELEHEALTH_URL"));
            savedSettings.put("TELEHEALTH_SITE_NAME", pendingSettings.get("TELEHEALTH_SITE_NAME"));
            savedSettings.put("AUTO_UPLOAD", pendingSettings.get("AUTO_UPLOAD"));
            savedSettings.put("IS_CUSTOM_TELEHEALTH_URL", pendingSettings.get("IS_CUSTOM_TELEHEALTH_URL"));
        }
        else
        {
            savedSettings = null;
        }
    }

    /**
     * Hides every account control, then shows them again only when the wheel text equals the US or
     * Demo preset label, ignoring case. For those two sites, a stored login also makes auto upload
     * and upload clickable.
     */
    private void updateRegisterVisibility()
    {
        registerButton.setVisibility(View.GONE);
        registerHintView.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        telehealthWheel.getText().toString();

        if (telehealthWheel.getText().toString().toLowerCase(Locale.US)
                .equals("HealthSite US".toLowerCase(Locale.US)) ||
                telehealthWheel.getText().toString().toLowerCase(Locale.US)
                        .equals("HealthSite Demo".toLowerCase(Locale.US))) {
            registerButton.setVisibility(View.VISIBLE);
            registerHintView.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);

            boolean isLogined = (boolean)PreferenceUtils.getPreference(getActivity(), "LOGIN_STATUS", false);
            if (isLogined) {
                autoUploadView.setClickable(true);
                uploadButton.setClickable(true);
            }
        }
    }
    private void bindViews(View root)
    {
        backButton = (ImageButton)root.findViewById(R.id.btn_back);
        titleView = (TextView)root.findViewById(R.id.tv_title);
        telehealthWheel = (TeleHealthWheelButton)root.findViewById(R.id.list_telehealth_url);
        autoUploadView = (TextView)root.findViewById(R.id.auto_upload);
        uploadButton = (Button)root.findViewById(R.id.btn_upload);
        uploadStatusView = (TextView)root.findViewById(R.id.tv_upload_status);
        registerButton = (Button)root.findViewById(R.id.btn_register);
        registerHintView = (TextView)root.findViewById(R.id.textview_register);
        accountLayout = (LinearLayout)root.findViewById(R.id.ll_acount);
        accountView = (TextView)root.findViewById(R.id.tv_account);
        passwordView = (TextView)root.findViewById(R.id.tv_password);
        emailView = (TextView)root.findViewById(R.id.tv_email);
        meterView = (TextView)root.findViewById(R.id.tv_meter);
        loginButton = (Button)root.findViewById(R.id.btn_login);
        // Underlines the register button's text through its paint flags.
        registerButton.setPaintFlags(registerButton.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Maps the locale's country code to a preset site label and returns that label's index in
     * telehealthSites. Unknown countries and labels missing from the list both give index 1, so
     * callers rely on the list having at least two entries.
     */
    private int countrySiteIndex()
    {
        String siteLabel = "";
        String country = getResources().getConfiguration().locale.getCountry();

        if (country.equals("US")) {
            siteLabel = "HealthSite US";
        }
        else if (country.equals("TW")) {
            siteLabel = "HealthSite Taiwan";
        }
        else if (country.equals("ZA")) {
            siteLabel = "HealthSite ZA";
        }
        else if (country.equals("HK")) {
            siteLabel = "HealthSite Hong Kong";
        }
        else if (country.equals("AE")) {
            siteLabel = "HealthSite UAE";
        }
        else if (country.equals("SA")) {
            siteLabel = "HealthSite KSA";
        }
        else if (country.equals("CA")) {
            siteLabel = "HealthSite Canada";
        }
        else {
            return 1;
        }
        return indexOfSite(siteLabel);
    }

    /**
     * Labels are compared exactly, including case. When no label matches, the result is 1, the
     * same fallback countrySiteIndex uses for unknown countries.
     */
    private int indexOfSite(String label)
    {
        for(int i = 0; i < telehealthSites.size(); i++)
        {
            if(telehealthSites.get(i).getLabel().equals(label))
            {
                return i;
            }
        }
        return 1;
    }

    /**
     * HealthDbSchema.gatewayUrls and regionNames are parallel arrays: the URL at index i has the
     * name regionNames[i]. Matching ignores case, and empty input or no match returns an empty
     * string.
     */
    private String siteNameForUrl(String site) {
        if (!TextUtils.isEmpty(site)) {
            for (int i = 0; i < HealthDbSchema.gatewayUrls.length; i++) {
                if (site.equalsIgnoreCase(HealthDbSchema.gatewayUrls[i])) {
                    return HealthDbSchema.regionNames[i];
                }
            }
        }
        return "";
    }

    /**
     * Returns the name as spelled in regionNames when the input matches it ignoring case, so
     * stored names are spelled the same way. Returns an empty string otherwise.
     */
    private String findKnownSiteName(String input) {
        if (!TextUtils.isEmpty(input)) {
            for (int i = 0; i < HealthDbSchema.regionNames.length; i++) {
                if (input.equalsIgnoreCase(HealthDbSchema.regionNames[i])) {
                    return HealthDbSchema.regionNames[i];
                }
            }
        }
        return "";
    }

    /**
     * Until the user has saved or uploaded once, every load replaces the site with the country
     * default from countrySiteIndex. The default is written to pendingSettings, to the wheel, and
     * to both the TEMP_ and permanent preferences.
     */
    private void restoreDefaultSite()
    {
        if(!(boolean)PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED", false))
        {
            int index = countrySiteIndex();
            pendingSettings.put("TELEHEALTH_URL", telehealthSites.get(index).getValue());
            pendingSettings.put("TELEHEALTH_SITE_NAME", telehealthSites.get(index).getLabel());
            telehealthWheel.setText(telehealthSites.get(index).getLabel());

            PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", telehealthSites.get(index).getLabel());
            PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_URL", telehealthSites.get(index).getValue());

            PreferenceUtils.putPreference(getActivity(), "TELEHEALTH_SITE_NAME", telehealthSites.get(index).getLabel());
            PreferenceUtils.putPreference(getActivity(), "TELEHEALTH_URL", telehealthSites.get(index).getValue());
        }
    }

    /**
     * Checks the label against three preset labels, ignoring case. label must not be null.
     */
    private boolean isPresetSite(String label) {
        return label.toLowerCase().equals("HealthSite US".toLowerCase()) ||
                label.toLowerCase().equals("HealthSite Suisse".toLowerCase()) ||
                label.toLowerCase().equals("HealthSite Demo".toLowerCase());
    }

    /**
     * The meter line is built from the TEMP_ username, not USERNAME. An empty summary from
     * MainActivity hides the line and clears it.
     */
    private void updateMeterLabel()
    {
        String userAcc = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
        String meterStat = ((MainActivity)getActivity()).getMeterSummary(userAcc);
        if (meterStat.length() > 0)
        {
            meterView.setText(meterStat);
            meterView.setVisibility(View.VISIBLE);
        }
        else
        {
            meterView.setVisibility(View.GONE);
            meterView.setText("");
        }
    }

    /**
     * Rebuilds pendingSettings from preferences and fills the views. A custom URL that equals a
     * known site's value becomes that site again, with the custom flag cleared. A non-custom
     * setting with no site name is labelled from its URL, or, if there is no URL either, set to
     * the first site and saved. restoreDefaultSite can then override all of this. Finally the
     * account area is filled when both a username and LOGIN_STATUS are stored.
     */
    private void loadSettings() {

        pendingSettings = new HashMap<String, String>();
        String telehealthSiteURL = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String telehealthSite = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_SITE_NAME", "").toString();

        boolean isCustomURL = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(),
                "IS_CUSTOM_TELEHEALTH_URL", false).toString());
        boolean autorUpload = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(),
                "AUTO_UPLOAD", false).toString());
        pendingSettings.put("TELEHEALTH_URL", telehealthSiteURL);
        pendingSettings.put("TELEHEALTH_SITE_NAME", telehealthSite);
        pendingSettings.put("IS_CUSTOM_TELEHEALTH_URL", isCustomURL ? "1" : "0");
        pendingSettings.put("AUTO_UPLOAD", autorUpload ? "1" : "0");
        // The tag must be set here, because the toggle click listener and hasUnsavedChanges both
        // read it.
        autoUploadView.setTag(autorUpload ? "1" : "0");
        autoUploadView.setText(autorUpload ? R.string.on : R.string.off);
        if (isCustomURL)
        {
            if (!TextUtils.isEmpty(telehealthSiteURL)) {
                telehealthWheel.setText(telehealthSiteURL);
            }
            // For example, a stored custom URL equal to a site's value, ignoring case, shows that
            // site's label and is staged as a list choice, and the preference is updated to match.
            for (ChoiceItem item : telehealthSites) {
                if (telehealthSiteURL.toLowerCase(Locale.US)
                        .equals(item.getValue().toLowerCase(Locale.US)))
                {
                    telehealthWheel.setText(item.getLabel());
                    pendingSettings.put("TELEHEALTH_URL", telehealthSiteURL);
                    pendingSettings.put("TELEHEALTH_SITE_NAME", item.getLabel());
                    pendingSettings.put("IS_CUSTOM_TELEHEALTH_URL", "0");
                    PreferenceUtils.putPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", false);
                    break;
                }
            }
        }
        else
        {
            if(TextUtils.isEmpty(telehealthSite))
            {
                if(!TextUtils.isEmpty(telehealthSiteURL))
                {
                    for (ChoiceItem item : telehealthSites) {
                        if (telehealthSiteURL.toLowerCase(Locale.US)
                                .equals(item.getValue().toLowerCase(Locale.US))) {
                            telehealthWheel.setText(item.getLabel());
                            break;
                        }
                    }
                }
                else
                {
                    // The first site is used here, unlike the index-1 fallback used by
                    // countrySiteIndex.
                    pendingSettings.put("TELEHEALTH_URL", telehealthSites.get(0).getValue());
                    pendingSettings.put("TELEHEALTH_SITE_NAME", telehealthSites.get(0).getLabel());

                    PreferenceUtils.putPreference(getActivity(), "TELEHEALTH_URL",
                            pendingSettings.get("TELEHEALTH_URL"));
                    PreferenceUtils.putPreference(getActivity(), "TELEHEALTH_SITE_NAME",
                            pendingSettings.get("TELEHEALTH_SITE_NAME"));
                    telehealthWheel.setText(telehealthSites.get(0).getLabel());
                }
            }
            else
            {
                telehealthWheel.setText(telehealthSite);
            }
        }

        // Runs after the stored values are applied, so the country default wins until the user has
        // saved once.
        restoreDefaultSite();

        autoUploadView.setClickable(telehealthWheel.getText().length() > 0);


        String user = PreferenceUtils.getPreference(getActivity(), "USERNAME", "").toString();
        String email = PreferenceUtils.getPreference(getActivity(), "EMAIL", "").toString();
        String pwd = PreferenceUtils.getPreference(getActivity(), "PASSWORD", "").toString();

        boolean isLogined = (boolean)PreferenceUtils.getPreference(getActivity(), "LOGIN_STATUS", false);

        meterView.setVisibility(View.GONE);
        // The logged-in view needs both a stored username and LOGIN_STATUS. The password view is
        // then hidden, although its text is still set.
        if(!TextUtils.isEmpty(user) && isLogined)
        {
            loginState = YesNoFlag.YES.getFlagValue();
            emailView.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);
            accountView.setText(user);
            passwordView.setText(pwd);
            emailView.setText(email);

            updateMeterLabel();

            loginButton.setText(R.string.logout);
            passwordView.setVisibility(View.INVISIBLE);
        }
        else
        {
            loginState = YesNoFlag.Not.getFlagValue();
            accountLayout.setVisibility(View.VISIBLE);
            accountView.setText("");
            passwordView.setText("");
            emailView.setText("");
            meterView.setText("");
            loginButton.setText(R.string.login);
        }

        // Register visibility at this point still comes from the layout or an earlier refresh,
        // because updateRegisterVisibility runs only further below.
        if (registerButton.getVisibility() == View.VISIBLE) {
            ((MainActivity)getActivity()).refreshSiteState();
        }
        uploadButton.setClickable(true);
        uploadButton.setEnabled(true);

        updateRegisterVisibility();
        applyPresetCredentials();
    }

    public static UploadServiceFragment newInstance()
    {
        return new UploadServiceFragment();
    }

    /**
     * For the three preset sites, matched by exact label, and for any wheel text that contains the
     * demo site's fixed address, stores the group and API credentials and the service id that
     * sendLoginRequest and sendRegisterRequest read. Any other site leaves the previously stored
     * credentials as they are.
     */
    private void applyPresetCredentials() {
        String siteText = telehealthWheel.getText().toString();
        if (telehealthWheel.getText().toString().equals("HealthSite US")) {
            // Save preset APIAccount and APIPassword
            PreferenceUtils.putPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "GROUP_ACCOUNT_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_PASSWORD_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ACCOUNT_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_PASSWORD_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_PSAID_REGISTERED", "E01");
        }
        if (telehealthWheel.getText().toString().equals("HealthSite Demo") ||
            siteText.contains("http://203.0.113.23/demosite")) {
            // Save preset APIAccount and APIPassword
            PreferenceUtils.putPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "GROUP_ACCOUNT_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_PASSWORD_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ACCOUNT_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_PASSWORD_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_PSAID_REGISTERED", "E01");
        }
        if (telehealthWheel.getText().toString().equals("HealthSite Suisse")) {
            // Save preset APIAccount and APIPassword
            PreferenceUtils.putPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "GROUP_ACCOUNT_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_PASSWORD_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ACCOUNT_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_PASSWORD_PLACEHOLDER");
            PreferenceUtils.putPreference(getActivity(), "AP_PSAID_REGISTERED", "E01");
        }
    }

    /**
     * Creates the client on the first resume. The TEMP_ URL and site name are filled from the
     * saved values only when no temporary URL exists yet, so an unsaved choice survives a pause.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        showLastUploadTime();
        if(telehealthClient == null)
        {
            telehealthClient = new InterchangeClient(getActivity(), registerListener);
        }
        String url = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String tempUrl = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
        String tempSiteName = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_SITE_NAME", "").toString();
        // Initialize temp URL and site name.
        if (TextUtils.isEmpty(tempUrl) && !TextUtils.isEmpty(url)) {
            PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_URL", url);
            PreferenceUtils.putPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", tempSiteName);
        }
    }



    /**
     * Closes the wheel's picker dialog. The save prompt is closed only while
     * ImportActivity.isRunning is set.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        telehealthWheel.dismissDialog();
        if(ImportActivity.isRunning && activeDialog != null)
        {
            activeDialog.dismiss();
        }
    }

    /**
     * initServices runs here, so the repository exists before onCreateView asks it for the site
     * list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initServices();
    }

    /**
     * The steps run in a fixed order: bind views, attach listeners, normalise the stored URL, load
     * the sites, load the settings, then take the snapshot, so the screen starts with no unsaved
     * changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.upload_service, container, false);
        bindViews(root);
        bindClickListeners();

        String url = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        // If the stored URL has the same host and path as a known gateway URL but a different
        // protocol, it is replaced by the known one; for example, a stored http address whose host
        // and path match an https gateway switches to the https form. Ports and queries are not
        // compared. A malformed URL, stored or known, stops the search without changing anything.
        if (!TextUtils.isEmpty(url)) {
            // Switch to the known gateway URL that differs only in protocol.
            try {
                URL first = new URL(url);
                String firstProtocol = first.getProtocol();
                String firstHost = first.getHost() + first.getPath();
                for (String item: HealthDbSchema.gatewayUrls) {
                    URL second = new URL(item);
                    String secondProtocol = second.getProtocol();
                    String secondHost = second.getHost() + second.getPath();
                    if (firstHost.equals(secondHost) && !firstProtocol.equals(secondProtocol)){
                        PreferenceUtils.putPreference(getActivity(), "TELEHEALTH_URL", item);
                        break;
                    }
                }
            } catch (MalformedURLException e) {

            }
        }
        this.telehealthSites = this.siteRepository.loadStates(getActivity());
        loadSettings();

        snapshotSettings();
        return root;
    }

    /**
     * First brings the staged edits up to date: a still-focused wheel is committed through
     * urlEditListener, a custom URL takes the current wheel text, and auto upload takes the
     * toggle's tag. Then the URL and site name are compared by content. Auto upload and the custom
     * flag are compared by reference, which behaves like a content comparison here because each
     * value stored under these keys is the literal "1" or "0".
     */
    public boolean hasUnsavedChanges()
    {
        if (telehealthWheel != null && telehealthWheel.isFocused()) {
            urlEditListener.onImeBack(telehealthWheel, telehealthWheel.getText().toString());
        }
        if (pendingSettings.get("IS_CUSTOM_TELEHEALTH_URL") == "1") {
            if (!pendingSettings.get("TELEHEALTH_URL").equals(telehealthWheel.getText().toString())) {
                pendingSettings.put("TELEHEALTH_URL", telehealthWheel.getText().toString());
            }
        }
        pendingSettings.put("AUTO_UPLOAD", autoUploadView.getTag().toString());
        if(pendingSettings != null)
        {
            if(!TextUtils.equals(savedSettings.get("TELEHEALTH_URL"), pendingSettings.get("TELEHEALTH_URL")))
            {
                return true;
            }
            if(!TextUtils.equals(savedSettings.get("TELEHEALTH_SITE_NAME"), pendingSettings.get("TELEHEALTH_SITE_NAME")))
            {
                return true;
            }
            pendingSettings.put("AUTO_UPLOAD", autoUploadView.getTag().toString());
            if(savedSettings.get("AUTO_UPLOAD") != pendingSettings.get("AUTO_UPLOAD"))
            {
                return true;
            }
            if(savedSettings.get("IS_CUSTOM_TELEHEALTH_URL") != pendingSettings.get("IS_CUSTOM_TELEHEALTH_URL"))
            {
                return true;
            }
        }
        else if(savedSettings != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Public entry point for leaving the screen. If there are unsaved changes the save prompt
     * opens with saved set to false; otherwise it leaves at once as if No had been answered.
     */
    public void confirmLeave(NavigationOrigin origin, Object param)
    {
        boolean dirty = hasUnsavedChanges();
        if(dirty)
        {
            showSaveChangesDialog(origin, getString(R.string.saveandleave), param, false);
        }
        else
        {
            handleLeaveAction(origin, R.string.no, param);
        }
    }

    /**
     * With both fields filled, locks them and compares them with the stored USERNAME and PASSWORD.
     * A match sends a real login; any difference is treated as first use and sends a registration.
     * Empty fields show a fill-in error instead. After a successful registration, onLoginResult
     * stores the pair and calls this method again, which then takes the login branch.
     */
    public void performLogin()
    {
        awaitingLoginResult = false;

        String userAcc = accountView.getText().toString();
        String userPsw = passwordView.getText().toString();
        String account = PreferenceUtils.getPreference(getActivity(), "USERNAME", "").toString();
        String password = PreferenceUtils.getPreference(getActivity(), "PASSWORD", "").toString();
        String telehealthURL = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String tempUrl = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();

        if(!TextUtils.isEmpty(userAcc) && !TextUtils.isEmpty(userPsw))
        {
            accountView.setEnabled(false);
            passwordView.setEnabled(false);
            passwordView.setVisibility(View.INVISIBLE);

            boolean urlOk = telehealthURL.equals(tempUrl);
            if (userAcc.equals(account) && userPsw.equals(password))
            {
                // Do real login process.
                sendLoginRequest(userAcc, userPsw);
            }
            else
            {
                // First time login, do register.
                sendRegisterRequest(userAcc, userPsw);
            }
        }
        else
        {
            DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.callwebservice_fill_field_error, false, null);
        }

    }

    /**
     * Clears the login state in loginState, the views and the preferences, and re-enables the
     * fields and the upload button. It does not contact the server, and the TEMP_ values and meter
     * mappings stay as they are.
     */
    public void logout()
    {
        loginState = YesNoFlag.Not.getFlagValue();
        accountView.setText("");
        passwordView.setText("");
        accountView.setEnabled(true);
        passwordView.setEnabled(true);
        passwordView.setVisibility(View.VISIBLE);
        loginButton.setText(R.string.login);

        PreferenceUtils.putPreference(getActivity(), "LOGIN_STATUS", false);
        PreferenceUtils.putPreference(getActivity(), "USERNAME", "");
        PreferenceUtils.putPreference(getActivity(), "PASSWORD", "");
        uploadButton.setClickable(true);
        uploadButton.setEnabled(true);
    }

    /**
     * Builds a meter query for the account, using the group and API credentials stored by
     * applyPresetCredentials. It sets awaitingLoginResult so that onMetersQueried treats the
     * answer as this screen's login, then sends the query.
     */
    public void sendLoginRequest(String userAcc, String userPsw){
        String PROPERTY_GROUP_ACCOUNT = "GROUP_ACCOUNT_REGISTERED";
        String PROPERTY_GROUP_PASSWORD = "GROUP_PASSWORD_REGISTERED";
        String PROPERTY_AP_ACCOUNT = "AP_ACCOUNT_REGISTERED";
        String PROPERTY_AP_PASSWORD = "AP_PASSWORD_REGISTERED";
        String PROPERTY_AP_PSAID = "AP_PSAID_REGISTERED";
        String gAcc = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_GROUP_ACCOUNT, "");
        String gPsw = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_GROUP_PASSWORD, "");
        String apAcc = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_AP_ACCOUNT, "");
        String apPsw = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_AP_PASSWORD, "");
        String apId = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_AP_PSAID, "");
        LoginRequest req = new LoginRequest(gAcc, gPsw, userAcc);
        ApiRequest apiReq = new ApiRequest(apAcc, apPsw, "Q0004", req.toXml(), false, false);
        awaitingLoginResult = true;
        telehealthClient.queryMeters(apiReq.toXml());
    }

    /**
     * Stops with an alert when there is no network. Otherwise it sends the registration request
     * with the typed account and password and sets awaitingLoginResult, so the reply handler takes
     * this screen's branch.
     */
    public void sendRegisterRequest(String userAcc, String userPsw){
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            // Network is not available, so display an error dialog
            DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.connet_to_internet, false, null);
            return;
        }
        String PROPERTY_GROUP_ACCOUNT = "GROUP_ACCOUNT_REGISTERED";
        String PROPERTY_GROUP_PASSWORD = "GROUP_PASSWORD_REGISTERED";
        String PROPERTY_AP_ACCOUNT = "AP_ACCOUNT_REGISTERED";
        String PROPERTY_AP_PASSWORD = "AP_PASSWORD_REGISTERED";
        String PROPERTY_AP_PSAID = "AP_PSAID_REGISTERED";
        String gAcc = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_GROUP_ACCOUNT, "");
        String gPsw = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_GROUP_PASSWORD, "");
        String apAcc = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_AP_ACCOUNT, "");
        String apPsw = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_AP_PASSWORD, "");
        String apId = (String) PreferenceUtils.getPreference(getActivity(), PROPERTY_AP_PSAID, "");
        RegisterRequest req = new RegisterRequest(gAcc, gPsw, userAcc, userPsw);
        ApiRequest apiReq = new ApiRequest(apAcc, apPsw, "Q0005", req.toXml(), false, false);
        awaitingLoginResult = true;
        telehealthClient.queryAccount(apiReq.toXml());
    }

}
