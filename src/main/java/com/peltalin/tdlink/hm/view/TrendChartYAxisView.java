/*
 * Draws a column of right-aligned glucose axis labels, evenly spaced down the view. The
 * constructor reads color, text size and paddings from attributes, then builds the labels: fixed
 * values in the layout editor, otherwise a copy of the last list in DemoTables.yAxisLists,
 * converted to mmol/L with one decimal when that unit is selected. onSizeChanged fixes the first
 * and last label rows and the spacing that onDraw uses, and setYLabels swaps the labels and
 * recomputes the spacing.
 */
package com.peltalin.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import app.model.DemoTables;
import app.model.LabUnit;

import app.util.DialogUtils;
import app.util.MealTimeCalculator;
import app.util.NumberFormatter;

import com.peltalin.tdlink.hm.R;

public class TrendChartYAxisView extends View {

	private float firstLabelY; 
	private float lastLabelY;
	private float labelSpacing;
	private float topPadding;
	private float bottomPadding;
	private float leftPadding;
	private float labelX;
	
	private String[] yLabels;
	private int labelColor;
	private float labelTextSize;
	private Paint labelPaint;
	private LabUnit unit;

	public TrendChartYAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readAttributes(context, attrs);
		setupLabels();
	}
	
	private void setupLabels(){
		
		if (isInEditMode()) {
			yLabels = new String[] { 		
					"450", "400", "350", "300", "250", "200",
					"150", "100", "50", "0"
			};
		} else {
			List<String[]> allLabels = DemoTables.yAxisLists;
			// Copying keeps the mmol conversion below from changing the shared table.
			yLabels = Arrays.copyOf(allLabels.get(allLabels.size() - 1), allLabels.get(allLabels.size() - 1).length);		
		}	
		
		this.unit = !isInEditMode() ? MealTimeCalculator.getGlucoseUnit(getContext()) : LabUnit.mgdL;
		
		// Each label must parse as a number, or parseDouble throws; converted values are written
		// back with pattern #0.0.
		if(this.unit.equals(LabUnit.mmolL)) {						
			for (int i = 0; i < this.yLabels.length; i++) {
				double val = Double.parseDouble(this.yLabels[i]);
				double mmolVal = MealTimeCalculator.toGlucoseMmol(val);
				this.yLabels[i] = NumberFormatter.format(mmolVal, "#0.0");
			}
		}
		
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The attribute default is 14, so the 10 sp fallback applies only when the attribute is
		// set to zero or less.
		float textSize = labelTextSize > 0 ? labelTextSize : DialogUtils.applyDimension(getContext(), 10, TypedValue.COMPLEX_UNIT_SP);
		labelPaint.setTextSize(textSize);
		labelPaint.setColor(labelColor);		
	}
	
	private void readAttributes(Context context, AttributeSet attrs){

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TrendChartYAxis, 0, 0);
		try{
			labelColor = typedArray.getColor(R.styleable.TrendChartYAxis_yAxisLabelColor, Color.BLACK);
			labelTextSize = typedArray.getDimension(R.styleable.TrendChartYAxis_yAxisTextSize, 14);
			leftPadding = typedArray.getDimension(R.styleable.TrendChartYAxis_yAxisLeftPadding, 2);
			topPadding = typedArray.getDimension(R.styleable.TrendChartYAxis_yAxisTopPadding, 5);
			bottomPadding = typedArray.getDimension(R.styleable.TrendChartYAxis_yAxisBottomPadding, 5);
		}finally {
			typedArray.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Edit mode also draws guide lines at the first and last label rows and along both side
		// edges.
		if(isInEditMode()){
			canvas.drawLine(0, firstLabelY, getWidth(), firstLabelY, labelPaint);
			canvas.drawLine(0, lastLabelY, getWidth(), lastLabelY, labelPaint);
			canvas.drawLine(0, 0, 0, getHeight(), labelPaint);
			canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), labelPaint);
		}
		int index = 0;

		for(String label : yLabels) {
			float y = firstLabelY + labelSpacing * index;
			labelPaint.setTextAlign(Align.RIGHT);
			// Labels are right-aligned at labelX, so their right edges line up whatever their
			// width.
			canvas.drawText(label, labelX, y, labelPaint);
			index++;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		float labelHeight = DialogUtils.measureHeight(labelPaint);
		// labelX is the width of the widest expected label, 999 for mg/dL or 99.9 otherwise, plus
		// the left padding.
		float labelWidth = DialogUtils.measureWidth(unit.equals(LabUnit.mgdL) ? "999" : "99.9", labelPaint);
		labelX = labelWidth + leftPadding;
		
		firstLabelY = labelHeight + topPadding;
		lastLabelY = h - labelHeight - bottomPadding;
		// With h = 200, a label height of 12 and paddings of 5, the first row is at 17, the last
		// at 183, and ten labels are 166 / 9, about 18.4, apart.
		labelSpacing = (lastLabelY - firstLabelY) / (yLabels.length - 1);
	}
	
	public void setYLabels(String[] yLabels){

		this.yLabels = Arrays.copyOf(yLabels, yLabels.length);
		// Spacing uses the rows from the last onSizeChanged call; invalidate only schedules a
		// redraw, so on the UI thread the mmol conversion below is done before the labels are
		// drawn.
		labelSpacing = (lastLabelY - firstLabelY) / (this.yLabels.length - 1);
		invalidate();
		
		if(this.unit.equals(LabUnit.mmolL)) {						
			for (int i = 0; i < this.yLabels.length; i++) {
				double val = Double.parseDouble(this.yLabels[i]);
				double mmolVal = MealTimeCalculator.toGlucoseMmol(val);;
				this.yLabels[i] = NumberFormatter.format(mmolVal, "#0.0");
			}
		}
	}
}
