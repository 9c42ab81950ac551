/*
 * Shows one stored measurement in a dialog, with its type, time, range-checked value, unit and
 * upload state, and lets the user edit its note. onCreate loads the activity, the demo flag and
 * the repository. onCreateView then binds the views, wires the listeners and fills the views from
 * the record; populateRecord needs both the repository and the views, so this order matters. A
 * note is saved only when the notes field changes focus and its text differs from the last saved
 * note; a dismissed keyboard, the keyboard back key and onStop all clear focus to trigger that
 * save. Saving moves an uploaded record to the modified state, and a hematocrit record passes its
 * note on to its linked record.
 */
package app.taldaro;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.GlucoseUnit;
import app.model.LabUnit;
import app.util.DatabaseHelper;
import app.util.DialogUtils;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;
import app.util.DateFormatUtils;
import app.util.MealTimeCalculator;
import analysis.MeasureRepository;
import data.Measurement;
import listener.PauseListener;
import measure.MeasureType;
import app.record.BgReading;
import app.record.ValueRecord;
import app.record.Record;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.KeyboardAwareRelativeLayout;
import com.peltalin.tdlink.hm.widget.edittext.LinedEditText;

import java.util.Locale;

public class HemoDialog extends NoBorderDialogFragment implements View.OnClickListener {

    private int recordId;
    /**
     * Holds the last saved note text, which is never null after populateRecord; the focus listener
     * compares the edit box against it to decide whether to save.
     */
    private String notes;
    /**
     * Passed in by newInstance through the arguments bundle, so it is restored if the dialog is
     * recreated; -1 means no linked record.
     */
    private int linkedRecordId;
    /**
     * Read once from the DEMO_MODE preference and passed to every repository call in this dialog.
     */
    private boolean isDemoMode;
    private LabUnit unitSettings;
    private GlucoseUnit cholUnit;
    private Locale locale;
    private MainActivity activity;
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;
    private MeasureRepository repository;
    private KeyboardAwareRelativeLayout keyboardLayout;
    private TextView hbTitleView;
    private TextView hbResultView;
    private TextView hbUnitView;
    private ImageView hbIconView;
    private TextView typeView, timeView;
    private ImageView closeButton;
    private TextView resultView, unitView;
    private ImageView uploadIcon, secondaryUploadIcon;
    private TextView uploadMessageView;
    private LinedEditText notesView;
    private PauseListener pauseListener;

    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int keyboardState) {
            // -2: keyboard dismissed
            if (keyboardState == -2) {
                // Clearing focus fires notesFocusListener with hasFocus false, which hides the
                // keyboard and saves any changed note.
                HemoDialog.this.notesView.clearFocus();
            }
        }
    };

    private View.OnFocusChangeListener notesFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The keyboard is hidden only when focus is lost; the change check below also runs
            // when focus is gained, but it writes only if the text differs from notes.
            if (!hasFocus) DialogUtils.hideKeyboard(activity, notesView, 4);

            if (!notes.equals(notesView.getText().toString())) {

                // update result
                notes = notesView.getText().toString();
                // The stored entry is reloaded by recordId and its note replaced; for example,
                // changing "" to "after meal" saves "after meal", and an entry in upload state 1
                // is then saved as state 2.
                Measurement record = repository.findRecordEntry(recordId, isDemoMode);
                record.setNote(notes);
                // saveNote writes the edited note and saveUploadState the upload state, which only
                // an uploaded entry changes below.
                repository.saveNote(record, isDemoMode);
                // an uploaded record becomes modified
                if (record.getUploadState() == 1) {
                    record.setUploadState(2);
                    repository.saveUploadState(record, isDemoMode);
                }

                // Update UI
                Record medicalRecord = repository.toRecord(record);
                if (medicalRecord instanceof ValueRecord) {
                    ValueRecord valueRecord = (ValueRecord)medicalRecord;
                    MeasureType type = valueRecord.getMeasureType();
                    // Only a hematocrit record copies its notes onto the linked record, with the
                    // same note write and the same 1 to 2 state change.
                    if (type == MeasureType.HEMATOCRIT) {
                        // the linked record shares the notes
                        if (linkedRecordId != -1) {
                            Measurement linkedRecord = repository.findRecordEntry(linkedRecordId, isDemoMode);
                            linkedRecord.setNote(notes);
                            repository.saveNote(linkedRecord, isDemoMode);
                            if (linkedRecord.getUploadState() == 1) {
                                linkedRecord.setUploadState(2);
                                repository.saveUploadState(linkedRecord, isDemoMode);
                            }
                        }
                        // The unit label is set again for the record's type: percent for
                        // hematocrit and g/dL for hemoglobin.
                        unitView.setText("%");
                    }
                    if (type == MeasureType.HB) {
                        unitView.setText(R.string.g_dl);
                    }
                }

                // The upload row is redrawn from the main record's state after the save, and the
                // secondary icon stays hidden.
                secondaryUploadIcon.setVisibility(View.INVISIBLE);
                if (record.getUploadState() != 1) {
                    uploadIcon.setImageResource(R.drawable.data_unload);
                    uploadMessageView.setText(R.string.not_upload);
                } else {
                    uploadIcon.setImageResource(R.drawable.data_ok);
                    uploadMessageView.setText(R.string.uploaded);
                }
            }
        }
    };

    private LinedEditText.ImeBackListener imeBackListener=new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            // Pressing back while the keyboard is up drops focus, which goes through the same save
            // path as the keyboard-dismissed event.
            notesView.clearFocus();
        }
    };

    /**
     * Must run before bindListeners and populateRecord, which use these fields without null
     * checks.
     */
    private void bindViews(View v){
        //find all views
        keyboardLayout = v.findViewById(R.id.root);
        typeView =  v.findViewById(R.id.tv_type);
        timeView =  v.findViewById(R.id.tv_time);
        closeButton =  v.findViewById(R.id.iv_close);
        resultView   = v.findViewById(R.id.tv_result);
        unitView = v.findViewById(R.id.tv_unit);
        uploadIcon =  v.findViewById(R.id.iv_upload_state);
        secondaryUploadIcon =  v.findViewById(R.id.iv_upload_state2);
        uploadMessageView =  v.findViewById(R.id.tv_upload_message);
        notesView =  v.findViewById(R.id.lv_notes);
        hbTitleView = v.findViewById(R.id.tv_hb_title);
        hbResultView =  v.findViewById(R.id.tv_hb_result);
        hbUnitView =  v.findViewById(R.id.tv_hb_unit);
        hbIconView = v.findViewById(R.id.iv_hb_icon);
    }

    private void populateRecord(){
        notes = "";
        unitSettings = MealTimeCalculator.getGlucoseUnit(activity);
        cholUnit = MealTimeCalculator.getCholesterolUnit(activity);
        locale = getResources().getConfiguration().locale;

        //get the arguments
        Bundle args = getArguments();
        // Requires the arguments set by newInstance; without a bundle, args is null and this line
        // throws.
        recordId = args.getInt("MEDICAL_RECORD_ID");
        linkedRecordId = args.getInt("LINKED_RECORD_ID");

        Record record =  repository.getRecord(recordId, isDemoMode);
        // The record must be a BgReading or a ValueRecord; any other Record subtype fails the cast
        // here.
        MeasureType type = record instanceof BgReading ? ((BgReading) record).getMeasureType() : ((ValueRecord)record).getMeasureType();
        timeView.setText(DateFormatUtils.formatDate(activity,locale, record.getDate(), true, false));

        String result = "";
        // The four hemoglobin views start hidden and are shown again only in the hematocrit
        // branch.
        hbTitleView.setVisibility(View.GONE);
        hbResultView.setVisibility(View.GONE);
        hbUnitView.setVisibility(View.GONE);
        hbIconView.setVisibility(View.GONE);
        switch (type){
            case HEMATOCRIT:
            {
                typeView.setText(R.string.hct);

                unitView.setText("%");
                ValueRecord valueRecord = (ValueRecord)record;
                double hctValue = (float)valueRecord.getValue();
                // Formats as a whole number, so 45.0 becomes "45"; a value above 70 is replaced by
                // the high label and one below 0 by the low label.
                result = NumberFormatter.format(hctValue, "###");
                if(hctValue>70){
                    result = getString(R.string.record_high);
                }else if(hctValue < 0){
                    result =  getString(R.string.record_low);
                }
                valueRecord.getCalcMode();
                hbTitleView.setVisibility(View.VISIBLE);
                hbResultView.setVisibility(View.VISIBLE);
                hbUnitView.setVisibility(View.VISIBLE);
                hbIconView.setVisibility(View.VISIBLE);
                // For hematocrit a hemoglobin value is derived and shown beside it, checked
                // against the same 24 and 6.8 limits as a direct Hb reading; inside that range the
                // raw double is shown unformatted.
                double hb = MealTimeCalculator.convertHematocrit(hctValue);
                hbResultView.setText(hb > 24 ? getString(R.string.record_high):( hb < 6.8 ? getString(R.string.record_low): String.valueOf(hb)));
                hbUnitView.setText(getString(R.string.g_dl));
                break;
            }

            case KT:
            {
                typeView.setText(R.string.kt);
                unitView.setText(R.string.mmol_l);

                double kt = (float)((ValueRecord)record).getValue();
                // The displayed text is the stored value to one decimal, but the high and low
                // limits of 8 and 0.1 are checked against the value convertKetone returns.
                result = MealTimeCalculator.formatOneDecimal(kt, getResources());

                double ktg = (float)MealTimeCalculator.convertKetone(kt);
                if(ktg > 8){
                    result = getString(R.string.record_high);
                }else if(ktg < 0.1){
                    result =  getString(R.string.record_low) ;
                }

                break;
            }

            case HB:
            {
                typeView.setText(R.string.hb);
                unitView.setText(R.string.g_dl);
                double hb = (float)((ValueRecord)record).getValue();
                // Formats to one decimal place, so 12.34 shows as "12.3"; more than 24 shows the
                // high label and less than 6.8 the low label.
                result = NumberFormatter.format(hb, "#0.0");

                if(hb>24){
                    result = getString(R.string.record_high);
                }else if(hb < 6.8){
                    result =  getString(R.string.record_low);
                }

                break;
            }

            case UA:
            {
                typeView.setText(R.string.ua);
                unitView.setText(R.string.mg_dl);
                double ua = (float)((ValueRecord)record).getValue();
                // Shown to one decimal in mg/dL, with more than 20 shown as high and less than 3
                // as low.
                result = NumberFormatter.format(ua, "#0.0");
                if(ua > 20){
                    result = getString(R.string.record_high);
                }else if(ua< 3){
                    result = getString(R.string.record_low);
                }

                break;
            }

            case CHOL:
            {
                typeView.setText(R.string.chol);
                // The unit label follows the cholesterol unit preference, and formatCholesterol
                // formats the value for that unit.
                if(cholUnit == GlucoseUnit.mgdL){
                    unitView.setText(R.string.mg_dl);
                }else {
                    unitView.setText(R.string.mmol_l);
                }
                double chol = (float)((ValueRecord)record).getValue();
                result =  MealTimeCalculator.formatCholesterol(chol, cholUnit, getResources());
                // The 500 and 100 limits are compared with the stored value whatever unit is
                // displayed, so a stored 90 shows the low label in either unit.
                if(chol>500){
                    result = getString(R.string.record_high) ;
                }else if(chol < 100){
                    result = getString(R.string.record_low);
                }
                break;
            }

            default:
                // Any other type leaves result empty, so the value view is blank.
                break;

        }

        resultView.setText(result);
        notes = record.getNote();
        // A missing note becomes empty so that the equals check in notesFocusListener always has a
        // non-null value to compare.
        if (notes == null) {
            notes = "";
        }
        notesView.setText(notes);

        secondaryUploadIcon.setVisibility(View.INVISIBLE);
        // Upload state 1 counts as uploaded; every other state, including 2 for a modified entry,
        // shows as not uploaded.
        if (record.getUploadState() != 1) {
            uploadIcon.setImageResource(R.drawable.data_icon_us_2);
            uploadMessageView.setText(R.string.not_upload);
        } else {
            uploadIcon.setImageResource(R.drawable.data_icon_us_1);
            uploadMessageView.setText(R.string.uploaded);
        }
    }

    private void bindListeners(){
        //all of the listener goes here
        closeButton.setOnClickListener(this);
        keyboardLayout.setOnKeyboardStateChangedListener(keyboardListener);
        notesView.setOnFocusChangeListener(notesFocusListener);
        notesView.setOnEditTextImeBackListener(imeBackListener);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing focus here saves a pending note edit before the listener is told that the
        // dialog paused.
        notesView.clearFocus();
        // pauseListener is set only through newInstance, so a dialog the framework recreated has
        // none to tell.
        if (pauseListener != null) {
            pauseListener.onPause();
        }
    }

    /**
     * The record and linked ids go into the arguments bundle; the listener is a plain field and is
     * lost if the framework recreates the dialog.
     */
    public static HemoDialog newInstance(int recordId, PauseListener listener, int linkedRecordId) {
        HemoDialog dialog = new HemoDialog();

        // Supply the record id as an argument.
        Bundle args = new Bundle();
        args.putInt("MEDICAL_RECORD_ID", recordId);
        dialog.setArguments(args);
        args.putInt("LINKED_RECORD_ID", linkedRecordId);
        dialog.pauseListener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the activity and the repository before onCreateView, which needs them in
        // populateRecord.
        loadDependencies();
    }

    private void loadDependencies(){
        //load all the attributes here
        activity =  (MainActivity)getActivity();
        // The preference value is turned into text and parsed, so demo mode is on only when that
        // text reads "true", in any letter case.
        isDemoMode  = Boolean.valueOf(PreferenceUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString());
        databaseHelper = DatabaseHelper.getInstance(activity);
        database = databaseHelper.getDatabase();
        repository = MeasureRepository.getInstance(database, isDemoMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Load layout
        View v = inflater.inflate(R.layout.kt_detail_record_dialog, container, false);

        bindViews(v);
        bindListeners();
        populateRecord();

        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the close button routes clicks here, so any click dismisses without checking which
        // view was pressed.
        dismiss();
    }
}
