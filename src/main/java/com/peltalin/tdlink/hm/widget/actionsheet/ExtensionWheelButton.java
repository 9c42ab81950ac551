/*
 * Shows a non-editable text field that, when tapped, opens a dialog at the bottom of the screen
 * with one wheel of strings from the extension_list array resource, and reports the picked row
 * index through OnResultListener. The dialog is built on the first tap and reused after that. Each
 * tap clears the wheel's adapter, reloads the strings and puts the wheel on the index given to
 * setCurrentValues. onOpening fires before that rebuild, so an index set from onOpening applies to
 * the opening in progress.
 */
package com.peltalin.tdlink.hm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.wheel.WheelView;

import app.model.TextAlignment;

import java.util.ArrayList;
import java.util.List;

import listeners.WheelChangeListener;

import adapters.AbstractWheelAdapter;

public class ExtensionWheelButton extends EditText {
	private List<String> items;
	private ExtensionWheelButton owner;
	private Dialog dialog;
	private WheelView wheel;
	private View.OnClickListener openClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(v);
		}
	};
	private WheelChangeListener wheelClickListener = new WheelChangeListener() {

		@Override
		public void onItemClicked(WheelView wheelView, int newValue) {
			// A click past the adapter's row count is ignored and leaves the dialog open. A click
			// on the row already at selectedIndex only closes the dialog; any other row is
			// reported first. selectedIndex is not updated here, so it changes only through
			// setCurrentValues.
			if (newValue < wheelView.getViewAdapter().getItemsCount()) {
				int oldValue = selectedIndex;

				StringWheelAdapter wheelAdapter = (StringWheelAdapter) wheelView.getViewAdapter();

				if (newValue != oldValue) {
					wheelAdapter = (StringWheelAdapter) wheel.getViewAdapter();
					if (resultListener != null)
						resultListener.onItemChosen(owner, newValue);
				}

				dialog.dismiss();
			}
		}
	};
	/**
	 * Runs on every close, including after a reported click and after a tap outside the dialog. A
	 * listener therefore gets -1 after any chosen index and must read -1 as closed, not as a row.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				resultListener.onItemChosen(owner, -1);
			}
		}
	};
	private int selectedIndex;
	private OnResultListener resultListener;


	public ExtensionWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With focus disabled, a tap reaches the click listener instead of starting text entry.
		setFocusable(false);
		setFocusableInTouchMode(false);

		setOnClickListener(openClickListener);

		owner = this;
	}


	private void setupWheel()
	{
		wheel = (WheelView) dialog.findViewById(R.id.wv);
		wheel.setTextAlign(app.model.TextAlignment.Center);
		loadItems();
		StringWheelAdapter adapter = createAdapter(items);
		wheel.setViewAdapter(adapter);
		wheel.setVisibleItems(5);
		// The wheel goes to row 0 first and moves to selectedIndex only when the array has rows,
		// so an empty array leaves it at 0.
		wheel.setCurrentItem(0);

		if (adapter.getItemsCount() > 0) {
			wheel.setCurrentItem(selectedIndex);

		}

		// The dialog and its wheel view are reused across openings, so the click listener is
		// attached only on the first setup; adding it on every setup would report one click
		// several times.
		if(wheel.getClickingListeners().size()<=0)
		{
			wheel.addClickingListener(wheelClickListener);
		}
	}


	private void  loadItems() {
		items = new ArrayList<String>();
		String[] list = getContext().getResources().getStringArray(R.array.extension_list);
		for(int i = 0; i< list.length; i++)
		{
			items.add(list[i]);
		}
	}


	private StringWheelAdapter createAdapter(List<String> items) {
		return new StringWheelAdapter(getContext(), items);
	}

	private void showDialog(View v) {
		if (dialog == null) {
			// Created once and kept, so later taps reuse the same content view and wheel.
			dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}
		if (resultListener != null)
			resultListener.onOpening(owner);


		if(wheel !=null)
		{
			wheel.setViewAdapter(null);

		}
		setupWheel();


		// The animation is set before show(), while the bottom gravity and the full-width,
		// wrap-height layout are applied to the window after it is shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();

		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}


	public void setCurrentValues(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}


    private class StringWheelAdapter extends AbstractWheelAdapter {

		private List<String> items;

		public StringWheelAdapter(Context context, List<String> items) {
			super(context, R.layout.note_wheel_widget_item, 0);
			this.items = items;
			setItemTextResource(R.id.tv_content);

		}

		@Override
		public int getItemsCount() {
			return items.size();
		}


		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}

		@Override
		protected CharSequence getItemText(int index) {
			return items.get(index);
		}

	}

    public interface OnResultListener {
		void onItemChosen(ExtensionWheelButton owner, int value);

		void onOpening(ExtensionWheelButton owner);
	}

	public void setOnResultListener(OnResultListener resultListener) {
		this.resultListener = resultListener;
	}

}
