/*
 * Shows an insulin bolus estimate built from the newest blood glucose reading, a target, a
 * correction factor, a carbohydrate factor and a carbohydrate intake. onCreateView sets up the
 * repositories, views and listeners. loadData then fills in the reading, a default target from the
 * stored slot targets and the stored factors, unless clearIfOutdated finds no reading from the
 * last two hours. Pressing calculate runs validateInputs and then calculateCorrection, which
 * converts mmol/L values to mg/dL, applies the formula, clamps the result and stores both factors.
 * A single error dialog, held in the dialog field, reports bad input or a missing reading and can
 * close the screen.
 */
package app.taldaro;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.KeyboardAwareRelativeLayout;
import com.peltalin.tdlink.hm.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import analysis.DemoDataManager;
import analysis.MeasureRepository;
import app.listener.DialogClickListener;
import measure.MeasureType;
import app.model.DailyTimeSlot;
import app.model.LabUnit;
import app.model.NavigationOrigin;
import app.model.ThresholdDefaults;
import app.record.BgReading;
import data.Measurement;
import app.util.DatabaseHelper;
import app.util.DateFormatUtils;
import app.util.DialogUtils;
import app.util.MealTimeCalculator;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;

/**
 * Bolus calculator
 */
public class BolusCalculatorFragment extends Fragment {
    /**
     * Input and result limits. The correction factor bounds are in mg/dL, and validateInputs
     * converts them to the display unit. The carbohydrate factor and intake bounds are compared
     * with the values as typed. Results below 0 or above 35 are clamped to those ends.
     */
    private final float maxCarIntake = 300F;
    private final float maxCorrFactor = 500F;
    private final float minCorrFactor = 6F;
    private final float maxCarFactor = 100F;
    private final float minCarFactor = 2F;
    private final float maxResult = 35F;
    private final float minResult = 0F;

    /**
     * Indexes into errorMessages, which is loaded from R.array.bol_err, so each value must match
     * the position of its message in that array.
     */
    private final int carIntakeError = 0;
    private final int corrFactorError = 1;
    private final int carFactorError = 2;
    private final int noDataError = 3;
    private final int bgZeroError = 4;
    private final int missingValueError = 5;

    private String[] errorMessages;

    /**
     * Both repositories are shared instances opened on the writable database in initRepositories
     * with the demo flag; factorRepo receives the saved factors after each successful calculation.
     */
    private MeasureRepository measurementRepo;
    private DemoDataManager factorRepo;

    private MainActivity activity;
    /**
     * Parsed from the DEMO_MODE preference and passed to both repository instances and to the
     * reading lookups made here.
     */
    private Boolean demoMode;
    private KeyboardAwareRelativeLayout rootLayout;
    private ImageButton backButton;
    private ImageButton helpButton;
    private RelativeLayout topBarLayout;
    private TextView bgText;
    private TextView bgUnitText;
    private AEditText goalBgEdit;
    private TextView corrFactorUnit;
    private AEditText corrFactorEdit;
    private AEditText carFactorEdit;
    private AEditText carIntakeEdit;
    private TextView resultText;
    private LinearLayout resultLayout;
    private Button calculateButton;
    private TextView goalBgUnitText;
    /**
     * Display unit read in loadData. It decides the unit labels, the mmol/L conversion in
     * calculateCorrection and which target pair is used to colour the reading.
     */
    private LabUnit glucoseUnit;
    /**
     * The error dialog currently shown, or null. showErrorDialog opens a dialog only while this is
     * null, and onResume skips the outdated check while it is set.
     */
    private Dialog dialog;

    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardStateListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int keyboardState) {
            // Any field focus is dropped when the layout reports state -2, and losing focus lets
            // focusListener hide the keyboard.
            if (keyboardState == -2) {
                clearEditFocus();
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Focus is cleared first on every click, so an open keyboard closes before navigation,
            // the help dialog or a calculation.
            clearEditFocus();

            switch (view.getId()) {
                case R.id.ib_back:
                case R.id.top_button_bar_background:
                    handleNavigation(NavigationOrigin.Back, null);
                    break;
                case R.id.ib_help:
                    showHelpDialog();
                    break;
                case R.id.btn_cal:
                    // The result area is shown only for input that passes validation. On failure
                    // validateInputs has already opened an error dialog, and any earlier result is
                    // hidden.
                    if (validateInputs()) {
                        resultLayout.setVisibility(View.VISIBLE);
                        calculateCorrection();
                    } else {
                        resultLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Formula: intake / carbohydrate factor + (reading - target) / correction factor. Example in
     * mg/dL: 60 g / 10 + (180 - 120) / 30 = 6 + 2 = 8.0 units. validateInputs has already held
     * both divisors at or above their minimums, so neither is zero.
     */
    private void calculateCorrection() {
        float bgValue = readValue(bgText);
        float goalBgValue = readValue(goalBgEdit);
        float corrFactor = readValue(corrFactorEdit);
        // The reading, target and correction factor are converted together so the difference and
        // its divisor share mg/dL; the carbohydrate values carry no glucose unit.
        if (glucoseUnit == LabUnit.mmolL) {
            bgValue = (float) MealTimeCalculator.toGlucoseMgdL(bgValue);
            goalBgValue = (float) MealTimeCalculator.toGlucoseMgdL(goalBgValue);
            corrFactor = (float) MealTimeCalculator.toGlucoseMgdL(corrFactor);
        }
        float carFactor = readValue(carFactorEdit);
        float carIntake = readValue(carIntakeEdit);

        // A reading below the target gives a negative correction term, and with little intake the
        // sum can fall below zero, so it is raised to 0. At the other end, 300 g with a factor of
        // 2 gives 150, which is cut to 35.
        float result = (carIntake / carFactor) + ((bgValue - goalBgValue) / corrFactor);
        if (result < minResult) {
            result = minResult;
        } else if (result > maxResult) {
            result = maxResult;
        }
        String formatedValue = NumberFormatter.format(result, "#0.0");
        resultText.setText(formatedValue);

        // Save custom factors when computation successful
        PreferenceUtils.putPreference(activity, "CORR_FACTOR", corrFactor);
        // corrFactor is saved after the mmol/L conversion, so the stored value is always in mg/dL;
        // loadData formats it back into the display unit.
        PreferenceUtils.putPreference(activity, "CAR_FACTOR", carFactor);

        HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put("CORR_FACTOR", corrFactor);
        updateMap.put("CAR_FACTOR", carFactor);
        factorRepo.saveSettings(updateMap);
    }

    /**
     * Checks run in order and only the first failure is reported, so a missing field hides any
     * range problem. The correction factor bounds come from formatting 6 and 500 mg/dL in the
     * display unit and parsing that text back, with a comma read as a decimal point. An intake of
     * exactly 0 is rejected, and 300 g is still accepted.
     */
    private boolean validateInputs() {
        float corrFactorMin = Float.valueOf(MealTimeCalculator.formatGlucose(minCorrFactor, glucoseUnit,
                getResources()).replace(',', '.'));
        float corrFactorMax = Float.valueOf(MealTimeCalculator.formatGlucose(maxCorrFactor, glucoseUnit,
                getResources()).replace(',', '.'));
        String errorMessage = null;
        boolean success = true;
        // readValue returns -1 for text that is not a number, so the second check treats
        // unparsable text like a missing value and shows the same message.
        if (goalBgEdit.getText().length() == 0 || corrFactorEdit.getText().length() == 0 ||
                carFactorEdit.getText().length() == 0 || carIntakeEdit.getText().length() == 0) {
            // Enough numbers were entered to compute correction?
            errorMessage = errorMessages[missingValueError];
            success = false;
        } else if (readValue(goalBgEdit) == -1F || readValue(corrFactorEdit) == -1F || readValue(carFactorEdit) == -1F ||
                readValue(carIntakeEdit) == -1F) {
            // Valid entries?
            errorMessage = errorMessages[missingValueError];
            success = false;
        } else if (readValue(corrFactorEdit) < corrFactorMin || readValue(corrFactorEdit) > corrFactorMax) {
            // Valid correction factor
            errorMessage = errorMessages[corrFactorError];
            success = false;
        } else if (readValue(carFactorEdit) < minCarFactor || readValue(carFactorEdit) > maxCarFactor) {
            // Valid carbohydrate factor
            errorMessage = errorMessages[carFactorError];
            success = false;
        } else if (readValue(carIntakeEdit) == 0F || readValue(carIntakeEdit) > maxCarIntake) {
            // Valid carbohydrate intake?
            errorMessage = errorMessages[carIntakeError];
            success = false;

        } else if (readValue(goalBgEdit) == 0F) {
            // Reached only when every factor and the intake have passed; a target of exactly 0
            // gets its own message.
            errorMessage = errorMessages[bgZeroError];
            success = false;
        }
        if (!success) {
            showErrorDialog(errorMessage, false);
        }
        return success;
    }

    /**
     * Sets virtual keyboard hidden from a EditText
     */
    private void clearEditFocus() {
        // Only one of the four fields can hold focus at a time. Clearing it triggers
        // focusListener, which hides the keyboard.
        EditText focusedField = null;
        if (goalBgEdit.isFocused()) {
            focusedField = goalBgEdit;
        } else if (corrFactorEdit.isFocused()) {
            focusedField = corrFactorEdit;
        } else if (carFactorEdit.isFocused()) {
            focusedField = carFactorEdit;
        } else if (carIntakeEdit.isFocused()) {
            focusedField = carIntakeEdit;
        }
        if (focusedField != null) {
            focusedField.clearFocus();
        }
    }

    /**
     * Bind views
     */
    private void bindViews(View view) {
        // Must run before setListeners and loadData, which use these fields.
        rootLayout = view.findViewById(R.id.rl_root);
        backButton = (ImageButton) view.findViewById(R.id.ib_back);
        helpButton = (ImageButton) view.findViewById(R.id.ib_help);
        bgText = (TextView) view.findViewById(R.id.tv_bg);
        bgUnitText = (TextView) view.findViewById(R.id.tv_bg_unit);
        goalBgEdit = (AEditText) view.findViewById(R.id.et_goal_bg);
        goalBgUnitText = (TextView) view.findViewById(R.id.tv_goal_bg_unit);
        corrFactorEdit = (AEditText) view.findViewById(R.id.et_corr_factor);
        corrFactorUnit = (TextView) view.findViewById(R.id.tv_corr_factor_unit);
        carFactorEdit = (AEditText) view.findViewById(R.id.et_car_factor);
        carIntakeEdit = (AEditText) view.findViewById(R.id.et_car_intake);
        resultLayout = (LinearLayout) view.findViewById(R.id.ll_result);
        resultText = (TextView) view.findViewById(R.id.tv_result);
        calculateButton = (Button) view.findViewById(R.id.btn_cal);
        topBarLayout = view.findViewById(R.id.top_button_bar_background);
    }

    /**
     * Acquires a value from a text view, returns 0 if the view has no text.
     *
     * @return -1 Returned if the TextView exists and has text but the value is not a valid float
     */
    private float readValue(View view) {
        // Returns 0 for empty text and -1 for text that does not parse. A comma is read as a
        // decimal point, so "5,5" gives 5.5. The zero_value string is only the starting text for a
        // view that is not a TextView.
        String value = getString(R.string.zero_value);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            value = textView.getText().toString();
        } else if (view instanceof EditText) {
            EditText editText = (EditText) view;
            value = editText.getText().toString();
        }

        float result = 0f;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Float.valueOf(value.replace(',', '.'));
            } catch (NumberFormatException e) {
                result = -1F;
            }
        }
        return result;
    }

    private void loadData() {
        // Messages and unit come first, because clearIfOutdated may show an error and the unit
        // labels depend on the unit.
        errorMessages = getResources().getStringArray(R.array.bol_err);
        glucoseUnit = MealTimeCalculator.getGlucoseUnit(activity);
        setUnitLabel(bgUnitText);
        setUnitLabel(goalBgUnitText);
        setUnitLabel(corrFactorUnit);

        // This reading is used only after clearIfOutdated confirms the newest reading is under two
        // hours old. Otherwise the fields keep their empty hints and the error dialog opens.
        BgReading reading = (BgReading) measurementRepo.getLatest(MeasureType.BG, demoMode);
        // Important: clearIfOutdated returns true when outdated
        if (clearIfOutdated()) {
            return;
        }
        List<Integer> targetList = loadTargetRange(reading);
        String bgValue = MealTimeCalculator.formatGlucose(reading.getValue(), glucoseUnit, getResources());
        setViewValue(bgText, bgValue);

        // The default target is the high end of the slot range (index 1), formatted as whole mg/dL
        // in the display unit.
        float defaultGoalBg = Integer.valueOf(targetList.get(1));
        String glucoseString = MealTimeCalculator.formatGlucose((int) defaultGoalBg, glucoseUnit, getResources());
        setViewValue(goalBgEdit, String.valueOf(glucoseString));

        // The stored correction factor is in mg/dL and is shown only when positive; otherwise the
        // field gets the empty hint. intValue drops its fraction before formatting. The
        // carbohydrate factor is shown as Float text, for example 10.0.
        Float corrFactor = Float.valueOf(PreferenceUtils.getPreference(activity, "CORR_FACTOR",
                ThresholdDefaults.ZERO_FLOAT).toString().replace(',', '.'));
        Float carFactor = Float.valueOf(PreferenceUtils.getPreference(activity, "CAR_FACTOR",
                ThresholdDefaults.DEFAULT_ZERO_FLOAT).toString().replace(',', '.'));

        if (corrFactor > 0F) {
            glucoseString = MealTimeCalculator.formatGlucose(corrFactor.intValue(), glucoseUnit, getResources());
            setViewValue(corrFactorEdit, String.valueOf(glucoseString));
        } else {
            setEmptyHint(corrFactorEdit);
        }
        setViewValue(carFactorEdit, String.valueOf(carFactor));
        setEmptyHint(carIntakeEdit);
    }

    private void setUnitLabel(TextView unitView) {
        // Wraps the unit name in parentheses, using mg/dL unless the display unit is mmol/L.
        String unitDisplay = "(" + getString(R.string.mg_dl) + ")";
        if (glucoseUnit == LabUnit.mmolL) {
            unitDisplay = "(" + getString(R.string.mmol_l) + ")";
        }
        unitView.setText(unitDisplay);
    }

    /**
     * Validates date of the record.
     * reading Data model
     * true = expired, false = not expired
     */
    private boolean isRecordOutdated(BgReading reading) {
        // A missing reading counts as outdated. Otherwise its age in minutes against now decides:
        // 119 minutes is current, and 120 or more is outdated.
        if (reading != null) {
            Calendar endTime = Calendar.getInstance();
            long diffMinutes = DateFormatUtils.diffMinutes(reading.getDate().getTime(), endTime.getTimeInMillis());
            if (diffMinutes < 2 * 60) {
                return false;
            }
        }
        return true;
    }

    public static BolusCalculatorFragment newInstance() {
        return new BolusCalculatorFragment();
    }

    private List<Integer> loadTargetRange(BgReading bgReading) {
        // Looks up the stored record for the reading to find its time slot. A slot of 0 means none
        // was saved, so MealTimeCalculator derives one from the record.
        Measurement measurement = measurementRepo.findRecord(bgReading.getId(), demoMode);
        int mealTime = measurement.getMeasureSlot();
        // no meal time on the record, derive it
        if (mealTime == 0) {
            mealTime = MealTimeCalculator.getTimeSlot(measurement, activity).getSlotId();
        }
        float highTarget2 = 0F;
        int lowTarget;
        int highTarget;
        float lowTarget2;
        // The slot is taken as an offset from BeforeBreakfast. Offsets 0, 2 and 4 use the AC
        // targets, 1, 3 and 5 the PC targets, 6 night, 7 sleep, and any other offset the general
        // targets. Each branch fills a whole-number mg/dL pair and a float pair used for mmol/L.
        switch (mealTime - DailyTimeSlot.BeforeBreakfast.getSlotId()) {
            case 0:
            case 2:
            case 4:
                // AC
                lowTarget = (Integer) PreferenceUtils.getPreference(activity, "AC_TARGET_LOW",
                        ThresholdDefaults.AC_TARGET_LOW);
                highTarget = (Integer) PreferenceUtils.getPreference(activity, "AC_TARGET_HIGH",
                        ThresholdDefaults.AC_TARGET_HIGH);
                lowTarget2 = (float) PreferenceUtils.getPreference(activity, "AC_TARGET_LOW2",
                        ThresholdDefaults.AC_TARGET_LOW2);
                highTarget2 = (float) PreferenceUtils.getPreference(activity, "AC_TARGET_HIGH2",
                        ThresholdDefaults.AC_TARGET_HIGH2);
                break;
            case 1:
            case 3:
            case 5:
                // PC
                lowTarget = (Integer) PreferenceUtils.getPreference(activity, "PC_TARGET_LOW",
                        ThresholdDefaults.PC_TARGET_LOW);
                highTarget = (Integer) PreferenceUtils.getPreference(activity, "PC_TARGET_HIGH",
                        ThresholdDefaults.PC_TARGET_HIGH);
                lowTarget2 = (float) PreferenceUtils.getPreference(activity, "PC_TARGET_LOW2",
                        ThresholdDefaults.PC_TARGET_LOW2);
                highTarget2 = (float) PreferenceUtils.getPreference(activity, "PC_TARGET_HIGH2",
                        ThresholdDefaults.PC_TARGET_HIGH2);
                break;
            case 6:
                // night
                lowTarget = (Integer) PreferenceUtils.getPreference(activity, "NIGHT_TARGET_LOW",
                        ThresholdDefaults.NIGHT_TARGET_LOW);
                highTarget = (Integer) PreferenceUtils.getPreference(activity, "NIGHT_TARGET_HIGH",
                        ThresholdDefaults.NIGHT_TARGET_HIGH);
                lowTarget2 = (float) PreferenceUtils.getPreference(activity, "NIGHT_TARGET_LOW2",
                        ThresholdDefaults.NIGHT_TARGET_LOW2);
                highTarget2 = (float) PreferenceUtils.getPreference(activity, "NIGHT_TARGET_HIGH2",
                        ThresholdDefaults.NIGHT_TARGET_HIGH2);
                break;
            case 7:
                // sleep
                lowTarget = (Integer) PreferenceUtils.getPreference(activity, "SLEEP_TARGET_LOW",
                        ThresholdDefaults.SLEEP_TARGET_LOW);
                highTarget = (Integer) PreferenceUtils.getPreference(activity, "SLEEP_TARGET_HIGH",
                        ThresholdDefaults.SLEEP_TARGET_HIGH);
                lowTarget2 = (float) PreferenceUtils.getPreference(activity, "SLEEP_TARGET_LOW2",
                        ThresholdDefaults.SLEEP_TARGET_LOW2);
                highTarget2 = (float) PreferenceUtils.getPreference(activity, "SLEEP_TARGET_HIGH2",
                        ThresholdDefaults.SLEEP_TARGET_HIGH2);
                break;
            default:
                // general
                lowTarget = (Integer) PreferenceUtils.getPreference(activity, "GEN_TARGET_LOW",
                        ThresholdDefaults.PC_LOW_ALIAS);
                highTarget = (Integer) PreferenceUtils.getPreference(activity, "GEN_TARGET_HIGH",
                        ThresholdDefaults.AC_HIGH_ALIAS);
                // The general slot's mmol/L targets are the counterparts of its mg/dL defaults.
                lowTarget2 = ThresholdDefaults.PC_LOW2_ALIAS;
                highTarget2 = ThresholdDefaults.AC_HIGH2_ALIAS;
                break;
        }
        // Determine if text of the field is low, high or normal
        int color = R.color.statistics_normal_text_color;
        // Colours the reading. In mg/dL the value is cut to an int before comparison, so 180.9
        // against a high of 180 stays normal. In mmol/L the converted value is compared with the
        // float pair.
        if (glucoseUnit == LabUnit.mgdL) {
            if ((int) bgReading.getValue() > highTarget) {
                color = R.color.statistics_high_text_color;
            } else if ((int) bgReading.getValue() < lowTarget) {
                color = R.color.statistics_low_text_color;
            }
        } else {
            float value = (float) MealTimeCalculator.toGlucoseMmol(bgReading.getValue());
            if (value > highTarget2) {
                color = R.color.statistics_high_text_color;
            } else if (value < lowTarget2) {
                color = R.color.statistics_low_text_color;
            }
        }
        bgText.setTextColor(getResources().getColor(color));

        // Only the mg/dL pair is returned, low at index 0 and high at index 1; the float pair
        // serves only the colour.
        List<Integer> result = new ArrayList<>();
        result.add(lowTarget);
        result.add(highTarget);

        return result;
    }

    /**
     * Sets a view to no value / empty
     */
    private void setEmptyHint(View view) {
        // Passing null makes setViewValue take its empty branch and set the no_value hint.
        setViewValue(view, null);
    }

    /**
     * Sets a value for a View of the supported type.
     */
    private void setViewValue(View view, String value) {
        // Null or empty text sets only the no_value hint; any other value is set as the text.
        if (TextUtils.isEmpty(value)) {
            String hint = getString(R.string.no_value);
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setHint(hint);
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setHint(hint);
            }
        } else {
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setText(value);
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(value);
            }
        }
    }

    private void initRepositories() {
        // Must run before loadData, which needs the activity, demoMode and both repositories. The
        // preference is turned into text and parsed, so any value other than "true" (case ignored)
        // gives false.
        activity = (MainActivity) getActivity();
        DatabaseHelper helper = DatabaseHelper.getInstance(activity);
        SQLiteDatabase database = helper.getWritableDatabase();
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString());
        measurementRepo = MeasureRepository.getInstance(database, demoMode);
        factorRepo = DemoDataManager.getInstance(database, demoMode);
    }

    private void setListeners() {
        // All four input fields share the same focus and IME back listeners, so losing focus and
        // pressing back from the keyboard both end editing the same way.
        rootLayout.setOnKeyboardStateChangedListener(keyboardStateListener);
        backButton.setOnClickListener(clickListener);
        topBarLayout.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);

        goalBgEdit.setOnFocusChangeListener(focusListener);
        goalBgEdit.setOnEditTextImeBackListener(imeBackListener);
        corrFactorEdit.setOnFocusChangeListener(focusListener);
        corrFactorEdit.setOnEditTextImeBackListener(imeBackListener);
        carFactorEdit.setOnFocusChangeListener(focusListener);
        carFactorEdit.setOnEditTextImeBackListener(imeBackListener);
        carIntakeEdit.setOnFocusChangeListener(focusListener);
        carIntakeEdit.setOnEditTextImeBackListener(imeBackListener);

        calculateButton.setOnClickListener(clickListener);
    }

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                // Hides the keyboard whenever a field loses focus, including focus dropped by
                // clearEditFocus.
                DialogUtils.hideKeyboard(activity, view, 4);
            }
        }
    };

    private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText view, String value) {
            // The typed value is ignored; dropping focus is enough.
            clearEditFocus();
        }
    };

    private void showHelpDialog() {
        FragmentManager fragmentManager = getParentFragmentManager();
        BolusFormulaFragment fragment = BolusFormulaFragment.newInstance();
        fragment.show(fragmentManager, "FRAGMENT_HELP_DIALOG");
    }

    private void showErrorDialog(String message, boolean handleBack) {
        // Only one error dialog is open at a time, and a new message is dropped while one is
        // showing. Closing it clears the field. With handleBack set it also clicks the back
        // button, which pops this screen.
        if (dialog == null) {
            dialog = DialogUtils.showDialog(getActivity(), false,
                    getString(R.string.error), message, new DialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                                BolusCalculatorFragment.this.dialog = null;
                                if (handleBack) {
                                    backButton.performClick();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While an error dialog is open the outdated check is skipped. onStop clears the field, so
        // returning to the screen runs the check again.
        if (dialog == null) {
            clearIfOutdated();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed on stop and the field cleared, so the next onResume can re-run the check and
        // reopen the dialog if the reading is still outdated.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Clears view values if the record is outdated.
     *
     * @return false if record is not outdated (and no value were cleared), true if outdated and cleared
     */
    public boolean clearIfOutdated() {
        // Fetches the newest reading itself, so it can be called from onResume as well as
        // loadData. When the reading is outdated, every field gets the empty hint and the no-data
        // error opens with handleBack set, so dismissing it leaves this screen.
        BgReading reading = (BgReading) measurementRepo.getLatest(MeasureType.BG, demoMode);
        if (isRecordOutdated(reading)) {
            setEmptyHint(bgText);
            setEmptyHint(goalBgEdit);
            setEmptyHint(corrFactorEdit);
            setEmptyHint(carFactorEdit);
            setEmptyHint(carIntakeEdit);
            showErrorDialog(errorMessages[noDataError], true);
            return true;
        }
        return false;
    }

    public void handleNavigation(NavigationOrigin origin, Object data) {
        // Both arguments are ignored; every navigation request pops the back stack.
        getParentFragmentManager().popBackStack();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Android system
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Order matters: initRepositories sets the activity and repositories, and bindViews fills
        // the view fields; only then can setListeners and loadData use them.
        View view = inflater.inflate(R.layout.bolus_cal, container, false);

        initRepositories();

        bindViews(view);
        setListeners();
        loadData();

        return view;
    }
}
