package com.peltalin.tdlink.hm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import analysis.ReadingStatistics;
import app.model.DemoTables;
import app.model.ReportPeriod;
import app.record.Record;
import app.record.ValueRecord;
import app.util.DatabaseHelper;
import app.util.DateFormatUtils;
import app.util.DialogUtils;
import app.util.MealTimeCalculator;
import app.util.PreferenceUtils;
import measure.MeasureType;

/**
 * Ketone readings (mmol/L) of the last 100 days as dots joined by a line, one column per 1, 2 or
 * 5 days, seven columns to a screen page; the host scrolls it horizontally.
 */
public class TrendChartViewKetone extends View {
    private final String[] yLabels;
    private final float maxYValue;
    private final List<Date> dates = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();
    private final List<PointF> points = new ArrayList<>();
    private final Calendar endCalendar = Calendar.getInstance();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ReportPeriod scaleDay = ReportPeriod.Seven;
    private int minHeight;
    private int widthInOnePage;
    private float columnWidth;
    private float pixelsPerDay;
    private float topY;
    private float bottomY;
    private float scrollToX;

    public TrendChartViewKetone(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String[]> allLabels = DemoTables.ketoneYLabels;
        String[] last = allLabels.get(allLabels.size() - 1);
        yLabels = Arrays.copyOf(last, last.length);
        // the first label is the largest; readings above it are drawn on the top line
        maxYValue = Float.parseFloat(yLabels[0]);

        labelPaint.setTextSize(DialogUtils.applyDimension(context, 10, TypedValue.COMPLEX_UNIT_SP));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint.setColor(Color.LTGRAY);
        linePaint.setColor(Color.rgb(0xE0, 0x7B, 0x00));
        linePaint.setStrokeWidth(DialogUtils.applyDimension(context, 2, TypedValue.COMPLEX_UNIT_DIP));

        // The window ends at the start of the day after today and starts 100 days earlier.
        endCalendar.setTime(DateFormatUtils.today());
        endCalendar.add(Calendar.DAY_OF_MONTH, 1);
        Calendar start = Calendar.getInstance();
        start.setTime(endCalendar.getTime());
        start.add(Calendar.DAY_OF_MONTH, -100);
        loadReadings(context, start.getTime(), endCalendar.getTime());
    }

    private void loadReadings(Context context, Date from, Date to) {
        boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(context, "DEMO_MODE", false).toString());
        ReadingStatistics repository = ReadingStatistics.getInstance(DatabaseHelper.getInstance(context).getDatabase(), demoMode);
        List<ValueRecord> ketones = new ArrayList<>();
        for (Record record : repository.loadReadings(from, to, demoMode)) {
            if (record instanceof ValueRecord && ((ValueRecord) record).getMeasureType() == MeasureType.KT) {
                ketones.add((ValueRecord) record);
            }
        }
        Collections.sort(ketones, new Comparator<ValueRecord>() {
            @Override
            public int compare(ValueRecord lhs, ValueRecord rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });
        for (ValueRecord ketone : ketones) {
            dates.add(ketone.getDate());
            // in mmol/L as the Data tab shows ketone (value / 30)
            values.add(MealTimeCalculator.convertKetone(ketone.getValue()));
        }
    }

    public String[] getYLabels() {
        return yLabels;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setScaleDay(ReportPeriod scaleDay) {
        this.scaleDay = scaleDay;
    }

    /** Measures and lays the chart out again, for a new scale. */
    public void refreshChart() {
        requestLayout();
        invalidate();
    }

    public float getScrollToX() {
        return scrollToX;
    }

    public int getWidthInOnePage() {
        return widthInOnePage;
    }

    /** The x 30 days and half a column left of the right edge; the host keeps its scroll right of it. */
    public int getMinimizedDatePos() {
        return (int) (getWidth() - (30 * pixelsPerDay + columnWidth / 2));
    }

    private int getDaysPerColumn() {
        return scaleDay == ReportPeriod.Thirdty ? 5 : scaleDay == ReportPeriod.Foruteen ? 2 : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One page is the screen less 51dp; Seven spans 13 pages, Foruteen 6, Thirdty 3.
        widthInOnePage = DialogUtils.getScreenInfo(getContext()).get("SCREEN_WIDTH")
                - Math.round(DialogUtils.applyDimension(getContext(), 51, TypedValue.COMPLEX_UNIT_DIP));
        int pages = scaleDay == ReportPeriod.Thirdty ? 3 : scaleDay == ReportPeriod.Foruteen ? 6 : 13;
        int width = Math.max(widthInOnePage * pages, MeasureSpec.getSize(widthMeasureSpec));
        int height = Math.max(minHeight, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        columnWidth = widthInOnePage / 7f;
        pixelsPerDay = columnWidth / getDaysPerColumn();
        // The top and bottom grid lines are where TrendChartYAxisViewKetone puts its first and last
        // labels: its label height (14 px text) and 5 px padding from each edge.
        Paint axisLabelPaint = new Paint();
        axisLabelPaint.setTextSize(14);
        float axisLabelHeight = DialogUtils.measureHeight(axisLabelPaint);
        topY = axisLabelHeight + 5;
        bottomY = h - axisLabelHeight - 5;
        points.clear();
        float rightX = w - columnWidth / 2;
        for (int i = 0; i < dates.size(); i++) {
            long minutes = DateFormatUtils.diffMinutes(dates.get(i).getTime(), endCalendar.getTimeInMillis());
            float value = (float) Math.min(values.get(i), maxYValue);
            points.add(new PointF(rightX - minutes * pixelsPerDay / 1440f, bottomY - value * (bottomY - topY) / maxYValue));
        }
        // The start of the day after the latest reading is put in the page's last column.
        scrollToX = w;
        if (!dates.isEmpty()) {
            Calendar next = Calendar.getInstance();
            next.setTime(DateFormatUtils.getDayStart(dates.get(dates.size() - 1)));
            next.add(Calendar.DAY_OF_MONTH, 1);
            long minutes = DateFormatUtils.diffMinutes(next.getTimeInMillis(), endCalendar.getTimeInMillis());
            scrollToX = rightX - minutes * pixelsPerDay / 1440f - 6.5f * columnWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < yLabels.length; i++) {
            float y = topY + i * (bottomY - topY) / (yLabels.length - 1);
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
        Calendar label = Calendar.getInstance();
        label.setTime(endCalendar.getTime());
        for (float x = getWidth() - columnWidth / 2; x >= 0; x -= columnWidth) {
            canvas.drawLine(x, topY, x, bottomY, gridPaint);
            canvas.drawText(DateFormatUtils.formatShortDate(getContext(), label.getTime()), x, getHeight() - 5, labelPaint);
            label.add(Calendar.DAY_OF_MONTH, -getDaysPerColumn());
        }
        for (int i = 0; i < points.size(); i++) {
            PointF point = points.get(i);
            if (i > 0) {
                canvas.drawLine(points.get(i - 1).x, points.get(i - 1).y, point.x, point.y, linePaint);
            }
            canvas.drawCircle(point.x, point.y, linePaint.getStrokeWidth() * 1.5f, linePaint);
        }
    }
}
