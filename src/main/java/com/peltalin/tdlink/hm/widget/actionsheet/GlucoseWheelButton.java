/*
 * Shows a non-editable text field that opens a bottom dialog with two wheels for choosing a low
 * and a high value, in mg/dL or mmol/L, and reports the pair through OnResultListener. One of the
 * set…Params methods chooses the mode before opening: fixed 60–300 mg/dL lists, or a min/max/step
 * range, optionally with two-decimal cholesterol mmol values. Each opening rebuilds the value
 * lists and the primary wheel, which builds the secondary wheel so it offers only values after the
 * primary's. Finishing a scroll on the primary rebuilds the secondary the same way. All steps
 * share the three value lists, and a non-empty fullMmolValues is what marks fixed mode.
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

import app.util.MealTimeCalculator;
import app.util.NumberFormatter;

import java.util.ArrayList;
import java.util.List;

import listeners.WheelChangeListener;
import listener.WheelScrollListener;

import adapters.AbstractWheelAdapter;

public class GlucoseWheelButton extends EditText {
	private GlucoseWheelButton owner;
	private Dialog dialog;
	private WheelView primaryWheel;
	private WheelView secondaryWheel;
	private double primaryValue;
	private double secondaryValue;
	private double minValue;
	private double maxValue;
	private double stepValue;
	/**
	 * Wheel labels in mg/dL, or the plain range values; in range mode mmolValues runs index for
	 * index beside this list.
	 */
	private List<String> mgdlValues;
	/**
	 * In fixed mode mmolValues is deduplicated, so its indexes no longer line up with mgdlValues.
	 * fullMmolValues keeps the undeduplicated copy that does line up, and it stays empty in range
	 * mode.
	 */
	private List<String> mmolValues;
	private List<String> fullMmolValues;
	private boolean mmolUnit;
	/**
	 * When set and not in precision mode, values are formatted with one decimal whatever the unit.
	 */
	private boolean fixedDecimal;
	private String prefix = "";
	private String suffix = "";
	private View.OnClickListener openClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(v);
		}
	};
	private WheelChangeListener wheelClickListener = new WheelChangeListener() {

		@Override
		public void onItemClicked(WheelView wheelView, int newValue) {
			// A click past the row count is ignored without closing. Otherwise a click on either
			// wheel closes the dialog, possibly after reporting the current values of both wheels.
			if (newValue < wheelView.getViewAdapter().getItemsCount()) {
				double primary, secondary;
				// Fixed mode: each wheel's row becomes its first index in the undeduplicated list
				// plus its mg/dL text. For example, in mg/dL with primaryValue 100 and the wheel
				// on "110", readSelection gives index 50 against a starting index of 40, so 110 is
				// reported.
				if (fullMmolValues.size() > 0) {
					List<Object> values = readSelection(primaryWheel);
					int unit_index1 = Integer.valueOf(values.get(0).toString());
					String label1 = values.get(1).toString();
					String value1 = values.get(2).toString();

					values = readSelection(secondaryWheel);
					int unit_index2 = Integer.valueOf(values.get(0).toString());
					String label2 = values.get(1).toString();
					String value2 = values.get(2).toString();


					int picker_index1 = mgdlValues.indexOf(String.valueOf((int) primaryValue));
					int picker_index2 = mgdlValues.indexOf(String.valueOf((int) secondaryValue));
					// In mmol a starting value is compared by the first mg/dL value of its row, as
					// readSelection reports it.
					picker_index1 = mmolUnit && picker_index1 != -1 ? fullMmolValues.indexOf(fullMmolValues.get(picker_index1)) : picker_index1;
					picker_index2 = mmolUnit && picker_index2 != -1 ? fullMmolValues.indexOf(fullMmolValues.get(picker_index2)) : picker_index2;

					// A result is sent only if the primary moved from its starting row, or if the
					// secondary has a known row that moved; otherwise the dialog just closes.
					if (unit_index1 != picker_index1 || unit_index2 != -1 && unit_index2 != picker_index2)
						resultListener.onResultChosen(owner, Integer.valueOf(value1), Integer.valueOf(value2),
								NumberFormatter.parse(label1), NumberFormatter.parse(label2), rangeMode);
				} else {
					// Range mode: the clicked row is compared with the starting value of the wheel
					// it belongs to, so clicking that wheel's unchanged value reports nothing.
					primary = wheelView.getId() == R.id.wv_1 ? primaryValue : secondaryValue;
					if (NumberFormatter.parse(((ValueWheelAdapter) wheelView.getViewAdapter()).getItemText(newValue).toString()) != primary) {
						int picker_index1 = -1,
								picker_index2 = -1,
								unit_index1 = -1,
								unit_index2 = -1;
						String m_item1, m_item2;

						ValueWheelAdapter adapter1 = (ValueWheelAdapter) primaryWheel.getViewAdapter();
						ValueWheelAdapter adapter2 = (ValueWheelAdapter) secondaryWheel.getViewAdapter();

						if (resultListener != null) {
							primary = NumberFormatter.parse(adapter1.getItemText(primaryWheel.getCurrentItem()).toString());
							secondary = NumberFormatter.parse(adapter2.getItemText(secondaryWheel.getCurrentItem()).toString());
							// Rows are matched back to list positions by formatting the parsed
							// label again with the list's pattern. A label that does not format
							// the same way, such as a one-decimal range value under "###", yields
							// -1.
							picker_index1 = mmolUnit
									? mmolValues.indexOf(NumberFormatter.format(primary, "#0.0"))
									: mgdlValues.indexOf(NumberFormatter.format(primary, "###"));

							picker_index2 = mmolUnit
									? mmolValues.indexOf(NumberFormatter.format(secondary, "#0.0"))
									: mgdlValues.indexOf(NumberFormatter.format(secondary, "###"));

							// With two-decimal mmol labels, the exact text gives the index into
							// the parallel lists, which supply the mg/dL integer and the mmol
							// double.
							if (precisionMode) {
								unit_index1 = mmolUnit
										? mmolValues.indexOf(NumberFormatter.format(primary, "#0.00"))
										: mgdlValues.indexOf(adapter1.getItemText(primaryWheel.getCurrentItem()).toString());
								unit_index2 = mmolUnit
										? mmolValues.indexOf(NumberFormatter.format(secondary, "#0.00"))
										: mgdlValues.indexOf(adapter2.getItemText(secondaryWheel.getCurrentItem()).toString());

								m_item1 = mmolValues.get(unit_index1);
								m_item2 = mmolValues.get(unit_index2);

								resultListener.onResultChosen(owner, (int) NumberFormatter.parse(mgdlValues.get(unit_index1)),
										(int) NumberFormatter.parse(mgdlValues.get(unit_index2)),
										NumberFormatter.parse(m_item1), NumberFormatter.parse(m_item2), rangeMode);
							} else if (picker_index1 == -1 && picker_index2 == -1) {
								// Range mode with decimal steps may get here
								picker_index1 = mgdlValues.indexOf(NumberFormatter.format(primary, "#0.0"));
								picker_index2 = mgdlValues.indexOf(NumberFormatter.format(secondary, "#0.0"));

								// Decimal labels have no whole mg/dL value, so both integers are
								// sent as 0 and the doubles carry the values read from mgdlValues.
								resultListener.onResultChosen(owner, 0, 0,
										NumberFormatter.parse(mgdlValues.get(picker_index1)),
										NumberFormatter.parse(mgdlValues.get(picker_index2)), rangeMode);
							} else {
								// Otherwise both integers come from mgdlValues and both doubles
								// from the parallel mmolValues, whichever unit is shown.
								resultListener.onResultChosen(owner, (int) NumberFormatter.parse(mgdlValues.get(picker_index1)),
										(int) NumberFormatter.parse(mgdlValues.get(picker_index2)),
										NumberFormatter.parse(mmolValues.get(picker_index1)),
										NumberFormatter.parse(mmolValues.get(picker_index2)), rangeMode);
							}
						}
					}
				}
				// Closing also fires dismissListener, so every reported result is followed by the
				// all-zero call.
				dialog.dismiss();
			}
		}
	};
	private WheelScrollListener wheelScrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingFinished(WheelView wheelView) {
			// Only the primary wheel drives the secondary; finishing a scroll on the secondary
			// changes nothing.
			if (wheelView.getId() == R.id.wv_1) {
				int picker_index1 = -1;
				if (fullMmolValues.size() > 0) {
					// Fixed mode: both wheels are turned into indexes in the undeduplicated list,
					// using the first occurrence for a repeated mmol label.
					// setupSecondaryWheelByIndex then rebuilds the tail after the primary and
					// selects the secondary's text again; a text it cannot find gives -1 and
					// leaves row 0.
					String m_item1 = ((ValueWheelAdapter) secondaryWheel.getViewAdapter()).getItemText(secondaryWheel.getCurrentItem()).toString();
					int picker_index2 = mgdlValues.indexOf(m_item1);
					picker_index2 = mmolUnit ? fullMmolValues.indexOf(m_item1) : picker_index2;
					picker_index1 = primaryWheel.getCurrentItem();
					picker_index1 = mmolUnit ? fullMmolValues.indexOf(mmolValues.get(picker_index1)) : picker_index1;
					setupSecondaryWheelByIndex(picker_index1, picker_index2);
				} else {
					// Range mode: the primary's adapter starts at list position 0, so its current
					// item indexes the full list directly. The secondary keeps its old text if the
					// new list still holds it.
					double primary = NumberFormatter.parse((mmolUnit ? mmolValues : mgdlValues).get(wheelView.getCurrentItem()));
					setupSecondaryWheelByValue(primary);
				}
			}

		}

		@Override
		public void onScrollingStarted(WheelView wheelView) {

		}
	};
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				// Sent on every close, including a tap outside the dialog and the close that
				// follows a reported result.
				resultListener.onResultChosen(owner, 0, 0, 0, 0, false);
			}
		}
	};
	/**
	 * precisionMode switches mmol labels to two-decimal cholesterol values, and of the setters
	 * only setRangeParams turns it on.
	 */
	boolean rangeMode = false;
	boolean precisionMode = false;
	private OnResultListener resultListener;


	public GlucoseWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setFocusableInTouchMode(false);

		setOnClickListener(openClickListener);

		owner = this;
	}


	private void showDialog(View v) {
		if (dialog == null) {
			dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel_2);
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}
		// onOpening runs before the lists and wheels are rebuilt, so setters called from it apply
		// to this opening.
		if (resultListener != null)
			resultListener.onOpening(owner);

		// Clearing the adapters makes setupSecondaryWheelByValue take its starting text from
		// secondaryValue rather than the previous selection.
		if (primaryWheel != null && secondaryWheel != null) {
			primaryWheel.setViewAdapter(null);
			secondaryWheel.setViewAdapter(null);
		}
		setupPrimaryWheel();


		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();

		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}


	private void setupPrimaryWheel() {
		primaryWheel = (WheelView) dialog.findViewById(R.id.wv_1);
		// label uses this button's text size
		int textSize = (int) getTextSize();
		primaryWheel.setLabel(prefix, textSize);
		primaryWheel.setTextAlign(app.model.TextAlignment.Right);

		ValueWheelAdapter adapter;
		int picker_index1 = -1, picker_index2 = -1, unit_index1 = -1;
		String value1 = "";
		if (rangeMode)
			loadRangeValues();
		else
			loadDefaultValues();

		// The primary list leaves out the highest value (forced), so at least one value remains
		// for the secondary; for example, fixed mg/dL shows 60–299.
		if (mmolUnit && fullMmolValues.size() > 0)
			adapter = createTailAdapter(-1, true);
		else
			adapter = createAdapterAfter(mmolUnit ? mmolValues : mgdlValues, 0, true);

		primaryWheel.setViewAdapter(adapter);
		primaryWheel.setVisibleItems(5);
		primaryWheel.setCurrentItem(0);

		if (adapter.getItemsCount() > 0) {
			if (precisionMode) {

				value1 = NumberFormatter.format(primaryValue, mmolUnit ? "#0.00" : "###");

			} else if (!fixedDecimal) {
				// In fixed mode the starting values are looked up as whole mg/dL even when mmol is
				// shown. A value outside the list gives -1 and falls through to the text search
				// below.
				picker_index1 = mgdlValues.indexOf(String.valueOf((int) primaryValue));
				picker_index2 = mgdlValues.indexOf(String.valueOf((int) secondaryValue));

				if (!(mmolUnit && fullMmolValues.size() > 0)) {
					value1 = NumberFormatter.format(primaryValue, mmolUnit ? "#0.0" : "###");
					unit_index1 = picker_index1;
				} else {
					// Map the mg/dL index to the deduplicated mmol list; e.g. several mg/dL values
					// that round to the same 1-decimal mmol share one wheel row. A value outside
					// 60-300 is looked up by its mmol text below.
					value1 = NumberFormatter.format(MealTimeCalculator.toGlucoseMmol(primaryValue), "#0.0");
					unit_index1 = picker_index1 == -1 ? -1 : mmolValues.indexOf(fullMmolValues.get(picker_index1));
				}

			} else {
				value1 = NumberFormatter.format(primaryValue, "#0.0");
			}

			// If the value is found by index, the primary goes to unit_index1 and the secondary is
			// built as the tail after it. If not, every row is compared numerically with value1,
			// reading commas as decimal points; the last match wins, and with no match the wheel
			// stays on row 0.
			if (picker_index1 != -1) {
				primaryWheel.setCurrentItem(unit_index1);
				setupSecondaryWheelByIndex(picker_index1,picker_index2);
			} else {
				for (int i = 0; i < adapter.getItemsCount(); i++) {

					if (Float.valueOf(adapter.getItemText(i).toString().replace(",", ".")).floatValue() == Float.valueOf(value1.replace(",", ".")).floatValue())
						primaryWheel.setCurrentItem(i);
				}
				int index = primaryWheel.getCurrentItem();
				// Row numbers equal list positions because the primary adapter starts at list
				// position 0.
				setupSecondaryWheelByValue(NumberFormatter.parse((mmolUnit ? mmolValues : mgdlValues).get(index)));
			}
		}

		// The dialog, and so both wheel views, are reused, so listeners are attached only on the
		// first setup, judged by the click listener count.
		if (primaryWheel.getClickingListeners().size() <= 0) {
			primaryWheel.addClickingListener(wheelClickListener);
			primaryWheel.addScrollingListener(wheelScrollListener);
		}
	}


	private void setupSecondaryWheelByValue(double min) {

		secondaryWheel = (WheelView) dialog.findViewById(R.id.wv_2);
		int textSize = (int) getTextSize();
		secondaryWheel.setLabel(suffix, textSize);
		secondaryWheel.setTextAlign(app.model.TextAlignment.Right);

		String currentText;
		// Keeping the secondary's current text means scrolling the primary does not lose the
		// chosen upper value. On a fresh opening the text comes from secondaryValue, in the mode's
		// format.
		ValueWheelAdapter currentAdapter = (ValueWheelAdapter) secondaryWheel.getViewAdapter();
		if (currentAdapter != null) {
			currentText = currentAdapter.getItemText(secondaryWheel.getCurrentItem()).toString();
		} else {
			if (precisionMode) {
				currentText = NumberFormatter.format(secondaryValue, mmolUnit ? "#0.00" : "###");
			} else {
				currentText = !fixedDecimal
						? NumberFormatter.format(secondaryValue, mmolUnit ? "#0.0" : "###")
						: NumberFormatter.format(secondaryValue, "#0.0");
			}
		}

		List<String> list = mmolUnit ? mmolValues : mgdlValues;
		// Only values strictly after min are offered; if min's text is not in the list, the whole
		// list is offered. If the kept text is no longer present, the wheel stays on its first
		// row.
		ValueWheelAdapter adapter = createAdapterFrom(list, min, false);
		secondaryWheel.setViewAdapter(adapter);
		secondaryWheel.setVisibleItems(5);
		secondaryWheel.setCurrentItem(0);

		if (adapter.getItemsCount() > 0) {
			for (int i = 0; i < adapter.getItemsCount(); i++)
				if (Float.valueOf(adapter.getItemText(i).toString().replace(",", ".")).floatValue() == Float.valueOf(currentText.replace(",", ".")).floatValue())
					secondaryWheel.setCurrentItem(i);
		}


		if (secondaryWheel.getClickingListeners().size() <= 0) {
			secondaryWheel.addClickingListener(wheelClickListener);
			secondaryWheel.addScrollingListener(wheelScrollListener);
		}
	}

	private void setupSecondaryWheelByIndex(int index, int start) {
		secondaryWheel = (WheelView) dialog.findViewById(R.id.wv_2);
		int textSize = (int) getTextSize();
		secondaryWheel.setLabel(suffix, textSize);
		secondaryWheel.setTextAlign(app.model.TextAlignment.Right);

		// index is a position in the undeduplicated list; in fixed mmol mode it is mapped to the
		// deduplicated list before the values after it are taken.
		ValueWheelAdapter tailAdapter = createTailAdapter(
				mmolUnit && fullMmolValues.size() > 0 ? mmolValues.indexOf(fullMmolValues.get(index)) : index,
				false);

		secondaryWheel.setViewAdapter(tailAdapter);
		secondaryWheel.setVisibleItems(5);
		secondaryWheel.setCurrentItem(0);

		// start is taken from the list whose indexes the callers used and matched by text in the
		// tail; -1, or a text not in the tail, leaves row 0.
		if (tailAdapter.getItemsCount() > 0 && start!=-1) {
			String startItem = (mmolUnit ? fullMmolValues.size() > 0 ? fullMmolValues : mmolValues : mgdlValues).get(start);
			int position = tailAdapter.indexOfItem(startItem);
			if (position != -1) secondaryWheel.setCurrentItem(position);

		}


		if (secondaryWheel.getClickingListeners().size() <= 0) {
			secondaryWheel.addClickingListener(wheelClickListener);
			secondaryWheel.addScrollingListener(wheelScrollListener);
		}
	}

	private void loadDefaultValues() {
		mgdlValues = new ArrayList<>();
		mmolValues = new ArrayList<>();
		fullMmolValues = new ArrayList<>();

		// Makes 241 rows, from 60 to 300 mg/dL, each with its one-decimal mmol text at the same
		// index.
		for (int resultItem = 60; resultItem <= 300; resultItem++) {
			String formattedValue = NumberFormatter.format(resultItem, "###");
			mgdlValues.add(formattedValue);      //populate list with mg/dL readings

			String value = NumberFormatter.format(MealTimeCalculator.toGlucoseMmol(resultItem), "#0.0");
			mmolValues.add(value);           //populate list with equivalent mmol/L readings
		}

		fullMmolValues.addAll(mmolValues);

		// An mmol text equal to the last one kept is dropped, so neighbouring mg/dL values that
		// round to the same text share one row.
		List<String> listWithoutDuplicates = new ArrayList<>();
		listWithoutDuplicates.add(mmolValues.get(0));
		for (String element : mmolValues) {
			if (!element.equals(listWithoutDuplicates.get(listWithoutDuplicates.size() - 1))) {
				listWithoutDuplicates.add(element);
			}
		}

		mmolValues.clear();
		mmolValues.addAll(listWithoutDuplicates);
	}

	private void loadRangeValues() {
		mgdlValues = new ArrayList<>();
		mmolValues = new ArrayList<>();
		fullMmolValues = new ArrayList<>();


		//decimals is set when a value between min and max is not a whole number
		boolean decimals=false;
		// This first pass only finds out whether any stepped value has a fraction, which decides
		// between one-decimal and whole-number labels. For example, min 0, max 10 and step 0.5
		// reach 0.5 and set decimals.
		for(double i=minValue;i<=maxValue;){
			if(i!=(int)i && !decimals)
				decimals=true;
			i+=stepValue;
		}

		float i = (float) minValue;
		float max = (float) maxValue;
		float step=(float)stepValue;
		//starting at zero with decimals, extend the range by one step
		if(i ==0 && decimals==true)
			max+=step;
		// Each step adds a label and its mmol counterpart at the same index, so the two lists stay
		// parallel. For example, min 0, max 1 and step 0.5 give 0.0, 0.5, 1.0 and 1.5 after the
		// extra step.
		while (i <= max ) {
			mgdlValues.add(decimals ? NumberFormatter.format(i, "#0.0") : NumberFormatter.format(i, "###"));    //populate list with mg/dL readings

			if (precisionMode)
				mmolValues.add(NumberFormatter.format(MealTimeCalculator.toCholesterolMmol(i), "#0.00"));
			else
				mmolValues.add(NumberFormatter.format(MealTimeCalculator.toGlucoseMmol(i), "#0.0"));

			i += step;
		}

		mmolValues.size();
	}


	/**
	 * Returns the values after previousIndex in the shown unit's list, and forced drops the last
	 * one. With -1 and forced, the result is every value except the highest.
	 */
	private ValueWheelAdapter createTailAdapter(int previousIndex, boolean forced) {
		List<String> items = mmolUnit ? mmolValues : mgdlValues;
		List<String> filteredList = new ArrayList<>();

		int max = forced
				? items.size() - 1
				: items.size();

		for (int i = previousIndex + 1; i < max; i++) {
			filteredList.add(items.get(i));
		}

		return new ValueWheelAdapter(getContext(), filteredList);
	}

	/**
	 * Starts after the position of min's text; a min of 0 or less, or a text that is not found,
	 * starts at the first value.
	 */
	private ValueWheelAdapter createAdapterAfter(List<String> items, double min, boolean forced) {
		List<String> filteredList = new ArrayList<>();
		int index = -1;
		if (min > 0)
			index = items.indexOf(NumberFormatter.format(min, mmolUnit ? "#0.0" : "###"));
		int max = items.size();

		if (forced)
			max--;

		for (int i = index + 1; i < max; i++) {
			filteredList.add(items.get(i));
		}

		return new ValueWheelAdapter(getContext(), filteredList);
	}

	private ValueWheelAdapter createAdapterFrom(List<String> items, double min, boolean forced)
	{
		List<String> filteredList = new ArrayList<>();
		int index=-1;
		// The format follows the mode so the text matches the list entries. A min of 0 skips
		// position 0, and a negative min keeps the whole list.
		if(min>0)
			index = items.indexOf(precisionMode
					? NumberFormatter.format(min, mmolUnit ? "#0.00" : "###")
					: fixedDecimal
						? NumberFormatter.format(min, "#0.0")
						: NumberFormatter.format(min, mmolUnit ? "#0.0" : "###")
					);
		else if(min==0)
			index=0;

		int max = items.size();

		if(forced)
			max--;

		for(int i=index+1; i<max; i++) {
			filteredList.add(items.get(i));
		}

		ValueWheelAdapter adapter = new ValueWheelAdapter(getContext(), filteredList);
		return adapter;
	}


	/**
	 * Returns the position, the shown label and the mg/dL text. In fixed mmol mode the position is
	 * the label's first index in fullMmolValues, so the mg/dL text is the lowest mg/dL value
	 * showing that label.
	 */
	private List<Object> readSelection(WheelView wheelView) {
		int unit_index1;
		ValueWheelAdapter adapter = (ValueWheelAdapter) wheelView.getViewAdapter();
		String label_value = adapter.getItemText(wheelView.getCurrentItem()).toString();
		String item = "";

		unit_index1 = mgdlValues.indexOf(label_value);

		if (mmolUnit) {
			if (fullMmolValues.size() > 0) {
				unit_index1 = fullMmolValues.indexOf(label_value);
				item = mgdlValues.get(unit_index1);
			} else {
				unit_index1 = mmolValues.indexOf(label_value);
				item = fullMmolValues.get(unit_index1);
			}
		} else
			item = label_value;

		List<Object> result = new ArrayList<>();
		result.add(unit_index1);
		result.add(label_value);
		result.add(item);

		return result;
	}


	/**
	 * Sets range mode with precision mode on, so the mmol labels become two-decimal cholesterol
	 * values.
	 */
	public void setRangeParams(double firstValue, double secondValue, double min, double max, double step, boolean fixed_decimals, boolean mg_v_mmol, boolean default_mmol) {
		primaryValue = firstValue;
		secondaryValue = secondValue;
		mmolUnit = default_mmol;
		fixedDecimal = fixed_decimals;
		minValue = min;
		maxValue = max;
		stepValue = step;
		rangeMode = true;
		precisionMode = true;
	}

	/**
	 * Sets range mode and leaves mmolUnit and precisionMode as they were set before.
	 */
	public void setRangeParamsWithoutUnit(double firstValue, double secondValue, double min, double max, double step, boolean fixed_decimals) {
		primaryValue = firstValue;
		secondaryValue = secondValue;
		fixedDecimal = fixed_decimals;
		minValue = min;
		maxValue = max;
		stepValue = step;
		rangeMode = true;
	}

	/**
	 * With rangeMode false, setupPrimaryWheel loads the fixed 60–300 mg/dL lists.
	 */
	public void setFixedParams(double firstValue, double secondValue, boolean default_mmol) {
		primaryValue = firstValue;
		secondaryValue = secondValue;
		mmolUnit = default_mmol;
		minValue = 60;
		maxValue = 300;
		stepValue = 1;
		if (default_mmol) {
			minValue = MealTimeCalculator.toGlucoseMmol(minValue);
			maxValue = MealTimeCalculator.toGlucoseMmol(maxValue);
			stepValue = MealTimeCalculator.toGlucoseMmol(stepValue);
		}
		rangeMode = false;
	}

	/**
	 * prefix labels the primary wheel and suffix labels the secondary.
	 */
	public void setAffixes(String primaryAffix, String secondaryAffix) {
		prefix = primaryAffix;
		suffix = secondaryAffix;
	}

	public void dismissDialog() {
		if (dialog != null)
			dialog.dismiss();
	}

	public void setOnResultListener(OnResultListener resultListener) {
		this.resultListener = resultListener;
	}
	private class ValueWheelAdapter extends AbstractWheelAdapter {

		private List<String> items;

		public ValueWheelAdapter(Context context, List<String> items) {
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

		/**
		 * Matches by exact text; used to select a secondary value again inside a tail list.
		 */
		public int indexOfItem(String value) {
			return items.indexOf(value);
		}
	}
	public interface OnResultListener {
		void onOpening(GlucoseWheelButton owner);

		/**
		 * Integer values are mg/dL with decimals dropped (0 when only decimal labels exist); the
		 * doubles are the shown or mmol values; all zeros with range false means closed.
		 */
		void onResultChosen(GlucoseWheelButton owner, Integer firstMgdl, Integer secondMgdl, double firstValue, double secondValue, boolean range);
	}
}
