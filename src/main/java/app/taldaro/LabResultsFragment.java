/*
 * Builds a table of average readings for glucose, hct, hb, kt, cholesterol and ua over four
 * windows ending today (7 days, 30 days, 6 months, 1 year), next to target limits read from
 * preferences, and lets the user share the table as an image. onCreateView runs loadSettings,
 * bindViews, setupListeners and refreshValues in that order. refreshValues reads units and
 * targets, queries ReadingStatistics once per window through addReadings into two parallel lists,
 * and passes each list index to bindRow, which formats the averages and colors those outside the
 * targets red.
 */
package app.taldaro;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import analysis.ReadingStatistics;
import app.model.GlucoseUnit;
import app.model.LabUnit;
import app.model.MeasureSlot;
import app.model.ThresholdDefaults;
import app.util.DateFormatUtils;
import app.util.DatabaseHelper;
import app.util.MealTimeCalculator;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;
import app.util.ShareUtils;
import measure.MeasureType;
import reading.GlucoseStats;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabResultsFragment extends Fragment {

    /**
     * Set in loadSettings from getActivity(); it is the Context for preferences, queries and
     * sharing, so it must be set before refreshValues runs.
     */
    private MainActivity activity;

    private LinearLayout rootLayout;
    private ImageButton shareButton;

    private TextView bgUnitText;
    private TextView hctUnitText;
    private TextView hbUnitText;
    private TextView ktUnitText;
    private TextView cholUnitText;
    private TextView uaUnitText;

    private TextView bg7DayText;
    private TextView hct7DayText;
    private TextView hb7DayText;
    private TextView kt7DayText;
    private TextView chol7DayText;
    private TextView ua7DayText;

    private TextView bg30DayText;
    private TextView hct30DayText;
    private TextView hb30DayText;
    private TextView kt30DayText;
    private TextView chol30DayText;
    private TextView ua30DayText;

    private TextView bg6MonthText;
    private TextView hct6MonthText;
    private TextView hb6MonthText;
    private TextView kt6MonthText;
    private TextView chol6MonthText;
    private TextView ua6MonthText;

    private TextView bgYearText;
    private TextView hctYearText;
    private TextView hbYearText;
    private TextView ktYearText;
    private TextView cholYearText;
    private TextView uaYearText;

    /**
     * Target-limit cells; kt has only a high limit, shown with a leading "<".
     */
    private TextView bgHighText;
    private TextView bgLowText;
    private TextView hctHighText;
    private TextView hctLowText;
    private TextView hbHighText;
    private TextView hbLowText;
    private TextView ktHighText;
    private TextView cholHighText;
    private TextView cholLowText;
    private TextView uaHighText;
    private TextView uaLowText;

    /**
     * The glucose band, filled in refreshValues: the int pair is used when the unit is mgdL and
     * the float pair otherwise; bindRow reads them to color averages, so it must run after they
     * are set.
     */
    private int glucoseLowTarget;
    private int glucoseHighTarget;
    private float glucoseLowTargetMmol;
    private float glucoseHighTargetMmol;
    /**
     * Other limits read from preferences in refreshValues; bindRow compares each average directly
     * against these.
     */
    private int hctLowTarget;
    private int hctHighTarget;
    private float hbLowTarget;
    private float hbHighTarget;
    private float ktHigh;
    private int cholHigh;
    private int cholLow;
    private float uaHigh;
    private float uaLow;

    /**
     * Read from DEMO_MODE in loadSettings and again in every refreshValues, then passed to each
     * repository query.
     */
    private boolean demoMode;
    private LabUnit glucoseUnit;
    private GlucoseUnit cholUnit;

    private DatabaseHelper userSession;
    private SQLiteDatabase database;

    private ReadingStatistics repository;

    /**
     * Parallel lists holding one map per window in the order 7 days, 30 days, 6 months, 1 year;
     * bindRow reads them by index 0 to 3.
     */
    private List<HashMap<MeasureSlot, GlucoseStats>> glucoseHistory;
    private List<HashMap<MeasureType, GlucoseStats>> labHistory;

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Renders the whole root layout into a bitmap and passes it to the share flow with an
            // empty message; a null capture shares nothing.
            Bitmap bitmap = ShareUtils.captureView(rootLayout);
            if (bitmap != null) {
                ShareUtils.shareImage(activity, "", bitmap);
                bitmap.recycle();
            }
        }
    };

    /**
     * Every TextView found here is written by refreshValues or bindRow, so this must run before
     * either of them.
     */
    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.ll_root);
        shareButton = view.findViewById(R.id.ib_share);

        bgUnitText = view.findViewById(R.id.tv_bg_unit);
        hctUnitText = view.findViewById(R.id.tv_hct_unit);
        hbUnitText = view.findViewById(R.id.tv_hb_unit);
        ktUnitText = view.findViewById(R.id.tv_kt_unit);
        cholUnitText = view.findViewById(R.id.tv_chol_unit);
        uaUnitText = view.findViewById(R.id.tv_ua_unit);

        bg7DayText = view.findViewById(R.id.tv_bg_7day);
        hct7DayText = view.findViewById(R.id.tv_hct_7day);
        hb7DayText = view.findViewById(R.id.tv_hb_7day);
        kt7DayText = view.findViewById(R.id.tv_kt_7day);
        chol7DayText = view.findViewById(R.id.tv_chol_7day);
        ua7DayText = view.findViewById(R.id.tv_ua_7day);

        bg30DayText = view.findViewById(R.id.tv_bg_30day);
        hct30DayText = view.findViewById(R.id.tv_hct_30day);
        hb30DayText = view.findViewById(R.id.tv_hb_30day);
        kt30DayText = view.findViewById(R.id.tv_kt_30day);
        chol30DayText = view.findViewById(R.id.tv_chol_30day);
        ua30DayText = view.findViewById(R.id.tv_ua_30day);

        bg6MonthText = view.findViewById(R.id.tv_bg_6month);
        hct6MonthText = view.findViewById(R.id.tv_hct_6month);
        hb6MonthText = view.findViewById(R.id.tv_hb_6month);
        kt6MonthText = view.findViewById(R.id.tv_kt_6month);
        chol6MonthText = view.findViewById(R.id.tv_chol_6month);
        ua6MonthText = view.findViewById(R.id.tv_ua_6month);

        bgYearText = view.findViewById(R.id.tv_bg_year);
        hctYearText = view.findViewById(R.id.tv_hct_year);
        hbYearText = view.findViewById(R.id.tv_hb_year);
        ktYearText = view.findViewById(R.id.tv_kt_year);
        cholYearText = view.findViewById(R.id.tv_chol_year);
        uaYearText = view.findViewById(R.id.tv_ua_year);

        bgHighText = view.findViewById(R.id.tv_bg_high);
        bgLowText = view.findViewById(R.id.tv_bg_low);
        hctHighText = view.findViewById(R.id.tv_hct_high);
        hctLowText = view.findViewById(R.id.tv_hct_low);
        hbHighText = view.findViewById(R.id.tv_hb_high);
        hbLowText = view.findViewById(R.id.tv_hb_low);
        ktHighText = view.findViewById(R.id.tv_kt_high);
        cholHighText = view.findViewById(R.id.tv_chol_high);
        cholLowText = view.findViewById(R.id.tv_chol_low);
        uaHighText = view.findViewById(R.id.tv_ua_high);
        uaLowText = view.findViewById(R.id.tv_ua_low);
    }

    /**
     * Queries one window and appends its glucose map and its lab map to the two lists together,
     * keeping them aligned by index. The start is moved to the beginning of its day and the end to
     * the end of its day, so only whole days are covered.
     */
    private static void addReadings(Activity activity, boolean demoMode,
                                    ReadingStatistics readingRepository,
                                    List<HashMap<MeasureSlot, GlucoseStats>> glucoseHistory,
                                    List<HashMap<MeasureType, GlucoseStats>> labHistory,
                                    Calendar sDate,
                                    Calendar eDate) {

        HashMap<MeasureSlot, GlucoseStats> glucoseReadings = fetchGlucoseReadings(activity, demoMode, readingRepository,
                DateFormatUtils.getDayStart(sDate.getTime()),
                DateFormatUtils.getDayEnd(eDate.getTime()));
        glucoseHistory.add(glucoseReadings);

        HashMap<MeasureType, GlucoseStats> labReadings = fetchLabReadings(activity, demoMode, readingRepository,
                DateFormatUtils.getDayStart(sDate.getTime()),
                DateFormatUtils.getDayEnd(eDate.getTime()));
        labHistory.add(labReadings);
    }

    private static HashMap<MeasureSlot, GlucoseStats> fetchGlucoseReadings(Activity activity,
                                                                           boolean demoMode,
                                                                           ReadingStatistics readingRepository,
                                                                           Date fromDate,
                                                                           Date toDate) {
        // Returns per-slot glucose stats for the range; bindRow reads only the ALL slot.
        return readingRepository.getGlucoseStats(fromDate, toDate, activity, demoMode);
    }

    private static HashMap<MeasureType, GlucoseStats> fetchLabReadings(Activity activity,
                                                                       boolean demoMode,
                                                                       ReadingStatistics readingRepository,
                                                                       Date fromDate,
                                                                       Date toDate) {
        // Returns per-type lab stats for the range; bindRow reads HEMATOCRIT, HB, KT, CHOL and UA
        // from the map.
        return readingRepository.getMeasureStats(fromDate, toDate, activity, demoMode);
    }

    /**
     * Recomputes everything on screen: unit labels, target cells, then the four rows of averages.
     */
    private void refreshValues() {
        // The preference comes back as an Object; toString followed by Boolean.valueOf turns it
        // into a boolean, and the FALSE default gives false when the preference is unset.
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString());
        glucoseUnit = MealTimeCalculator.getGlucoseUnit(activity);
        cholUnit = MealTimeCalculator.getCholesterolUnit(activity);

        // The glucose label is mg_dl only for LabUnit.mgdL; the cholesterol label is mmol_l for
        // any unit other than GlucoseUnit.mgdL.
        int bgUnitLabel = glucoseUnit == LabUnit.mgdL ? R.string.mg_dl : R.string.mmol_l;
        int cholUnitLabel = cholUnit != GlucoseUnit.mgdL ? R.string.mmol_l : R.string.mg_dl;

        // Per-slot targets come in two sets, int ones here and float ones under the keys ending in
        // 2 below; each falls back to its ThresholdDefaults value.
        int nightLow = (int) PreferenceUtils.getPreference(activity, "NIGHT_TARGET_LOW", ThresholdDefaults.NIGHT_TARGET_LOW);
        int nightHigh = (int) PreferenceUtils.getPreference(activity, "NIGHT_TARGET_HIGH", ThresholdDefaults.NIGHT_TARGET_HIGH);
        int sleepLow = (int) PreferenceUtils.getPreference(activity, "SLEEP_TARGET_LOW", ThresholdDefaults.SLEEP_TARGET_LOW);
        int sleepHigh = (int) PreferenceUtils.getPreference(activity, "SLEEP_TARGET_HIGH", ThresholdDefaults.SLEEP_TARGET_HIGH);
        int acLow = (int) PreferenceUtils.getPreference(activity, "AC_TARGET_LOW", ThresholdDefaults.AC_TARGET_LOW);
        int acHigh = (int) PreferenceUtils.getPreference(activity, "AC_TARGET_HIGH", ThresholdDefaults.AC_TARGET_HIGH);
        int pcLow = (int) PreferenceUtils.getPreference(activity, "PC_TARGET_LOW", ThresholdDefaults.PC_TARGET_LOW);
        int pcHigh = (int) PreferenceUtils.getPreference(activity, "PC_TARGET_HIGH", ThresholdDefaults.PC_TARGET_HIGH);

        float nightLowMmol = (float) PreferenceUtils.getPreference(activity, "NIGHT_TARGET_LOW2", ThresholdDefaults.NIGHT_TARGET_LOW2);
        float nightHighMmol = (float) PreferenceUtils.getPreference(activity, "NIGHT_TARGET_HIGH2", ThresholdDefaults.NIGHT_TARGET_HIGH2);
        float sleepLowMmol = (float) PreferenceUtils.getPreference(activity, "SLEEP_TARGET_LOW2", ThresholdDefaults.SLEEP_TARGET_LOW2);
        float sleepHighMmol = (float) PreferenceUtils.getPreference(activity, "SLEEP_TARGET_HIGH2", ThresholdDefaults.SLEEP_TARGET_HIGH2);
        float acLowMmol = (float) PreferenceUtils.getPreference(activity, "AC_TARGET_LOW2", ThresholdDefaults.AC_TARGET_LOW2);
        float acHighMmol = (float) PreferenceUtils.getPreference(activity, "AC_TARGET_HIGH2", ThresholdDefaults.AC_TARGET_HIGH2);
        float pcLowMmol = (float) PreferenceUtils.getPreference(activity, "PC_TARGET_LOW2", ThresholdDefaults.PC_TARGET_LOW2);
        float pcHighMmol = (float) PreferenceUtils.getPreference(activity, "PC_TARGET_HIGH2", ThresholdDefaults.PC_TARGET_HIGH2);

        hctLowTarget = (int) PreferenceUtils.getPreference(activity, "HCT_LOW", ThresholdDefaults.HCT_LOW);
        hctHighTarget = (int) PreferenceUtils.getPreference(activity, "HCT_HIGH", ThresholdDefaults.HCT_HIGH);
        hbLowTarget = (float) PreferenceUtils.getPreference(activity, "HB_LOW", ThresholdDefaults.HB_LOW);
        hbHighTarget = (float) PreferenceUtils.getPreference(activity, "HB_HIGH", ThresholdDefaults.HB_HIGH);
        ktHigh = (float) PreferenceUtils.getPreference(activity, "KT_HIGH", ThresholdDefaults.KT_HIGH);
        cholHigh = (int) PreferenceUtils.getPreference(activity, "CHOL_HIGH", ThresholdDefaults.CHOL_HIGH);
        cholLow = (int) PreferenceUtils.getPreference(activity, "CHOL_LOW", ThresholdDefaults.CHOL_LOW);
        uaHigh = (float) PreferenceUtils.getPreference(activity, "UA_HIGH", ThresholdDefaults.UA_HIGH);
        uaLow = (float) PreferenceUtils.getPreference(activity, "UA_LOW", ThresholdDefaults.UA_LOW);

        // The glucose band that is shown and checked is the widest one over all four slots: the
        // lowest low and the highest high. For example, lows of 70, 80, 90 and 100 give 70, and
        // highs of 140, 180, 150 and 160 give 180.
        glucoseLowTarget = Math.min(Math.min(Math.min(acLow, pcLow), nightLow), sleepLow);
        glucoseHighTarget = Math.max(Math.max(Math.max(acHigh, pcHigh), nightHigh), sleepHigh);
        glucoseLowTargetMmol = Math.min(Math.min(Math.min(acLowMmol, pcLowMmol), nightLowMmol), sleepLowMmol);
        glucoseHighTargetMmol = Math.max(Math.max(Math.max(acHighMmol, pcHighMmol), nightHighMmol), sleepHighMmol);

        // Starts from the int targets formatted for the unit; for mmolL these are replaced below
        // by the separately stored float targets with one decimal, so the shown limits match the
        // ones bindRow compares against.
        String glucoseLow = String.valueOf(MealTimeCalculator.formatGlucose(glucoseLowTarget, glucoseUnit, getResources()));
        String glucoseHigh = String.valueOf(MealTimeCalculator.formatGlucose(glucoseHighTarget, glucoseUnit, getResources()));

        if (glucoseUnit == LabUnit.mmolL) {
            glucoseLow = NumberFormatter.format(glucoseLowTargetMmol, "#0.0");
            glucoseHigh = NumberFormatter.format(glucoseHighTargetMmol, "#0.0");
        }

        bgLowText.setText(glucoseLow);
        bgHighText.setText(glucoseHigh);

        String hctLowTextValue = String.valueOf(hctLowTarget);
        String hctHighTextValue = String.valueOf(hctHighTarget);
        hctLowText.setText(hctLowTextValue);
        hctHighText.setText(hctHighTextValue);

        String hbLowValue = NumberFormatter.format(hbLowTarget, "#0.0");
        String hbHighValue = NumberFormatter.format(hbHighTarget, "#0.0");
        hbLowText.setText(hbLowValue);
        hbHighText.setText(hbHighValue);

        String ketonesHighValue = NumberFormatter.format(ktHigh, "#0.0");
        ktHighText.setText("<" + ketonesHighValue);

        // The local strings shadow the int fields, so the fields are read through this;
        // formatCholesterol converts the stored limits into the display unit.
        String cholLow = String.valueOf(MealTimeCalculator.formatCholesterol(this.cholLow, cholUnit, getResources()));
        String cholHigh = String.valueOf(MealTimeCalculator.formatCholesterol(this.cholHigh, cholUnit, getResources()));
        cholHighText.setText(cholHigh);
        cholLowText.setText(cholLow);

        // Same shadowing as above: the local strings hide the uaLowText and uaHighText fields,
        // which are reached through this.
        String uaLowText = NumberFormatter.format(this.uaLow, "#0.0");
        String uaHighText = NumberFormatter.format(this.uaHigh, "#0.0");
        this.uaHighText.setText(uaHighText);
        this.uaLowText.setText(uaLowText);

        // Glucose and cholesterol take the labels chosen above; hct, hb, kt and ua wrap the text
        // the layout already holds in parentheses.
        bgUnitText.setText(String.format("(%s)", getString(bgUnitLabel)));
        hctUnitText.setText(String.format("(%s)", hctUnitText.getText().toString()));
        hbUnitText.setText(String.format("(%s)", hbUnitText.getText().toString()));
        ktUnitText.setText(String.format("(%s)", ktUnitText.getText().toString()));
        cholUnitText.setText(String.format("(%s)", getString(cholUnitLabel)));
        uaUnitText.setText(String.format("(%s)", uaUnitText.getText().toString()));

        // Creating or clearing the lists makes indexes 0 to 3 match the four addReadings calls
        // below, which bindRow depends on.
        if (glucoseHistory == null) {
            glucoseHistory = new ArrayList<>();
        } else {
            glucoseHistory.clear();
        }

        if (labHistory == null) {
            labHistory = new ArrayList<>();
        } else {
            labHistory.clear();
        }

        // All four windows share this end, so each one includes today.
        Date now = DateFormatUtils.now();
        Calendar eDate = Calendar.getInstance();
        eDate.setTime(now);

        Calendar sevenDaysAgoSDate = Calendar.getInstance();
        Calendar thirtyDaysAgoSDate = Calendar.getInstance();
        Calendar sixMonthsAgoSDate = Calendar.getInstance();
        Calendar oneYearAgoSDate = Calendar.getInstance();

        sevenDaysAgoSDate.setTime(now);
        thirtyDaysAgoSDate.setTime(now);
        sixMonthsAgoSDate.setTime(now);
        oneYearAgoSDate.setTime(now);

        // Day offsets count today in. With today as day 10, minus 6 gives day 4, and days 4 to 10
        // make seven once addReadings widens the range to whole days; minus 29 gives thirty days.
        // Calendar.add rolls back across month and year boundaries.
        sevenDaysAgoSDate.add(Calendar.DATE, -6);
        thirtyDaysAgoSDate.add(Calendar.DATE, -29);
        // Six months and one year step back by calendar month and calendar year rather than by a
        // fixed number of days.
        sixMonthsAgoSDate.add(Calendar.MONTH, -6);
        oneYearAgoSDate.add(Calendar.YEAR, -1);

        // The order of these calls fixes the list order: 7 days, 30 days, 6 months, 1 year.
        addReadings(activity, demoMode, repository, glucoseHistory, labHistory, sevenDaysAgoSDate, eDate);
        addReadings(activity, demoMode, repository, glucoseHistory, labHistory, thirtyDaysAgoSDate, eDate);
        addReadings(activity, demoMode, repository, glucoseHistory, labHistory, sixMonthsAgoSDate, eDate);
        addReadings(activity, demoMode, repository, glucoseHistory, labHistory, oneYearAgoSDate, eDate);

        // Each row reads the same index from both lists, so the glucose and lab cells in a row
        // cover the same window.
        bindRow(bg7DayText, hct7DayText, hb7DayText, kt7DayText, chol7DayText, ua7DayText,
                glucoseHistory.get(0), labHistory.get(0));
        bindRow(bg30DayText, hct30DayText, hb30DayText, kt30DayText, chol30DayText, ua30DayText,
                glucoseHistory.get(1), labHistory.get(1));
        bindRow(bg6MonthText, hct6MonthText, hb6MonthText, kt6MonthText, chol6MonthText, ua6MonthText,
                glucoseHistory.get(2), labHistory.get(2));
        bindRow(bgYearText, hctYearText, hbYearText, ktYearText, cholYearText, uaYearText,
                glucoseHistory.get(3), labHistory.get(3));
    }

    public static LabResultsFragment newInstance() {
        LabResultsFragment fragment = new LabResultsFragment();
        return fragment;
    }

    /**
     * Must run first in onCreateView: it sets activity and builds the repository from the shared
     * DatabaseHelper database, using the demo flag as it reads at this moment.
     */
    private void loadSettings() {
        activity = (MainActivity) getActivity();
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString());
        userSession = DatabaseHelper.getInstance(activity);
        database = userSession.getDatabase();
        repository = ReadingStatistics.getInstance(database, demoMode);
    }

    private void setupListeners() {
        shareButton.setOnClickListener(shareClickListener);
    }

    /**
     * Fills one row of six cells from one window's maps. An average of exactly zero counts as no
     * data, so that cell shows no_value.
     */
    private void bindRow(TextView bgText,
                         TextView hctText,
                         TextView hbText,
                         TextView ktText,
                         TextView cholText,
                         TextView uaText,
                         Map<MeasureSlot, GlucoseStats> glucoseStats,
                         Map<MeasureType, GlucoseStats> labStats) {

        // These zero defaults mean a null map leaves each of its cells at no_value.
        double bg = 0d;
        double hct = 0d;
        double hb = 0d;
        double kt = 0d;
        double chol = 0d;
        double ua = 0d;

        if (glucoseStats != null) {
            bg = glucoseStats.get(MeasureSlot.ALL).getAverage();
        }
        if (labStats != null) {
            hct = labStats.get(MeasureType.HEMATOCRIT).getAverage();
            hb = labStats.get(MeasureType.HB).getAverage() * 10.0 / 10.0;
            kt = labStats.get(MeasureType.KT).getAverage() * 10.0 / 10.0;
            chol = labStats.get(MeasureType.CHOL).getAverage();
            ua = labStats.get(MeasureType.UA).getAverage() * 10.0 / 10.0;
        }

        // Both conversions run even when the average is zero; their output is used only when it is
        // not.
        String bgConverted = String.valueOf(MealTimeCalculator.formatGlucose(bg, glucoseUnit, getResources()));
        String cholConverted = String.valueOf(MealTimeCalculator.formatCholesterol(chol, cholUnit, getResources()));

        bgText.setText(bg == 0d ? getString(R.string.no_value) : bgConverted);
        hctText.setText(hct == 0d ? getString(R.string.no_value) : NumberFormatter.format(hct, "###"));
        hbText.setText(hb == 0d ? getString(R.string.no_value) : NumberFormatter.format(hb, "#0.0"));
        ktText.setText(kt == 0d ? getString(R.string.no_value) : NumberFormatter.format(kt, "#0.0"));
        cholText.setText(chol == 0d ? getString(R.string.no_value) : cholConverted);
        uaText.setText(ua == 0d ? getString(R.string.no_value) : NumberFormatter.format(ua, "#0.0"));

        // In-range glucose values keep the layout's text color
        if (bg > 0d) {
            // The average is compared in the selected unit: directly against the int band for
            // mgdL, otherwise converted with toGlucoseMmol and compared against the float band.
            if (glucoseUnit == LabUnit.mgdL) {
                if (bg < glucoseLowTarget || bg > glucoseHighTarget) {
                    bgText.setTextColor(Color.RED);
                }
            } else {
                float glucoseMmol = (float) MealTimeCalculator.toGlucoseMmol(bg);
                if (glucoseMmol < glucoseLowTargetMmol || glucoseMmol > glucoseHighTargetMmol) {
                    bgText.setTextColor(Color.RED);
                }
            }
        } else {
            // With no glucose data the cell is set black.
            bgText.setTextColor(Color.BLACK);
        }

        // hct, hb and chol turn red only when there is a value and it breaks the low or the high
        // limit; otherwise they are set black, which also clears red left by an earlier pass.
        if (hct > 0d && (hct < hctLowTarget || hct > hctHighTarget)) {
            hctText.setTextColor(Color.RED);
        } else {
            hctText.setTextColor(Color.BLACK);
        }

        if (hb > 0d && (hb < hbLowTarget || hb > hbHighTarget)) {
            hbText.setTextColor(Color.RED);
        } else {
            hbText.setTextColor(Color.BLACK);
        }
        // kt has only an upper limit, matching the "<" shown in its target cell.
        if (kt > 0d && kt > ktHigh) {
            ktText.setTextColor(Color.RED);
        } else {
            ktText.setTextColor(Color.BLACK);
        }
        // The comparison uses the stored cholLow and cholHigh, not the converted display text.
        if (chol > 0d && (chol < cholLow || chol > cholHigh)) {
            cholText.setTextColor(Color.RED);
        } else {
            cholText.setTextColor(Color.BLACK);
        }
        if (ua > 0d && ua < uaLow || ua > uaHigh) {
            uaText.setTextColor(Color.RED);
        } else {
            uaText.setTextColor(Color.BLACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The result of super.onCreateView is discarded and replaced by the inflated bg_hct
        // layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.bg_hct, container, false);
        // Order matters: loadSettings provides activity and repository, bindViews provides the
        // TextViews, and refreshValues needs both.
        loadSettings();
        bindViews(view);
        setupListeners();
        refreshValues();
        return view;
    }
}
