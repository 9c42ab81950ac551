/*
 * Shows a blood glucose trend chart in a sideways-scrolling view, with a separate Y axis, a unit
 * label and 7-, 14- and 30-day scale buttons. Setup waits for the first layout that gives the
 * scroll view a height. It then sizes the chart and checks the 7-day button, whose listener sets
 * the scale and marks a scroll as pending. The scroll view's callbacks then move to the chart's
 * scroll target after the next layout, and keep the view from scrolling left of the chart's
 * minimum position.
 */
package app.taldaro;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.LabUnit;
import app.model.ReportPeriod;
import app.util.MealTimeCalculator;
import app.util.ShareUtils;

import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.HScrollView;
import com.peltalin.tdlink.hm.view.TrendChartView;
import com.peltalin.tdlink.hm.view.TrendChartYAxisView;

import listener.ScrollViewListener;

/**
 * Glucose trend page of the analysis pager: the readings of the last 100 days on a chart that
 * scrolls sideways, one column per 1, 2 or 5 days, coloured by meal period.
 */
public class GlucoseTrendFragment extends Fragment implements ScrollViewListener {

    private LinearLayout chartContainer;
    private ImageButton shareButton;
    private HScrollView scrollView;
    private TrendChartView trendChart;
    private TrendChartYAxisView yAxisView;
    private RadioGroup dayRadioGroup;
    private TextView unitView;
    private ImageView barLight7;
    private ImageView barLight14;
    private ImageView barLight30;
    /**
     * Set by each scale change and cleared by the next onLayoutChanged, so only the layout after a
     * change moves the view; later layouts leave the user's position alone.
     */
    private boolean scrollPending;

    public static GlucoseTrendFragment newInstance() {
        return new GlucoseTrendFragment();
    }

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The chart takes the scroll view's height, known after the first layout.
            if (scrollView.getHeight() > 0) {
                // Removed at once so the setup below runs only once; a layout that leaves the
                // scroll view with zero height keeps the listener for the next pass.
                chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                trendChart.setMinHeight(scrollView.getHeight());
                unitView.setText(MealTimeCalculator.getGlucoseUnit(getActivity()) == LabUnit.mmolL ? R.string.mmol_l : R.string.mg_dl);
                yAxisView.setYLabels(trendChart.getYLabels());
                // When the button is not checked yet, checking it runs dayCheckedListener, which
                // applies the 7-day scale and the first scroll.
                dayRadioGroup.check(R.id.rb_7day);
            }
        }
    };

    private final RadioGroup.OnCheckedChangeListener dayCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only the light under the checked button is visible.
            barLight7.setVisibility(checkedId == R.id.rb_7day ? View.VISIBLE : View.INVISIBLE);
            barLight14.setVisibility(checkedId == R.id.rb_14day ? View.VISIBLE : View.INVISIBLE);
            barLight30.setVisibility(checkedId == R.id.rb_30day ? View.VISIBLE : View.INVISIBLE);
            // Any id other than the 14- or 30-day button gives the seven-day scale.
            trendChart.setScaleDay(checkedId == R.id.rb_30day ? ReportPeriod.Thirdty
                    : checkedId == R.id.rb_14day ? ReportPeriod.Foruteen : ReportPeriod.Seven);
            // the new scale takes effect when the chart is measured and sized again; then the view
            // scrolls to the latest readings (onLayoutChanged)
            scrollPending = true;
            trendChart.requestLayout();
        }
    };

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bitmap bitmap = ShareUtils.captureView(chartContainer);
            // When the capture returns null, the click does nothing.
            if (bitmap != null) {
                ShareUtils.shareImage(getActivity(), "", bitmap);
                bitmap.recycle();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bg_trend, container, false);
        chartContainer = v.findViewById(R.id.ll_root_bg);
        shareButton = v.findViewById(R.id.ib_share);
        scrollView = v.findViewById(R.id.trend_chart_scroll_view);
        trendChart = v.findViewById(R.id.trend_chart_view);
        yAxisView = v.findViewById(R.id.trend_chart_y_axis_view);
        dayRadioGroup = v.findViewById(R.id.rg_days);
        unitView = v.findViewById(R.id.tv_unit);
        barLight7 = v.findViewById(R.id.imageViewBarLight7);
        barLight14 = v.findViewById(R.id.imageViewBarLight14);
        barLight30 = v.findViewById(R.id.imageViewBarLight30);

        // Listeners are attached only after every view has been found, since each of them reads
        // these fields.
        chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        shareButton.setOnClickListener(shareClickListener);
        dayRadioGroup.setOnCheckedChangeListener(dayCheckedListener);
        scrollView.setScrollViewListener(this);
        return v;
    }

    @Override
    public void onLayoutChanged(boolean changed, int l, int t, int r, int b) {
        if (scrollPending) {
            scrollPending = false;
            // getScrollToX is rounded to the nearest whole pixel, so 1234.6 becomes 1235; y stays
            // 0 because the chart scrolls only sideways.
            scrollView.scrollTo(Math.round(trendChart.getScrollToX()), 0);
        }
    }

    /** Keeps the view from scrolling back more than 30 days. */
    @Override
    public void onScrollChanged(View v, int x, int y, int oldX, int oldY) {
        int minX = trendChart.getMinimizedDatePos();
        // A scroll left of the chart's minimum position snaps back to it: with a minimum of 400, x
        // = 250 becomes 400, while x = 500 is left as is.
        if (x < minX) {
            scrollView.scrollTo(minX, 0);
        }
    }
}
