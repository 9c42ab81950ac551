/*
 * Draws a column of right-aligned ketone axis labels evenly spaced down the view, with the same
 * attributes and layout as the glucose axis. Labels are fixed values in the layout editor or a
 * copy of the last list in DemoTables.ketoneYLabels, and the unit is always mmol/L, so each label
 * is only reformatted, never converted. onSizeChanged sets the first and last rows and the spacing
 * that onDraw uses; setYLabels swaps the labels and recomputes the spacing.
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

import app.model.CholesterolUnit;
import app.model.DemoTables;

import app.util.DialogUtils;
import app.util.NumberFormatter;

import com.peltalin.tdlink.hm.R;

public class TrendChartYAxisViewKetone extends View {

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
	private CholesterolUnit unit;

	public TrendChartYAxisViewKetone(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readAttributes(context, attrs);
		setupLabels();
	}
	
	private void setupLabels(){
		
		if (isInEditMode()) {
			yLabels = new String[] { 
					"2.0", "1.78", "1.56", "1.33", "1.11", "0.89",
					"0.67", "0.44", "0.22", "0"
			};
		} else {
			List<String[]> allLabels = DemoTables.ketoneYLabels;
			// Copying keeps the reformatting below from changing the shared table.
			yLabels = Arrays.copyOf(allLabels.get(allLabels.size() - 1), allLabels.get(allLabels.size() - 1).length);		
		}
		// the unit is fixed to mmol/L
		this.unit = CholesterolUnit.mmolL;
		// Labels must parse as numbers; each is rewritten with pattern #0.0.
		if(this.unit.equals(CholesterolUnit.mmolL)) {						
			for (int i = 0; i < this.yLabels.length; i++) {
				double val = Double.parseDouble(this.yLabels[i]);
				this.yLabels[i] = NumberFormatter.format(val, "#0.0");
			}
		}
		
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// As the attribute default is 14, the 10 sp fallback is used only for a zero or negative
		// size.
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

		// In edit mode, guide lines mark the first and last rows and both side edges.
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
			canvas.drawText(label, labelX, y, labelPaint);
			index++;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		float labelHeight = DialogUtils.measureHeight(labelPaint);
		// With the unit fixed to mmol/L, the label column is as wide as 99.9, and labelX adds the
		// left padding; labels are right-aligned there.
		float labelWidth = DialogUtils.measureWidth(unit.equals(CholesterolUnit.mgdL) ? "999" : "99.9", labelPaint);
		labelX = labelWidth + leftPadding;
		
		firstLabelY = labelHeight + topPadding;
		lastLabelY = h - labelHeight - bottomPadding;
		// The first row sits one label height plus top padding from the top, the last one label
		// height plus bottom padding from the bottom, and the gap is split into length - 1 equal
		// steps.
		labelSpacing = (lastLabelY - firstLabelY) / (yLabels.length - 1);
	}
	
	public void setYLabels(String[] yLabels){

		// Labels passed here are drawn as given, without the #0.0 reformatting applied at
		// construction.
		this.yLabels = Arrays.copyOf(yLabels, yLabels.length);
		labelSpacing = (lastLabelY - firstLabelY) / (this.yLabels.length - 1);
		invalidate();
	}
}
