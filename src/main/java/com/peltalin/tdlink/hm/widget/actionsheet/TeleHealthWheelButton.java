/*
 * Shows a bottom sheet wheel of choice labels, loaded once in the constructor from
 * DemoDataManager.loadStates, with an extra "other" entry appended. The picked label text is
 * reported through ChoiceResultListener. A click opens the wheel only while the field is
 * non-focusable: onOpening is called, setupWheel builds the adapter on first use and moves the
 * wheel to the entry matching value, and the dialog is shown. A pick whose text differs from value
 * is reported and the dialog closes; every dismissal then reports a null button and a null value.
 * The dialog and its adapter are created once and reused.
 */
package com.peltalin.tdlink.hm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import data.ChoiceItem;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;
import analysis.DemoDataManager;

import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.edittext.AEditText;
import adapters.AbstractWheelAdapter;
import listeners.WheelChangeListener;
import com.peltalin.tdlink.hm.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText {

    private ChoiceResultListener resultListener;
    /**
     * Text the wheel is positioned on and that picks are compared with. Only setValue changes it,
     * and it must not be null because setupWheel reads its length.
     */
    private String value = "";
    /**
     * Its order fixes the wheel order, and the "other" entry comes after all of them.
     */
    private List<ChoiceItem> choices;
    private DatabaseHelper dbHelper;
    private DemoDataManager repository;
    private SQLiteDatabase database;

    private Dialog dialog;
    private WheelView wheelView;
    private TeleHealthWheelButton self;

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The constructor makes the field non-focusable; if it is later made focusable, clicks
            // stop opening the wheel.
            if (!v.isFocusable())
                showDialog(v);
        }
    };

    private WheelChangeListener wheelChangeListener = new WheelChangeListener() {

        @Override
        public void onItemClicked(WheelView wheel, int newValue) {
            // ignore clicks outside the adapter's items
            if (newValue < wheel.getViewAdapter().getItemsCount()) {
                ChoiceAdapter adapter = (ChoiceAdapter) wheel.getViewAdapter();
                // This comparison is exact, case included, while preselection in setupWheel
                // ignores case. Choosing the "other" entry reports its label text.
                String choiceValue = adapter.getItemText(newValue).toString();
                if (!choiceValue.equals(value)) {
                    if (resultListener != null)
                        resultListener.onResult(self, choiceValue);
                }
                // Dismissal also runs dismissListener, so a pick is followed by onResult(null,
                // null).
                dialog.dismiss();
            }
        }

    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                resultListener.onResult(null, null);
            }
        }
    };

    public interface ChoiceResultListener {
        void onOpening(TeleHealthWheelButton thisButton);
        void onResult(TeleHealthWheelButton thisButton, String value);
    }

    public TeleHealthWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        self = this;
        loadChoices();
    }

    private void setupWheel() {
        wheelView = (WheelView) dialog.findViewById(R.id.wv);
        // The adapter stays on the wheel in the reused dialog, so labels are gathered only on the
        // first opening.
        ChoiceAdapter adapter = (ChoiceAdapter) wheelView.getViewAdapter();
        if (adapter == null) {
            List<String> values = new ArrayList<>();
            for (ChoiceItem choice: choices) {
                values.add(choice.getLabel());
            }
            // Add "Other" option at last
            values.add(getContext().getResources().getString(R.string.other));

            adapter = new ChoiceAdapter(getContext(), values);
            wheelView.setViewAdapter(adapter);
            wheelView.setVisibility(View.VISIBLE);
        }
        if (adapter.getItemsCount() > 0) {
            // without a value the second entry is preselected
            int currInd = 1;
            if (value.length() > 0) {
                // unmatched values fall back to the last ("Other") entry
                currInd = adapter.getItemsCount() - 1;
                // Matching ignores case using Locale.US. With choices A, B and C the wheel has
                // four entries, so value "b" selects index 1 and "Z" stays on 3, the "other"
                // entry. A value equal to the other label is not matched here but lands on that
                // entry anyway.
                for (int i = 0; i < choices.size(); i++) {
                    ChoiceItem item = choices.get(i);
                    if (value.toLowerCase(Locale.US).equals(item.getLabel().toLowerCase(Locale.US))) {
                        currInd = i;
                        break;
                    }
                }
            }
            wheelView.setCurrentItem(currInd);
        }
        if (wheelView.getClickingListeners().size() <= 0)
            wheelView.addClickingListener(wheelChangeListener);
    }

    private void loadChoices() {
        // The preference is read as an object and turned into text before parsing, so a stored
        // Boolean true or the text "true" in any case selects demo data; anything else counts as
        // false.
        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        dbHelper = DatabaseHelper.getInstance(getContext());
        database = dbHelper.getDatabase();
        // The helper, database and repository come from getInstance and are kept in fields; only
        // choices is read after this method.
        repository = DemoDataManager.getInstance(database, isDemo);
        choices = repository.loadStates(getContext());
    }

    private void showDialog(View v) {
        if (dialog == null) {
            dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        if (resultListener != null)
            resultListener.onOpening(self);
        // setupWheel looks the wheel up in the dialog, so it runs only after the content view has
        // been set.
        setupWheel();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Sets the result listener.
     *
     * @param listener The listener
     */
    public void setOnResultListener(ChoiceResultListener listener) {
        resultListener = listener;
    }

    /**
     * Takes effect on the next opening, when setupWheel positions the wheel; it does not change
     * the field's text.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The adapter used to populate the {@link WheelView}.
     */
    private class ChoiceAdapter extends AbstractWheelAdapter {

        private List<String> labels;

        /**
         * Keeps the label list passed from setupWheel, which ends with the "other" entry.
         */
        public ChoiceAdapter(Context ctx, List<String> values) {
            super(ctx, R.layout.note_wheel_widget_item, 0);
            labels = values;

            // Set text view resource Ids
            setItemTextResource(R.id.tv_content);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return labels.get(index);
        }

        @Override
        public int getItemsCount() {
            return labels.size();
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }
    }
}
