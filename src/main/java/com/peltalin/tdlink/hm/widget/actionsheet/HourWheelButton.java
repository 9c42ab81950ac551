/*
 * Shows a bottom sheet dialog holding a wheel of three after-meal hour labels when the button is
 * clicked, and reports the outcome through HourResultListener. A click calls onOpening, then
 * populateWheel fills the wheel the first time and moves it to selectedIndex, and then the dialog
 * is shown. Picking an item other than selectedIndex reports its adapter index. Any dismissal,
 * including the one that follows a pick, then reports a null wheel with -1. The dialog, and with
 * it the wheel and its adapter, is built on the first click and reused afterwards.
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

import androidx.appcompat.widget.AppCompatButton;

import app.model.IntervalHours;
import app.util.NumberFormatter;

import com.peltalin.tdlink.hm.R;
import adapters.AbstractWheelAdapter;
import listeners.WheelChangeListener;
import com.peltalin.tdlink.hm.widget.wheel.WheelView;

public class HourWheelButton extends AppCompatButton {

    private HourResultListener resultListener;
    /**
     * Adapter index the wheel opens on and that picks are compared against. Only setSelectedIndex
     * changes it, so it stays 0 until that is called.
     */
    private int selectedIndex;
    private Dialog dialog;
    private WheelView wheelView;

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
                // Picking the item that is already selected sends no result, yet the dialog still
                // closes.
                if (newValue != selectedIndex) {
                    if (resultListener != null)
                        resultListener.onResult(wheel, newValue);
                }
                // Dismissing also fires dismissListener, so after a pick the listener gets
                // onResult(wheel, index) followed by onResult(null, -1).
                dialog.dismiss();
            }
        }

    };

    /**
     * Runs on every dismissal: after a pick, a tap outside the sheet (allowed by
     * setCanceledOnTouchOutside), or dismissDialog.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                resultListener.onResult(null, -1);
            }
        }
    };

    /**
     * onOpening comes before the wheel is filled and shown; onResult carries either a changed pick
     * (the wheel and an adapter index) or a dismissal (null and -1).
     */
    public interface HourResultListener {
        void onOpening();

        void onResult(WheelView wv, int selIndex);
    }

    public HourWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(clickListener);
    }

    /**
     * The adapter lives on the wheel inside the reused dialog, so labels are built only while it
     * has none. Later calls only reposition the wheel and keep exactly one click listener
     * attached.
     */
    private void populateWheel() {
        wheelView = (WheelView) dialog.findViewById(R.id.wv);
        HourAdapter hrAdapter = (HourAdapter) wheelView.getViewAdapter();
        if (hrAdapter == null) {
            String[] afterMealHours = getResources().getStringArray(R.array.after_meal_hours);
            // Each label is a formatted hour count followed by the matching after_meal_hours
            // entry, so that array needs at least three entries in half, one and two hour order.
            String[] values = new String[]{
                    NumberFormatter.format(getContext(), IntervalHours.HalfHour.getHours()) + afterMealHours[0],
                    NumberFormatter.format(getContext(), IntervalHours.OneHour.getHours()) + afterMealHours[1],
                    NumberFormatter.format(getContext(), IntervalHours.TwoHours.getHours()) + afterMealHours[2]
            };
            hrAdapter = new HourAdapter(getContext(), values);
            wheelView.setViewAdapter(hrAdapter);
            wheelView.setVisibleItems(3);
        }
        if (hrAdapter.getItemsCount() > 0) {
            // A negative selectedIndex leaves the wheel where it last was.
            if (selectedIndex >= 0) {
                wheelView.setCurrentItem(selectedIndex);
            }
        }
        // The wheel persists across openings, so adding the listener only when none is attached
        // keeps a pick from being reported more than once.
        if (wheelView.getClickingListeners().size() <= 0)
            wheelView.addClickingListener(wheelChangeListener);
    }

    private void showDialog(View v) {
        if (dialog == null) {
            dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        if (resultListener != null)
            resultListener.onOpening();
        populateWheel();
        // The animation is set before show() so it applies to this opening; gravity and the
        // full-width, content-height layout are applied to the window once it is shown.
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
    public void setOnResultListener(HourResultListener listener) {
        resultListener = listener;
    }

    /**
     * index is an adapter index (0..2), not a number of hours.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * The adapter used to populate the {@link WheelView}.
     */
    private class HourAdapter extends AbstractWheelAdapter {

        private String[] items;

        /**
         * Rows use note_wheel_widget_item with the text placed in tv_content; items is kept as
         * passed and indexed 0 to length-1.
         */
        public HourAdapter(Context ctx, String[] values) {
            super(ctx, R.layout.note_wheel_widget_item, 0);
            this.items = values;

            // Set text view resource Ids
            setItemTextResource(R.id.tv_content);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items[index];
        }

        @Override
        public int getItemsCount() {
            return items.length;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }
    }
}
