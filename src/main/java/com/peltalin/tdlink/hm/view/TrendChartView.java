/*
 * Draws a scrollable blood-glucose trend chart: readings from the app database (or demo tables in
 * the layout editor) are placed by date along a wide x axis and by value along a y axis, then
 * painted by stacked child views. The constructor reads styled attributes, then initState sets a
 * 100-day window ending tomorrow, loads records and y labels, builds paints and adds children.
 * onSizeChanged does all geometry: plot bounds and scales, a day-to-x map, per-meal point lists, a
 * scroll offset and child frames. The children read these shared lists and scale fields in their
 * own onDraw, so they show nothing useful before the first size change.
 */
package com.peltalin.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analysis.ReadingStatistics;
import data.Measurement;
import measure.MeasureSource;
import measure.MeasureType;
import app.model.DailyTimeSlot;
import app.model.DemoTables;
import app.model.MealPeriod;
import app.model.ReportPeriod;
import app.model.ThresholdDefaults;
import app.record.BgReading;
import app.record.ChartRecord;
import app.record.Record;
import app.record.ValueRecord;
import app.util.DatabaseHelper;
import app.util.DateFormatUtils;
import app.util.DialogUtils;
import app.util.MealTimeCalculator;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;

import com.peltalin.tdlink.hm.R;

/**
 * onLayout is empty; children are positioned only by layoutChildren, which onSizeChanged calls, so
 * a plain requestLayout does not move them.
 */
public class TrendChartView extends ViewGroup {
	private int labelColor;
	private float labelTextSize;
	private int gridColor;
	private float majorGridWidth;
	private float minorGridWidth;
	private int gridAlpha;
	private int acColor;
	private float acStrokeWidth;
	private int pcColor;
	private float pcStrokeWidth;
	private int amColor;
	private float amStrokeWidth;
	private int pmColor;
	private float pmStrokeWidth;
	private float dotRadius;
	private int targetColor;
	private float topPadding;
	private float bottomPadding;
	private float bottomMargin;

	/**
	 * Selects days per column, minor ticks per column and how many pages wide the chart measures.
	 */
	private ReportPeriod scaleDay;

	/**
	 * Plot bounds are taken from getTop/getLeft/getRight/getBottom, so they are in the parent's
	 * coordinates; child views subtract their own left/top before drawing.
	 */
	private float topY;
	private float bottomY;
	private float leftX;
	private float rightX;
	private float labelY;
	private int daysPerColumn;
	/**
	 * One seventh of widthInOnePage, so one screen page always shows seven columns.
	 */
	private float columnWidth;
	private float yLabelSpacing;
	private float pixelsPerValue;
	/**
	 * Pixels for one day: columnWidth divided by daysPerColumn.
	 */
	private float pixelsPerInterval;
	private float pixelsPerMinute;
	private String[] yLabels;
	/**
	 * Parsed from the first y label; readings at or above it are drawn on the top line.
	 */
	private float maxYValue;

	private Paint labelPaint;
	private Paint majorGridPaint;
	private Paint minorGridPaint;
	private Paint acPaint;
	private Paint pcPaint;
	private Paint amPaint;
	private Paint pmPaint;
	private Paint dotPaint;

	private AxisView axisView;
	private GridView gridView;
	private PathLineView acLineView;
	private PathLineView pcLineView;
	private PathLineView amLineView;
	private PathLineView pmLineView;
	private RecordDotView recordDotView;

	private List<PointF> acPoints;
	private List<PointF> pcPoints;
	private List<PointF> amPoints;
	private List<PointF> pmPoints;
	private List<PointF> allPoints;
	/**
	 * Keys are the Date instants reached by stepping back one day at a time from endCalendar, so a
	 * lookup hits only a Date exactly equal to one of them.
	 */
	private Map<Date, Float> dateXAxisMap;
	private List<Date> recordDates;
	/**
	 * Each ChartRecord pairs a BgReading with its Measurement and receives its pixel position in
	 * layoutRecordPoints.
	 */
	private List<ChartRecord> records;

	private Calendar labelCalendar;
	private Calendar startCalendar;
	private Calendar endCalendar;
	/**
	 * Vertical extent of the dashed target band drawn by GridView.
	 */
	private int yAxisMin;
	private int yAxisMax;

    private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private ReadingStatistics recordRepository;

	/**
	 * Horizontal offset the host should scroll to; only meaningful after onSizeChanged has run
	 * updateScrollPosition.
	 */
	private float scrollToX;
	private Date centerDate;

	private int minHeight;

	private float minorTickSpacing;

	/**
	 * Set as a side effect of getSuggestedMinimumWidth; onSizeChanged derives columnWidth from it,
	 * so measuring must come first.
	 */
	private int widthInOnePage;

	public TrendChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initState();
	}

	/**
	 * Empties the per-layout lists so a repeated size change does not append duplicate points;
	 * dateXAxisMap is reset separately in buildDateXAxisMap.
	 */
	private void clearLists() {
		acPoints.clear();
		pcPoints.clear();
		amPoints.clear();
		pmPoints.clear();
		allPoints.clear();
		recordDates.clear();
	}

	/**
	 * Codes 0 to 3 map to General, AC, PC and QC; any other code leaves the General default.
	 */
	private MeasureSource toCategory(int code) {
		MeasureSource category = MeasureSource.General;
		switch (code) {
			case 0:
				category = MeasureSource.General;
				break;
			case 1:
				category = MeasureSource.AC;
				break;
			case 2:
				category = MeasureSource.PC;
				break;
			case 3:
				category = MeasureSource.QC;
				break;
		}
		return category;
	}

	/**
	 * Editor preview data with a fixed 70 to 140 target band. Each demo row lands (31 - offset)
	 * days before now, so an offset of 30 gives yesterday, and its "HH:mm:ss" time is cut by fixed
	 * positions: "07:30:15" sets hour 7, minute 30, second 15.
	 */
	private void initSampleData() {
		yAxisMin = 70;
		yAxisMax = 140;
		records = new ArrayList<>();
		int count = DemoTables.dayOffsets.length;
		for (int index = 0; index < count; index++) {
			BgReading bgReading = new BgReading();
			Calendar dateCal = Calendar.getInstance();
			dateCal.add(Calendar.DAY_OF_MONTH, -(31 - DemoTables.dayOffsets[index]));
			String time = DemoTables.times[index];
			dateCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
			dateCal.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
			dateCal.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
			dateCal.set(Calendar.MILLISECOND, 0);
			bgReading.setDate(dateCal.getTime());
			bgReading.setValue(DemoTables.values[index]);
			bgReading.setTestType(toCategory(DemoTables.mealPeriods[index].getCode()));
			ChartRecord chartRecord = new ChartRecord();
			chartRecord.setBgReading(bgReading);
			Measurement measurement = new Measurement();
			measurement.setMeasureTime(dateCal.getTimeInMillis());
			chartRecord.setMeasurement(measurement);
			records.add(chartRecord);
		}
	}

	/**
	 * Joins consecutive points in list order with straight segments, shifting parent coordinates
	 * into this child's space by subtracting left and top. Only indices up to size - 2 start a
	 * segment, so 3 points give segments 0-1 and 1-2, and fewer than 2 points draw nothing. An
	 * unknown pathType skips every segment.
	 */
	private void drawPathLine(Canvas canvas, int left, int top, List<PointF> points, MealPeriod pathType) {
		int lastIndex = points.size() - 2;
		int count = points.size();
		for (int index = 0; index < count; ++index) {
			PointF start = points.get(index);
			float startX = start.x - left;
			float startY = start.y - top;
			PointF end;
			float endX,endY;
			if (count >= 2 && index <= lastIndex) {
				end = points.get(index + 1);
				endX = end.x - left;
				endY = end.y - top;

				Paint paint;
				switch(pathType){
					case AC :
						paint  = acPaint;
						break;
					case PC :
						paint  = pcPaint;
						break;
					case AM:
						paint  = amPaint;
						break;
					case PM :
						paint  = pmPaint;
						break;
					default : continue;
				}

				canvas.drawLine(startX, startY, endX, endY, paint);
			}
		}
	}

	/**
	 * A centerDate that is an exact map key is placed 3.5 columns into the page, the middle of a
	 * seven-column view: dateX 5000 and columnWidth 100 give scrollToX 4650. Otherwise the start
	 * of the day after the latest plotted reading is placed 6.5 columns in, the last column of a
	 * page. With no plotted readings, or no map entry, it scrolls to the full width.
	 */
	private void updateScrollPosition() {
		boolean sort = false;
		if (centerDate != null) {
			Float dateX = dateXAxisMap.get(centerDate);
			if (dateX != null) {
				scrollToX = dateX - Math.round(3.5f * columnWidth);
			} else {
				sort = true;
			}
		} else {
			sort = true;
		}

		if (sort) {
			// Sorts in place so the last element is the latest reading date.
			Collections.sort(recordDates, new Comparator<Date>() {
				@Override
				public int compare(Date lhsDate, Date rhsDate) {
					return lhsDate.compareTo(rhsDate);
				}
			});
			if (recordDates.size() > 0) {
				Calendar temp = Calendar.getInstance();
				Date lastDate = recordDates.get(recordDates.size() - 1);
				temp.setTime(lastDate);
				temp.add(Calendar.DAY_OF_MONTH, 1);

				lastDate = DateFormatUtils.getDayStart(temp.getTime());
				Float dateX = dateXAxisMap.get(lastDate);

				if (dateX != null) {
					scrollToX = dateX - Math.round(6.5 * columnWidth);
				} else {
					scrollToX = getWidth();
				}
			} else {
				scrollToX = getWidth();
			}
		}
	}

	/**
	 * Queries the repository for the start-to-end window with the demo flag from preferences,
	 * keeps only BG-type rows and fetches each one's Measurement by id, one query per reading.
	 */
	private List<ChartRecord> loadRecords() {
		boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
		List<Record> readings = recordRepository.loadReadings(startCalendar.getTime(),
				endCalendar.getTime(), demoMode);
		List<ChartRecord> chartRecords = new ArrayList<ChartRecord>();
		for (Record record : readings) {

			MeasureType type = record instanceof BgReading
					? ((BgReading) record).getMeasureType()
					: ((ValueRecord) record).getMeasureType();

			if (type != MeasureType.BG) {
				continue;
			}
			Measurement measurement = recordRepository.getRecord(record
					.getId(), demoMode);

			ChartRecord chartRecord = new ChartRecord();
			chartRecord.setBgReading((BgReading)record);
			chartRecord.setMeasurement(measurement);

			chartRecords.add(chartRecord);
		}

		return chartRecords;
	}

	/**
	 * Returns the frame for a child that draws the given points. The list is copied first so
	 * sorting by x and then by y never reorders the shared list whose order drawPathLine follows.
	 * Extremes get 10 px padding, but an axis whose spread is below the content size uses the full
	 * 0..size range instead: xs 50..300 with width 1000 give left 0, right 1000. An empty list
	 * gives the full content rect.
	 */
	private RectF computeBounds(List<PointF> points, float width, float height) {
		RectF rect = null;
		List<PointF> pointList = new ArrayList<PointF>(points);
		int size = pointList.size();
		if (size > 0) {
			float offset = 10f;
			Collections.sort(pointList, new Comparator<PointF>() {
				@Override
				public int compare(PointF lhsPoint, PointF rhsPoint) {
					return Float.compare(lhsPoint.x, rhsPoint.x);
				}
			});
			float minX = pointList.get(0).x;
			float maxX = pointList.get(pointList.size() - 1).x;
			Collections.sort(pointList, new Comparator<PointF>() {
				@Override
				public int compare(PointF lhsPoint, PointF rhsPoint) {
					return Float.compare(lhsPoint.y, rhsPoint.y);
				}
			});
			float minY = pointList.get(0).y;
			float maxY = pointList.get(pointList.size() - 1).y;
			float left;
			float right;
			float top;
			float bottom;
			float diffX = maxX - minX;
			float diffY = maxY - minY;
			left = minX - offset;
			right = maxX + offset;
			top = minY - offset;
			bottom = maxY + offset;
			if (diffX < width) {
				left = 0;
				right = width;
			}
			if(diffY < height){
				top = 0;
				bottom = height;
			}

			rect = new RectF(left, top, right, bottom);
		} else {
			rect = new RectF(0, 0, width, height);
		}
		return rect;
	}

	/**
	 * Order matters: lists exist before loading, scaleDay precedes updateColumnDays, loadData sets
	 * recordRepository before getYAxisList uses it, yLabels precede maxYValue, and paints use the
	 * attributes read in the constructor.
	 */
	private void initState() {
		acPoints = new ArrayList<PointF>();
		pcPoints = new ArrayList<PointF>();
		amPoints = new ArrayList<PointF>();
		pmPoints = new ArrayList<PointF>();
		allPoints = new ArrayList<PointF>();
		recordDates = new ArrayList<Date>();

		scaleDay = ReportPeriod.Seven;
		labelCalendar = Calendar.getInstance();

		// The window ends at the start of the day after today and starts 100 days earlier.
		endCalendar = Calendar.getInstance();
		endCalendar.setTime(DateFormatUtils.today());
		endCalendar.add(Calendar.DAY_OF_MONTH, 1);

		startCalendar = Calendar.getInstance();
		startCalendar.setTime(endCalendar.getTime());
		startCalendar.add(Calendar.DAY_OF_MONTH, -100);

		updateColumnDays();
		loadData();

		if (isInEditMode()) {
			yLabels = new String[] { "450", "400", "350", "300", "250", "200",
					"150", "100", "50", "0" };
		} else {
			yLabels = getYAxisList();
		}
		// Requires the largest label first, since it becomes the value cap and the divisor for
		// pixelsPerValue.
		maxYValue = Float.parseFloat(yLabels[0]);

		initLabelPaint();
		initMajorGridPaint();
		initMinorGridPaint();
		initAcPaint();
		initPcPaint();
		initAmPaint();
		initPmPaint();
		initDotPaint();

		createChildViews();
	}

	/**
	 * A stroke width of zero or less from the attributes falls back to 2.5dp; the same rule holds
	 * for the PC, AM and PM paints.
	 */
	private void initAcPaint() {
		acPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		acPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		acPaint.setColor(acColor);
		if (acStrokeWidth > 0) {
			acPaint.setStrokeWidth(acStrokeWidth);
		} else {
			acPaint.setStrokeWidth(DialogUtils.applyDimension(getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Reads the TrendChartView styleable by index, with defaults when an attribute is absent;
	 * recycle sits in finally so the TypedArray is released even if a read throws.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.getTheme()
				.obtainStyledAttributes(attrs,
						R.styleable.TrendChartView, 0, 0);
		try {
			labelColor = attributes.getColor(R.styleable.TrendChartView_trendLabelColor, Color.BLACK);
			labelTextSize = attributes.getDimension(R.styleable.TrendChartView_trendLabelTextSize, 10);
			gridColor = attributes.getColor(R.styleable.TrendChartView_trendGridLineColor, Color.BLACK);
			majorGridWidth = attributes.getDimension(R.styleable.TrendChartView_trendGridMajorWidth, 2);
			minorGridWidth = attributes.getDimension(R.styleable.TrendChartView_trendGridInnerWidth, 2);
			gridAlpha = attributes.getInt(R.styleable.TrendChartView_trendGridAlpha, 100);
			acColor = attributes.getColor(R.styleable.TrendChartView_trendAcLineColor, Color.BLACK);
			acStrokeWidth = attributes.getDimension(R.styleable.TrendChartView_trendAcLineWidth, 2);
			pcColor = attributes.getColor(R.styleable.TrendChartView_trendPcLineColor, Color.BLACK);
			pcStrokeWidth = attributes.getDimension(R.styleable.TrendChartView_trendPcLineWidth, 2);
			amColor = attributes.getColor(R.styleable.TrendChartView_trendNightLineColor, Color.BLACK);
			amStrokeWidth = attributes.getDimension(R.styleable.TrendChartView_trendNightLineWidth, 2);
			pmColor = attributes.getColor(R.styleable.TrendChartView_trendSleepLineColor, Color.BLACK);
			pmStrokeWidth = attributes.getDimension(R.styleable.TrendChartView_trendSleepLineWidth, 2);
			dotRadius = attributes.getDimension(R.styleable.TrendChartView_trendValueDotRadius, 2);
			targetColor = attributes.getColor(R.styleable.TrendChartView_trendTargetColor, Color.BLACK);
			topPadding = attributes.getDimension(R.styleable.TrendChartView_trendTopPadding, 10);
			bottomPadding = attributes.getDimension(R.styleable.TrendChartView_trendBottomPadding, 10);
			bottomMargin = attributes.getDimension(R.styleable.TrendChartView_trendXLabelMargin, 4);
		} finally {
			attributes.recycle();
		}

	}

	/**
	 * Unlike the major grid paint, this one also applies gridAlpha; a nonpositive width falls back
	 * to 0.2dp.
	 */
	private void initMinorGridPaint() {
		minorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		minorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		minorGridPaint.setColor(gridColor);
		minorGridPaint.setAlpha(gridAlpha);
		if (minorGridWidth > 0) {
			minorGridPaint.setStrokeWidth(minorGridWidth);

		} else {
			minorGridPaint.setStrokeWidth(DialogUtils.applyDimension(
					getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));

		}
	}

	/**
	 * Nonpositive width falls back to 0.5dp.
	 */
	private void initMajorGridPaint() {
		majorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		majorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		majorGridPaint.setColor(gridColor);
		if (majorGridWidth > 0) {
			majorGridPaint.setStrokeWidth(majorGridWidth);

		} else {
			majorGridPaint.setStrokeWidth(DialogUtils.applyDimension(
					getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));

		}
	}

	/**
	 * No colour here; RecordDotView sets it per record just before each circle.
	 */
	private void initDotPaint() {
		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	private void initAmPaint() {
		amPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		amPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		amPaint.setColor(amColor);
		if (amStrokeWidth > 0) {
			amPaint.setStrokeWidth(amStrokeWidth);
		} else {
			amPaint.setStrokeWidth(DialogUtils.applyDimension(getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initPcPaint() {
		pcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pcPaint.setColor(pcColor);
		if (pcStrokeWidth > 0) {
			pcPaint.setStrokeWidth(pcStrokeWidth);
		} else {
			pcPaint.setStrokeWidth(DialogUtils.applyDimension(getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initPmPaint() {
		pmPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pmPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pmPaint.setColor(pmColor);
		if (pmStrokeWidth > 0) {
			pmPaint.setStrokeWidth(pmStrokeWidth);
		} else {
			pmPaint.setStrokeWidth(DialogUtils.applyDimension(getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * Add order sets drawing order: axis and grid lines at the back, then the target band, the
	 * four meal lines, and dots on top.
	 */
	private void createChildViews() {
		axisView = new AxisView(getContext());
		addView(axisView);

		gridView = new GridView(getContext());
		addView(gridView);

		acLineView = new PathLineView(getContext(), MealPeriod.AC);
		addView(acLineView);

		pcLineView = new PathLineView(getContext(), MealPeriod.PC);
		addView(pcLineView);

		amLineView = new PathLineView(getContext(), MealPeriod.AM);
		addView(amLineView);

		pmLineView = new PathLineView(getContext(), MealPeriod.PM);
		addView(pmLineView);

		recordDotView = new RecordDotView(getContext());
		addView(recordDotView);
	}

	/**
	 * Centered alignment makes the x passed to drawText the label's midpoint, so date labels sit
	 * under their column lines; nonpositive size falls back to 10sp.
	 */
	private void initLabelPaint() {
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setColor(labelColor);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		if (labelTextSize > 0) {
			labelPaint.setTextSize(labelTextSize);
		} else {
			labelPaint.setTextSize(DialogUtils.applyDimension(getContext(),
					10.0f, TypedValue.COMPLEX_UNIT_SP));
		}
	}

	/**
	 * Keeps a point only if a whole dot fits inside this view's parent-space bounds: with left 0,
	 * right 1000 and dotRadius 4, x 2 is rejected and x 4 accepted.
	 */
	private boolean isInsideChart(float x, float y) {
		return x >= (getLeft() + dotRadius)
				&& x <= (getRight() - dotRadius)
				&& y >= (getTop() + dotRadius)
				&& y <= (getBottom() - dotRadius);
	}

	/**
	 * Walks back one day per step from endCalendar at rightX, moving pixelsPerInterval left each
	 * time. The test runs before x is recomputed, so one entry falls left of leftX: rightX 950,
	 * leftX 50 and 100 px per day give x 950 down to 50, then -50, 11 entries.
	 */
	private void buildDateXAxisMap() {
		if (dateXAxisMap == null) {
			dateXAxisMap = new HashMap<Date, Float>();
		} else {
			dateXAxisMap.clear();
		}
		Calendar temp = Calendar.getInstance();
		temp.setTime(endCalendar.getTime());
		float offset = 0;
		float x = rightX;
		while (x >= leftX) {
			x = rightX - offset * pixelsPerInterval;
			Date date = temp.getTime();
			dateXAxisMap.put(date, x);
			temp.add(Calendar.DAY_OF_MONTH, -1);
			offset++;
		}
	}

	/**
	 * Must run before loadRecords and getYAxisList, which both use recordRepository.
	 */
	private void initDatabase() {
		boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
		dbHelper = DatabaseHelper.getInstance(getContext());
		database = dbHelper.getDatabase();
		recordRepository = ReadingStatistics.getInstance(database, demoMode);
	}

	/**
	 * Converts each record into a pixel point. y is bottomY minus the capped value times
	 * pixelsPerValue: bottomY 500, scale 1 and value 120 give y 380. Readings after endCalendar go
	 * right of rightX, earlier ones left. A stored slot id of 0 is replaced by one
	 * MealTimeCalculator derives. The offset from BeforeBreakfast picks the list: 0, 2 and 4 go to
	 * AC, 1, 3 and 5 to PC, 6 to AM, 7 to PM; any other offset appears only in allPoints. Points
	 * outside the view are left out of every list and of the scroll dates.
	 */
	private void layoutRecordPoints() {
		clearLists();
		for (ChartRecord chartRecord : records) {
			BgReading reading = chartRecord.getBgReading();
			Measurement measurement = chartRecord.getMeasurement();
			Date readingDate = reading.getDate();
			Date endDate = endCalendar.getTime();
			long offsetDay = DateFormatUtils
					.diffMinutes(reading.getDate().getTime(),
							endCalendar.getTimeInMillis());
			// values above the top label are drawn on the top line
			float yValue = reading.getValue() >= maxYValue ? maxYValue
					: (float) reading.getValue();
			float x = 0;
			if (readingDate.compareTo(endDate) == 0) {
				x = rightX;
			} else {
				if (readingDate.compareTo(endDate) > 0) {
					x = rightX + pixelsPerMinute * offsetDay;
				} else {
					x = rightX - pixelsPerMinute * offsetDay;
				}
			}
			float y = bottomY - yValue * pixelsPerValue;
			if (isInsideChart(x, y)) {
				int slotId = measurement.getMeasureSlot();
				if(slotId == 0){
					slotId = MealTimeCalculator.getTimeSlot(measurement, this.getContext()).getSlotId();
				}
				switch(slotId - DailyTimeSlot.BeforeBreakfast.getSlotId()){
					case 0:
					case 2:
					case 4:
						acPoints.add(new PointF(x, y));
						break;
					case 1:
					case 3:
					case 5:
						pcPoints.add(new PointF(x, y));
						break;
					case 6:
						amPoints.add(new PointF(x, y));
						break;
					case 7:
						pmPoints.add(new PointF(x, y));
						break;
				}

				allPoints.add(new PointF(x, y));
				chartRecord.setPosition(x, y);
				recordDates.add(readingDate);
			}
		}
	}

	/**
	 * In the editor, sample data replaces the database. Otherwise the four meal-time preference
	 * pairs set the band: yAxisMax becomes the largest *_TARGET_HIGH value and yAxisMin the
	 * largest *_TARGET_LOW value. With AC 70/130 and PC 80/180, yAxisMin is at least 80 and
	 * yAxisMax at least 180. Stored values are cast to Integer, so they must be saved as Integer.
	 */
	private void loadData() {
		if (isInEditMode()) {
			initSampleData();
		} else {
			initDatabase();
			int maxTargetPos = 0;
			int[] lowTargets = new int[4];
			int minTargetPos = 0;
			int[] highTargets = new int[4];
			int highTarget = 0;
			int lowTarget = 0;
			for(int mealTime = 0;mealTime<4;mealTime++){
				switch (mealTime){
					case 0:
						lowTarget = (Integer)PreferenceUtils.getPreference(getContext(), "AC_TARGET_LOW", ThresholdDefaults.AC_TARGET_LOW);
						highTarget = (Integer)PreferenceUtils.getPreference(getContext(), "AC_TARGET_HIGH", ThresholdDefaults.AC_TARGET_HIGH);
						break;
					case 1:
						lowTarget = (Integer)PreferenceUtils.getPreference(getContext(), "PC_TARGET_LOW", ThresholdDefaults.PC_TARGET_LOW);
						highTarget = (Integer)PreferenceUtils.getPreference(getContext(), "PC_TARGET_HIGH", ThresholdDefaults.PC_TARGET_HIGH);
						break;
					case 2:
						lowTarget = (Integer)PreferenceUtils.getPreference(getContext(), "NIGHT_TARGET_LOW", ThresholdDefaults.NIGHT_TARGET_LOW);
						highTarget = (Integer)PreferenceUtils.getPreference(getContext(), "NIGHT_TARGET_HIGH", ThresholdDefaults.NIGHT_TARGET_HIGH);
						break;
					case 3:
						lowTarget = (Integer)PreferenceUtils.getPreference(getContext(), "SLEEP_TARGET_LOW", ThresholdDefaults.SLEEP_TARGET_LOW);
						highTarget = (Integer)PreferenceUtils.getPreference(getContext(), "SLEEP_TARGET_HIGH", ThresholdDefaults.SLEEP_TARGET_HIGH);
						break;
				}

				highTargets[mealTime] = highTarget;
				lowTargets[mealTime] = lowTarget;
				if(highTarget > maxTargetPos){
					maxTargetPos = highTarget;
				}

				if(lowTarget > minTargetPos){
					minTargetPos = lowTarget;
				}
			}

			NumberFormatter.sort(highTargets);
			NumberFormatter.sort(lowTargets);

			yAxisMin = minTargetPos;
			yAxisMax = maxTargetPos;

			records = loadRecords();
		}
	}

	/**
	 * Thirdty puts 5 days in a column, Foruteen 2, and any other period 1.
	 */
	private void updateColumnDays() {
		switch (scaleDay) {
			case Thirdty:
				daysPerColumn = 5;
				break;
			case Foruteen:
				daysPerColumn = 2;
				break;
			default:
				daysPerColumn = 1;
				break;
		}
	}

	/**
	 * Minor ticks per column: 4 for Seven, 8 for Foruteen, 16 for Thirdty; any other period gives
	 * 0.
	 */
	private int getInnerInterval(){
		int innerInterval = 0;
		switch(this.scaleDay){
			case Seven:
				innerInterval = 4;
				break;
			case Foruteen:
				innerInterval = 8;
				break;
			case Thirdty:
				innerInterval = 16;
				break;
		}
		return innerInterval;
	}

	/**
	 * Picks the first label set in DemoTables.yAxisLists, in list order, whose top label is at
	 * least 20 above the highest BG value in the window, skipping ValueRecord rows. A maximum of
	 * 310 skips a set topped by 300 (310 > 280) and takes one topped by 350 (310 <= 330). If no
	 * set qualifies, or no reading is found, the first set is kept.
	 */
	private String[] getYAxisList() {
		boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
		List<Record> readings = recordRepository.loadReadings(startCalendar.getTime(), endCalendar.getTime(), demoMode);
		List<String[]> yAxisLists = DemoTables.yAxisLists;
		String[] axis = Arrays.copyOf(yAxisLists.get(0), yAxisLists.get(0).length);
		
		double maxYAxis = 0;
		Record maxRecord = null;
		if (readings != null && readings.size() > 0) {
			for(int index = 0; index < readings.size(); index++){
				Record reading = readings.get(index);
				if(reading instanceof ValueRecord){
					continue;
				}
				if(maxRecord == null){
					maxRecord = readings.get(index);
					maxYAxis = ((BgReading)reading).getValue();
				}else{
					double value = ((BgReading)reading).getValue();
					((BgReading)reading).getMeasureType();
					// Reloads the current maximum each pass, so after the loop maxYAxis holds the
					// largest value seen.
					maxYAxis = ((BgReading)maxRecord).getValue();
					if(maxYAxis < value){
						maxYAxis = value;
						maxRecord = reading;
					}
				}
			}
		}

		if (maxRecord != null) {
			for (String[] yAxisList : yAxisLists) {
				if (maxYAxis <= Integer.valueOf(yAxisList[0]) - 20) {
					axis = Arrays.copyOf(yAxisList, yAxisList.length);
					break;
				}
			}
		} else {
			axis = Arrays.copyOf(yAxisLists.get(0), yAxisLists.get(0).length);
		}
		return axis;
	}

	/**
	 * Swaps in FrameLayout params whose width is padding plus the suggested minimum, keeping the
	 * current height.
	 */
	public void applyMinimumWidth() {
		int minWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(minWidth, getHeight());
		setLayoutParams(params);
	}

	public Map<Date, Float> getChartDateXAxisMap() {
		return dateXAxisMap;
	}

	/**
	 * Returns the x that lies 30 days plus half a column's minor ticks left of the right edge.
	 * innerInterval/2 is integer division. With 50 px per day, 4 ticks and 17.5 px spacing: 1500 +
	 * 2 * 17.5 = 1535, so width 5000 gives 3465.
	 */
	public int getMinimizedDatePos(){
		int innerInterval = getInnerInterval();
		int offSet = 30;
		int minimumWidth = (int)(pixelsPerInterval * offSet + innerInterval/2 * minorTickSpacing);
		int minDatePos = getWidth() - minimumWidth;
		return minDatePos;
	}

	public List<ChartRecord> getRecords() {
		return records;
	}

	public ReportPeriod getScaleDay() {
		return scaleDay;
	}

	public float getScrollToX() {
		return scrollToX;
	}

	/**
	 * One page is the screen width minus 51dp (403 px in the editor), saved in widthInOnePage,
	 * then multiplied by pages per period. At seven columns per page, Seven spans 13*7*1 = 91
	 * days, Foruteen 6*7*2 = 84 and Thirdty 3*7*5 = 105. For example, a 1080 px screen at density
	 * 3 gives 927 px per page, and Seven measures 12051 px.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		int suggestedWidth = 0;
		if (isInEditMode()) {
			suggestedWidth = 403;
		} else {
			Map<String, Integer> screenInfo = DialogUtils
					.getScreenInfo(getContext());
			int deviceWidth = screenInfo.get("SCREEN_WIDTH");
			int offsetPadding = Math.round(DialogUtils.applyDimension(
					getContext(), 51, TypedValue.COMPLEX_UNIT_DIP));
			suggestedWidth = deviceWidth - offsetPadding;
		}

		widthInOnePage = suggestedWidth;
		switch (scaleDay) {
			case Seven:
				if(isInEditMode()){
					suggestedWidth *= 4;
				}else{
					suggestedWidth *= 13;
				}
				break;
			case Foruteen:
				if(isInEditMode()){
					suggestedWidth *= 2;
				}else {
					suggestedWidth *= 6;
				}
				break;
			case Thirdty:
				if(isInEditMode()){
					suggestedWidth *= 1;
				}else {
					suggestedWidth *= 3;
				}
				break;
		}

		return suggestedWidth;
	}

	public int getWidthInOnePage() {
		return widthInOnePage;
	}

	public String[] getYLabels() {
		return yLabels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {

	}

	/**
	 * Width is the larger of the content minimum and the spec size, whatever the spec mode; height
	 * is the spec size raised to minHeight when one is set.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minWidth = getPaddingLeft() + getPaddingRight()
				+ getSuggestedMinimumWidth();
		int width = Math.max(minWidth, MeasureSpec.getSize(widthMeasureSpec));

		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (minHeight > 0 && measuredHeight < minHeight) {
			measuredHeight = minHeight;
		}

		setMeasuredDimension(width, measuredHeight);
	}

	/**
	 * Half a label height above topY keeps the top label inside the view. bottomY leaves 1.5 label
	 * heights plus bottomPadding for the date labels. With ten labels and 450 px between topY and
	 * bottomY, yLabelSpacing is 50. Steps run in dependency order: scales, then the day map, then
	 * points, then scroll (it needs both map and dates), then child frames (they need the points).
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		float xPadding = getPaddingLeft() + getPaddingRight();
		float yPadding = getPaddingTop() + getPaddingBottom();

		float contentWidth = width - xPadding;
		float contentHeight = height - yPadding;
		float yLabelHeight = DialogUtils.measureHeight(labelPaint);
		topY = getTop() + topPadding + 0.5f * yLabelHeight;
		bottomY = getBottom() - bottomPadding - yLabelHeight - 0.5f
				* yLabelHeight;
		yLabelSpacing = (bottomY - topY) / (yLabels.length - 1.0f);
		pixelsPerValue = Math.abs(topY - bottomY) / maxYValue;
		columnWidth = widthInOnePage / 7.0f;

		leftX = getLeft() + columnWidth / 2f;
		rightX = getRight() - columnWidth / 2f;
		labelY = getBottom() - bottomMargin;

		computeScales();
		buildDateXAxisMap();
		layoutRecordPoints();
		updateScrollPosition();
		layoutChildren(contentWidth, contentHeight);
	}

	/**
	 * For example, columnWidth 140 under Foruteen gives 70 px per day and minor ticks 140/8 = 17.5
	 * px apart.
	 */
	private void computeScales() {
		pixelsPerInterval = columnWidth / daysPerColumn;
		pixelsPerMinute = pixelsPerInterval / 1440.0f;
		minorTickSpacing = columnWidth / getInnerInterval();
	}

	/**
	 * The grid frame spans from the yAxisMax value down to the yAxisMin value: bottomY 500, scale
	 * 1, max 180 and min 80 give top 320 and bottom 420. Line and dot frames come from
	 * computeBounds, and all frames are truncated to int.
	 */
	private void layoutChildren(float width, float height) {
		RectF axisFrame;
		RectF gridFrame;
		RectF acFrame;
		RectF pcFrame;
		RectF amFrame;
		RectF pmFrame;
		RectF allFrame;
		axisFrame = new RectF(0, 0, width, height);
		float startY = bottomY
				- (pixelsPerValue * yAxisMax);
		float stopY = bottomY
				- (pixelsPerValue * yAxisMin);

		gridFrame = new RectF(0, startY, width, stopY);
		acFrame = computeBounds(acPoints, width, height);
		pcFrame = computeBounds(pcPoints, width, height);
		amFrame = computeBounds(amPoints, width, height);
		pmFrame = computeBounds(pmPoints, width, height);
		allFrame = computeBounds(allPoints, width, height);

		axisView.layout((int) axisFrame.left, (int) axisFrame.top,
				(int) axisFrame.right, (int) axisFrame.bottom);

		gridView.layout((int) gridFrame.left, (int) gridFrame.top,
				(int) gridFrame.right, (int) gridFrame.bottom);

		acLineView.layout((int) acFrame.left, (int) acFrame.top,
				(int) acFrame.right, (int) acFrame.bottom);

		pcLineView.layout((int) pcFrame.left, (int) pcFrame.top,
				(int) pcFrame.right, (int) pcFrame.bottom);

		amLineView.layout((int) amFrame.left, (int) amFrame.top,
				(int) amFrame.right, (int) amFrame.bottom);

		pmLineView.layout((int) pmFrame.left, (int) pmFrame.top,
				(int) pmFrame.right, (int) pmFrame.bottom);

		recordDotView.layout((int) allFrame.left, (int) allFrame.top,
				(int) allFrame.right, (int) allFrame.bottom);
	}

	/**
	 * Used only at the next onSizeChanged, and only if it exactly equals a dateXAxisMap key.
	 */
	public void setCenterDate(Date centerDate) {
		this.centerDate = centerDate;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	/**
	 * Updates daysPerColumn at once, but width, scales and points change only at the next measure
	 * and size change.
	 */
	public void setScaleDay(ReportPeriod scaleDay) {
		this.scaleDay = scaleDay;
		updateColumnDays();
	}
	private class AxisView extends View {
		public AxisView(Context context) {
			super(context);
		}

		/**
		 * Draws one major line per label, and four minor lines that split each gap between labels
		 * into fifths.
		 */
		private void drawHorizontalGrid(Canvas canvas) {
		/*Draws the horizontal gridlines for the Y-axis.*/
			int labelCount = yLabels.length;
			for (int index = 0; index < labelCount; index++) {
				// major grids
				float y = topY + index * yLabelSpacing;
				canvas.drawLine(getLeft(), y, getRight(), y, majorGridPaint);
				if(index < yLabels.length - 1) {
					float rangeY = topY + ((index + 1) * yLabelSpacing);
					float interval = (rangeY - y) / 5;
					for(int i = 1; i <= 4; i++){
						float lineY = y + (i * interval);
						canvas.drawLine(getLeft(), lineY, getRight(), lineY, minorGridPaint);
					}
				}
			}
		}

		/**
		 * Draws a major line per column from leftX. The test runs before x is updated, so one
		 * column past rightX is also drawn. Each column gets innerInterval - 1 minor lines.
		 */
		private void drawVerticalGrid(Canvas canvas) {
			int innerInterval = getInnerInterval();
			float x = 0;
			int index = 0;
			while (x <= rightX) {
				x = leftX + index * columnWidth;
				// draw vertical grid lines
				canvas.drawLine(x, topY, x, bottomY, majorGridPaint);
				//draw minor grid lines
				for(int i = 1; i <= innerInterval - 1; i++){
					float nx = x + (i * minorTickSpacing);
					canvas.drawLine(nx, topY, nx, bottomY, minorGridPaint);
				}

				// extend the minor grid lines past the first and last columns
				if(x == leftX){
					float nx = x;
					int i = 0;
					while(nx >= getLeft()){
						i++;
						nx = x - (i * minorTickSpacing);
						canvas.drawLine(nx, topY, nx, bottomY, minorGridPaint);
					}
				}else if(x == rightX){
					float nx = x;
					int i = 0;
					while(nx <= getRight()){
						i++;
						nx = x + (i * minorTickSpacing);
						canvas.drawLine(nx, topY, nx, bottomY, minorGridPaint);
					}
				}
				index++;
			}
		}

		/**
		 * Labels walk left from rightX one column at a time, starting at endCalendar and stepping
		 * back daysPerColumn days. The shared labelCalendar is reset on every draw, and one label
		 * beyond leftX is also drawn; the editor shows a placeholder.
		 */
		private void drawTimeLabels(Canvas canvas) {
		/*Draws the date labels below the x axis.*/


			float x = rightX;
			labelCalendar.setTime(endCalendar.getTime());
			for (int index = 0; x >= leftX; index ++) {
				x = rightX - index * columnWidth;

					String label = "01/01";
					if (!isInEditMode()) {
						label = DateFormatUtils
								.formatShortDate(getContext(),
										labelCalendar.getTime());
					}
					canvas.drawText(label, x, labelY, labelPaint);
					labelCalendar.add(Calendar.DAY_OF_MONTH, -daysPerColumn);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawHorizontalGrid(canvas);
			drawVerticalGrid(canvas);
			drawTimeLabels(canvas);
		}
	}

	/**
	 * Draws dashed gray lines along the top and bottom edges of its frame, which layoutChildren
	 * sets to the target band, each edge as four quarter-width paths.
	 */
	private class GridView extends View {

		public GridView(Context context) {
			super(context);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int width = canvas.getWidth();
			int height = canvas.getHeight();

			try {

				Paint paint = new Paint();
				paint.setColor(Color.GRAY);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4);
				float[] intervals = new float[]{5.0f, 5.0f};
				float phase = 2;
				DashPathEffect dashPathEffect = new DashPathEffect(intervals, phase);
				paint.setPathEffect(dashPathEffect);

				// width / 4 is integer division, so each quarter is a whole number of pixels.
				float interval = width / 4;
				//draw top dashed line.

				for(int i = 0; i < 4; i++){
					Path path = new Path();
					float startX = i * interval;
					path.moveTo(startX, 0);
					float stopX = (i+1) * interval ;
					path.lineTo(stopX, 0);
					canvas.drawPath(path, paint);
				}
				//draw bottom dashed line.
				for(int i = 0; i < 4; i++){
					Path path = new Path();
					float startX = i * interval;
					path.moveTo(startX, canvas.getHeight());
					float stopX = (i+1) * interval ;
					path.lineTo(stopX, canvas.getHeight());
					canvas.drawPath(path, paint);
				}


			} catch (Exception e) {

			}
		}
	}

	/**
	 * Draws a dot at every record's stored position, coloured by the same slot mapping as
	 * layoutRecordPoints. dotPaint is shared, so a slot outside offsets 0 to 7 keeps the previous
	 * record's colour.
	 */
	private class RecordDotView extends View {

		public RecordDotView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int left = getLeft();
			int top = getTop();
			for (ChartRecord chartRecord : records) {
				Measurement measurement = chartRecord.getMeasurement();
				int slotId = measurement.getMeasureSlot();
				if(slotId == 0){
					slotId = MealTimeCalculator.getTimeSlot(chartRecord.getMeasurement(), this.getContext()).getSlotId();
				}
				switch(slotId - DailyTimeSlot.BeforeBreakfast.getSlotId()){
					case 0:
					case 2:
					case 4:
						dotPaint.setColor(acColor);
						break;
					case 1:
					case 3:
					case 5:
						dotPaint.setColor(pcColor);
						break;
					case 6:
						dotPaint.setColor(amColor);
						break;
					case 7:
						dotPaint.setColor(pmColor);
						break;
				}

				canvas.drawCircle(chartRecord.getX() - left, chartRecord.getY()
						- top, dotRadius, dotPaint);
			}

		}
	}

	/**
	 * Chooses the point list that matches its meal period and hands it to drawPathLine with its
	 * own left and top.
	 */
	private class PathLineView extends View {
		private MealPeriod pathType;

		public PathLineView(Context context, MealPeriod pathType) {
			super(context);
			this.pathType = pathType;
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int left = this.getLeft();
			int top = this.getTop();

			List<PointF> points = null;
			switch(pathType){
				case AC:
					points = acPoints;
					break;
				case PC:
					points = pcPoints;
					break;
				case AM:
					points = amPoints;
					break;
				case PM :
					points = pmPoints;
					break;
				default : return;
			}

			drawPathLine(canvas, left, top, points, pathType);
		}
	}
}
