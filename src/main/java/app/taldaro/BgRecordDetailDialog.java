/*
 * Shows one blood glucose record in a dialog and lets the user edit its notes. onCreate loads the
 * demo flag and the repository, and onCreateView then binds the views, attaches the listeners and
 * fills them from the record whose id came in the arguments. Edited notes are saved only when the
 * notes field loses focus. The keyboard-hidden state, the IME back key and onStop all clear that
 * focus to force the save. The save also copies the note to a linked hematocrit record and moves
 * any upload state of 1 to 2. The close button dismisses the dialog.
 */
package app.taldaro;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.KeyboardAwareRelativeLayout;
import com.peltalin.tdlink.hm.widget.edittext.LinedEditText;

import analysis.MeasureRepository;
import data.Measurement;
import listener.PauseListener;
import app.model.DailyTimeSlot;
import app.model.LabUnit;
import app.record.BgReading;
import app.record.Record;
import app.record.ValueRecord;
import measure.MeasureType;
import app.util.DatabaseHelper;
import app.util.DateFormatUtils;
import app.util.DialogUtils;
import app.util.MealTimeCalculator;
import app.util.PreferenceUtils;

import java.util.Locale;

public class BgRecordDetailDialog extends NoBorderDialogFragment implements View.OnClickListener {

    private TextView timeText;
    private TextView resultText;
    private TextView unitText;
    private RelativeLayout hctLayout;
    private RelativeLayout hbLayout;
    private TextView hctText;
    private TextView hbText;
    private TextView hbUnitText;
    private TextView uploadMessage;
    private ImageView closeButton;
    private ImageView slotIcon;
    private ImageView uploadIcon;
    private ImageView uploadIcon2;
    private LinedEditText notesEdit;

    private KeyboardAwareRelativeLayout rootLayout;
    /**
     * Both ids are read from the arguments in populateViews; a hctRecordId of -1 means there is no
     * linked record to update.
     */
    private int recordId;
    private int hctRecordId;
    private Locale locale;
    private MainActivity activity;
    private SQLiteDatabase database;

    private DatabaseHelper dbSession;
    private MeasureRepository dataStore;
    private PauseListener listener;
    private boolean demoMode;
    private LabUnit unit;
    /**
     * Holds the last saved notes text. populateViews sets it to "" first, so the focus listener's
     * equals check never meets null, even for a record that is not BG.
     */
    private String notes;

    /**
     * When the layout reports state -2, clearing focus on the notes field fires focusListener,
     * which saves any pending edit.
     */
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            if (state == -2) {
                notesEdit.clearFocus();
            }
        }
    };
    /**
     * Runs on both focus gain and loss. On gain the keyboard stays up, and the text still equals
     * notes, so it returns before writing anything.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                DialogUtils.hideKeyboard(activity, notesEdit, 4);
            }
            if (notes.equals(notesEdit.getText().toString())) {
                return;
            }
            notes = notesEdit.getText().toString();
            // Re-reads the entry from the repository by id rather than reusing the record loaded
            // in populateViews, so the note and upload state are applied to current data.
            Measurement measurement = dataStore.findRecordEntry(recordId, demoMode);
            measurement.setNote(notes);
            // The updated entry is passed to saveNote, and saveUploadState runs only when the
            // upload state was 1; any other state gets no saveUploadState call.
            dataStore.saveNote(measurement, demoMode);
            if (measurement.getUploadState() == 1) {
                measurement.setUploadState(2);
                dataStore.saveUploadState(measurement, demoMode);
            }
            // The linked hematocrit record shares the same notes
            if (hctRecordId != -1) {
                // The linked entry is converted to a Record only to confirm it is a hematocrit
                // ValueRecord; any other record under that id is left unchanged.
                Measurement hctMeasurement = dataStore.findRecordEntry(hctRecordId, demoMode);
                Record record = dataStore.toRecord(hctMeasurement);
                if ((record instanceof ValueRecord) && ((ValueRecord) record).getMeasureType() == MeasureType.HEMATOCRIT) {
                    hctMeasurement.setNote(notes);
                    dataStore.saveNote(hctMeasurement, demoMode);
                    if (hctMeasurement.getUploadState() == 1) {
                        hctMeasurement.setUploadState(2);
                        dataStore.saveUploadState(hctMeasurement, demoMode);
                    }
                }
            }
            // Re-applies the unit labels, which populateViews also sets, and leaves them unchanged
            // for any unit other than mg/dL or mmol/L.
            switch (unit) {
                case mgdL:
                    unitText.setText(R.string.mg_dl);
                    hbUnitText.setText(R.string.mg_dl);
                    break;
                case mmolL:
                    unitText.setText(R.string.mmol_l);
                    hbUnitText.setText(R.string.mmol_l);
                    break;
                default:
                    break;
            }
            uploadIcon2.setVisibility(View.INVISIBLE);
            // This reads the state after the update above. An entry that was at 1 is now at 2, so
            // it shows the not-uploaded icon and message.
            if (measurement.getUploadState() != 1) {
                uploadIcon.setImageResource(R.drawable.data_unload);
                uploadMessage.setText(R.string.not_upload);
            } else {
                uploadIcon.setImageResource(R.drawable.data_ok);
                uploadMessage.setText(R.string.uploaded);
            }
        }
    };
    /**
     * The IME back key hides the keyboard without moving focus, so focus is cleared here to run
     * the save path in focusListener.
     */
    private LinedEditText.ImeBackListener imeBackListener = new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText linedEditText, String text) {
            notesEdit.clearFocus();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing focus before notifying the listener saves any unsaved note text before the
        // pause callback runs.
        notesEdit.clearFocus();
        // The listener is set only through newInstance, so a dialog the framework recreated has
        // none to tell.
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * The record id and the linked hematocrit id go into the arguments bundle; the listener is a
     * plain field and is not restored if the fragment is recreated.
     */
    public static BgRecordDetailDialog newInstance(int recordId, PauseListener listener, int hctRecordId) {
        BgRecordDetailDialog dialog = new BgRecordDetailDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDICAL_RECORD_ID", recordId);
        dialog.setArguments(bundle);
        dialog.listener = listener;
        bundle.putInt("LINKED_RECORD_ID", hctRecordId);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository must exist before onCreateView calls populateViews, which reads the
        // record through it.
        loadSession();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.bg_detail_record_dialog, viewGroup, false);
        bindViews(view);
        setListeners();
        populateViews();
        return view;
    }

    private void bindViews(View view) {
        this.rootLayout = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        this.timeText = (TextView) view.findViewById(R.id.tv_time);
        this.closeButton = (ImageView) view.findViewById(R.id.iv_close);
        this.slotIcon = (ImageView) view.findViewById(R.id.iv_slot);
        this.resultText = (TextView) view.findViewById(R.id.tv_result);
        this.unitText = (TextView) view.findViewById(R.id.tv_unit);
        this.hctLayout = (RelativeLayout) view.findViewById(R.id.rl_hct);
        this.hbLayout = (RelativeLayout) view.findViewById(R.id.rl_hb);
        this.hctText = (TextView) view.findViewById(R.id.tv_hct);
        this.hbText = (TextView) view.findViewById(R.id.tv_hb);
        this.hbUnitText = (TextView) view.findViewById(R.id.tv_hb_unit);
        this.uploadIcon = (ImageView) view.findViewById(R.id.iv_upload_state);
        this.uploadIcon2 = (ImageView) view.findViewById(R.id.iv_upload_state2);
        this.uploadMessage = (TextView) view.findViewById(R.id.tv_upload_message);
        this.notesEdit = (LinedEditText) view.findViewById(R.id.lv_notes);
    }

    private void loadSession() {
        this.activity = (MainActivity) getActivity();
        // The stored preference is turned into a string and parsed. Only text equal to "true",
        // ignoring case, turns demo mode on; the FALSE default gives false.
        this.demoMode = Boolean.valueOf(
                PreferenceUtils.getPreference( activity, "DEMO_MODE", Boolean.FALSE)
                        .toString())
                .booleanValue();
        this.dbSession = DatabaseHelper.getInstance(activity);
        this.database = dbSession.getDatabase();
        // demoMode is fixed here for the dialog's lifetime and passed on every repository call.
        this.dataStore = MeasureRepository.getInstance(database, demoMode);
    }

    private void setListeners() {
        this.closeButton.setOnClickListener(this);
        this.rootLayout.setOnKeyboardStateChangedListener(this.keyboardListener);
        this.notesEdit.setOnFocusChangeListener(this.focusListener);
        this.notesEdit.setOnEditTextImeBackListener(this.imeBackListener);
    }

    /**
     * Must run after bindViews and loadSession because it writes to the views and reads through
     * dataStore. The record id comes from the arguments set by newInstance.
     */
    private void populateViews() {
        this.notes = "";
        this.unit = MealTimeCalculator.getGlucoseUnit(this.activity);
        this.locale = getResources().getConfiguration().locale;
        this.recordId = getArguments().getInt("MEDICAL_RECORD_ID");
        this.hctRecordId = getArguments().getInt("LINKED_RECORD_ID");
        Record record = this.dataStore.getRecord(recordId, demoMode);
        MeasureType type = record instanceof BgReading ? ((BgReading) record).getMeasureType() : ((ValueRecord) record).getMeasureType();
        // Only BG records fill the views. For any other type the views keep their inflated content
        // and notes stay "".
        if (type == MeasureType.BG) {
            // A second lookup by the same id gives the Measurement whose slot value drives the
            // icon below.
            Measurement m = this.dataStore.findRecord(this.recordId, this.demoMode);
            int slotOffset;
            int icon = 0;
            int slot = m.getMeasureSlot();
            // Slot offset from before-breakfast; 0 means the slot is derived from the time
            if (slot == 0) {
                slotOffset = MealTimeCalculator.getTimeSlot(m, this.activity).getSlotId()
                        - DailyTimeSlot.BeforeBreakfast.getSlotId();
            } else {
                slotOffset = slot - DailyTimeSlot.BeforeBreakfast.getSlotId();
            }
            // Maps the offset to an icon: 0, 2 and 4 share one icon, 1, 3 and 5 share another, and
            // 6 and 7 have their own. For example, a slot two above before-breakfast gives offset
            // 2 and the first icon.
            switch (slotOffset) {
                case 0:
                case 2:
                case 4:
                    icon = R.drawable.analysis_icon01_white;
                    break;
                case 1:
                case 3:
                case 5:
                    icon = R.drawable.analysis_icon02_white;
                    break;
                case 6:
                    icon = R.drawable.analysis_pie_icon_night;
                    break;
                case 7:
                    icon = R.drawable.analysis_pie_icon_sleep;
                    break;
            }
            // An offset outside 0 to 7 leaves icon at 0, so the slot icon is hidden but keeps its
            // layout space.
            if (icon != 0) {
                this.slotIcon.setImageResource(icon);
                this.slotIcon.setVisibility(View.VISIBLE);
            } else {
                this.slotIcon.setVisibility(View.INVISIBLE);
            }
            this.timeText.setText(DateFormatUtils.formatDate(this.activity, this.locale, record.getDate(), true, false));
            float bg = (float) ((BgReading) record).getValue();
            String bgVal = null;
            // The raw stored value is tested before unit formatting. 600.0 itself is formatted,
            // 600.5 shows the high text, and 19.9 shows the low text.
            if (((double) bg) > 600.0) {
                bgVal = getString(R.string.record_high);
            } else if (((double) bg) < 20.0) {
                bgVal = getString(R.string.record_low);
            } else {
                bgVal = String.valueOf(MealTimeCalculator.formatGlucose((double) bg, this.unit,  getResources()));
            }
            this.resultText.setText(bgVal);
            // BG records have no hematocrit or hemoglobin part, so both rows are removed from the
            // layout.
            this.hctLayout.setVisibility(View.GONE);
            this.hbLayout.setVisibility(View.GONE);
            switch (this.unit) {
                case mgdL:
                    this.unitText.setText(R.string.mg_dl);
                    this.hbUnitText.setText(R.string.mg_dl);
                    break;
                case mmolL:
                    this.unitText.setText(R.string.mmol_l);
                    this.hbUnitText.setText(R.string.mmol_l);
                    break;
            }
            // A null note from the record becomes "" so the focus listener can compare it with the
            // field text.
            this.notes = record.getNote();
            if (this.notes == null) {
                this.notes = "";
            }
            this.notesEdit.setText(this.notes);
            this.uploadIcon2.setVisibility(View.INVISIBLE);
            // Only state 1 counts as uploaded; any other state returns early with the not-uploaded
            // icon.
            if (record.getUploadState() != 1) {
                this.uploadIcon.setImageResource(R.drawable.data_icon_us_2);
                this.uploadMessage.setText(R.string.not_upload);
                return;
            }
            this.uploadIcon.setImageResource(R.drawable.data_icon_us_1);
            this.uploadMessage.setText(R.string.uploaded);
        }
    }

    @Override
    public void onClick(View v){
        dismiss();
    }
}
