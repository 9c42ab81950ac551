/*
 * Lets the user set low and high limits for several readings, plus the glucose and cholesterol
 * units, and keeps every edit as strings in the targetValues map. onCreateView loads stored
 * preferences into that map and onto the wheel buttons, then copies the map into savedValues as
 * the baseline. Wheel choices and unit switches change only targetValues and the button texts;
 * nothing is stored until the user confirms. Leaving through back or a tab goes through
 * requestLeave, which compares the two maps and, if they differ, shows a save dialog. Its yes
 * button runs saveTargets, which writes to preferences and the settings store, before navigateTo
 * moves away.
 */
package app.taldaro;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import analysis.DemoDataManager;
import app.model.GlucoseUnit;
import app.model.LabUnit;
import app.model.NavigationOrigin;
import app.model.ThresholdDefaults;
import app.util.DatabaseHelper;
import app.util.DialogUtils;
import app.util.MealTimeCalculator;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;

import com.peltalin.tdlink.hm.ImportActivity;
import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.actionsheet.GlucoseWheelButton;
import com.peltalin.tdlink.hm.widget.actionsheet.SingleNormalWheelButton;
import com.peltalin.tdlink.hm.widget.edittext.AEditText;

import java.util.HashMap;

/**
 * Must be hosted under a parent fragment whose child fragment manager holds it on a back stack,
 * inside a MainActivity, because navigateTo pops that stack and casts the activity to reach its
 * TabHost.
 */
public class TaldaRoFragment extends Fragment {
    /**
     * Shared by the back button and the title text (see bindListeners), so tapping either one
     * starts the same leave flow as a hardware back.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TaldaRoFragment.this.dismissKeyboard();
            // A null tab is fine here because the Back branch of navigateTo never reads it.
            TaldaRoFragment.this.requestLeave(NavigationOrigin.Back, null);
        }
    };
    private AEditText.ImeBackListener editTextListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText aEditText, String text) {
            TaldaRoFragment.this.dismissKeyboard();
        }
    };
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // When a text field loses focus, the soft keyboard is hidden.
                DialogUtils.hideKeyboard(TaldaRoFragment.this.getActivity(), (AEditText) v, 8);
            }
        }
    };
    /**
     * Handles the single-value KT wheel, which does not go through the shared wheelResultListener
     * and so has its own open and result hooks.
     */
    private SingleNormalWheelButton.ValueResultListener ktResultListener = new SingleNormalWheelButton.ValueResultListener() {
        @Override
        public void onValueChanged(SingleNormalWheelButton btn, double singleVal) {
            // A negative value means nothing usable was chosen, so both the label and the stored
            // value keep their previous contents.
            if (singleVal < 0.0d) {
                return;
            }
            // The label and the map get the same String.valueOf text, so a choice of 5.5 shows
            // "5.5" and stores "5.5"; hasChanges later compares that string with the baseline.
            TaldaRoFragment.this.ktWheel.setText(String.valueOf(singleVal));
            TaldaRoFragment.this.targetValues.put("KT_HIGH", String.valueOf(singleVal));
        }

        @Override
        public void onOpening(SingleNormalWheelButton btn) {
            TaldaRoFragment.this.dismissKeyboard();
            // Seeds the wheel with the number currently shown, so it opens on the last chosen or
            // loaded value rather than on a default.
            btn.setCurrentValues((float) NumberFormatter.parse(TaldaRoFragment.this.ktWheel.getText().toString()));
        }
    };
    /**
     * One listener instance serves all sixteen range wheel buttons, and both callbacks tell them
     * apart only by view id. A low and a high button of the same pair share one case, so opening
     * either one edits both ends of that range.
     */
    private GlucoseWheelButton.OnResultListener wheelResultListener = new GlucoseWheelButton.OnResultListener() {
        @Override
        public void onOpening(GlucoseWheelButton btn) {
            double lowValue;
            double highValue;
            double minValue;
            double maxValue;
            double step;
            boolean cholUnit;
            boolean decimal;
            // glucose targets take fixed ranges in the selected unit
            boolean glucoseTarget = false;
            // Each case fills in the current low and high plus the wheel's bounds and step; the
            // flags then choose which setter on the button is used below.
            TaldaRoFragment.this.dismissKeyboard();
            switch (btn.getId()) {
                case R.id.et_chol_high:
                case R.id.et_chol_low:
                    // The lab pairs read their current values back from the button labels, while
                    // the glucose target pairs further down read them from targetValues.
                    lowValue = NumberFormatter.parse(TaldaRoFragment.this.cholLowWheel.getText().toString());
                    highValue = NumberFormatter.parse(TaldaRoFragment.this.cholHighWheel.getText().toString());
                    // Cholesterol and HCT limits go through intValue, so any fractional part of
                    // those defaults is dropped, while HB and UA keep theirs through floatValue.
                    minValue = ThresholdDefaults.CHOL_MIN.intValue();
                    maxValue = ThresholdDefaults.CHOL_MAX.intValue();
                    step = ThresholdDefaults.CHOL_STEP.floatValue();
                    cholUnit = true;
                    decimal = false;
                    break;
                case R.id.et_hb_high:
                case R.id.et_hb_low:
                    lowValue = NumberFormatter.parse(TaldaRoFragment.this.hbLowWheel.getText().toString());
                    highValue = NumberFormatter.parse(TaldaRoFragment.this.hbHighWheel.getText().toString());
                    minValue = ThresholdDefaults.HB_MIN.floatValue();
                    maxValue = ThresholdDefaults.HB_MAX.floatValue();
                    step = ThresholdDefaults.HB_STEP.floatValue();
                    cholUnit = false;
                    decimal = false;
                    break;
                case R.id.et_hct_high:
                case R.id.et_hct_low:
                    lowValue = NumberFormatter.parse(TaldaRoFragment.this.hctLowWheel.getText().toString());
                    highValue = NumberFormatter.parse(TaldaRoFragment.this.hctHighWheel.getText().toString());
                    minValue = ThresholdDefaults.HCT_MIN.intValue();
                    maxValue = ThresholdDefaults.HCT_MAX.intValue();
                    step = ThresholdDefaults.HCT_STEP.floatValue();
                    cholUnit = false;
                    decimal = false;
                    break;
                case R.id.et_ua_high:
                case R.id.et_ua_low:
                    lowValue = NumberFormatter.parse(TaldaRoFragment.this.uaLowWheel.getText().toString());
                    highValue = NumberFormatter.parse(TaldaRoFragment.this.uaHighWheel.getText().toString());
                    minValue = ThresholdDefaults.UA_MIN.floatValue();
                    maxValue = ThresholdDefaults.UA_MAX.floatValue();
                    step = ThresholdDefaults.UA_STEP.floatValue();
                    cholUnit = false;
                    // UA is the only pair flagged as decimal, which matches the one-decimal text
                    // written for it in onResultChosen.
                    decimal = true;
                    break;
                case R.id.wb_ac_high:
                case R.id.wb_ac_low:
                    // These keys always hold whole-number strings such as "80" (from loadTargets
                    // or from a chosen index), which Double.valueOf turns into 80.0; bounds and
                    // step stay zero because setFixedParams takes no range.
                    lowValue = Double.valueOf(TaldaRoFragment.this.targetValues.get("AC_TARGET_LOW")).doubleValue();
                    highValue = Double.valueOf(TaldaRoFragment.this.targetValues.get("AC_TARGET_HIGH")).doubleValue();
                    step = 0.0d;
                    minValue = 0.0d;
                    maxValue = 0.0d;
                    cholUnit = false;
                    decimal = false;
                    glucoseTarget = true;
                    break;
                case R.id.wb_night_high:
                case R.id.wb_night_low:
                    lowValue = Double.valueOf(TaldaRoFragment.this.targetValues.get("NIGHT_TARGET_LOW")).doubleValue();
                    highValue = Double.valueOf(TaldaRoFragment.this.targetValues.get("NIGHT_TARGET_HIGH")).doubleValue();
                    step = 0.0d;
                    minValue = 0.0d;
                    maxValue = 0.0d;
                    cholUnit = false;
                    decimal = false;
                    glucoseTarget = true;
                    break;
                case R.id.wb_pc_high:
                case R.id.wb_pc_low:
                    lowValue = Double.valueOf(TaldaRoFragment.this.targetValues.get("PC_TARGET_LOW")).doubleValue();
                    highValue = Double.valueOf(TaldaRoFragment.this.targetValues.get("PC_TARGET_HIGH")).doubleValue();
                    step = 0.0d;
                    minValue = 0.0d;
                    maxValue = 0.0d;
                    cholUnit = false;
                    decimal = false;
                    glucoseTarget = true;
                    break;
                case R.id.wb_sleep_high:
                case R.id.wb_sleep_low:
                    lowValue = Double.valueOf(TaldaRoFragment.this.targetValues.get("SLEEP_TARGET_LOW")).doubleValue();
                    highValue = Double.valueOf(TaldaRoFragment.this.targetValues.get("SLEEP_TARGET_HIGH")).doubleValue();
                    step = 0.0d;
                    minValue = 0.0d;
                    maxValue = 0.0d;
                    cholUnit = false;
                    decimal = false;
                    glucoseTarget = true;
                    break;
                // An id not listed leaves every value at zero, and zero still passes the
                // non-negative check below, so such a button gets setRangeParamsWithoutUnit with
                // all zeros.
                default:
                    lowValue = 0.0d;
                    maxValue = 0.0d;
                    minValue = 0.0d;
                    step = 0.0d;
                    highValue = 0.0d;
                    cholUnit = false;
                    decimal = false;
                    break;
            }
            // If either end came out negative, the range setters are skipped and the button keeps
            // whatever range it had; the affixes below are still applied.
            if (lowValue >= 0.0d && highValue >= 0.0d) {
                if (glucoseTarget) {
                    // Glucose targets take only the current pair and whether mmol/L is checked;
                    // the wheel builds its own range from that unit.
                    btn.setFixedParams(lowValue, highValue, TaldaRoFragment.this.glucoseUnitGroup.getCheckedRadioButtonId() == R.id.rb_mmol);
                } else if (cholUnit) {
                    // Only the cholesterol pair reaches this branch, and it passes whether the
                    // cholesterol group, not the glucose group, has mmol/L checked.
                    btn.setRangeParams(lowValue, highValue, minValue, maxValue, step, decimal, cholUnit, TaldaRoFragment.this.cholUnitGroup.getCheckedRadioButtonId() == R.id.rb_chol_mmol);
                } else {
                    btn.setRangeParamsWithoutUnit(lowValue, highValue, minValue, maxValue, step, decimal);
                }
            }
            // Runs on every open, whatever branch was taken, so each wheel always shows the same
            // two prefix strings.
            btn.setAffixes(TaldaRoFragment.this.getContext().getResources().getString(R.string.min), TaldaRoFragment.this.getContext().getResources().getString(R.string.less_than));
        }

        @Override
        public void onResultChosen(GlucoseWheelButton btn, Integer selectedIndex1, Integer selectedIndex2, double selectedVal1, double selectedVal2, boolean isFromAsk) {
            // A result of indices (0, 0) with values (0.0, 0.0) is treated as no choice and
            // skipped entirely; any other combination goes on to the checks below.
            if (btn == null || selectedIndex1.intValue() != 0 || selectedIndex2.intValue() != 0 || selectedVal1 != 0.0d || selectedVal2 != 0.0d) {
                // Any negative index or value rejects the whole result, so the labels and the map
                // are never half updated.
                if (btn == null || selectedIndex1.intValue() < 0 || selectedIndex2.intValue() < 0 || selectedVal1 < 0.0d || selectedVal2 < 0.0d) {
                    return;
                }
                // The default label text is the chosen index with no decimals; for example,
                // indices 70 and 130 become "70" and "130".
                String text_1 = NumberFormatter.format(selectedIndex1.intValue(), "###");
                String text_2 = NumberFormatter.format(selectedIndex2.intValue(), "###");
                // With mmol/L checked and a result not flagged isFromAsk, the labels show the
                // chosen values to one decimal instead, for example 3.9 and 7.2. This check runs
                // before the switch, so it decides the text for every pair except cholesterol and
                // UA, which set their own below.
                if (!isFromAsk && TaldaRoFragment.this.glucoseUnitGroup.getCheckedRadioButtonId() == R.id.rb_mmol) {
                    text_1 = NumberFormatter.format(selectedVal1, "#0.0");
                    text_2 = NumberFormatter.format(selectedVal2, "#0.0");
                }
                String key_low = "";
                String key_high = "";
                String private_low = "";
                String private_high = "";
                // Besides writing both labels, each case names the map keys to store under; only
                // the four glucose target pairs also get the keys ending in 2.
                switch (btn.getId()) {
                    case R.id.et_chol_high:
                    case R.id.et_chol_low:
                        // Cholesterol follows its own unit group, and in mmol/L shows two
                        // decimals, for example 5.17, overriding whatever the glucose check chose.
                        if (TaldaRoFragment.this.cholUnitGroup.getCheckedRadioButtonId() == R.id.rb_chol_mmol) {
                            text_1 = NumberFormatter.format(selectedVal1, "#0.00");
                            text_2 = NumberFormatter.format(selectedVal2, "#0.00");
                        }
                        TaldaRoFragment.this.cholLowWheel.setText(text_1);
                        TaldaRoFragment.this.cholHighWheel.setText(text_2);
                        key_low = "CHOL_LOW";
                        key_high = "CHOL_HIGH";
                        break;
                    case R.id.et_hb_high:
                    case R.id.et_hb_low:
                        TaldaRoFragment.this.hbLowWheel.setText(text_1);
                        TaldaRoFragment.this.hbHighWheel.setText(text_2);
                        key_low = "HB_LOW";
                        key_high = "HB_HIGH";
                        break;
                    case R.id.et_hct_high:
                    case R.id.et_hct_low:
                        TaldaRoFragment.this.hctLowWheel.setText(text_1);
                        TaldaRoFragment.this.hctHighWheel.setText(text_2);
                        key_low = "HCT_LOW";
                        key_high = "HCT_HIGH";
                        break;
                    case R.id.et_ua_high:
                    case R.id.et_ua_low:
                        // UA labels always come from the chosen values to one decimal, for example
                        // 6.5 shows "6.5", whatever unit is checked.
                        TaldaRoFragment.this.uaLowWheel.setText(NumberFormatter.format(selectedVal1, "#0.0"));
                        TaldaRoFragment.this.uaHighWheel.setText(NumberFormatter.format(selectedVal2, "#0.0"));
                        key_low = "UA_LOW";
                        key_high = "UA_HIGH";
                        break;
                    case R.id.wb_ac_high:
                    case R.id.wb_ac_low:
                        TaldaRoFragment.this.acLowWheel.setText(text_1);
                        TaldaRoFragment.this.acHighWheel.setText(text_2);
                        // For a glucose pair, the base keys get the indices and the keys ending in
                        // 2 get the values, so both forms are kept whatever the current unit.
                        key_low = "AC_TARGET_LOW";
                        key_high = "AC_TARGET_HIGH";
                        private_low = "AC_TARGET_LOW2";
                        private_high = "AC_TARGET_HIGH2";
                        break;
                    case R.id.wb_night_high:
                    case R.id.wb_night_low:
                        TaldaRoFragment.this.nightLowWheel.setText(text_1);
                        TaldaRoFragment.this.nightHighWheel.setText(text_2);
                        key_low = "NIGHT_TARGET_LOW";
                        key_high = "NIGHT_TARGET_HIGH";
                        private_low = "NIGHT_TARGET_LOW2";
                        private_high = "NIGHT_TARGET_HIGH2";
                        break;
                    case R.id.wb_pc_high:
                    case R.id.wb_pc_low:
                        TaldaRoFragment.this.pcLowWheel.setText(text_1);
                        TaldaRoFragment.this.pcHighWheel.setText(text_2);
                        key_low = "PC_TARGET_LOW";
                        key_high = "PC_TARGET_HIGH";
                        private_low = "PC_TARGET_LOW2";
                        private_high = "PC_TARGET_HIGH2";
                        break;
                    case R.id.wb_sleep_high:
                    case R.id.wb_sleep_low:
                        TaldaRoFragment.this.sleepLowWheel.setText(text_1);
                        TaldaRoFragment.this.sleepHighWheel.setText(text_2);
                        key_low = "SLEEP_TARGET_LOW";
                        key_high = "SLEEP_TARGET_HIGH";
                        private_low = "SLEEP_TARGET_LOW2";
                        private_high = "SLEEP_TARGET_HIGH2";
                        break;
                }
                // The UA pair stores its chosen values, for example "6.5". Every other pair stores
                // the indices under its base keys, so those keys stay whole-number strings that
                // Integer.valueOf in the unit listeners and saveTargets can parse.
                if (key_low == "UA_LOW" || key_high == "UA_HIGH") {
                    TaldaRoFragment.this.targetValues.put(key_low, String.valueOf(selectedVal1));
                    TaldaRoFragment.this.targetValues.put(key_high, String.valueOf(selectedVal2));
                } else {
                    TaldaRoFragment.this.targetValues.put(key_low, String.valueOf(selectedIndex1));
                    TaldaRoFragment.this.targetValues.put(key_high, String.valueOf(selectedIndex2));
                    // Only the glucose cases set the private keys, so for HB, HCT and cholesterol
                    // the empty strings skip this second write. A glucose choice with index 80 and
                    // value 4.4 leaves "80" under AC_TARGET_LOW and "4.4" under AC_TARGET_LOW2.
                    if (!private_low.isEmpty() && !private_high.isEmpty()) {
                        TaldaRoFragment.this.targetValues.put(private_low, String.valueOf(selectedVal1));
                        TaldaRoFragment.this.targetValues.put(private_high, String.valueOf(selectedVal2));
                    }
                }
            }
        }
    };
    /**
     * Switching the glucose unit relabels the four unit texts, records the choice, and redraws the
     * eight glucose target labels from the stored whole-number keys. It changes no stored target
     * value.
     */
    private RadioGroup.OnCheckedChangeListener glucoseUnitListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            TaldaRoFragment.this.dismissKeyboard();
            // Starts as mg/dL so that an id matching neither case still formats the labels in that
            // unit.
            LabUnit unit = LabUnit.mgdL;
            switch (checkedId) {
                case R.id.rb_mgdl:
                    TaldaRoFragment.this.acUnitText.setText(R.string.mg_dl);
                    TaldaRoFragment.this.pcUnitText.setText(R.string.mg_dl);
                    TaldaRoFragment.this.nightUnitText.setText(R.string.mg_dl);
                    TaldaRoFragment.this.sleepUnitText.setText(R.string.mg_dl);
                    // "0" stands for mg/dL and "1" for mmol/L, the same codes that
                    // applyUnitSettings reads and saveTargets writes to preferences.
                    TaldaRoFragment.this.targetValues.put("GLUCOSE_UNIT", "0");
                    break;
                case R.id.rb_mmol:
                    TaldaRoFragment.this.acUnitText.setText(R.string.mmol_l);
                    TaldaRoFragment.this.pcUnitText.setText(R.string.mmol_l);
                    TaldaRoFragment.this.nightUnitText.setText(R.string.mmol_l);
                    TaldaRoFragment.this.sleepUnitText.setText(R.string.mmol_l);
                    TaldaRoFragment.this.targetValues.put("GLUCOSE_UNIT", "1");
                    unit = LabUnit.mmolL;
                    break;
            }
            // Integer.valueOf needs these keys to hold whole-number strings, which loadTargets and
            // onResultChosen both ensure. MealTimeCalculator then formats each number for the
            // chosen unit.
            TaldaRoFragment.this.acLowWheel.setText(MealTimeCalculator.formatGlucose(Integer.valueOf(TaldaRoFragment.this.targetValues.get("AC_TARGET_LOW")).intValue(), unit, TaldaRoFragment.this.getResources()));
            TaldaRoFragment.this.acHighWheel.setText(MealTimeCalculator.formatGlucose(Integer.valueOf(TaldaRoFragment.this.targetValues.get("AC_TARGET_HIGH")).intValue(), unit, TaldaRoFragment.this.getResources()));
            TaldaRoFragment.this.pcLowWheel.setText(MealTimeCalculator.formatGlucose(Integer.valueOf(TaldaRoFragment.this.targetValues.get("PC_TARGET_LOW")).intValue(), unit, TaldaRoFragment.this.getResources()));
            TaldaRoFragment.this.pcHighWheel.setText(MealTimeCalculator.formatGlucose(Integer.valueOf(TaldaRoFragment.this.targetValues.get("PC_TARGET_HIGH")).intValue(), unit, TaldaRoFragment.this.getResources()));
            TaldaRoFragment.this.nightLowWheel.setText(MealTimeCalculator.formatGlucose(Integer.valueOf(TaldaRoFragment.this.targetValues.get("NIGHT_TARGET_LOW")).intValue(), unit, TaldaRoFragment.this.getResources()));
            TaldaRoFragment.this.nightHighWheel.setText(MealTimeCalculator.formatGlucose(Integer.valueOf(TaldaRoFragment.this.targetValues.get("NIGHT_TARGET_HIGH")).intValue(), unit, TaldaRoFragment.this.getResources()));
            TaldaRoFragment.this.sleepLowWheel.setText(MealTimeCalculator.formatGlucose(Integer.valueOf(TaldaRoFragment.this.targetValues.get("SLEEP_TARGET_LOW")).intValue(), unit, TaldaRoFragment.this.getResources()));
            TaldaRoFragment.this.sleepHighWheel.setText(MealTimeCalculator.formatGlucose(Integer.valueOf(TaldaRoFragment.this.targetValues.get("SLEEP_TARGET_HIGH")).intValue(), unit, TaldaRoFragment.this.getResources()));
        }
    };
    /**
     * Does the same as the glucose unit listener for cholesterol: it relabels one unit text,
     * records "0" or "1" under CHOL_UNIT, and redraws both cholesterol labels from the stored
     * whole numbers.
     */
    private RadioGroup.OnCheckedChangeListener cholUnitListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            TaldaRoFragment.this.dismissKeyboard();
            GlucoseUnit unit = GlucoseUnit.mgdL;
            switch (checkedId) {
                case R.id.rb_chol_mgdl:
                    TaldaRoFragment.this.cholUnitText.setText(R.string.mg_dl);
                    TaldaRoFragment.this.targetValues.put("CHOL_UNIT", "0");
                    break;
                case R.id.rb_chol_mmol:
                    TaldaRoFragment.this.cholUnitText.setText(R.string.mmol_l);
                    TaldaRoFragment.this.targetValues.put("CHOL_UNIT", "1");
                    unit = GlucoseUnit.mmolL;
                    break;
            }
            // CHOL_HIGH and CHOL_LOW hold index strings from onResultChosen or ints from
            // loadTargets, so Integer.valueOf can parse them here.
            TaldaRoFragment.this.cholHighWheel.setText(MealTimeCalculator.formatCholesterol(Integer.valueOf(TaldaRoFragment.this.targetValues.get("CHOL_HIGH")).intValue(), unit, TaldaRoFragment.this.getResources()));
            TaldaRoFragment.this.cholLowWheel.setText(MealTimeCalculator.formatCholesterol(Integer.valueOf(TaldaRoFragment.this.targetValues.get("CHOL_LOW")).intValue(), unit, TaldaRoFragment.this.getResources()));
        }
    };

    private LinearLayout rootLayout;

    private ImageButton backButton;

    private TextView titleText;

    /**
     * The range wheel buttons below are looked up by id in bindViews; their ids are also the case
     * labels that wheelResultListener switches on.
     */
    private GlucoseWheelButton acLowWheel;

    private GlucoseWheelButton acHighWheel;
    private GlucoseWheelButton pcLowWheel;
    private GlucoseWheelButton pcHighWheel;
    private GlucoseWheelButton nightLowWheel;
    private GlucoseWheelButton nightHighWheel;
    private GlucoseWheelButton sleepLowWheel;
    private GlucoseWheelButton sleepHighWheel;
    private GlucoseWheelButton hctLowWheel;
    private GlucoseWheelButton hctHighWheel;
    private GlucoseWheelButton hbLowWheel;
    private GlucoseWheelButton hbHighWheel;
    /**
     * Unlike the others this is a single-value wheel; loadTargets sets its bounds and step
     * directly.
     */
    private SingleNormalWheelButton ktWheel;
    private GlucoseWheelButton cholHighWheel;
    private GlucoseWheelButton cholLowWheel;
    private GlucoseWheelButton uaHighWheel;
    private GlucoseWheelButton uaLowWheel;
    /**
     * Working copy of every setting as strings, keyed by the same names used for preferences.
     * Integer keys hold text such as "80", float keys text such as "5.5", and the unit keys "0" or
     * "1".
     */
    private HashMap<String, String> targetValues;
    /**
     * Created in initStore; saveTargets passes it three maps of settings.
     */
    protected DemoDataManager settingsStore;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Set each time showConfirmDialog runs, and dismissed by its own click handler or by onStop.
     */
    private Dialog confirmDialog;
    private RadioGroup glucoseUnitGroup;
    private TextView acUnitText;
    private TextView pcUnitText;
    private TextView nightUnitText;
    private TextView sleepUnitText;
    private RadioGroup cholUnitGroup;
    private TextView cholUnitText;
    /**
     * Baseline taken at load and after each save or discard; hasChanges compares targetValues with
     * it, so null means there is no baseline.
     */
    private HashMap<String, String> savedValues;
    /**
     * True while the save dialog is open and during a tab change in navigateTo; the dialog's click
     * handler resets it to false.
     */
    public boolean switchingTab;

    /**
     * Carries out the move once any save prompt is done. Back pops the parent's child back stack.
     * Tab switches tabs in the host's TabHost, and mode is a string resource id used as a code for
     * the dialog choice.
     */
    private void navigateTo(NavigationOrigin origin, int mode, Object tab) {
        switch (origin) {
            case Back:
                // Pops the parent's child stack rather than this fragment's own, so this screen is
                // the entry removed.
                getParentFragment().getChildFragmentManager().popBackStack();
                return;
            case Tab:
                // Requires the host activity to be MainActivity; if the TabHost is null, the Tab
                // request does nothing.
                TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
                if (tabHost != null) {
                    // The cancel code reselects the settings tab, so the user stays on this screen
                    // and no back stack entry is popped.
                    if (mode == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                        return;
                    }
                    // The flag is true only for the pop and the tab change, so other code that
                    // reads it during that change can see the switch is caused here.
                    this.switchingTab = true;
                    getParentFragment().getChildFragmentManager().popBackStack();
                    tabHost.setCurrentTabByTag(tab.toString());
                    this.switchingTab = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Copies every key that hasChanges compares into a new map, so later edits to targetValues do
     * not reach the baseline. A null targetValues gives a null baseline instead.
     */
    private void snapshotValues() {
        if (this.targetValues != null) {
            this.savedValues = new HashMap();
            this.savedValues.put("GLUCOSE_UNIT", this.targetValues.get("GLUCOSE_UNIT"));
            this.savedValues.put("CHOL_UNIT", this.targetValues.get("CHOL_UNIT"));
            this.savedValues.put("AC_TARGET_LOW", this.targetValues.get("AC_TARGET_LOW"));
            this.savedValues.put("AC_TARGET_HIGH", this.targetValues.get("AC_TARGET_HIGH"));
            this.savedValues.put("PC_TARGET_LOW", this.targetValues.get("PC_TARGET_LOW"));
            this.savedValues.put("PC_TARGET_HIGH", this.targetValues.get("PC_TARGET_HIGH"));
            this.savedValues.put("NIGHT_TARGET_LOW", this.targetValues.get("NIGHT_TARGET_LOW"));
            this.savedValues.put("NIGHT_TARGET_HIGH", this.targetValues.get("NIGHT_TARGET_HIGH"));
            this.savedValues.put("SLEEP_TARGET_LOW", this.targetValues.get("SLEEP_TARGET_LOW"));
            this.savedValues.put("SLEEP_TARGET_HIGH", this.targetValues.get("SLEEP_TARGET_HIGH"));
            this.savedValues.put("AC_TARGET_LOW2", this.targetValues.get("AC_TARGET_LOW2"));
            this.savedValues.put("AC_TARGET_HIGH2", this.targetValues.get("AC_TARGET_HIGH2"));
            this.savedValues.put("PC_TARGET_LOW2", this.targetValues.get("PC_TARGET_LOW2"));
            this.savedValues.put("PC_TARGET_HIGH2", this.targetValues.get("PC_TARGET_HIGH2"));
            this.savedValues.put("NIGHT_TARGET_LOW2", this.targetValues.get("NIGHT_TARGET_LOW2"));
            this.savedValues.put("NIGHT_TARGET_HIGH2", this.targetValues.get("NIGHT_TARGET_HIGH2"));
            this.savedValues.put("SLEEP_TARGET_LOW2", this.targetValues.get("SLEEP_TARGET_LOW2"));
            this.savedValues.put("SLEEP_TARGET_HIGH2", this.targetValues.get("SLEEP_TARGET_HIGH2"));
            this.savedValues.put("KT_HIGH", this.targetValues.get("KT_HIGH"));
            this.savedValues.put("HB_LOW", this.targetValues.get("HB_LOW"));
            this.savedValues.put("HB_HIGH", this.targetValues.get("HB_HIGH"));
            this.savedValues.put("HCT_LOW", this.targetValues.get("HCT_LOW"));
            this.savedValues.put("HCT_HIGH", this.targetValues.get("HCT_HIGH"));
            this.savedValues.put("CHOL_HIGH", this.targetValues.get("CHOL_HIGH"));
            this.savedValues.put("CHOL_LOW", this.targetValues.get("CHOL_LOW"));
            this.savedValues.put("UA_HIGH", this.targetValues.get("UA_HIGH"));
            this.savedValues.put("UA_LOW", this.targetValues.get("UA_LOW"));
            return;
        }
        this.savedValues = null;
    }

    private void dismissKeyboard() {
    }

    /**
     * Each cast must match the widget type in the health_target layout; a mismatch throws
     * ClassCastException when the view is created.
     */
    private void bindViews(View root) {
        this.rootLayout = (LinearLayout) root.findViewById(R.id.ll_root);
        this.backButton = (ImageButton) root.findViewById(R.id.btn_back);
        this.titleText = (TextView) root.findViewById(R.id.tv_title);
        this.acLowWheel = (GlucoseWheelButton) root.findViewById(R.id.wb_ac_low);
        this.acHighWheel = (GlucoseWheelButton) root.findViewById(R.id.wb_ac_high);
        this.pcLowWheel = (GlucoseWheelButton) root.findViewById(R.id.wb_pc_low);
        this.pcHighWheel = (GlucoseWheelButton) root.findViewById(R.id.wb_pc_high);
        this.nightLowWheel = (GlucoseWheelButton) root.findViewById(R.id.wb_night_low);
        this.nightHighWheel = (GlucoseWheelButton) root.findViewById(R.id.wb_night_high);
        this.sleepLowWheel = (GlucoseWheelButton) root.findViewById(R.id.wb_sleep_low);
        this.sleepHighWheel = (GlucoseWheelButton) root.findViewById(R.id.wb_sleep_high);
        this.hctLowWheel = (GlucoseWheelButton) root.findViewById(R.id.et_hct_low);
        this.hctHighWheel = (GlucoseWheelButton) root.findViewById(R.id.et_hct_high);
        this.hbLowWheel = (GlucoseWheelButton) root.findViewById(R.id.et_hb_low);
        this.hbHighWheel = (GlucoseWheelButton) root.findViewById(R.id.et_hb_high);
        this.ktWheel = (SingleNormalWheelButton) root.findViewById(R.id.et_kt_high);
        this.cholHighWheel = (GlucoseWheelButton) root.findViewById(R.id.et_chol_high);
        this.cholLowWheel = (GlucoseWheelButton) root.findViewById(R.id.et_chol_low);
        this.uaHighWheel = (GlucoseWheelButton) root.findViewById(R.id.et_ua_high);
        this.uaLowWheel = (GlucoseWheelButton) root.findViewById(R.id.et_ua_low);
        this.glucoseUnitGroup = (RadioGroup) root.findViewById(R.id.rg_bg);
        this.acUnitText = (TextView) root.findViewById(R.id.tv_ac_unit);
        this.pcUnitText = (TextView) root.findViewById(R.id.tv_pc_unit);
        this.nightUnitText = (TextView) root.findViewById(R.id.tv_night_unit);
        this.sleepUnitText = (TextView) root.findViewById(R.id.tv_sleep_unit);
        this.cholUnitGroup = (RadioGroup) root.findViewById(R.id.rg_chol);
        this.cholUnitText = (TextView) root.findViewById(R.id.tv_chol_unit);
    }

    /**
     * Sets both unit radio groups and unit labels from preferences and records the codes in
     * targetValues. Because bindListeners has already run, check() can fire the unit listeners,
     * which read target keys from the map; that is why initValues calls loadTargets first.
     */
    private void applyUnitSettings() {
        // The glucose unit default is "1", so only a stored "0" selects mg/dL; any other stored
        // value selects mmol/L.
        if ("0".equals(String.valueOf(PreferenceUtils.getPreference(getActivity(), "GLUCOSE_UNIT", "1")))) {
            this.glucoseUnitGroup.check(R.id.rb_mgdl);
            this.acUnitText.setText(R.string.mg_dl);
            this.pcUnitText.setText(R.string.mg_dl);
            this.nightUnitText.setText(R.string.mg_dl);
            this.sleepUnitText.setText(R.string.mg_dl);
            this.targetValues.put("GLUCOSE_UNIT", "0");
        } else {
            this.glucoseUnitGroup.check(R.id.rb_mmol);
            this.acUnitText.setText(R.string.mmol_l);
            this.pcUnitText.setText(R.string.mmol_l);
            this.nightUnitText.setText(R.string.mmol_l);
            this.sleepUnitText.setText(R.string.mmol_l);
            this.targetValues.put("GLUCOSE_UNIT", "1");
        }
        // The cholesterol unit defaults to "0", the reverse of glucose, so a fresh install shows
        // cholesterol in mg/dL and glucose in mmol/L.
        if ("0".equals(String.valueOf(PreferenceUtils.getPreference(getActivity(), "CHOL_UNIT", "0")))) {
            this.cholUnitGroup.check(R.id.rb_chol_mgdl);
            this.cholUnitText.setText(R.string.mg_dl);
            this.targetValues.put("CHOL_UNIT", "0");
        } else {
            this.cholUnitGroup.check(R.id.rb_chol_mmol);
            this.cholUnitText.setText(R.string.mmol_l);
            this.targetValues.put("CHOL_UNIT", "1");
        }
        String.valueOf(PreferenceUtils.getPreference(getContext(), "TELEHEALTH_URL", ""));
    }

    /**
     * Reads each stored limit, or its ThresholdDefaults default, puts it on its wheel label and
     * stores it as a string in targetValues. The labels are plain numbers at first; a unit
     * listener fired by applyUnitSettings may then reformat them.
     */
    private void loadTargets() {
        // The cast needs the stored preference and its default to be Integer; a value saved under
        // this key with another type would throw ClassCastException.
        int acLowDb = ((Integer) PreferenceUtils.getPreference(getActivity(), "AC_TARGET_LOW", ThresholdDefaults.AC_TARGET_LOW)).intValue();
        this.acLowWheel.setText(NumberFormatter.format(acLowDb, "###"));
        this.targetValues.put("AC_TARGET_LOW", String.valueOf(acLowDb));
        int acHighDb = ((Integer) PreferenceUtils.getPreference(getActivity(), "AC_TARGET_HIGH", ThresholdDefaults.AC_TARGET_HIGH)).intValue();
        this.acHighWheel.setText(NumberFormatter.format(acHighDb, "###"));
        this.targetValues.put("AC_TARGET_HIGH", String.valueOf(acHighDb));
        int pcLowDb = ((Integer) PreferenceUtils.getPreference(getActivity(), "PC_TARGET_LOW", ThresholdDefaults.PC_TARGET_LOW)).intValue();
        this.pcLowWheel.setText(NumberFormatter.format(pcLowDb, "###"));
        this.targetValues.put("PC_TARGET_LOW", String.valueOf(pcLowDb));
        int pcHighDb = ((Integer) PreferenceUtils.getPreference(getActivity(), "PC_TARGET_HIGH", ThresholdDefaults.PC_TARGET_HIGH)).intValue();
        this.pcHighWheel.setText(NumberFormatter.format(pcHighDb, "###"));
        this.targetValues.put("PC_TARGET_HIGH", String.valueOf(pcHighDb));
        int nightLowDb = ((Integer) PreferenceUtils.getPreference(getActivity(), "NIGHT_TARGET_LOW", ThresholdDefaults.NIGHT_TARGET_LOW)).intValue();
        this.nightLowWheel.setText(NumberFormatter.format(nightLowDb, "###"));
        this.targetValues.put("NIGHT_TARGET_LOW", String.valueOf(nightLowDb));
        int nightHighDb = ((Integer) PreferenceUtils.getPreference(getActivity(), "NIGHT_TARGET_HIGH", ThresholdDefaults.NIGHT_TARGET_HIGH)).intValue();
        this.nightHighWheel.setText(NumberFormatter.format(nightHighDb, "###"));
        this.targetValues.put("NIGHT_TARGET_HIGH", String.valueOf(nightHighDb));
        int sleepLowDb = ((Integer) PreferenceUtils.getPreference(getActivity(), "SLEEP_TARGET_LOW", ThresholdDefaults.SLEEP_TARGET_LOW)).intValue();
        this.sleepLowWheel.setText(NumberFormatter.format(sleepLowDb, "###"));
        this.targetValues.put("SLEEP_TARGET_LOW", String.valueOf(sleepLowDb));
        int sleepHighDb = ((Integer) PreferenceUtils.getPreference(getActivity(), "SLEEP_TARGET_HIGH", ThresholdDefaults.SLEEP_TARGET_HIGH)).intValue();
        this.sleepHighWheel.setText(NumberFormatter.format(sleepHighDb, "###"));
        this.targetValues.put("SLEEP_TARGET_HIGH", String.valueOf(sleepHighDb));
        // The values ending in 2 go only into the map, not onto any label; onResultChosen updates
        // them and saveTargets writes them back.
        float acLowMmol = ((Float) PreferenceUtils.getPreference(getActivity(), "AC_TARGET_LOW2", ThresholdDefaults.AC_TARGET_LOW2)).floatValue();
        this.targetValues.put("AC_TARGET_LOW2", String.valueOf(acLowMmol));
        float acHighMmol = ((Float) PreferenceUtils.getPreference(getActivity(), "AC_TARGET_HIGH2", ThresholdDefaults.AC_TARGET_HIGH2)).floatValue();
        this.targetValues.put("AC_TARGET_HIGH2", String.valueOf(acHighMmol));
        float pcLowMmol = ((Float) PreferenceUtils.getPreference(getActivity(), "PC_TARGET_LOW2", ThresholdDefaults.PC_TARGET_LOW2)).floatValue();
        this.targetValues.put("PC_TARGET_LOW2", String.valueOf(pcLowMmol));
        float pcHighMmol = ((Float) PreferenceUtils.getPreference(getActivity(), "PC_TARGET_HIGH2", ThresholdDefaults.PC_TARGET_HIGH2)).floatValue();
        this.targetValues.put("PC_TARGET_HIGH2", String.valueOf(pcHighMmol));
        float nightLowMmol = ((Float) PreferenceUtils.getPreference(getActivity(), "NIGHT_TARGET_LOW2", ThresholdDefaults.NIGHT_TARGET_LOW2)).floatValue();
        this.targetValues.put("NIGHT_TARGET_LOW2", String.valueOf(nightLowMmol));
        float nightHighMmol = ((Float) PreferenceUtils.getPreference(getActivity(), "NIGHT_TARGET_HIGH2", ThresholdDefaults.NIGHT_TARGET_HIGH2)).floatValue();
        this.targetValues.put("NIGHT_TARGET_HIGH2", String.valueOf(nightHighMmol));
        float sleepLowMmol = ((Float) PreferenceUtils.getPreference(getActivity(), "SLEEP_TARGET_LOW2", ThresholdDefaults.SLEEP_TARGET_LOW2)).floatValue();
        this.targetValues.put("SLEEP_TARGET_LOW2", String.valueOf(sleepLowMmol));
        float sleepHighMmol = ((Float) PreferenceUtils.getPreference(getActivity(), "SLEEP_TARGET_HIGH2", ThresholdDefaults.SLEEP_TARGET_HIGH2)).floatValue();
        this.targetValues.put("SLEEP_TARGET_HIGH2", String.valueOf(sleepHighMmol));
        float ktHigh = ((Float) PreferenceUtils.getPreference(getActivity(), "KT_HIGH", ThresholdDefaults.KT_HIGH)).floatValue();
        this.ktWheel.setText(NumberFormatter.format(ktHigh, "#0.0"));
        this.targetValues.put("KT_HIGH", String.valueOf(ktHigh));
        // The KT wheel runs from 0.1 to 8.0 in steps of 0.1, set here on the button's fields and
        // not by its result listener.
        this.ktWheel.maxValue = 8.0f;
        this.ktWheel.minValue = 0.1f;
        this.ktWheel.step = 0.1f;
        // HB is read as a Float but shown with "###", so a stored 13.5 shows without decimals
        // while the map keeps "13.5".
        float hbLow = ((Float) PreferenceUtils.getPreference(getActivity(), "HB_LOW", ThresholdDefaults.HB_LOW)).floatValue();
        this.hbLowWheel.setText(NumberFormatter.format(hbLow, "###"));
        this.targetValues.put("HB_LOW", String.valueOf(hbLow));
        float hbHigh = ((Float) PreferenceUtils.getPreference(getActivity(), "HB_HIGH", ThresholdDefaults.HB_HIGH)).floatValue();
        this.hbHighWheel.setText(NumberFormatter.format(hbHigh, "###"));
        this.targetValues.put("HB_HIGH", String.valueOf(hbHigh));
        int hctLow = ((Integer) PreferenceUtils.getPreference(getActivity(), "HCT_LOW", ThresholdDefaults.HCT_LOW)).intValue();
        this.hctLowWheel.setText(NumberFormatter.format(hctLow, "###"));
        this.targetValues.put("HCT_LOW", String.valueOf(hctLow));
        int hctHigh = ((Integer) PreferenceUtils.getPreference(getActivity(), "HCT_HIGH", ThresholdDefaults.HCT_HIGH)).intValue();
        this.hctHighWheel.setText(NumberFormatter.format(hctHigh, "###"));
        this.targetValues.put("HCT_HIGH", String.valueOf(hctHigh));
        int cholLow = ((Integer) PreferenceUtils.getPreference(getActivity(), "CHOL_LOW", ThresholdDefaults.CHOL_LOW)).intValue();
        this.cholLowWheel.setText(NumberFormatter.format(cholLow, "###"));
        this.targetValues.put("CHOL_LOW", String.valueOf(cholLow));
        int cholHigh = ((Integer) PreferenceUtils.getPreference(getActivity(), "CHOL_HIGH", ThresholdDefaults.CHOL_HIGH)).intValue();
        this.cholHighWheel.setText(NumberFormatter.format(cholHigh, "###"));
        this.targetValues.put("CHOL_HIGH", String.valueOf(cholHigh));
        // UA is kept as a Float and shown with one decimal, matching how onResultChosen labels it.
        float uALow = ((Float) PreferenceUtils.getPreference(getActivity(), "UA_LOW", ThresholdDefaults.UA_LOW)).floatValue();
        this.uaLowWheel.setText(NumberFormatter.format(uALow, "#0.0"));
        this.targetValues.put("UA_LOW", String.valueOf(uALow));
        float uAHigh = ((Float) PreferenceUtils.getPreference(getActivity(), "UA_HIGH", ThresholdDefaults.UA_HIGH)).floatValue();
        this.uaHighWheel.setText(NumberFormatter.format(uAHigh, "#0.0"));
        this.targetValues.put("UA_HIGH", String.valueOf(uAHigh));
    }

    /**
     * Builds a new map each time the view is created, so edits that were never saved are dropped.
     * The order is required: applyUnitSettings may fire the unit listeners, which need the keys
     * loadTargets has just put in the map.
     */
    private void initValues() {
        this.targetValues = new HashMap<>();
        loadTargets();
        applyUnitSettings();
    }

    /**
     * Takes no arguments; everything the fragment shows is read from preferences in onCreateView.
     */
    public static TaldaRoFragment newInstance() {
        return new TaldaRoFragment();
    }

    /**
     * Writes every key to preferences, turning each string back into the type loadTargets casts
     * to, and resets the baseline. It then passes three maps to the settings store: the glucose
     * unit, the whole-number limits, and the float limits.
     */
    private void saveTargets() {
        PreferenceUtils.putPreference(getActivity(), "GLUCOSE_UNIT", this.targetValues.get("GLUCOSE_UNIT"));
        PreferenceUtils.putPreference(getActivity(), "CHOL_UNIT", this.targetValues.get("CHOL_UNIT"));
        // Integer.valueOf throws NumberFormatException on text like "80.0", so the integer keys
        // must hold whole-number strings, as loadTargets and onResultChosen write them.
        PreferenceUtils.putPreference(getActivity(), "AC_TARGET_LOW", Integer.valueOf(this.targetValues.get("AC_TARGET_LOW")));
        PreferenceUtils.putPreference(getActivity(), "AC_TARGET_HIGH", Integer.valueOf(this.targetValues.get("AC_TARGET_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "PC_TARGET_LOW", Integer.valueOf(this.targetValues.get("PC_TARGET_LOW")));
        PreferenceUtils.putPreference(getActivity(), "PC_TARGET_HIGH", Integer.valueOf(this.targetValues.get("PC_TARGET_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "NIGHT_TARGET_LOW", Integer.valueOf(this.targetValues.get("NIGHT_TARGET_LOW")));
        PreferenceUtils.putPreference(getActivity(), "NIGHT_TARGET_HIGH", Integer.valueOf(this.targetValues.get("NIGHT_TARGET_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "SLEEP_TARGET_LOW", Integer.valueOf(this.targetValues.get("SLEEP_TARGET_LOW")));
        PreferenceUtils.putPreference(getActivity(), "SLEEP_TARGET_HIGH", Integer.valueOf(this.targetValues.get("SLEEP_TARGET_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "AC_TARGET_LOW2", Float.valueOf(this.targetValues.get("AC_TARGET_LOW2")));
        PreferenceUtils.putPreference(getActivity(), "AC_TARGET_HIGH2", Float.valueOf(this.targetValues.get("AC_TARGET_HIGH2")));
        PreferenceUtils.putPreference(getActivity(), "PC_TARGET_LOW2", Float.valueOf(this.targetValues.get("PC_TARGET_LOW2")));
        PreferenceUtils.putPreference(getActivity(), "PC_TARGET_HIGH2", Float.valueOf(this.targetValues.get("PC_TARGET_HIGH2")));
        PreferenceUtils.putPreference(getActivity(), "NIGHT_TARGET_LOW2", Float.valueOf(this.targetValues.get("NIGHT_TARGET_LOW2")));
        PreferenceUtils.putPreference(getActivity(), "NIGHT_TARGET_HIGH2", Float.valueOf(this.targetValues.get("NIGHT_TARGET_HIGH2")));
        PreferenceUtils.putPreference(getActivity(), "SLEEP_TARGET_LOW2", Float.valueOf(this.targetValues.get("SLEEP_TARGET_LOW2")));
        PreferenceUtils.putPreference(getActivity(), "SLEEP_TARGET_HIGH2", Float.valueOf(this.targetValues.get("SLEEP_TARGET_HIGH2")));
        // KT_HIGH may hold text from String.valueOf(double), such as "5.5"; Float.valueOf parses
        // it to 5.5f.
        PreferenceUtils.putPreference(getActivity(), "KT_HIGH", Float.valueOf(this.targetValues.get("KT_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "HB_LOW", Float.valueOf(this.targetValues.get("HB_LOW")));
        PreferenceUtils.putPreference(getActivity(), "HB_HIGH", Float.valueOf(this.targetValues.get("HB_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "HCT_LOW", Integer.valueOf(this.targetValues.get("HCT_LOW")));
        PreferenceUtils.putPreference(getActivity(), "HCT_HIGH", Integer.valueOf(this.targetValues.get("HCT_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "CHOL_HIGH", Integer.valueOf(this.targetValues.get("CHOL_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "CHOL_LOW", Integer.valueOf(this.targetValues.get("CHOL_LOW")));
        PreferenceUtils.putPreference(getActivity(), "UA_HIGH", Float.valueOf(this.targetValues.get("UA_HIGH")));
        PreferenceUtils.putPreference(getActivity(), "UA_LOW", Float.valueOf(this.targetValues.get("UA_LOW")));
        // Taken after the preference writes, so hasChanges returns false from here on even if a
        // store call below throws.
        snapshotValues();
        // The first map holds only the glucose unit code as the string "0" or "1".
        HashMap generalSettings = new HashMap<>();
        generalSettings.put("GLUCOSE_UNIT", this.targetValues.get("GLUCOSE_UNIT"));
        this.settingsStore.saveSettings(generalSettings);
        // The values in this map are Integers, parsed from the same strings that were just written
        // to preferences.
        HashMap glucoseRanges = new HashMap<>();
        glucoseRanges.put("AC_TARGET_LOW", Integer.valueOf(this.targetValues.get("AC_TARGET_LOW")));
        glucoseRanges.put("AC_TARGET_HIGH", Integer.valueOf(this.targetValues.get("AC_TARGET_HIGH")));
        glucoseRanges.put("PC_TARGET_LOW", Integer.valueOf(this.targetValues.get("PC_TARGET_LOW")));
        glucoseRanges.put("PC_TARGET_HIGH", Integer.valueOf(this.targetValues.get("PC_TARGET_HIGH")));
        glucoseRanges.put("NIGHT_TARGET_LOW", Integer.valueOf(this.targetValues.get("NIGHT_TARGET_LOW")));
        glucoseRanges.put("NIGHT_TARGET_HIGH", Integer.valueOf(this.targetValues.get("NIGHT_TARGET_HIGH")));
        glucoseRanges.put("SLEEP_TARGET_LOW", Integer.valueOf(this.targetValues.get("SLEEP_TARGET_LOW")));
        glucoseRanges.put("SLEEP_TARGET_HIGH", Integer.valueOf(this.targetValues.get("SLEEP_TARGET_HIGH")));
        glucoseRanges.put("HCT_LOW", Integer.valueOf(this.targetValues.get("HCT_LOW")));
        glucoseRanges.put("HCT_HIGH", Integer.valueOf(this.targetValues.get("HCT_HIGH")));
        glucoseRanges.put("CHOL_HIGH", Integer.valueOf(this.targetValues.get("CHOL_HIGH")));
        this.settingsStore.saveSettings(glucoseRanges);
        // The values in this map are Floats: the glucose targets ending in 2, KT, HB and UA_HIGH.
        HashMap glucoseRanges2 = new HashMap<>();
        glucoseRanges2.put("AC_TARGET_LOW2", Float.valueOf(this.targetValues.get("AC_TARGET_LOW2")));
        glucoseRanges2.put("AC_TARGET_HIGH2", Float.valueOf(this.targetValues.get("AC_TARGET_HIGH2")));
        glucoseRanges2.put("PC_TARGET_LOW2", Float.valueOf(this.targetValues.get("PC_TARGET_LOW2")));
        glucoseRanges2.put("PC_TARGET_HIGH2", Float.valueOf(this.targetValues.get("PC_TARGET_HIGH2")));
        glucoseRanges2.put("NIGHT_TARGET_LOW2", Float.valueOf(this.targetValues.get("NIGHT_TARGET_LOW2")));
        glucoseRanges2.put("NIGHT_TARGET_HIGH2", Float.valueOf(this.targetValues.get("NIGHT_TARGET_HIGH2")));
        glucoseRanges2.put("SLEEP_TARGET_LOW2", Float.valueOf(this.targetValues.get("SLEEP_TARGET_LOW2")));
        glucoseRanges2.put("SLEEP_TARGET_HIGH2", Float.valueOf(this.targetValues.get("SLEEP_TARGET_HIGH2")));
        glucoseRanges2.put("KT_HIGH", Float.valueOf(this.targetValues.get("KT_HIGH")));
        glucoseRanges2.put("HB_LOW", Float.valueOf(this.targetValues.get("HB_LOW")));
        glucoseRanges2.put("HB_HIGH", Float.valueOf(this.targetValues.get("HB_HIGH")));
        glucoseRanges2.put("UA_HIGH", Float.valueOf(this.targetValues.get("UA_HIGH")));
        this.settingsStore.saveSettings(glucoseRanges2);
    }

    /**
     * Must run before saveTargets can be used, since settingsStore is only assigned here;
     * onCreateView calls it first.
     */
    private void initStore() {
        this.dbHelper = DatabaseHelper.getInstance(getActivity());
        this.database = this.dbHelper.getDatabase();
        // The preference is turned into text and parsed back, so only a stored true, in any letter
        // case, turns demo mode on; a missing key uses the FALSE default.
        this.settingsStore = new DemoDataManager(this.database, Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString()).booleanValue());
    }

    /**
     * Needs bindViews to have run first, or every view field here is null. All sixteen range
     * wheels share wheelResultListener, while the KT wheel and the two radio groups have their own
     * listeners.
     */
    private void bindListeners() {
        this.backButton.setOnClickListener(this.backClickListener);
        this.titleText.setOnClickListener(this.backClickListener);
        this.acLowWheel.setOnResultListener(this.wheelResultListener);
        this.acHighWheel.setOnResultListener(this.wheelResultListener);
        this.pcLowWheel.setOnResultListener(this.wheelResultListener);
        this.pcHighWheel.setOnResultListener(this.wheelResultListener);
        this.nightLowWheel.setOnResultListener(this.wheelResultListener);
        this.nightHighWheel.setOnResultListener(this.wheelResultListener);
        this.sleepLowWheel.setOnResultListener(this.wheelResultListener);
        this.sleepHighWheel.setOnResultListener(this.wheelResultListener);
        this.hctLowWheel.setOnResultListener(this.wheelResultListener);
        this.hctHighWheel.setOnResultListener(this.wheelResultListener);
        this.hbLowWheel.setOnResultListener(this.wheelResultListener);
        this.hbHighWheel.setOnResultListener(this.wheelResultListener);
        this.cholLowWheel.setOnResultListener(this.wheelResultListener);
        this.cholHighWheel.setOnResultListener(this.wheelResultListener);
        this.uaLowWheel.setOnResultListener(this.wheelResultListener);
        this.uaHighWheel.setOnResultListener(this.wheelResultListener);
        this.glucoseUnitGroup.setOnCheckedChangeListener(this.glucoseUnitListener);
        this.ktWheel.setOnResultListener(this.ktResultListener);
        this.cholUnitGroup.setOnCheckedChangeListener(this.cholUnitListener);
    }

    /**
     * Opens the save prompt and sets switchingTab while it is open. The click handler closes the
     * dialog first and then acts on the id of the button pressed.
     */
    private void showConfirmDialog(final NavigationOrigin origin, String message, final Object tab) {
        this.confirmDialog = DialogUtils.showSaveDialog(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                TaldaRoFragment.this.confirmDialog.dismiss();
                int id = source.getId();
                // Cancel skips saving and navigation and only clears switchingTab, leaving the
                // edits in targetValues for the user to keep working on.
                if (id != R.id.btn_cancel) {
                    int mode = R.string.yes;
                    // No leaves without saving and uses the no code; yes saves first and uses the
                    // yes code. Both reach navigateTo with a code other than cancel, so a tab
                    // request completes.
                    if (id != R.id.btn_no) {
                        if (id == R.id.btn_yes) {
                            TaldaRoFragment.this.saveTargets();
                        } else {
                            // A click from any other view returns here before the flag reset at
                            // the end, so switchingTab stays true.
                            return;
                        }
                    } else {
                        mode = R.string.no;
                    }
                    // Resetting the baseline after either yes or no means a later hasChanges
                    // returns false, so the user is not asked again for the same edits.
                    TaldaRoFragment.this.snapshotValues();
                    TaldaRoFragment.this.navigateTo(origin, mode, tab);
                }
                // Runs after navigateTo for yes and no, and on its own for cancel.
                TaldaRoFragment.this.switchingTab = false;
            }
        });
        // Set after the dialog has been created and shown; the click handler clears it again.
        this.switchingTab = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the keyboard and closes any dialog the eight glucose target wheels have open, so none
     * stays behind the stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        dismissKeyboard();
        this.acLowWheel.dismissDialog();
        this.acHighWheel.dismissDialog();
        this.pcLowWheel.dismissDialog();
        this.pcHighWheel.dismissDialog();
        this.nightLowWheel.dismissDialog();
        this.nightHighWheel.dismissDialog();
        this.sleepLowWheel.dismissDialog();
        this.sleepHighWheel.dismissDialog();
        // The save prompt is closed here only while ImportActivity.isRunning is set; otherwise it
        // is left open across the stop.
        if (ImportActivity.isRunning && this.confirmDialog != null) {
            this.confirmDialog.dismiss();
        }
    }

    /**
     * The order matters: the store comes first, views before listeners, listeners before values
     * (so unit changes made while loading are drawn), and the baseline last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.health_target, container, false);
        initStore();
        bindViews(root);
        bindListeners();
        initValues();
        // Taking the baseline right after loading makes hasChanges return false until the user
        // edits something.
        snapshotValues();
        return root;
    }

    /**
     * Returns true at the first key whose string differs from the baseline. For example, KT_HIGH
     * "5.0" against "5.5" is a change. A null targetValues counts as a change only if a baseline
     * exists.
     */
    public boolean hasChanges() {
        if (this.targetValues != null) {
            // Needs a non-null savedValues holding every key compared below; snapshotValues at the
            // end of onCreateView and after each save or discard provides it.
            if (!this.savedValues.get("KT_HIGH").equals(this.targetValues.get("KT_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("GLUCOSE_UNIT").equals(this.targetValues.get("GLUCOSE_UNIT"))) {
                return true;
            }
            if (!this.savedValues.get("CHOL_UNIT").equals(this.targetValues.get("CHOL_UNIT"))) {
                return true;
            }
            if (!this.savedValues.get("AC_TARGET_LOW").equals(this.targetValues.get("AC_TARGET_LOW"))) {
                return true;
            }
            if (!this.savedValues.get("AC_TARGET_HIGH").equals(this.targetValues.get("AC_TARGET_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("PC_TARGET_LOW").equals(this.targetValues.get("PC_TARGET_LOW"))) {
                return true;
            }
            if (!this.savedValues.get("PC_TARGET_HIGH").equals(this.targetValues.get("PC_TARGET_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("NIGHT_TARGET_LOW").equals(this.targetValues.get("NIGHT_TARGET_LOW"))) {
                return true;
            }
            if (!this.savedValues.get("NIGHT_TARGET_HIGH").equals(this.targetValues.get("NIGHT_TARGET_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("SLEEP_TARGET_LOW").equals(this.targetValues.get("SLEEP_TARGET_LOW"))) {
                return true;
            }
            if (!this.savedValues.get("SLEEP_TARGET_HIGH").equals(this.targetValues.get("SLEEP_TARGET_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("AC_TARGET_LOW2").equals(this.targetValues.get("AC_TARGET_LOW2"))) {
                return true;
            }
            if (!this.savedValues.get("AC_TARGET_HIGH2").equals(this.targetValues.get("AC_TARGET_HIGH2"))) {
                return true;
            }
            if (!this.savedValues.get("PC_TARGET_LOW2").equals(this.targetValues.get("PC_TARGET_LOW2"))) {
                return true;
            }
            if (!this.savedValues.get("PC_TARGET_HIGH2").equals(this.targetValues.get("PC_TARGET_HIGH2"))) {
                return true;
            }
            if (!this.savedValues.get("NIGHT_TARGET_LOW2").equals(this.targetValues.get("NIGHT_TARGET_LOW2"))) {
                return true;
            }
            if (!this.savedValues.get("NIGHT_TARGET_HIGH2").equals(this.targetValues.get("NIGHT_TARGET_HIGH2"))) {
                return true;
            }
            if (!this.savedValues.get("SLEEP_TARGET_LOW2").equals(this.targetValues.get("SLEEP_TARGET_LOW2"))) {
                return true;
            }
            if (!this.savedValues.get("SLEEP_TARGET_HIGH2").equals(this.targetValues.get("SLEEP_TARGET_HIGH2"))) {
                return true;
            }
            if (!this.savedValues.get("KT_HIGH").equals(this.targetValues.get("KT_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("HB_LOW").equals(this.targetValues.get("HB_LOW"))) {
                return true;
            }
            if (!this.savedValues.get("HB_HIGH").equals(this.targetValues.get("HB_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("HCT_LOW").equals(this.targetValues.get("HCT_LOW"))) {
                return true;
            }
            if (!this.savedValues.get("HCT_HIGH").equals(this.targetValues.get("HCT_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("CHOL_LOW").equals(this.targetValues.get("CHOL_LOW"))) {
                return true;
            }
            if (!this.savedValues.get("CHOL_HIGH").equals(this.targetValues.get("CHOL_HIGH"))) {
                return true;
            }
            if (!this.savedValues.get("UA_LOW").equals(this.targetValues.get("UA_LOW"))) {
                return true;
            }
            // UA_HIGH is the last key compared, so this result covers the case where all earlier
            // keys matched.
            return !this.savedValues.get("UA_HIGH").equals(this.targetValues.get("UA_HIGH"));
        } else if (this.savedValues != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Entry point for leaving, used by the back listener with Back and a null tab. If there are
     * unsaved edits the save prompt decides; otherwise the move goes ahead at once.
     */
    public void requestLeave(NavigationOrigin origin, Object tab) {
        if (hasChanges()) {
            // The prompt only records origin and tab; navigateTo runs later from its yes or no
            // button.
            showConfirmDialog(origin, getString(R.string.saveandleave), tab);
        } else {
            // With nothing to save, the no code is passed, so a tab request completes instead of
            // staying on the settings tab.
            navigateTo(origin, R.string.no, tab);
        }
    }
}
