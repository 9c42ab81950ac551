/*
 * Loads every stored measurement record and shows one category at a time in a list picked by a
 * radio group, with a title bar per category and at least ten rows. loadRecords splits the full
 * list into six per-type lists, and refreshList copies the checked type's list, sorts it and hands
 * it to the adapter. A row click opens a detail dialog for that record, and when the dialog
 * pauses, dialogListener reloads the note and upload state of the edited record and its paired
 * neighbour. Hematocrit records are paired with the record just before them in the full list, and
 * that full-list order drives every previous/next lookup.
 */
package app.taldaro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

import analysis.MeasureRepository;
import app.model.GlucoseUnit;
import app.model.HbCalculationMode;
import app.model.LabUnit;
import measure.MeasureType;
import data.Measurement;
import app.record.BgReading;
import app.record.Record;
import app.record.ValueRecord;
import listener.PauseListener;
import app.util.DatabaseHelper;
import app.util.DateFormatUtils;
import app.util.MealTimeCalculator;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasureRecordFragment extends Fragment {
    /**
     * Set up in onCreate through initRepository, before any view exists; the repository built from
     * it serves every lookup and save below.
     */
    private DatabaseHelper dbHelper;
    private MeasureRepository recordRepository;
    private SQLiteDatabase database;
    private MainActivity activity;

    /**
     * Full record list in the order the repository returns it; findNextRecordId and
     * findPrevRecordId search this list, not the sorted one on screen.
     */
    private List<Record> records;
    /**
     * Holds exactly six keys, one list per shown category, filled by loadRecords; a record whose
     * type is not one of them is left out of every list.
     */
    private Map<MeasureType, List<Record>> recordsByType;
    private RecordAdapter adapter;

    private RadioGroup categoryGroup;
    private ListView recordList;
    private View titleBar1, titleBar2, titleBar3, titleBar4, titleBar5, titleBar6;
    private TextView resultText;
    private FrameLayout guideFrame;

    /**
     * Adapter position of the highlighted row, or -1 when nothing is selected; refreshList resets
     * it and getView compares each row against it.
     */
    private int selectedIndex;
    private LabUnit glucoseUnit;
    private GlucoseUnit cholesterolUnit;
    /**
     * Non-null while a detail dialog is open, which blocks showRecordDialog from opening a second
     * one; dialogListener sets it back to null.
     */
    private DialogFragment dialog = null;
    /**
     * Read from preferences in onViewCreated and passed to each repository call.
     */
    private boolean demoMode;

    private RadioGroup.OnCheckedChangeListener categoryListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Any category change rebuilds the list and clears the selection.
            refreshList();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Positions at or past the record count are the blank filler rows from getCount, so
            // clicking one only clears the selection.
            if (position < adapter.getRecordCount()) {
                // The tag is the ViewHolder that getView filled for this row, which carries the
                // record id and type.
                RecordAdapter.ViewHolder viewHolder = (RecordAdapter.ViewHolder) view.getTag();
                int recordId = viewHolder.recordId;
                MeasureType measureType = viewHolder.measureType;

                showRecordDialog(recordId, measureType);
                selectedIndex = position;
            } else {
                selectedIndex = -1;
            }

            // Redraws the rows so the highlight follows the new selectedIndex.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs when the detail dialog pauses; it writes any note or upload-state change made there
     * back into the lists in memory.
     */
    private PauseListener dialogListener = new PauseListener() {
        @Override
        public void onPause() {
            // Clearing the field first lets the next click open a new dialog.
            dialog = null;
            if (selectedIndex != -1) {
                Object itemObj = adapter.getItem(selectedIndex);
                if (itemObj != null) {
                    Record item = (Record) itemObj;
                    updateRecord(item);
                    MeasureType measureType = (item instanceof BgReading) ? ((BgReading) item).getMeasureType() : ((ValueRecord) item).getMeasureType();

                    // A hematocrit record shares its note and upload state with the record just
                    // before it in the full list, so that record is refreshed as well.
                    if (measureType == MeasureType.HEMATOCRIT) {
                        int prevId = findPrevRecordId(item.getId());
                        if (prevId != -1) {
                            Record record = recordRepository.getRecord(prevId, demoMode);
                            updateRecord(record);
                        }
                    } else {
                        // For any other type, only a hematocrit record that directly follows in
                        // the full list is refreshed as its partner.
                        int nextId = findNextRecordId(item.getId());
                        if (nextId != -1) {
                            Record record = recordRepository.getRecord(nextId, demoMode);
                            if (record instanceof ValueRecord && ((ValueRecord) record).getMeasureType() == MeasureType.HEMATOCRIT) {
                                updateRecord(record);
                            }
                        }
                    }

                    // Puts the refreshed item back at the selected row so the list shows it
                    // without a full reload.
                    adapter.setRecord(selectedIndex, item);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private void bindViews(View view) {
        categoryGroup = (RadioGroup) view.findViewById(R.id.measure_category);
        recordList = (ListView) view.findViewById(R.id.record_list);
        titleBar1 = view.findViewById(R.id.title_bar1);
        titleBar2 = view.findViewById(R.id.title_bar2);
        titleBar3 = view.findViewById(R.id.title_bar3);
        titleBar4 = view.findViewById(R.id.title_bar4);
        titleBar5 = view.findViewById(R.id.title_bar5);
        titleBar6 = view.findViewById(R.id.title_bar6);
        resultText = (TextView) view.findViewById(R.id.title_measure_result2);
        guideFrame = (FrameLayout) view.findViewById(R.id.fl_main_guide);
    }

    /**
     * Returns the id of the record after recordId in the full list, or -1 if the list is null, the
     * id is absent or it is the last entry; with ids [4, 9, 12], 9 gives 12 and 12 gives -1.
     */
    private int findNextRecordId(int recordId) {
        if (records != null) {
            for (int i = 0; i < records.size(); ++i) {
                Record record = records.get(i);
                if (recordId == record.getId()) {
                    if (i < records.size() - 1) {
                        return records.get(i + 1).getId();
                    } else {
                        return -1;
                    }
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Mirror of findNextRecordId: with ids [4, 9, 12], 9 gives 4 and 4 gives -1, as do an absent
     * id and a null list.
     */
    private int findPrevRecordId(int recordId) {
        if (records != null) {
            for (int i = 0; i < records.size(); ++i) {
                Record record = records.get(i);
                int currentRecordId = record.getId();
                if (recordId == currentRecordId) {
                    if (i > 0) {
                        return records.get(i - 1).getId();
                    } else {
                        return -1;
                    }
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Must run after loadRecords, since it reads recordsByType and copies one of its lists, so
     * sorting never reorders the stored lists.
     */
    private void refreshList() {
        hideAllTitleBars();
        List<Record> selectedRecords = new ArrayList();
        // Positions from the previous list no longer match, so the selection is dropped.
        selectedIndex = -1;
        // The extra result header is shown only for the hematocrit category below.
        resultText.setVisibility(View.GONE);

        switch (categoryGroup.getCheckedRadioButtonId()) {
            // An unknown checked id leaves the copy empty and every title bar hidden.
            default:
                break;
            // The all button falls through to the blood glucose case, so it shows the glucose
            // records and title bar.
            case R.id.all:
            case R.id.bg:
                selectedRecords.addAll(recordsByType.get(MeasureType.BG));
                titleBar1.setVisibility(View.VISIBLE);
                break;
            case R.id.hct:
                selectedRecords.addAll(recordsByType.get(MeasureType.HEMATOCRIT));
                titleBar2.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.VISIBLE);
                break;
            case R.id.hb:
                selectedRecords.addAll(recordsByType.get(MeasureType.HB));
                titleBar3.setVisibility(View.VISIBLE);
                break;
            case R.id.kt:
                selectedRecords.addAll(recordsByType.get(MeasureType.KT));
                titleBar4.setVisibility(View.VISIBLE);
                break;
            case R.id.chol:
                selectedRecords.addAll(recordsByType.get(MeasureType.CHOL));
                titleBar5.setVisibility(View.VISIBLE);
                break;
            case R.id.ua:
                selectedRecords.addAll(recordsByType.get(MeasureType.UA));
                titleBar6.setVisibility(View.VISIBLE);
        }

        // Newest first; records with the same time are ordered by descending id
        Collections.sort(selectedRecords, new Comparator<Record>() {
            @Override
            public int compare(Record record1, Record record2) {
                // Example: times 2000 and 1000 put the 2000 record first; two records both at 1000
                // with ids 5 and 7 give 7 before 5.
                if (record1.getDate().getTime() > record2.getDate().getTime()) {
                    return -1;
                } else if (record1.getDate().getTime() < record2.getDate().getTime()) {
                    return 1;
                } else if (record1.getId() > record2.getId()) {
                    return -1;
                } else if (record1.getId() < record2.getId()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // The adapter is created once; later calls only swap its list and redraw.
        if (adapter == null) {
            adapter = new RecordAdapter(activity, selectedRecords);
            adapter.refreshing = false;
            recordList.setAdapter(adapter);
        } else {
            adapter.setRecords(selectedRecords);
            adapter.notifyDataSetChanged();
            adapter.refreshing = false;
        }
    }

    /**
     * Reads the display units again on each load so rows use the current settings.
     */
    private void loadRecords() {
        glucoseUnit = MealTimeCalculator.getGlucoseUnit(activity);
        cholesterolUnit = MealTimeCalculator.getCholesterolUnit(activity);
        // A null type argument is passed to get records of every type; a null result leaves
        // recordsByType as it was.
        records = recordRepository.getAllByType(null, demoMode);
        if (records != null) {
            recordsByType = new HashMap();
            recordsByType.put(MeasureType.BG, new ArrayList<Record>());
            recordsByType.put(MeasureType.HEMATOCRIT, new ArrayList<Record>());
            recordsByType.put(MeasureType.HB, new ArrayList<Record>());
            recordsByType.put(MeasureType.KT, new ArrayList<Record>());
            recordsByType.put(MeasureType.UA, new ArrayList<Record>());
            recordsByType.put(MeasureType.CHOL, new ArrayList<Record>());

            // Walks the full list in repository order, so the previous-record lookup below uses
            // the same order as the dialogs.
            for (int i = 0; i < records.size(); ++i) {
                Record record = records.get(i);
                MeasureType measureType;
                if (record instanceof BgReading) {
                    measureType = ((BgReading) record).getMeasureType();
                } else {
                    ValueRecord valueRecord = (ValueRecord) record;
                    measureType = valueRecord.getMeasureType();
                    valueRecord.getCalcMode();
                    // Hematocrit records without Hb calculation take the note and upload state of the previous record
                    if (measureType == MeasureType.HEMATOCRIT
                            && valueRecord.getCalcMode() != HbCalculationMode.NEEDCalculateHB.getFactor()) {
                        // The previous record is loaded from the repository rather than taken from
                        // the list, so its stored note and upload state are used.
                        int prevId = findPrevRecordId(record.getId());
                        if (prevId != -1) {
                            Record prevRecord = recordRepository.getRecord(prevId, demoMode);
                            record.setUploadState(prevRecord.getUploadState());
                            record.setNote(prevRecord.getNote());
                            // The stored entry is updated so the saves below write the copied
                            // values.
                            Measurement measurement = recordRepository.findRecordEntry(record.getId(), demoMode);
                            measurement.setNote(record.getNote());
                            measurement.setUploadState(record.getUploadState());
                            // In demo mode the copy stays in memory only; otherwise saveNote
                            // writes the stored entry's note and saveUploadState its upload state.
                            if (!demoMode){
                                recordRepository.saveNote(measurement, demoMode);
                                recordRepository.saveUploadState(measurement, demoMode);
                            }
                        }
                    }
                }

                // Guards against types outside the six keys, which would otherwise have no list.
                if (recordsByType.get(measureType) != null) {
                    recordsByType.get(measureType).add(record);
                }
            }
        }
    }

    /**
     * Picks the category to show first from a one-time preference, then resets that preference to
     * -1 so later openings start on blood glucose.
     */
    private void restoreSelectedCategory() {
        int lastestMeasureType = (Integer) PreferenceUtils.getPreference(activity, "IMPORT_LASTED_MEASURETYPE", -1);
        PreferenceUtils.putPreference(activity, "IMPORT_LASTED_MEASURETYPE", -1);
        RadioGroup group = categoryGroup;
        int checkedId;
        // Each matched stored value selects its category button; -1 or any unmatched value falls
        // to the glucose button.
        switch (lastestMeasureType) {
            case 90:
                checkedId = R.id.hct;
                break;
            case 91:
                checkedId = R.id.hb;
                break;
            case 92:
                checkedId = R.id.kt;
                break;
            case 94:
                checkedId = R.id.ua;
                break;
            case 95:
                checkedId = R.id.chol;
                break;
            default:
                checkedId = R.id.bg;
        }

        // Checking a button fires categoryListener, which rebuilds the list, only if the checked
        // button actually changes.
        group.check(checkedId);
    }

    /**
     * INVISIBLE rather than GONE keeps the header height fixed while bars are swapped.
     */
    private void hideAllTitleBars() {
        titleBar1.setVisibility(View.INVISIBLE);
        titleBar2.setVisibility(View.INVISIBLE);
        titleBar3.setVisibility(View.INVISIBLE);
        titleBar4.setVisibility(View.INVISIBLE);
        titleBar5.setVisibility(View.INVISIBLE);
        titleBar6.setVisibility(View.INVISIBLE);
    }

    /**
     * Also stores the hosting activity, which the rest of the fragment uses for preferences,
     * formatting and the guide overlay; demoMode is still false here because onViewCreated reads
     * it later.
     */
    private void initRepository() {
        dbHelper = DatabaseHelper.getInstance(activity = (MainActivity) getActivity());
        database = dbHelper.getDatabase();
        recordRepository = MeasureRepository.getInstance(database, demoMode);
    }

    private void setListeners() {
        categoryGroup.setOnCheckedChangeListener(categoryListener);
        recordList.setOnItemClickListener(itemClickListener);
        // Any touch on the guide frame asks the activity to show its guide; returning false lets
        // the touch reach the views underneath.
        guideFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (activity != null) {
                    activity.setGuideVisible(true);
                }
                return false;
            }
        });
    }

    /**
     * Glucose records get the id of the record after them, and the other five types the id of the
     * record before them, matching the pairing that dialogListener refreshes.
     */
    private void showRecordDialog(int recordId, MeasureType measureType) {
        if (dialog == null) {
            switch (measureType) {
                case BG:
                    int nextId = findNextRecordId(recordId);
                    dialog = BgRecordDetailDialog.newInstance(recordId, dialogListener, nextId);
                    break;
                case HB:
                case HEMATOCRIT:
                case KT:
                case CHOL:
                case UA:
                    int prevId = findPrevRecordId(recordId);
                    dialog = HemoDialog.newInstance(recordId, dialogListener, prevId);
                    break;
                default:
                    break;
            }

            // The tag names the dialog in the parent fragment manager.
            dialog.show(getParentFragmentManager(), "FRAGMENT_MEDICAL_RECORD_DIALOG");
        }
    }

    /**
     * Copies the stored note and upload state into data, or keeps data's own values when no entry
     * is found, then into the record with the same id in its type list; returns true only when
     * that record is found.
     */
    private boolean updateRecord(Record data) {
        Measurement entry = recordRepository.findRecordEntry(data.getId(), demoMode);

        if (entry != null) {
            data.setNote(entry.getNote());
            data.setUploadState(entry.getUploadState());
        }

        // Glucose readings and value records expose their type through different classes, so the
        // type is read by checking which one data is.
        MeasureType measureType = (data instanceof BgReading) ? ((BgReading) data).getMeasureType() : ((ValueRecord) data).getMeasureType();
        List<Record> records = recordsByType.get(measureType);
        if (records != null) {
            for (int i = 0; i < records.size(); ++i) {
                Record record = records.get(i);
                if (record.getId() == data.getId()) {
                    record.setNote(data.getNote());
                    record.setUploadState(data.getUploadState());
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the permission checks only while finishReason is 0, so it happens once; 1 means
        // some permission was missing and location is requested, 2 means all were granted and
        // Bluetooth is still checked on its own.
        if (activity.finishReason == 0) {
            activity.finishReason = !activity.checkAllPermissions() ? 1 : 2;

            if (activity.finishReason == 1) {
                activity.requestLocationPermissions();
            } else {
                if (activity.finishReason == 2 && !activity.checkBluetoothPermissions()) {
                    activity.requestBluetoothPermissions();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // The preference is read as a generic object and turned into a boolean through its string
        // form.
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(activity, "DEMO_MODE", false).toString());
        if (demoMode) {
            // In demo mode the repository's cache is emptied before loading so demo records are
            // read fresh.
            recordRepository.store.cache.clear();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.get(Calendar.MINUTE);
        calendar.get(Calendar.SECOND);
        calendar.get(Calendar.MINUTE);
        calendar.get(Calendar.SECOND);
        // Records must be loaded before the category is restored, because checking a button
        // rebuilds the list from recordsByType.
        loadRecords();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.get(Calendar.MINUTE);
        calendar2.get(Calendar.SECOND);
        calendar2.get(Calendar.MINUTE);
        calendar2.get(Calendar.SECOND);

        restoreSelectedCategory();
        // Called directly as well, because restoring the glucose category, which is already
        // checked, fires no change event.
        refreshList();
        // Tabs stay disabled while this screen is shown.
        activity.tabHost.getTabWidget().setEnabled(false);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.setGuideVisible(true);
                }
            }
        }, 2000L);
    }

    /**
     * Selects the all button, which by the switch in refreshList shows the glucose records.
     */
    public void selectAll() {
        categoryGroup.check(R.id.all);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so activity and the repository are ready when the views are
        // bound.
        initRepository();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; the fragment manager adds the returned view
        // itself.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.data, container, false);
        bindViews(view);
        // Listeners are attached after bindViews, because they use the fields it fills.
        setListeners();

        return view;
    }

    /**
     * Feeds the list from a list of records it holds, padding with blank rows, and reads
     * selectedIndex and the units from the fragment.
     */
    private class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Record> items;
        /**
         * Set to true when a hematocrit row is drawn and back to false by refreshList.
         */
        private boolean refreshing = false;

        public RecordAdapter(Context context, List<Record> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Counts real records only, unlike getCount, which includes blank rows; the click listener
         * uses it to tell the two apart.
         */
        public int getRecordCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Ignores an index past the end, so a stale selection cannot add a row.
         */
        public void setRecord(int index, Record record) {
            if (items != null && index < items.size()) {
                items.set(index, record);
            }
        }

        public void setRecords(List<Record> items) {
            this.items = items;
        }

        // The list always shows at least 10 rows; rows past the data are blank
        @Override
        public int getCount() {
            // Example: 3 records give 10 rows, 7 of them blank; 12 records give 12 rows.
            return items.size() >= 10 ? items.size() : 10;
        }

        @Override
        public Object getItem(int position) {
            // Blank filler positions return null, which dialogListener checks before casting.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            View recordView;

            // Reuses a recycled row and its holder when the list supplies one, so every field
            // below must be reset for each row.
            if (view == null) {
                recordView = this.inflater.inflate(R.layout.record_content, null);
                holder = new ViewHolder();
                holder.background = (RelativeLayout) recordView.findViewById(R.id.rl_bg);
                holder.dateText = (TextView) recordView.findViewById(R.id.tv_date);
                holder.typeText = (TextView) recordView.findViewById(R.id.tv_type);
                holder.resultText = (TextView) recordView.findViewById(R.id.result);
                holder.uploadState = (ImageView) recordView.findViewById(R.id.upload_state);
                holder.uploadState2 = (ImageView) recordView.findViewById(R.id.upload_state2);
                holder.hbResultText = (TextView) recordView.findViewById(R.id.hb_result);
                holder.hbIcon = (ImageView) recordView.findViewById(R.id.hb_result_icon);
                recordView.setTag(holder);
            } else {
                recordView = view;
                holder = (ViewHolder) view.getTag();
            }

            // Rows alternate colours: position 0 gets the odd colour and position 1 the even one;
            // the selected row then gets a fixed highlight colour instead.
            recordView.setBackgroundResource((position + 1) % 2 == 0 ? R.color.list_row_even2 : R.color.list_row_odd);
            if (position == selectedIndex) {
                recordView.setBackgroundColor(-10769461);
            }

            // The haemoglobin line belongs only to hematocrit rows, so it is hidden first and
            // shown again in that case.
            holder.hbResultText.setVisibility(View.GONE);
            holder.hbResultText.setText("");
            holder.hbIcon.setVisibility(View.GONE);
            String dateText;
            String timeText;
            String dateTimeText;
            if (position < items.size()) {
                Record item = items.get(position);
                MeasureType measureType = item instanceof BgReading ? ((BgReading) item).getMeasureType() : ((ValueRecord) item).getMeasureType();
                holder.recordId = item.getId();
                holder.measureType = measureType;
                dateText = DateFormatUtils.formatDate(activity, activity.getResources().getConfiguration().locale, item.getDate(), false, false);
                timeText = DateFormatUtils.formatTime(activity, activity.getResources().getConfiguration().locale, item.getDate());
                dateTimeText = dateText + "\r\n" + timeText;
                holder.dateText.setText(dateTimeText);

                String measureResult;
                double value;
                switch (measureType) {
                    case BG:
                        holder.typeText.setText("BG");
                        // Values are narrowed to float before being compared, as in the other
                        // cases.
                        value = (float) ((BgReading) item).getValue();

                        // Readings above 600 show the high text and below 20 the low text;
                        // anything else is formatted in the current glucose unit.
                        if (value > 600.0D) {
                            measureResult = getString(R.string.record_high);
                        } else if (value < 20.0D) {
                            measureResult = getString(R.string.record_low);
                        } else {
                            measureResult = String.valueOf(MealTimeCalculator.formatGlucose(value, glucoseUnit, getResources()));
                        }

                        // Trailing spaces pad the result text; each case adds its own run.
                        measureResult = measureResult + "              ";
                        break;
                    case HEMATOCRIT:
                        holder.typeText.setText("HCT");
                        ValueRecord hctRecord = (ValueRecord) item;
                        double hctValue = (float) hctRecord.getValue();
                        measureResult = NumberFormatter.format(hctValue, "###") + "%";
                        // Above 70 the percentage is replaced with the high text.
                        if (hctValue > 70.0D) {
                            measureResult = getString(R.string.record_high);
                        } else if (hctValue < 0.0D) {
                            measureResult = getString(R.string.record_low);
                        }

                        hctRecord.getCalcMode();

                        // Hemoglobin value derived from the hematocrit reading
                        holder.hbResultText.setVisibility(View.VISIBLE);
                        holder.hbIcon.setVisibility(View.VISIBLE);
                        // The haemoglobin value is derived from the hematocrit value and gets its
                        // own bounds: above 24 shows high and below 6.8 low, each followed by the
                        // unit.
                        double hbValue = MealTimeCalculator.convertHematocrit(hctValue);
                        holder.hbResultText.setText(hbValue + " " + getString(R.string.g_dl));
                        if (hbValue > 24.0D) {
                            holder.hbResultText.setText(getString(R.string.record_high) + " " + getString(R.string.g_dl));
                        } else if (hbValue < 6.8D) {
                            holder.hbResultText.setText(getString(R.string.record_low) + " " + getString(R.string.g_dl));
                        }

                        refreshing = true;
                        break;
                    case HB:
                        holder.typeText.setText("HB");
                        value = (float) ((ValueRecord) item).getValue();
                        // Haemoglobin uses the same 24 and 6.8 bounds as the value derived from
                        // hematocrit.
                        measureResult = NumberFormatter.format(value, "#0.0");

                        if (value > 24.0D) {
                            measureResult = getString(R.string.record_high);
                        } else if (value < 6.8D) {
                            measureResult = getString(R.string.record_low);
                        }

                        measureResult = measureResult + "              ";
                        break;
                    case KT:
                        holder.typeText.setText("KB");
                        value = (float) ((ValueRecord) item).getValue();
                        // The displayed text comes from the raw value, but the high and low checks
                        // use the converted value: above 8 is high, below 0.1 is low.
                        measureResult = MealTimeCalculator.formatOneDecimal(value, getResources());

                        double ktResult = (float) MealTimeCalculator.convertKetone(value);
                        if (ktResult > 8.0D) {
                            measureResult = getString(R.string.record_high);
                        } else if (ktResult < 0.1D) {
                            measureResult = getString(R.string.record_low);
                        }

                        measureResult = measureResult + "              ";
                        break;
                    case UA:
                        holder.typeText.setText("UA");
                        value = (float) ((ValueRecord) item).getValue();
                        measureResult = NumberFormatter.format(value, "#0.0");

                        // Uric acid above 20 shows high and below 3 shows low.
                        if (value > 20.0D) {
                            measureResult = getString(R.string.record_high);
                        } else if (value < 3.0D) {
                            measureResult = getString(R.string.record_low);
                        }

                        measureResult = measureResult + "             ";
                        break;
                    case CHOL:
                        holder.typeText.setText("TCH");
                        value = (float) ((ValueRecord) item).getValue();
                        // The bounds of 500 and 100 are checked on the raw value, while the text
                        // is formatted in the current cholesterol unit.
                        measureResult = String.valueOf(MealTimeCalculator.formatCholesterol(value, cholesterolUnit, getResources()));

                        if (value > 500.0D) {
                            measureResult = getString(R.string.record_high);
                        } else if (value < 100.0D) {
                            measureResult = getString(R.string.record_low);
                        }

                        measureResult = measureResult + "              ";
                        break;
                    default:
                        measureResult = "";
                }

                holder.resultText.setText(measureResult);
                // The selected row uses the selected text colour and white icons; every other row
                // uses the unselected colour and black icons.
                if (position == selectedIndex) {
                    holder.resultText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.typeText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.dateText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.hbResultText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.hbIcon.setBackgroundResource(R.drawable.common_icon010_white);
                } else {
                    holder.resultText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.typeText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.dateText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.hbResultText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.hbIcon.setBackgroundResource(R.drawable.common_icon010_black);
                }

                // The note icon is shown only for a record whose note is not empty.
                holder.uploadState2.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(item.getNote())) {
                    holder.uploadState2.setVisibility(View.VISIBLE);
                    if (position == selectedIndex) {
                        holder.uploadState2.setImageResource(R.drawable.data_icon_edit);
                    } else {
                        holder.uploadState2.setImageResource(R.drawable.data_icon_edit_black);
                    }
                }

                int uploadState = item.getUploadState();
                // Upload state 1 uses the us_1 icons, and any other state the us_2 icons, in the
                // white or black set depending on selection.
                if (uploadState != 1) {
                    if (uploadState == 2) {
                        if (position == selectedIndex) {
                            holder.uploadState.setImageResource(R.drawable.data_icon_us_2);
                        } else {
                            holder.uploadState.setImageResource(R.drawable.data_icon_us_2_black);
                        }
                    } else if (position == selectedIndex) {
                        holder.uploadState.setImageResource(R.drawable.data_icon_us_2);
                    } else {
                        holder.uploadState.setImageResource(R.drawable.data_icon_us_2_black);
                    }
                } else if (position == selectedIndex) {
                    holder.uploadState.setImageResource(R.drawable.data_icon_us_1);
                } else {
                    holder.uploadState.setImageResource(R.drawable.data_icon_us_1_black);
                }

                holder.resultText.setVisibility(View.VISIBLE);
                holder.uploadState.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setText("");
                holder.resultText.setText("");
                holder.typeText.setText("");
                holder.resultText.setVisibility(View.INVISIBLE);
                holder.uploadState.setVisibility(View.INVISIBLE);
                holder.uploadState2.setVisibility(View.INVISIBLE);
                holder.hbResultText.setText("");
                holder.hbIcon.setVisibility(View.INVISIBLE);
            }

            return recordView;
        }

        /**
         * Caches a row's child views and the record it shows; recordId and measureType are what
         * the click listener reads back from the row's tag.
         */
        class ViewHolder {
            int recordId;
            MeasureType measureType;
            RelativeLayout background;
            TextView dateText;
            TextView typeText;
            TextView resultText;
            TextView hbResultText;
            ImageView hbIcon;
            ImageView uploadState;
            ImageView uploadState2;
        }
    }
}
