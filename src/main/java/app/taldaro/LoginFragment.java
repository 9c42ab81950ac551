package app.taldaro;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

import app.ui.Navigator;
import app.util.DialogUtils;
import app.util.PreferenceUtils;
import callback.LoginCallback;
import listener.ForgetPassListener;
import meter.MeterInfo;
import telehealth.interchange.ApiRequest;
import telehealth.interchange.InterchangeClient;

/**
 * The telehealth account dialog of the upload settings: log in with an account and the meter to map
 * to it, or open the register and forgotten-password screens. The requests go to the host through
 * its LoginCallback; the host's InterchangeListener gets the replies and goes on with
 * submitRegistration (account checked), login (meter not mapped yet) or registerWithGateway.
 */
public class LoginFragment extends FullScreenDialogFragment {
    public static final String TAG = LoginFragment.class.getSimpleName();

    // True while the dialog is open: MainActivity holds the meter service back meanwhile.
    public static boolean loginInProgress;

    // Set by the host: the dialog closes when the app comes back from the background.
    public boolean cancelOnResume;
    private boolean paused;

    public RegisterFragment registerFragment;
    public View cancelLayout;

    private LoginCallback callback;
    InterchangeClient interchangeClient;
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText meterEdit;

    public static LoginFragment newInstance(LoginCallback callback, InterchangeClient interchangeClient) {
        LoginFragment fragment = new LoginFragment();
        fragment.callback = callback;
        fragment.interchangeClient = interchangeClient;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, container, false);
        accountEdit = (EditText) view.findViewById(R.id.et_account);
        passwordEdit = (EditText) view.findViewById(R.id.et_password);
        meterEdit = (EditText) view.findViewById(R.id.et_meter);
        cancelLayout = view.findViewById(R.id.rl_cancel);
        accountEdit.setText(PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString());
        meterEdit.setText(PreferenceUtils.getPreference(getActivity(), "TEMP_METER", "").toString());
        cancelLayout.setOnClickListener(clickListener);
        view.findViewById(R.id.btn_login).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_register).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_forget).setOnClickListener(clickListener);
        loginInProgress = true;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cancelOnResume && paused) {
            cancelLayout.performClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loginInProgress = false;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_cancel:
                    callback.onDismiss();
                    break;
                case R.id.btn_login:
                    if (accountEdit.length() == 0 || passwordEdit.length() == 0) {
                        DialogUtils.showAlert(getActivity(), R.string.registeration, R.string.callwebservice_fill_field_error, false, null);
                        return;
                    }
                    restoreTempMeter();
                    PreferenceUtils.putPreference(getActivity(), "TEMP_USERNAME", accountEdit.getText().toString());
                    PreferenceUtils.putPreference(getActivity(), "TEMP_PASSWORD", passwordEdit.getText().toString());
                    registerWithGateway();
                    break;
                case R.id.btn_register:
                    restoreTempMeter();
                    registerFragment = RegisterFragment.newInstance(navigator, interchangeClient);
                    registerFragment.show(getParentFragmentManager(), RegisterFragment.TAG);
                    break;
                case R.id.btn_forget:
                    ForgetPassFragment.newInstance(forgetPassListener).show(getParentFragmentManager(), ForgetPassFragment.TAG);
                    break;
            }
        }
    };

    // Back from the register screen: a submitted account is filled in for the login.
    Navigator navigator = new Navigator() {
        @Override
        public void navigate() {
            registerFragment.dismiss();
            registerFragment = null;
            String account = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
            if (!TextUtils.isEmpty(account)) {
                accountEdit.setText(account);
                passwordEdit.setText(PreferenceUtils.getPreference(getActivity(), "TEMP_PASSWORD", "").toString());
            }
        }
    };

    ForgetPassListener forgetPassListener = new ForgetPassListener() {
        @Override
        public void onCancel() {
            DialogUtils.dismissDialog(getParentFragmentManager(), ForgetPassFragment.TAG);
        }

        @Override
        public void onSubmit(String account, String email) {
            String url = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
            MainActivity.TelehealthConfig config = MainActivity.getTelehealthConfig(url);
            String data = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><ForgetData><Account>%s</Account><Password>%s</Password>"
                    + "<PID>%s</PID><PEMail>%s</PEMail></ForgetData>", TextUtils.htmlEncode(config.username), TextUtils.htmlEncode(config.password), TextUtils.htmlEncode(account), TextUtils.htmlEncode(email));
            ((MainActivity) getActivity()).showProgressDialog();
            interchangeClient.sendPassword(new ApiRequest(config.apiUser, config.apiPassword, "A0003", data, false, false).toXml());
        }
    };

    // The meter typed here; its number starts with the model code that A0002 sends as TD<model>.
    private MeterInfo meter() {
        String id = meterEdit.getText().toString();
        MeterInfo meter = new MeterInfo();
        meter.setName(id);
        meter.setModel(id.length() > 4 ? id.substring(0, 4) : id);
        return meter;
    }

    // The extension sent is kept in TEMP_REGISTER_EXTENSION, which the meter mapping is stored with.
    private int meterExtension() {
        String extension = PreferenceUtils.getPreference(getActivity(), "TEMP_REGISTER_EXTENSION", "").toString();
        if (TextUtils.isEmpty(extension)) {
            extension = "0";
            PreferenceUtils.putPreference(getActivity(), "TEMP_REGISTER_EXTENSION", extension);
        }
        return Integer.parseInt(extension);
    }

    // Q0005 confirmed the account: query the meters mapped to it (Q0004).
    public void submitRegistration() {
        callback.onQueryMeters(accountEdit.getText().toString(), passwordEdit.getText().toString(), meter(), meterExtension());
    }

    // The chosen meter is not mapped to the account yet: map it (A0002).
    public void login() {
        callback.onSubmitCase(accountEdit.getText().toString(), passwordEdit.getText().toString(), meter(), meterExtension());
    }

    // Check the account and its password (Q0005).
    public void registerWithGateway() {
        callback.onCheckAccount(accountEdit.getText().toString(), passwordEdit.getText().toString(), meter(), meterExtension());
    }

    public void setCredentials(String account, String password, String meterId, String extension) {
        accountEdit.setText(account);
        passwordEdit.setText(password);
        meterEdit.setText(meterId);
        PreferenceUtils.putPreference(getActivity(), "TEMP_REGISTER_EXTENSION", extension);
    }

    // The meter typed here is the one the register screen and the replies work with.
    public void restoreTempMeter() {
        PreferenceUtils.putPreference(getActivity(), "TEMP_METER", meterEdit.getText().toString());
    }
}
