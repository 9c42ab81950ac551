/*
 * Starts MainActivity through the AppTestSupport rule and drives the Data tab: the empty state,
 * the record list filtered by category, the detail dialogs and how they save notes, also after the
 * activity is rebuilt, and the bolus calculator with its checks and help. Readings are stored
 * beforehand in the helper's database, timed in minutes before now. List rows are read by asking
 * the adapter for fresh row views, and fragments are found by their tags in the activity's
 * fragment manager. Every click is followed by idling the main looper.
 */
package app.taldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.peltalin.tdlink.hm.AppTestSupport.glucoseUnit;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltalin.tdlink.hm.AppTestSupport;
import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import analysis.MeasureRepository;
import app.model.DailyTimeSlot;
import app.model.LabUnit;
import app.util.DatabaseHelper;
import app.util.MealTimeCalculator;
import data.Measurement;
import m2.MedicalRecordDao;
import measure.MeasureType;

/** The Data tab's jobs, driven from MainActivity: the record list, the detail dialogs, the bolus calculator. */
@RunWith(RobolectricTestRunner.class)
public class DataTabTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    private int store(MeasureType type, int minutesAgo, double value, DailyTimeSlot slot, int uploadState) {
        // A DAO on the helper's shared database, the one the activity reads.
        MedicalRecordDao dao = new MedicalRecordDao(DatabaseHelper.getInstance(context).getDatabase());
        Measurement m = new Measurement();
        m.setType(type.getCode());
        // The L makes the multiplication long, so large minute counts do not overflow an int.
        m.setMeasureTime(System.currentTimeMillis() - minutesAgo * 60000L);
        m.setValue1(value);
        m.setMeasureSlot(slot == null ? 0 : slot.getSlotId());
        m.setUploadState(uploadState);
        dao.insert(m);
        // Returns the id of the first real row that queryByRange lists when all range strings are
        // empty.
        return dao.queryByRange("", "", "", false, false).get(0).getId();
    }

    /**
     * Also returns the controller, so a test can recreate the activity.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> main = support.start();
        activity = main.get();
        idle(3);
        return main;
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ListView list() {
        return fragment("DataFragment").requireView().findViewById(R.id.record_list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    private String row(int position, int id) {
        ListView list = list();
        // Builds a fresh row view from the adapter, so any position can be read without the list
        // laying out its children.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private void tapRow(int position) {
        ListView list = list();
        // The clicked row's id is passed as its position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(1);
    }

    /**
     * Checking a button fires the group's listener, and the list then shows only that category.
     */
    private void category(int id) {
        ((RadioGroup) fragment("DataFragment").requireView().findViewById(R.id.measure_category)).check(id);
    }

    @Test
    public void withoutReadingsTheDataTabShowsTheNoDataPage() {
        start();
        // With no readings stored, the tab holds the no-data fragment and no DataFragment.
        assertNotNull(fragment("NoDataFragment"));
        assertNull(fragment("DataFragment"));
    }

    @Test
    public void readingsAreListedByTypeNewestFirstInTheChosenUnit() {
        store(MeasureType.BG, 180, 110, DailyTimeSlot.BeforeBreakfast, 0);
        store(MeasureType.KT, 120, 45, null, 0);
        store(MeasureType.BG, 60, 650, null, 0);
        store(MeasureType.HEMATOCRIT, 30, 45, null, 0);
        start();

        // glucose in mmol/L (the default unit); above 600 mg/dL the label HI
        assertEquals("HI", row(0, R.id.result));
        // 110 mg/dL appears as 6.1 in the default unit.
        assertEquals("6.1", row(1, R.id.result));
        assertEquals("", row(2, R.id.result));
        category(R.id.kt);
        assertEquals("KB", row(0, R.id.tv_type));
        // The ketone 45 is shown as 1.5 under the type KB.
        assertEquals("1.5", row(0, R.id.result));
        category(R.id.hct);
        assertEquals("45%", row(0, R.id.result));
        // The hematocrit row also fills the hb_result field with a g/dL value.
        assertEquals("15.3 g/dL", row(0, R.id.hb_result));

        // tapping the Data tab again selects all
        View dataTab = activity.tabHost.getTabWidget().getChildAt(0);
        // Only an ACTION_DOWN reaches the tab, and that is enough; afterwards row 0 is again the
        // 650 glucose reading.
        dataTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        RadioGroup group = fragment("DataFragment").requireView().findViewById(R.id.measure_category);
        assertEquals(R.id.all, group.getCheckedRadioButtonId());
        assertEquals("HI", row(0, R.id.result));
    }

    @Test
    public void aTappedReadingOpensItsDetailsAndAnEditedNoteIsSaved() {
        // Unit "0" makes the dialog show mg/dL.
        glucoseUnit("0");
        // Stored as uploaded, with state 1, so the test can see the note edit turn it to 2.
        int bgId = store(MeasureType.BG, 180, 110, DailyTimeSlot.BeforeBreakfast, 1);
        store(MeasureType.KT, 120, 45, null, 0);
        start();

        tapRow(0);
        Fragment dialog = fragment("FRAGMENT_MEDICAL_RECORD_DIALOG");
        assertTrue(dialog instanceof BgRecordDetailDialog);
        View view = dialog.requireView();
        assertEquals("110", text(view, R.id.tv_result));
        assertEquals("mg/dL", text(view, R.id.tv_unit));
        // The reading has a meal slot, and the slot icon is visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_slot).getVisibility());

        EditText notes = view.findViewById(R.id.lv_notes);
        notes.requestFocus();
        notes.setText("after a run");
        // Closing the dialog is the step that saves the note.
        view.findViewById(R.id.iv_close).performClick();
        idle(1);
        assertNull(fragment("FRAGMENT_MEDICAL_RECORD_DIALOG"));
        Measurement saved = new MeasureRepository(DatabaseHelper.getInstance(context).getDatabase(), false).findRecordEntry(bgId, false);
        assertEquals("after a run", saved.getNote());
        // an uploaded reading whose note changed is marked as changed since the upload
        assertEquals(2, saved.getUploadState());
        // the list follows: the row shows the note mark
        assertEquals(View.VISIBLE, list().getAdapter().getView(0, null, list()).findViewById(R.id.upload_state2).getVisibility());

        category(R.id.kt);
        tapRow(0);
        dialog = fragment("FRAGMENT_MEDICAL_RECORD_DIALOG");
        // A ketone row opens a HemoDialog, which shows mmol/L even though glucose is set to mg/dL.
        assertTrue(dialog instanceof HemoDialog);
        assertEquals("KB", text(dialog.requireView(), R.id.tv_type));
        assertEquals("1.5", text(dialog.requireView(), R.id.tv_result));
        assertEquals("mmol/L", text(dialog.requireView(), R.id.tv_unit));
    }

    // Taps the category's first reading, rebuilds the screen as a rotation does, then edits the note and closes.
    private void editNoteAfterRecreation(ActivityController<MainActivity> main, int categoryId, String note) {
        category(categoryId);
        tapRow(0);
        // recreate destroys and rebuilds the activity. The dialog comes back under the same tag,
        // so its view is looked up again on the new activity.
        main.recreate();
        activity = main.get();
        idle(1);
        View view = fragment("FRAGMENT_MEDICAL_RECORD_DIALOG").requireView();
        EditText notes = view.findViewById(R.id.lv_notes);
        notes.requestFocus();
        notes.setText(note);
        view.findViewById(R.id.iv_close).performClick();
        idle(1);
    }

    @Test
    public void aDetailDialogRebuiltByRotationStillSavesTheNoteOnItsLinkedReadingAndCloses() {
        int hctId = store(MeasureType.HEMATOCRIT, 179, 45, null, 0);
        // The hematocrit reading is one minute newer than the glucose reading.
        int bgId = store(MeasureType.BG, 180, 110, DailyTimeSlot.BeforeBreakfast, 0);
        ActivityController<MainActivity> main = start();
        MeasureRepository repository = new MeasureRepository(DatabaseHelper.getInstance(context).getDatabase(), false);

        editNoteAfterRecreation(main, R.id.hct, "rotated");
        assertNull(fragment("FRAGMENT_MEDICAL_RECORD_DIALOG"));
        assertEquals("rotated", repository.findRecordEntry(hctId, false).getNote());
        // Editing through the hematocrit row also saves the note on the glucose reading.
        assertEquals("rotated", repository.findRecordEntry(bgId, false).getNote());

        editNoteAfterRecreation(main, R.id.all, "turned");
        assertNull(fragment("FRAGMENT_MEDICAL_RECORD_DIALOG"));
        assertEquals("turned", repository.findRecordEntry(bgId, false).getNote());
        // From the all list, row 0 also edits both readings.
        assertEquals("turned", repository.findRecordEntry(hctId, false).getNote());
    }

    private BolusCalculatorFragment openBolusCalculator() {
        start();
        // bolusCalView on the activity opens the calculator as BolCalFragment.
        activity.bolusCalView.performClick();
        idle(1);
        return (BolusCalculatorFragment) fragment("BolCalFragment");
    }

    private static void type(View view, int id, String value) {
        ((EditText) view.findViewById(id)).setText(value);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void theBolusCalculatorSuggestsADoseAndRejectsMissingOrWrongValues() {
        glucoseUnit("0");
        store(MeasureType.BG, 30, 180, DailyTimeSlot.BeforeBreakfast, 0);
        View view = openBolusCalculator().requireView();
        String[] errors = context.getResources().getStringArray(R.array.bol_err);

        // The calculator takes the 180 reading from 30 minutes ago.
        assertEquals("180", text(view, R.id.tv_bg));
        // the goal defaults to the meal period's high target (before meals: 100 mg/dL)
        assertEquals("100", text(view, R.id.et_goal_bg));
        type(view, R.id.et_goal_bg, "120");
        type(view, R.id.et_corr_factor, "30");
        type(view, R.id.et_car_factor, "10");
        type(view, R.id.et_car_intake, "60");
        view.findViewById(R.id.btn_cal).performClick();
        // 60 / 10 + (180 - 120) / 30
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_result).getVisibility());
        // 60 / 10 = 6, plus (180 - 120) / 30 = 2, gives 8.0.
        assertEquals("8.0", text(view, R.id.tv_result));

        type(view, R.id.et_car_intake, "");
        view.findViewById(R.id.btn_cal).performClick();
        // An empty carbohydrate intake gives message 5 and hides the result.
        assertEquals(errors[5], latestDialogMessage());
        assertEquals(View.GONE, view.findViewById(R.id.ll_result).getVisibility());
        // button1 is the dialog's positive button; clicking it closes the message before the next
        // check.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        type(view, R.id.et_car_intake, "400");
        view.findViewById(R.id.btn_cal).performClick();
        // An intake of 400 is rejected with message 0.
        assertEquals(errors[0], latestDialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        // the correction factor's message names the limits the calculator applies, in both units
        type(view, R.id.et_corr_factor, "501");
        view.findViewById(R.id.btn_cal).performClick();
        assertEquals(errors[1], latestDialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The limits inside message 1 are rebuilt here with formatGlucose, so the message text and
        // the unit conversion must agree.
        assertTrue(errors[1].contains("between 6 and 500 mg/dL (" + MealTimeCalculator.formatGlucose(6, LabUnit.mmolL, null)
                + " and " + MealTimeCalculator.formatGlucose(500, LabUnit.mmolL, null) + " mmol/L)"));

        view.findViewById(R.id.ib_help).performClick();
        idle(1);
        Fragment help = fragment("FRAGMENT_HELP_DIALOG");
        // The help button opens the formula under the FRAGMENT_HELP_DIALOG tag.
        assertTrue(help instanceof BolusFormulaFragment);
        assertEquals("(Carbohydrate intake/Carbohydrate factor) + (Blood glucose - Goal BG)/Correction factor = Dose",
                text(help.requireView(), R.id.tv_formula));
    }

    @Test
    public void theBolusCalculatorNeedsAReadingFromTheLastTwoHours() {
        // 150 minutes is past the two-hour limit, so message 3 appears as soon as the calculator
        // opens.
        store(MeasureType.BG, 150, 180, DailyTimeSlot.BeforeBreakfast, 0);
        openBolusCalculator();
        assertEquals(context.getResources().getStringArray(R.array.bol_err)[3], latestDialogMessage());
        // its OK leaves the calculator
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(1);
        assertNull(fragment("BolCalFragment"));
    }
}
