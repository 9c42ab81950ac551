/*
 * Displays a horizontally scrolling ketone trend chart with a separate y-axis, a 7, 14 or 30 day
 * period selector and a share button that sends an image of the chart area. Setup waits for the
 * first global layout in which the scroll view has a height. The listener then removes itself,
 * sizes the chart to that height, copies the y-axis labels and selects the 7-day period, which
 * refreshes the chart and scrolls to the position the chart reports. While scrollSuppressX is not
 * -1, onScrollChanged leaves the position alone. When it is -1, any scroll left of the chart's
 * minimized date position is pulled back to it.
 */
package app.taldaro;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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

import app.model.ReportPeriod;
import app.util.ShareUtils;

import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.HScrollView;
import com.peltalin.tdlink.hm.view.TrendChartViewKetone;
import com.peltalin.tdlink.hm.view.TrendChartYAxisViewKetone;

import listener.ScrollViewListener;

public class TrendChartFragment extends Fragment implements ScrollViewListener {

    private LinearLayout chartContainer;
    private ImageButton shareButton;
    private HScrollView scrollView;
    private TrendChartViewKetone trendChart;
    private TrendChartYAxisViewKetone yAxisView;
    private RadioGroup dayRadioGroup;
    private TextView unitView;
    /**
     * A value of -1 lets onScrollChanged correct the position; any other value, set during a
     * programmatic scroll, turns that correction off.
     */
    private int scrollSuppressX;

    // Bar lights
    private ImageView barLight7;
    private ImageView barLight14;
    private ImageView barLight30;

    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (trendChart != null) {
                // Earlier layouts with zero height are ignored, and the listener stays registered
                // until a layout reports a height.
                if (scrollView.getHeight() > 0) {
                    ViewTreeObserver obs = chartContainer.getViewTreeObserver();
                    if (obs.isAlive()) {
                        // Removing the listener makes the setup below run only once; the older
                        // method name is used before API 16.
                        if (android.os.Build.VERSION.SDK_INT < 16) {
                            obs.removeGlobalOnLayoutListener(globalLayoutListener);
                        } else {
                            obs.removeOnGlobalLayoutListener(globalLayoutListener);
                        }
                    }

                    trendChart.setMinHeight(scrollView.getHeight());

                    setupChart();
                    // Calling check() on the button that is already checked does not call the
                    // change listener, so the listener is called directly so that the chart still
                    // refreshes and scrolls.
                    if (dayRadioGroup.getCheckedRadioButtonId() != R.id.rb_7day) {
                        dayRadioGroup.check(R.id.rb_7day);
                    }
                    else {
                        dayCheckedListener.onCheckedChanged(dayRadioGroup, R.id.rb_7day);
                    }
                }
            }
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null capture means nothing is shared.
            Bitmap bitmap = ShareUtils.captureView(chartContainer);
            if (bitmap != null) {
                ShareUtils.shareImage(getActivity(), "", bitmap);
                bitmap.recycle();
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener dayCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // All three bar lights are turned off, and only the one for the chosen period is
            // turned back on; an id outside the three leaves them all off but still refreshes the
            // chart.
            hideBarLights();
            switch (checkedId) {
                case R.id.rb_7day:
                    trendChart.setScaleDay(ReportPeriod.Seven);
                    barLight7.setVisibility(View.VISIBLE);
                    break;
                case R.id.rb_14day:
                    trendChart.setScaleDay(ReportPeriod.Foruteen);
                    barLight14.setVisibility(View.VISIBLE);
                    break;
                case R.id.rb_30day:
                    trendChart.setScaleDay(ReportPeriod.Thirdty);
                    barLight30.setVisibility(View.VISIBLE);
                    break;
            }
            trendChart.refreshChart();
            scrollToToday();
        }
    };

    private void bindViews(final View v) {
        chartContainer = (v.findViewById(R.id.ll_root_kt));
        shareButton = (v.findViewById(R.id.ib_share));
        scrollView = v.findViewById(R.id.trend_chart_horizontal_scorll_view_kt);
        trendChart =  v.findViewById(R.id.trend_chart_view_ketone);
        yAxisView = (TrendChartYAxisViewKetone) (v.findViewById(R.id.trend_chart_y_axix_view_ketone));
        dayRadioGroup =  v.findViewById(R.id.rg_days);
        unitView =  v.findViewById(R.id.tv_unit);

        barLight7 = v.findViewById(R.id.imageViewBarLight7);
        barLight14 = v.findViewById(R.id.imageViewBarLight14);
        barLight30 = v.findViewById(R.id.imageViewBarLight30);
    }

    private void setupChart() {
        unitView.setText(R.string.mmol_l);
        // Reset before scrollToToday, whose posted task sets it again for the scroll.
        scrollSuppressX = -1;
        yAxisView.setYLabels(trendChart.getYLabels());
        scrollToToday();
    }

    public static TrendChartFragment newInstance() {
        return new TrendChartFragment();
    }

    private void hideBarLights(){
        barLight7.setVisibility(View.INVISIBLE);
        barLight14.setVisibility(View.INVISIBLE);
        barLight30.setVisibility(View.INVISIBLE);
    }

    private void bindListeners(){
        chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        shareButton.setOnClickListener(shareClickListener);
        dayRadioGroup.setOnCheckedChangeListener(dayCheckedListener);
        scrollView.setScrollViewListener(this);
    }

    private void scrollToToday() {
        // Posted, so the target is read on a later pass of the message queue rather than inside
        // the layout or check callback.
        scrollView.post(new Runnable() {
            public void run() {
                int scrollToX = Math.round(trendChart.getScrollToX());
                // Holds the correction off during the smooth scroll. For example, a target of
                // 1200.4 rounds to 1200 and, with a page width of 400, sets the value to 800,
                // which is not -1. After 500 ms the value returns to -1 and correction resumes.
                scrollSuppressX = scrollToX - trendChart.getWidthInOnePage();
                scrollView.smoothScrollTo(scrollToX, 0);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        scrollSuppressX = -1;
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
        // Stretches the chart to the scroll view's top and bottom while keeping its own left and
        // right edges.
        trendChart.layout(trendChart.getLeft(), scrollView.getTop(),
                trendChart.getRight(), scrollView.getBottom());
    }

    @Override
    public void onScrollChanged(View v, int x, int y, int oldX, int oldY) {
        if (scrollSuppressX == -1 && trendChart != null) {
            // For example, with a minimized date position of 300, a scroll to x 120 is pulled back
            // to 300; a position of -1 disables this.
            int suppressX = trendChart.getMinimizedDatePos();
            if (suppressX != -1 && x < suppressX) {
                scrollView.smoothScrollTo(suppressX, 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.kt_trend, container, false);

        bindViews(v);
        bindListeners();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
