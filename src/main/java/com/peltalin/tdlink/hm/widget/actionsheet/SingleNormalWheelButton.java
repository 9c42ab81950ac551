/*
 * Turns a non-focusable EditText into a picker: a click opens a bottom sheet dialog whose wheel
 * lists numbers from minValue to maxValue in steps of step, each shown with one decimal. The
 * caller sets the public range fields, may call setCurrentValues to choose the starting item, and
 * each click then rebuilds values and a fresh adapter in setupWheel. Picking an item other than
 * selectedIndex reports its displayed number as a double through ValueResultListener. Every
 * dismissal, including the one after a pick, reports -1. The dialog is created on the first click
 * and reused.
 */
package com.peltalin.tdlink.hm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import app.model.TextAlignment;

import com.peltalin.tdlink.hm.R;
import adapters.AbstractWheelAdapter;
import listeners.WheelChangeListener;
import com.peltalin.tdlink.hm.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class SingleNormalWheelButton extends EditText {

    private ValueResultListener resultListener;
    /**
     * Index into values that the wheel opens on and that picks are compared with. It is set only
     * by setCurrentValues and is 0 otherwise.
     */
    private int selectedIndex;
    private Dialog dialog;
    private WheelView wheelView;
    private SingleNormalWheelButton self;
    /**
     * Wheel texts built by buildValues; null until the first setCurrentValues call or the first
     * opening.
     */
    private List<String> values;

    /**
     * Range of the wheel, read each time values are rebuilt. With the defaults (0, 0, 0.1) the
     * list holds the single item for zero: 0 is added, then 0.1 exceeds the bound of 0.05.
     */
    public float maxValue;
    public float minValue;
    public float step;

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(v);
        }
    };

    private WheelChangeListener wheelChangeListener = new WheelChangeListener() {

        @Override
        public void onItemClicked(WheelView wheel, int newValue) {
            // ignore clicks outside the adapter's items
            if (newValue < wheel.getViewAdapter().getItemsCount()) {
                int lastIndex = selectedIndex;
                ValueAdapter adapter = (ValueAdapter) wheel.getViewAdapter();
                if (newValue != lastIndex) {
                    adapter = (ValueAdapter) wheelView.getViewAdapter();
                    // The number is parsed back from the displayed text, with a comma decimal
                    // separator turned into a dot, so the listener gets the rounded one-decimal
                    // value rather than the accumulated float.
                    if (resultListener != null)
                        resultListener.onValueChanged(self, Double.valueOf(self.values.get(newValue).replace(",", ".")));
                }
                // This also fires dismissListener, so a pick is followed by onValueChanged with
                // -1.
                dialog.dismiss();
            }
        }

    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                resultListener.onValueChanged(self, -1);
            }
        }
    };

    public interface ValueResultListener {
        void onOpening(SingleNormalWheelButton thisButton);

        void onValueChanged(SingleNormalWheelButton thisButton, double newValue);
    }

    public SingleNormalWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxValue = 0;
        minValue = 0;
        step = 0.1f;
        // With focus disabled, a touch is handled as a click that opens the wheel rather than
        // focusing the text for editing.
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        self = this;
    }

    private void setupWheel() {
        wheelView = (WheelView) dialog.findViewById(R.id.wv);

        wheelView.setTextAlign(app.model.TextAlignment.Center);

        String label = getContext().getResources().getString(R.string.lessthan);
        // The lessthan label is drawn at this field's text size, truncated to whole pixels.
        wheelView.setLabel(label, (int) getTextSize());

        // Rebuilt on every opening, so any change to minValue, maxValue or step since the last
        // opening shows up.
        buildValues();
        ValueAdapter adapter = createAdapter(values);
        wheelView.setViewAdapter(adapter);
        wheelView.setVisibleItems(5);

        // With an empty list only this reset applies; otherwise the wheel moves straight on to
        // selectedIndex.
        wheelView.setCurrentItem(0);

        if (adapter.getItemsCount() > 0) {
            wheelView.setCurrentItem(selectedIndex);
        }

        if (wheelView.getClickingListeners().size() <= 0)
            wheelView.addClickingListener(wheelChangeListener);
    }

    private void buildValues() {
        values = new ArrayList<>();
        // Float accumulation can drift past maxValue (0.1 to 1.0 in tenths sums to 1.0000001), so
        // the bound allows half a step. A step of 0 or less never ends the loop.
        for (float value = minValue; value <= maxValue + step / 2; value += step) {
            // Formatted with the default locale, which may write a comma; every reader of values
            // swaps it for a dot before parsing.
            values.add(String.format("%.1f", value));
        }
    }

    private ValueAdapter createAdapter(List<String> valueList) {
        return new ValueAdapter(getContext(), valueList);
    }

    private void showDialog(View v) {
        if (dialog == null) {
            dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }

        if (resultListener != null)
            resultListener.onOpening(self);

        // The old adapter is cleared before setupWheel installs a new one over the rebuilt list.
        if (null != wheelView) {
            wheelView.setViewAdapter(null);
        }

        setupWheel();

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Finds the wheel index whose formatted value equals currentValue; with no match, index 0 is
     * selected.
     */
    public void setCurrentValues(float currentValue) {
        // The list is built here only if no opening has built it yet, so minValue, maxValue and
        // step should be set before this call.
        if (null == values) {
            buildValues();
        }
        boolean isFound = false;
        for (int i = 0; i < values.size(); i++) {
            float value = Float.valueOf(values.get(i).replace(",", "."));
            // This is an exact float comparison against the parsed one-decimal text. With min 0,
            // max 1 and step 0.1, passing 0.3f finds index 3 because "0.3" parses to the same
            // float, while 0.35f matches nothing and leaves index 0.
            if (value == currentValue) {
                selectedIndex = i;
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            selectedIndex = 0;
        }
    }

    /**
     * Sets the result listener.
     *
     * @param listener The listener
     */
    public void setOnResultListener(ValueResultListener listener) {
        resultListener = listener;
    }

    /**
     * The adapter used to populate the {@link WheelView}.
     */
    private class ValueAdapter extends AbstractWheelAdapter {

        private List<String> values;

        /**
         * Holds the list it is given. buildValues replaces values with a new list instead of
         * editing it, so each adapter keeps the list from its own opening.
         */
        public ValueAdapter(Context ctx, List<String> values) {
            super(ctx, R.layout.note_wheel_widget_item, 0);
            this.values = values;

            // Set text view resource Ids
            setItemTextResource(R.id.tv_content);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return values.get(index);
        }

        @Override
        public int getItemsCount() {
            return values.size();
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }
    }
}
