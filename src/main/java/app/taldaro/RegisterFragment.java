/*
 * Shows a full-screen registration form and submits the new patient account to a remote service.
 * Each widget listener writes its value into the shared formValues map, keyed by strings such as
 * USERNAME, METER or BIRTHDAY_MONTH. A click on Register checks the network and validates the
 * fields. It then copies the map into TEMP_ preferences when it changed, reads those preferences
 * back, builds a PatientCaseRequest XML wrapped in an ApiRequest, and passes it to
 * interchangeClient.submitPatient. The birthday goes through the nested DatePickerFragment, which
 * writes into the same map and posts message 1 to BirthdayHandler, which then redraws the date
 * field.
 */
package app.taldaro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.actionsheet.ExtensionWheelButton;
import com.peltalin.tdlink.hm.widget.edittext.AEditText;

import m2.MedicalRecordDao;
import app.model.ThresholdDefaults;
import app.ui.Navigator;
import listener.TextChangeListener;
import app.util.DatabaseHelper;
import app.util.DateFormatUtils;
import app.util.DialogUtils;
import app.util.NetworkUtils;
import app.util.PreferenceUtils;
import analysis.DemoDataManager;
import analysis.RecordImporter;
import app.util.MealTimeCalculator;
import telehealth.interchange.ApiRequest;
import telehealth.interchange.InterchangeClient;
import telehealth.interchange.PatientCaseRequest;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterFragment extends FullScreenDialogFragment
{
    /**
     * Tag under which this dialog is looked up in the fragment manager; DatePickerFragment finds
     * it by this tag when the system recreates the picker.
     */
    public static final String TAG = RegisterFragment.class.getSimpleName();

    private AEditText accountEdit;
    private AEditText passwordEdit;
    private AEditText passwordAgainEdit;
    private AEditText emailEdit;
    private AEditText meterEdit;
    private ExtensionWheelButton extensionButton;
    private AEditText birthdayEdit;
    private RadioGroup genderGroup;
    private Button registerButton;
    // Back to the login dialog, with the account just registered filled in.
    public Button confirmButton;
    private Spinner glucoseTypeSpinner;
    private AEditText firstNameEdit;
    private AEditText lastNameEdit;
    public LinearLayout rootLayout;
    public LinearLayout titleLayout;
    /**
     * Built in initServices over the shared database, with the demo-mode flag read from
     * preferences.
     */
    protected DemoDataManager meterStore;
    private RecordImporter recordImporter;
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    private MainActivity activity;
    private Locale locale;
    /**
     * Live form state as strings. BIRTHDAY_MONTH is zero-based like Calendar, GENDER_TYPE is "0"
     * for male and "1" for female, and GLUCOSE_TYPE is "1" or "2". The same map instance is handed
     * to DatePickerFragment, so its edits land here directly.
     */
    private HashMap<String, String> formValues;
    /**
     * Copy taken by saveSnapshot; isFormChanged compares formValues against it to decide whether
     * the TEMP_ preferences must be rewritten.
     */
    private HashMap<String, String> savedFormValues;
    private InterchangeClient interchangeClient;
    private MedicalRecordDao medicalRecordDao;
    private ApiRequest apiRequest;
    private Navigator navigator;
    /**
     * Created in onCreateView before any click can open the date picker that posts to it.
     */
    private BirthdayHandler birthdayHandler;

    @Override
    public void onStop()
    {
        // Closes any date picker shown under the tag used in clickListener, so it does not stay
        // open over a stopped form.
        DialogUtils.dismissDialog(getParentFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
        super.onStop();
    }

    /**
     * The values are set on fields, not in fragment arguments, so a system-recreated instance
     * starts with them null; onCreateView handles that case.
     */
    public static RegisterFragment newInstance(Navigator navigator, InterchangeClient interchangeClient)
    {
        RegisterFragment registerFragment = new RegisterFragment();
        registerFragment.navigator = navigator;
        registerFragment.interchangeClient = interchangeClient;

        return registerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        super.onCreateView(layoutInflater, viewGroup, bundle);

        View contentView = layoutInflater.inflate(R.layout.registered, viewGroup, false);

        activity = (MainActivity) getActivity();
        // Recreated by the system: the login dialog that opened this one hands its navigator and
        // client again.
        if (navigator == null)
        {
            // Assumes the login dialog is still registered under LoginFragment.TAG in the same
            // manager. It also hands this instance back to the login dialog.
            LoginFragment login = (LoginFragment) getParentFragmentManager().findFragmentByTag(LoginFragment.TAG);
            login.registerFragment = this;
            navigator = login.navigator;
            interchangeClient = login.interchangeClient;
        }

        // Must run after activity is assigned, because it reads preferences and opens the database
        // through it.
        initServices();

        // Kept for date formatting in restoreBirthday and BirthdayHandler.
        locale = getResources().getConfiguration().locale;
        birthdayHandler = new BirthdayHandler(this);

        // Views must be bound before listeners are attached and before initForm writes into them.
        bindViews(contentView);
        bindListeners();

        meterEdit.setFocusable(false);

        initForm();

        // Takes the first snapshot right after initForm, so isFormChanged measures edits against
        // the form as first shown.
        saveSnapshot();

        // Back is handled on key release only. The down event returns false. The release is
        // consumed and turned into a click on the title bar, so back takes the same
        // navigator.navigate() path as the title and login buttons.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN)
                {
                    titleLayout.performClick();

                    return true;
                }

                return false;
            }
        });

        return contentView;
    }

    private void initServices()
    {
        // The stored value is turned into a string and parsed. Only a case-insensitive "true"
        // gives demo mode; any other value gives false.
        boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(activity, "DEMO_MODE", false).toString());

        // All helpers below wrap the one SQLiteDatabase from the shared DatabaseHelper instance.
        databaseHelper = DatabaseHelper.getInstance(activity);
        database = databaseHelper.getDatabase();
        medicalRecordDao = new MedicalRecordDao(database);
        meterStore = new DemoDataManager(database, demoMode);
        recordImporter = new RecordImporter(database, demoMode, activity);
    }

    private void bindViews(View view)
    {
        // The casts rely on R.layout.registered declaring these ids with these widget types.
        titleLayout = (LinearLayout) view.findViewById(R.id.ll_title);
        accountEdit = (AEditText) view.findViewById(R.id.et_account);
        passwordEdit = (AEditText) view.findViewById(R.id.et_password);
        passwordAgainEdit = (AEditText) view.findViewById(R.id.et_password_again);
        emailEdit = (AEditText) view.findViewById(R.id.et_email);
        meterEdit = (AEditText) view.findViewById(R.id.et_meter);
        extensionButton = (ExtensionWheelButton) view.findViewById(R.id.wb_ext);
        birthdayEdit = (AEditText) view.findViewById(R.id.et_birthday);
        genderGroup = (RadioGroup) view.findViewById(R.id.rg_gender);
        registerButton = (Button) view.findViewById(R.id.btn_registered);
        confirmButton = (Button) view.findViewById(R.id.btn_login);
        glucoseTypeSpinner = (Spinner) view.findViewById(R.id.sp_gluecose_type);
        firstNameEdit = (AEditText) view.findViewById(R.id.et_fname);
        lastNameEdit = (AEditText) view.findViewById(R.id.et_nname);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
    }

    private void bindListeners()
    {
        accountEdit.setOnEditTextImeBackListener(imeBackListener);
        passwordEdit.setOnEditTextImeBackListener(imeBackListener);
        passwordAgainEdit.setOnEditTextImeBackListener(imeBackListener);
        emailEdit.setOnEditTextImeBackListener(imeBackListener);
        meterEdit.setOnEditTextImeBackListener(imeBackListener);

        accountEdit.setTextWatcherExtendedListener(textChangeListener);
        passwordEdit.setTextWatcherExtendedListener(textChangeListener);
        passwordAgainEdit.setTextWatcherExtendedListener(textChangeListener);
        emailEdit.setTextWatcherExtendedListener(textChangeListener);
        meterEdit.setTextWatcherExtendedListener(textChangeListener);
        firstNameEdit.setTextWatcherExtendedListener(textChangeListener);
        lastNameEdit.setTextWatcherExtendedListener(textChangeListener);
        extensionButton.setOnResultListener(extensionResultListener);
        genderGroup.setOnCheckedChangeListener(genderChangeListener);
        birthdayEdit.setOnClickListener(clickListener);
        titleLayout.setOnClickListener(clickListener);
        registerButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        glucoseTypeSpinner.setOnItemSelectedListener(glucoseTypeSelectedListener);
    }

    /**
     * Only the account, password, repeat-password and email fields are checked. If several report
     * focus, the last one checked wins. With no match, focus and keyboard are left alone.
     */
    private void hideKeyboard()
    {
        EditText editText = null;

        if (accountEdit.isFocused())
        {
            editText = accountEdit;
        }
        if (passwordEdit.isFocused())
        {
            editText = passwordEdit;
        }
        if (passwordAgainEdit.isFocused())
        {
            editText = passwordAgainEdit;
        }
        if (emailEdit.isFocused())
        {
            editText = emailEdit;
        }
        if (editText != null)
        {
            editText.clearFocus();

            DialogUtils.hideKeyboard(activity, editText, 8);
        }
    }

    private void restoreGender()
    {
        // A missing preference gives "0", so male is checked by default. Any stored value other
        // than "0" selects female.
        boolean isMale = PreferenceUtils.getPreference(activity, "TEMP_GENDER_TYPE", "0").toString().equals("0");

        genderGroup.check(isMale ? R.id.rb_male : R.id.rb_female);
        formValues.put("GENDER_TYPE", isMale ? "0" : "1");
    }

    private void restoreBirthday()
    {
        // The defaults are the ThresholdDefaults constants, so a form that was never saved reads
        // exactly those values.
        int year = (Integer) PreferenceUtils.getPreference(activity, "TEMP_BIRTHDAY_YEAR", ThresholdDefaults.DEFAULT_YEAR);
        int month = (Integer) PreferenceUtils.getPreference(activity, "TEMP_BIRTHDAY_MONTH", ThresholdDefaults.DEFAULT_ZERO_INT);
        int day = (Integer) PreferenceUtils.getPreference(activity, "TEMP_BIRTHDAY_DAY", ThresholdDefaults.DEFAULT_ONE_INT);
        Calendar calendar = Calendar.getInstance();

        // A year of zero or less skips the set calls and leaves the calendar at today. The
        // calendar is lenient: a stored 1990, month 1, day 31 rolls over to March 3, 1990.
        if (year > 0)
        {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
        }
        // Only show a date once the stored birthday differs from the defaults
        if (year != ThresholdDefaults.DEFAULT_YEAR || month != ThresholdDefaults.DEFAULT_ZERO_INT || day != ThresholdDefaults.DEFAULT_ONE_INT)
        {
            birthdayEdit.setText(DateFormatUtils.formatDate(activity, locale, calendar.getTime(), false, false));
        }
        // The map takes the normalized calendar fields, not the raw preferences. With a
        // non-positive year it therefore holds today's date, which the date picker later opens on.
        formValues.put("BIRTHDAY_YEAR", String.valueOf(calendar.get(Calendar.YEAR)));
        formValues.put("BIRTHDAY_MONTH", String.valueOf(calendar.get(Calendar.MONTH)));
        formValues.put("BIRTHDAY_DAY", String.valueOf(calendar.get(Calendar.DATE)));
    }

    private void initForm()
    {
        // The TEMP_ text fields are cleared on each opening, so typed text from an earlier visit
        // is not resubmitted. Meter, extension, gender and birthday are kept and restored below.
        PreferenceUtils.putPreference(activity, "TEMP_USERNAME", "");
        PreferenceUtils.putPreference(activity, "TEMP_PASSWORD", "");
        PreferenceUtils.putPreference(activity, "TEMP_EMAIL", "");
        PreferenceUtils.putPreference(activity, "TEMP_REGISTER_FIRSTNAME", "");
        PreferenceUtils.putPreference(activity, "TEMP_REGISTER_LASTNAME", "");
        PreferenceUtils.putPreference(activity, "TEMP_GLUCOSE_TYPE", "");

        // An empty or "1" GLUCOSE_TYPE selects position 0, and any other value selects position 1.
        // The selection listener stores position + 1, so these map back to "1" and "2".
        String glucoseType = PreferenceUtils.getPreference(getActivity(), "GLUCOSE_TYPE", "").toString();

        if (glucoseType.equals("") || glucoseType.equals("1"))
        {
            glucoseTypeSpinner.setSelection(0);
        }
        else
        {
            glucoseTypeSpinner.setSelection(1);
        }
        formValues = new HashMap<>();

        String meterNo = PreferenceUtils.getPreference(getActivity(), "TEMP_METER", "").toString();
        // The default "0" is an index into extension_list, the same form the wheel listener
        // stores.
        String meterExtension = PreferenceUtils.getPreference(getActivity(), "TEMP_REGISTER_EXTENSION", "0").toString();

        // The extension can only be chosen for meters whose number starts with 3261
        if (meterNo.startsWith("3261"))
        {
            extensionButton.setEnabled(true);
        }
        else
        {
            extensionButton.setEnabled(false);
        }
        // Setting the text fires the text watcher's meter branch, which writes METER and
        // re-applies the extension rule.
        if (!TextUtils.isEmpty(meterNo))
        {
            meterEdit.setText(meterNo);
        }

        String[] extensionArray = getResources().getStringArray(R.array.extension_list);

        // The button text always starts at the first entry of extension_list, whatever the saved
        // extension index.
        extensionButton.setText(extensionArray[0]);

        // The text entries start empty to match the cleared TEMP_ preferences. GLUCOSE_TYPE stays
        // "" until the spinner callback writes "1" or "2".
        formValues.put("USERNAME", "");
        formValues.put("PASSWORD", "");
        formValues.put("EMAIL", "");
        formValues.put("METER", meterNo);
        formValues.put("REGISTER_EXTENSION", meterExtension);
        formValues.put("GLUCOSE_TYPE", "");
        formValues.put("REGISTER_FIRSTNAME", "");
        formValues.put("REGISTER_LASTNAME", "");

        restoreGender();
        restoreBirthday();
    }

    /**
     * The birthday parts are stored as Integer because restoreBirthday and the register click read
     * them back with an Integer cast. Integer.valueOf needs the map entries present, and
     * restoreBirthday always fills them.
     */
    private void saveTempValues()
    {
        PreferenceUtils.putPreference(activity, "TEMP_GENDER_TYPE", formValues.get("GENDER_TYPE"));
        PreferenceUtils.putPreference(activity, "TEMP_BIRTHDAY_YEAR", Integer.valueOf(formValues.get("BIRTHDAY_YEAR")));
        PreferenceUtils.putPreference(activity, "TEMP_BIRTHDAY_MONTH", Integer.valueOf(formValues.get("BIRTHDAY_MONTH")));
        PreferenceUtils.putPreference(activity, "TEMP_BIRTHDAY_DAY", Integer.valueOf(formValues.get("BIRTHDAY_DAY")));
        PreferenceUtils.putPreference(activity, "TEMP_USERNAME", formValues.get("USERNAME"));
        PreferenceUtils.putPreference(activity, "TEMP_PASSWORD", formValues.get("PASSWORD"));
        PreferenceUtils.putPreference(activity, "TEMP_EMAIL", formValues.get("EMAIL"));
        PreferenceUtils.putPreference(activity, "TEMP_METER", formValues.get("METER"));
        PreferenceUtils.putPreference(activity, "TEMP_REGISTER_EXTENSION", formValues.get("REGISTER_EXTENSION"));
        PreferenceUtils.putPreference(activity, "TEMP_GLUCOSE_TYPE", formValues.get("GLUCOSE_TYPE"));
        PreferenceUtils.putPreference(activity, "TEMP_REGISTER_FIRSTNAME", formValues.get("REGISTER_FIRSTNAME"));
        PreferenceUtils.putPreference(activity, "TEMP_REGISTER_LASTNAME", formValues.get("REGISTER_LASTNAME"));

        saveSnapshot();
    }

    /**
     * Copies the twelve keys one by one. The values are immutable strings, so later puts on
     * formValues never alter the snapshot.
     */
    private void saveSnapshot()
    {
        if (formValues != null)
        {
            savedFormValues = new HashMap<>();
            savedFormValues.put("GENDER_TYPE", formValues.get("GENDER_TYPE"));
            savedFormValues.put("BIRTHDAY_YEAR", formValues.get("BIRTHDAY_YEAR"));
            savedFormValues.put("BIRTHDAY_MONTH", formValues.get("BIRTHDAY_MONTH"));
            savedFormValues.put("BIRTHDAY_DAY", formValues.get("BIRTHDAY_DAY"));
            savedFormValues.put("USERNAME", formValues.get("USERNAME"));
            savedFormValues.put("PASSWORD", formValues.get("PASSWORD"));
            savedFormValues.put("EMAIL", formValues.get("EMAIL"));
            savedFormValues.put("METER", formValues.get("METER"));
            savedFormValues.put("REGISTER_EXTENSION", formValues.get("REGISTER_EXTENSION"));
            savedFormValues.put("GLUCOSE_TYPE", formValues.get("GLUCOSE_TYPE"));
            savedFormValues.put("REGISTER_FIRSTNAME", formValues.get("REGISTER_FIRSTNAME"));
            savedFormValues.put("REGISTER_LASTNAME", formValues.get("REGISTER_LASTNAME"));
        }
        else
        {
            savedFormValues = null;
        }
    }

    /**
     * Returns true at the first key whose value differs. Each saved value is the receiver of
     * equals, and initForm, restoreGender and restoreBirthday fill all twelve keys with non-null
     * strings before the first snapshot.
     */
    private boolean isFormChanged()
    {
        if (formValues != null)
        {
            if (!savedFormValues.get("GENDER_TYPE").equals(formValues.get("GENDER_TYPE")))
            {
                return true;
            }
            if (!savedFormValues.get("BIRTHDAY_YEAR").equals(formValues.get("BIRTHDAY_YEAR")))
            {
                return true;
            }
            if (!savedFormValues.get("BIRTHDAY_MONTH").equals(formValues.get("BIRTHDAY_MONTH")))
            {
                return true;
            }
            if (!savedFormValues.get("BIRTHDAY_DAY").equals(formValues.get("BIRTHDAY_DAY")))
            {
                return true;
            }
            if (!savedFormValues.get("USERNAME").equals(formValues.get("USERNAME")))
            {
                return true;
            }
            if (!savedFormValues.get("PASSWORD").equals(formValues.get("PASSWORD")))
            {
                return true;
            }
            if (!savedFormValues.get("EMAIL").equals(formValues.get("EMAIL")))
            {
                return true;
            }
            if (!savedFormValues.get("METER").equals(formValues.get("METER")))
            {
                return true;
            }
            if (!savedFormValues.get("REGISTER_EXTENSION").equals(formValues.get("REGISTER_EXTENSION")))
            {
                return true;
            }
            if (!savedFormValues.get("GLUCOSE_TYPE").equals(formValues.get("GLUCOSE_TYPE")))
            {
                return true;
            }
            if (!savedFormValues.get("REGISTER_FIRSTNAME").equals(formValues.get("REGISTER_FIRSTNAME")))
            {
                return true;
            }
            if (!savedFormValues.get("REGISTER_LASTNAME").equals(formValues.get("REGISTER_LASTNAME")))
            {
                return true;
            }
        }
        else if (savedFormValues != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Checks run in a fixed order: required fields, then email, then password match. The first
     * failure shows one alert and returns false. Email is not in the required list, so an empty
     * email reaches the incorrect-email alert.
     */
    private boolean validateInputs()
    {
        int isEmailValid = validateEmail(emailEdit.getText());

        if (accountEdit.getText().length() == 0
                || passwordEdit.getText().length() == 0
                || passwordAgainEdit.length() == 0
                || firstNameEdit.getText().length() == 0
                || lastNameEdit.getText().length() == 0)
        {
            DialogUtils.showAlert(activity, R.string.registeration, R.string.callwebservice_fill_field_error, false, null);

            return false;
        }
        // Both the empty (-1) and malformed (-2) results land here.
        if (isEmailValid < 0)
        {
            DialogUtils.showAlert(activity, R.string.registeration, R.string.incorrect_email, false, null);

            return false;
        }
        // Compares the two password texts exactly, so differences in case or trailing spaces count
        // as a mismatch.
        if (!passwordEdit.getText().toString().equals(passwordAgainEdit.getText().toString()))
        {
            DialogUtils.showAlert(activity, R.string.confirm, R.string.pass_no_match, false, null);

            return false;
        }

        return true;
    }

    // Returns -1 for an empty address, -2 for an invalid one and 0 otherwise
    private int validateEmail(CharSequence sequence)
    {
        if (TextUtils.isEmpty(sequence))
        {
            return -1;
        }
        // matches() requires the whole text to fit the email pattern, not just a part of it.
        if (!Patterns.EMAIL_ADDRESS.matcher(sequence).matches())
        {
            return -2;
        }

        return 0;
    }

    /**
     * Runs on every text change. It enables Register once account, both passwords and email are
     * non-empty. Names are required later by validateInputs but do not affect this button.
     */
    private void updateRegisterButton()
    {
        boolean isEnable = true;
        if (accountEdit.getText().length() == 0
                || passwordEdit.getText().length() == 0
                || passwordAgainEdit.getText().length() == 0
                || emailEdit.getText().length() == 0)
        {
            isEnable = false;
        }

        registerButton.setEnabled(isEnable);
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Every click first drops the keyboard from a focused text field.
            hideKeyboard();

            switch (view.getId())
            {
                case R.id.ll_title:
                case R.id.btn_login:
                    // The title bar and the login button both go back through the navigator.
                    navigator.navigate();
                    break;
                case R.id.et_birthday:
                    // The picker gets this form's own map, so a picked date changes formValues
                    // without copying.
                    DialogFragment mDialogFragment = DatePickerFragment.newInstance(birthdayHandler, formValues);

                    mDialogFragment.show(getParentFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
                    break;
                case R.id.btn_registered:
                    // Runs before validation, so an offline user sees only the connection alert.
                    if (!NetworkUtils.isNetworkAvailable(activity))
                    {
                        DialogUtils.showAlert(activity, R.string.registeration, R.string.connet_to_internet, false, null);

                        return;
                    }
                    if (validateInputs())
                    {
                        // Preferences are rewritten only when the form differs from the last
                        // snapshot. The request below is always built from the preferences, not
                        // from formValues.
                        if (isFormChanged())
                        {
                            saveTempValues();
                            saveSnapshot();
                        }

                        String meterUserName = PreferenceUtils.getPreference(activity, "TEMP_USERNAME", "").toString();
                        String meterPassword = PreferenceUtils.getPreference(activity, "TEMP_PASSWORD", "").toString();
                        String meterEmail = PreferenceUtils.getPreference(activity, "TEMP_EMAIL", "").toString();
                        String glucoseType = PreferenceUtils.getPreference(activity, "TEMP_GLUCOSE_TYPE", "").toString();
                        String firstName = PreferenceUtils.getPreference(activity, "TEMP_REGISTER_FIRSTNAME", "").toString();
                        String lastName = PreferenceUtils.getPreference(activity, "TEMP_REGISTER_LASTNAME", "").toString();
                        // The birthday is read with Integer defaults. A non-positive year falls
                        // back to today's date, as in restoreBirthday.
                        int year = (Integer) PreferenceUtils.getPreference(activity, "TEMP_BIRTHDAY_YEAR", Integer.valueOf(ThresholdDefaults.DEFAULT_YEAR));
                        int month = (Integer) PreferenceUtils.getPreference(activity, "TEMP_BIRTHDAY_MONTH", Integer.valueOf(ThresholdDefaults.DEFAULT_ZERO_INT));
                        int day = (Integer) PreferenceUtils.getPreference(activity, "TEMP_BIRTHDAY_DAY", Integer.valueOf(ThresholdDefaults.DEFAULT_ONE_INT));
                        Calendar calendar = Calendar.getInstance();

                        if (year > 0)
                        {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DATE, day);
                        }

                        boolean isMale = PreferenceUtils.getPreference(activity, "TEMP_GENDER_TYPE", "0").toString().equals("0");
                        // The format uses the default locale, and MM is one-based. A stored year
                        // 1990, month 0, day 15 gives "1990/01/15".
                        String birthday = new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());

                        // A meal-time key missing from this map passes null into the request.
                        Map<String, String> settingTimes = MealTimeCalculator.loadMealTimes(activity);
                        String requestURL = PreferenceUtils.getPreference(activity, "TEMP_TELEHEALTH_URL", "").toString();

                        // The request is sent only when TEMP_TELEHEALTH_URL is non-empty.
                        // Otherwise the click ends quietly after validation.
                        if (!TextUtils.isEmpty(requestURL))
                        {
                            String groupAccount = PreferenceUtils.getPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "GROUP_ACCOUNT_PLACEHOLDER").toString();
                            String groupPassword = PreferenceUtils.getPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_PASSWORD_PLACEHOLDER").toString();
                            // The account name fills two arguments. Gender is sent as "0" for male
                            // and "1" otherwise, matching GENDER_TYPE.
                            PatientCaseRequest patientCaseRequest = new PatientCaseRequest(
                                    groupAccount,
                                    groupPassword,
                                    meterUserName,
                                    meterUserName,
                                    meterPassword,
                                    birthday,
                                    isMale ? "0" : "1",
                                    meterEmail,
                                    settingTimes.get("GET_UP_TIME"),
                                    settingTimes.get("BREAKFAST_TIME"),
                                    settingTimes.get("LUNCH_TIME"),
                                    settingTimes.get("DINNER_TIME"),
                                    settingTimes.get("SLEEP_TIME"),
                                    firstName,
                                    lastName,
                                    glucoseType,
                                    Boolean.valueOf(false),
                                    Boolean.valueOf(false));
                            String apAccount = PreferenceUtils.getPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ACCOUNT_PLACEHOLDER").toString();
                            String apPsw = PreferenceUtils.getPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_PASSWORD_PLACEHOLDER").toString();
                            String psaId = PreferenceUtils.getPreference(getActivity(), "AP_PSAID_REGISTERED", "E01").toString();
                            // The patient case XML is built first with the PSA id and then
                            // embedded as the payload of the outer ApiRequest document.
                            String patientCase = patientCaseRequest.buildXml(psaId);
                            apiRequest = new ApiRequest(
                                    apAccount,
                                    apPsw,
                                    "A0001",
                                    patientCase,
                                    Boolean.valueOf(false),
                                    Boolean.valueOf(false));
                            String requestXml = apiRequest.toXml();
                            ((MainActivity) getActivity()).showProgressDialog();
                            interchangeClient.submitPatient(requestXml, false, false);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Any id other than the two gender buttons, such as -1 when the group is cleared, leaves
     * isMale false and stores "1".
     */
    private RadioGroup.OnCheckedChangeListener genderChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id)
        {
            hideKeyboard();

            boolean isMale = false;

            switch (id)
            {
                case R.id.rb_male:
                    isMale = true;
                    break;
                case R.id.rb_female:
                    isMale = false;
                    break;
            }

            formValues.put("GENDER_TYPE", isMale ? "0" : "1");
        }
    };

    /**
     * Stores position + 1, so position 0 becomes "1" and position 1 becomes "2", the same mapping
     * initForm uses to pick the start selection.
     */
    private AdapterView.OnItemSelectedListener glucoseTypeSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            String glucoseType = String.valueOf(parent.getSelectedItemPosition() + 1);

            formValues.put("GLUCOSE_TYPE", glucoseType);
        }

        // Leaves the previous GLUCOSE_TYPE in place.
        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {
        }
    };

    /**
     * Shared by the five fields in bindListeners. It clears focus on the field that got the IME
     * back key and hides its keyboard.
     */
    private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener()
    {
        @Override
        public void onImeBack(AEditText ctrl, String text)
        {
            ctrl.clearFocus();

            DialogUtils.hideKeyboard(activity, ctrl, 8);
        }
    };

    private TextChangeListener textChangeListener = new TextChangeListener()
    {
        @Override
        public void beforeTextChanged(View view, CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(View view, CharSequence s, int start, int before, int count)
        {
        }

        // Updates the button state first, then records the text under the key for the view's id.
        // The repeat-password field has no case, so its text is read only from the view in
        // validateInputs.
        @Override
        public void afterTextChanged(View view, Editable s)
        {
            updateRegisterButton();

            switch (view.getId())
            {
                case R.id.et_account:
                    formValues.put("USERNAME", s.toString());
                    break;
                case R.id.et_password:
                    formValues.put("PASSWORD", s.toString());
                    break;
                case R.id.et_email:
                    formValues.put("EMAIL", s.toString());
                    break;
                // A meter that loses the enabling prefix also resets the extension to the first
                // entry and index "0". For example, changing the meter to "1234" while index 2 is
                // chosen writes REGISTER_EXTENSION "0".
                case R.id.et_meter:
                    formValues.put("METER", s.toString());

                    if (s.toString().startsWith("3261"))
                    {
                        extensionButton.setEnabled(true);
                    }
                    else
                    {
                        extensionButton.setEnabled(false);

                        String[] arrExtension = getResources().getStringArray(R.array.extension_list);

                        if (!extensionButton.getText().equals(arrExtension[0]))
                        {
                            extensionButton.setText(arrExtension[0]);
                            formValues.put("REGISTER_EXTENSION", "0");
                        }
                    }
                    break;
                case R.id.et_fname:
                    formValues.put("REGISTER_FIRSTNAME", s.toString());
                    break;
                case R.id.et_nname:
                    formValues.put("REGISTER_LASTNAME", s.toString());
                    break;
            }
        }
    };

    /**
     * Index -1 means nothing was chosen and is ignored. The index is stored as a string and also
     * picks the label from extension_list, so it must be within that array.
     */
    private ExtensionWheelButton.OnResultListener extensionResultListener = new ExtensionWheelButton.OnResultListener()
    {
        @Override
        public void onItemChosen(ExtensionWheelButton ctrl, int index)
        {
            if (ctrl == null || index == -1)
            {
                return;
            }

            formValues.put("REGISTER_EXTENSION", String.valueOf(index));

            String[] arrExtension = getResources().getStringArray(R.array.extension_list);

            extensionButton.setText(arrExtension[index]);
        }

        // Preselects the wheel on the entry whose text equals the button's current label. An empty
        // label or no match leaves the wheel as it is.
        @Override
        public void onOpening(ExtensionWheelButton ctrl)
        {
            String previousText = extensionButton.getText().toString();
            String[] arrExtension = getResources().getStringArray(R.array.extension_list);

            if (!TextUtils.isEmpty(previousText))
            {
                for (int i = 0; i < arrExtension.length; i++)
                {
                    if (arrExtension[i].equals(previousText))
                    {
                        ctrl.setCurrentValues(i);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Opens a DatePickerDialog on the birthday held in the shared map. A chosen date is written
     * back into the map, and the form is told through its handler.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        private HashMap<String, String> values;
        private Handler handler;

        /**
         * The map and handler are kept on fields, not in arguments, so onCreateDialog must recover
         * them after recreation.
         */
        public static DatePickerFragment newInstance(Handler handler, HashMap<String, String> hashMap)
        {
            DatePickerFragment datePickerFragment = new DatePickerFragment();

            datePickerFragment.handler = handler;
            datePickerFragment.values = hashMap;

            return datePickerFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Recreated by the system: the register dialog that opened this picker hands its
            // values and handler again.
            if (values == null)
            {
                // Relies on the register dialog still being registered under RegisterFragment.TAG
                // in the same manager.
                RegisterFragment register = (RegisterFragment) getParentFragmentManager().findFragmentByTag(RegisterFragment.TAG);
                values = register.formValues;
                handler = register.birthdayHandler;
            }
            // The map's month is already zero-based, which DatePickerDialog expects, so no shift
            // is applied.
            int defaultYear = Integer.valueOf(values.get("BIRTHDAY_YEAR"));
            int defaultMonth = Integer.valueOf(values.get("BIRTHDAY_MONTH"));
            int defaultDay = Integer.valueOf(values.get("BIRTHDAY_DAY"));

            return new DatePickerDialog(getActivity(), this, defaultYear, defaultMonth, defaultDay);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // DatePicker reports a zero-based month, which is stored unchanged, keeping the map's
            // convention.
            values.put("BIRTHDAY_YEAR", String.valueOf(year));
            values.put("BIRTHDAY_MONTH", String.valueOf(month));
            values.put("BIRTHDAY_DAY", String.valueOf(day));

            // Tell the fragment that the birthday has been picked
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Holds the fragment weakly, so a pending message does not keep a closed form alive. The
     * no-argument Handler binds to the looper of the creating thread, which is the thread running
     * onCreateView.
     */
    private static class BirthdayHandler extends Handler
    {
        private final WeakReference<RegisterFragment> fragmentRef;

        public BirthdayHandler(RegisterFragment frag)
        {
            super();

            fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RegisterFragment mFragment;
            // If the fragment has already been collected, the message is dropped.
            if ((mFragment = fragmentRef.get()) != null)
            {
                // Only message 1, the one sent by onDateSet, is handled.
                if (msg.what == 1)
                {
                    // The date is rebuilt from the map, not the message, and formatted like
                    // restoreBirthday, so picked and restored dates look the same.
                    int year = Integer.valueOf(mFragment.formValues.get("BIRTHDAY_YEAR"));
                    int month = Integer.valueOf(mFragment.formValues.get("BIRTHDAY_MONTH"));
                    int day = Integer.valueOf(mFragment.formValues.get("BIRTHDAY_DAY"));
                    Calendar calendar = Calendar.getInstance();

                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DATE, day);

                    mFragment.birthdayEdit.setText(DateFormatUtils.formatDate(mFragment.activity, mFragment.locale, calendar.getTime(), false, false));
                }
            }
        }
    }
}
