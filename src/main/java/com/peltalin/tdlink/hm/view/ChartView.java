package com.peltalin.tdlink.hm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart of ChartEntry slices, each value / sum of the circle, starting at twelve o'clock. It
 * draws at the dimensions it is given, so it can be drawn into a bitmap without being laid out.
 */
public class ChartView extends View {
    /** Width of the white ring drawn around the pie when the border is on. */
    private static final int BORDER_WIDTH = 6;

    private int chartWidth;
    private int chartHeight;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int skinColor = Color.TRANSPARENT;
    private List<ChartEntry> entries = new ArrayList<>();
    private double sum;
    private boolean drawPercentText;
    private boolean border;
    private int borderPadding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context) {
        super(context);
    }

    public void setDimensions(int width, int height, int left, int top, int right, int bottom) {
        chartWidth = width;
        chartHeight = height;
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** Colour filled behind the pie. */
    public void setSkinParams(int color) {
        skinColor = color;
    }

    public void setData(List<ChartEntry> entries, double sum) {
        this.entries = entries;
        this.sum = sum;
    }

    public void setDrawPercentText(boolean drawPercentText) {
        this.drawPercentText = drawPercentText;
    }

    /** With a border the pie is moved in by the ring's width, plus paddingWidth between ring and pie. */
    public void setBorder(boolean border, int paddingWidth) {
        this.border = border;
        this.borderPadding = paddingWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(skinColor);
        int inset = border ? BORDER_WIDTH + borderPadding : 0;
        RectF oval = new RectF(paddingLeft + inset, paddingTop + inset,
                chartWidth - paddingRight + inset, chartHeight - paddingBottom + inset);
        if (border) {
            paint.setColor(Color.WHITE);
            canvas.drawOval(new RectF(oval.left - inset, oval.top - inset, oval.right + inset, oval.bottom + inset), paint);
        }
        if (sum <= 0) {
            return;
        }
        paint.setTextSize(oval.width() / 10);
        paint.setTextAlign(Paint.Align.CENTER);
        float start = -90;
        for (ChartEntry entry : entries) {
            float sweep = (float) (360 * entry.value / sum);
            paint.setColor(entry.color);
            canvas.drawArc(oval, start, sweep, true, paint);
            if (drawPercentText && sweep > 0) {
                double middle = Math.toRadians(start + sweep / 2);
                float x = (float) (oval.centerX() + Math.cos(middle) * oval.width() / 3);
                float y = (float) (oval.centerY() + Math.sin(middle) * oval.height() / 3);
                paint.setColor(Color.WHITE);
                canvas.drawText(Math.round(100 * entry.value / sum) + "%", x, y, paint);
            }
            start += sweep;
        }
    }
}
