/*
 * Starts MainActivity through the AppTestSupport rule and checks the Analysis tab's pages against
 * readings stored beforehand through MedicalRecordDao in the helper's database. The page method
 * starts the app and opens the tab only on its first call in a test. After that it turns the pager
 * and looks the wanted page up among the pager's child fragments. Every click is followed by
 * idling the main looper so that posted work runs. Statistics, trends, lab results, axis drawing
 * and sharing are each checked on the views and fields they set.
 */
package app.taldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.peltalin.tdlink.hm.AppTestSupport.glucoseUnit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltalin.tdlink.hm.AppTestSupport;
import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.HScrollView;
import com.peltalin.tdlink.hm.view.TrendChartView;
import com.peltalin.tdlink.hm.view.TrendChartViewKetone;
import com.peltalin.tdlink.hm.view.TrendChartYAxisView;
import com.peltalin.tdlink.hm.view.TrendChartYAxisViewKetone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.model.DailyTimeSlot;
import app.record.ChartRecord;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;
import data.Measurement;
import m2.MedicalRecordDao;
import measure.MeasureType;

/** The Analysis tab's pages, opened from MainActivity, showing readings stored through the app's DAO. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTabTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    /** A reading at the given hour of the day daysAgo days before today. */
    private void store(MeasureType type, int daysAgo, int hour, double value, DailyTimeSlot slot) {
        // Dates are relative to today, so the readings fall into the 7-, 14- and 30-day windows
        // whatever day the test runs; seconds and milliseconds keep the current time's values. For
        // daysAgo 2 and hour 8, the reading is at 08:00 two days ago.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -daysAgo);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        Measurement m = new Measurement();
        m.setType(type.getCode());
        m.setMeasureTime(time.getTimeInMillis());
        m.setValue1(value);
        m.setMeasureSlot(slot == null ? 0 : slot.getSlotId());
        // Stored in the helper's shared database, the one the app reads when it starts.
        new MedicalRecordDao(DatabaseHelper.getInstance(context).getDatabase()).insert(m);
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next three seconds of shadow time, so delayed
        // posts from loading also fire.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** Starts the app and taps the Analysis tab once, then turns the pager to the page of the given type. */
    private <T extends Fragment> T page(int position, Class<T> type) {
        // Only the first call in a test starts the app and taps tab 1, the Analysis tab; later
        // calls reuse that activity and only turn the pager.
        if (activity == null) {
            activity = support.start().get();
            idle();
            activity.tabHost.getTabWidget().getChildAt(1).performClick();
            idle();
        }
        // The pages sit two levels down: the host fragment found by its tag holds the pager
        // fragment, and the pager's child fragment manager holds the pages.
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag(ImportStackHostFragment.TAG);
        AnalysisPagerFragment pager = (AnalysisPagerFragment) host.getChildFragmentManager()
                .findFragmentByTag(AnalysisPagerFragment.TAG);
        pager.viewPager.setCurrentItem(position);
        idle();
        // Pages are found by class, not by index, because the pager can keep neighbouring pages
        // attached; a page that is not attached fails the test.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    private static void tap(Fragment page, int id) {
        ((RadioButton) page.requireView().findViewById(id)).performClick();
        // Lets the page work out its figures again after the radio button's listener has fired.
        idle();
    }

    @Test
    public void glucoseStatisticsCountThePeriodsReadingsAgainstTheTargetsPerMealPeriod() {
        // Unit "0" shows glucose in mg/dL, as the unit label check confirms.
        glucoseUnit("0");
        store(MeasureType.BG, 0, 7, 60, DailyTimeSlot.BeforeBreakfast);
        store(MeasureType.BG, 1, 12, 90, DailyTimeSlot.BeforeLaunch);
        store(MeasureType.BG, 2, 10, 200, DailyTimeSlot.AfterBreakfast);
        store(MeasureType.BG, 3, 22, 120, DailyTimeSlot.BedTime);
        store(MeasureType.BG, 10, 7, 300, DailyTimeSlot.BeforeBreakfast);
        // a slot outside the meal periods counts nowhere, not in the overall average either
        store(MeasureType.BG, 4, 6, 400, DailyTimeSlot.Morning);
        // no stored slot: 02:00, between sleep and wake-up, is a sleep reading
        store(MeasureType.BG, 10, 2, 80, null);
        StatisticsFragment page = page(1, StatisticsFragment.class);

        // last 7 days, all meal periods; before meals and at night the targets are 70-100, after meals 70-140
        assertEquals("4", text(page, R.id.tv_count));
        // Within 7 days, 60 is low and 90 is normal, while 200 after a meal and 120 at bedtime are
        // high; (60 + 90 + 200 + 120) / 4 = 117.5, shown as 118. The day-10 readings fall outside
        // the period.
        assertEquals("1", text(page, R.id.tv_low));
        assertEquals("1", text(page, R.id.tv_normal));
        assertEquals("2", text(page, R.id.tv_high));
        assertEquals("118", text(page, R.id.tv_avg));
        assertEquals("mg/dL", text(page, R.id.tv_unit));
        assertNotNull(((ImageView) page.requireView().findViewById(R.id.iv_pie)).getDrawable());

        tap(page, R.id.rb_ac);
        assertEquals("2", text(page, R.id.tv_count));
        // Before meals only: 60 and 90, which average 75.
        assertEquals("75", text(page, R.id.tv_avg));
        tap(page, R.id.rb_14day);
        // The before-meal filter stays while the period widens to 14 days, which adds the 300 from
        // day 10: three readings, one of them high, and 450 / 3 = 150.
        assertEquals("3", text(page, R.id.tv_count));
        assertEquals("1", text(page, R.id.tv_high));
        assertEquals("150", text(page, R.id.tv_avg));
        tap(page, R.id.rb_sleep);
        // In 14 days, the sleep filter finds only the slotless 80 at 02:00.
        assertEquals("1", text(page, R.id.tv_count));
        assertEquals("80", text(page, R.id.tv_avg));
    }

    @Test
    public void theTrendChartScalesItsAxisToTheHighestReadingAndScrollsToTheLatest() {
        glucoseUnit("0");
        store(MeasureType.BG, 2, 8, 400, DailyTimeSlot.BeforeBreakfast);
        GlucoseTrendFragment page = page(2, GlucoseTrendFragment.class);
        TrendChartView chart = page.requireView().findViewById(R.id.trend_chart_view);
        HScrollView scroll = page.requireView().findViewById(R.id.trend_chart_scroll_view);

        // a single reading still picks the axis: the first label set whose top is 20 above it
        assertEquals("450", chart.getYLabels()[0]);
        assertEquals("mg/dL", text(page, R.id.tv_unit));
        ChartRecord point = chart.getRecords().get(0);
        // 400 of 450 up the plot, two and a half columns left of tomorrow's
        assertTrue(point.getY() < chart.getHeight() / 4f);
        float column = chart.getWidthInOnePage() / 7f;
        // A column is a seventh of a page, and the point may be off by up to half a column.
        assertEquals(chart.getWidth() - 3 * column, point.getX(), column / 2);
        // the view has scrolled to the page that ends the day after the reading
        assertEquals(13 * chart.getWidthInOnePage(), chart.getWidth());
        // The scroll view is at the position the chart asked for, rounded to whole pixels, and not
        // at the left end.
        assertEquals(Math.round(chart.getScrollToX()), scroll.getScrollX());
        assertTrue(scroll.getScrollX() > 0);

        tap(page, R.id.rb_30day);
        // Choosing 30 days shrinks the chart from thirteen pages to three.
        assertEquals(3 * chart.getWidthInOnePage(), chart.getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics: the label positions depend on them
    public void ketoneStatisticsAndTrendShowTheReadingsInMmolPerLitre() {
        // Ketone values are stored raw and shown converted; the glucose reading below must not
        // count on the ketone page.
        store(MeasureType.KT, 0, 8, 45, null);
        store(MeasureType.KT, 1, 8, 15, null);
        store(MeasureType.KT, 2, 8, 12, null);
        store(MeasureType.KT, 20, 8, 36, null);
        store(MeasureType.BG, 0, 9, 120, DailyTimeSlot.BeforeBreakfast);
        KetoneStatisticsFragment page = page(3, KetoneStatisticsFragment.class);

        // 45, 15 and 12 are 1.5, 0.5 and 0.4 mmol/L, as the Data tab shows them; above 0.6 is high
        assertEquals("3", text(page, R.id.tv_count));
        assertEquals("1", text(page, R.id.tv_high));
        assertEquals("2", text(page, R.id.tv_normal));
        // (1.5 + 0.5 + 0.4) / 3 = 0.8.
        assertEquals("0.8", text(page, R.id.tv_avg));
        assertEquals("mmol/L", text(page, R.id.tv_unit));
        tap(page, R.id.rb_30day);
        // The 30-day period adds the 36 from day 20, which is 1.2 on the same scale: four
        // readings, two of them above 0.6, and 3.6 / 4 = 0.9.
        assertEquals("4", text(page, R.id.tv_count));
        assertEquals("2", text(page, R.id.tv_high));
        assertEquals("0.9", text(page, R.id.tv_avg));

        // Page 4 is the ketone trend; this call reuses the running activity.
        TrendChartFragment trend = page(4, TrendChartFragment.class);
        TrendChartViewKetone chart = trend.requireView().findViewById(R.id.trend_chart_view_ketone);
        HScrollView scroll = trend.requireView().findViewById(R.id.trend_chart_horizontal_scorll_view_kt);
        assertEquals("8.00", chart.getYLabels()[0]);
        assertEquals("mmol/L", text(trend, R.id.tv_unit));
        // the latest reading is today: the page ending tomorrow is shown
        assertEquals(chart.getWidth() - chart.getWidthInOnePage(), scroll.getScrollX(), 2);
        // the value labels beside the chart sit on its top and bottom grid lines
        View axis = trend.requireView().findViewById(R.id.trend_chart_y_axix_view_ketone);
        assertEquals(axis.getHeight(), chart.getHeight());
        // These private fields are read by reflection. The axis's first and last label positions
        // must match the chart's top and bottom grid lines within half a pixel, which needs both
        // views to have the same height.
        assertEquals((float) ReflectionHelpers.getField(axis, "firstLabelY"), (float) ReflectionHelpers.getField(chart, "topY"), 0.5f);
        assertEquals((float) ReflectionHelpers.getField(axis, "lastLabelY"), (float) ReflectionHelpers.getField(chart, "bottomY"), 0.5f);
    }

    @Test
    public void bothValueAxesTakeALongerLabelSetAndSpreadItOverTheirHeight() {
        glucoseUnit("0");
        store(MeasureType.BG, 0, 8, 120, DailyTimeSlot.BeforeBreakfast);
        View glucoseAxis = page(2, GlucoseTrendFragment.class).requireView().findViewById(R.id.trend_chart_y_axis_view);
        // Clearing the flag first means the next check proves that setYLabels itself asked for a
        // redraw.
        shadowOf(glucoseAxis).clearWasInvalidated();
        ((TrendChartYAxisView) glucoseAxis).setYLabels(new String[] {"500", "450", "400", "350", "300", "250", "200", "150", "100", "50", "0"});
        assertTrue(shadowOf(glucoseAxis).wasInvalidated());
        View ketoneAxis = page(4, TrendChartFragment.class).requireView().findViewById(R.id.trend_chart_y_axix_view_ketone);
        shadowOf(ketoneAxis).clearWasInvalidated();
        ((TrendChartYAxisViewKetone) ketoneAxis).setYLabels(new String[] {"10.0", "9.0", "8.0", "7.0", "6.0", "5.0", "4.0", "3.0", "2.0", "1.0", "0.0"});
        assertTrue(shadowOf(ketoneAxis).wasInvalidated());

        for (View axis : new View[] {glucoseAxis, ketoneAxis}) {
            // all eleven labels are drawn, the last one on the bottom line
            assertEquals(11, ((String[]) ReflectionHelpers.getField(axis, "yLabels")).length);
            float first = ReflectionHelpers.getField(axis, "firstLabelY");
            float spacing = ReflectionHelpers.getField(axis, "labelSpacing");
            // Eleven labels leave ten gaps, so the last label sits ten spacings below the first.
            assertEquals((float) ReflectionHelpers.getField(axis, "lastLabelY"), first + 10 * spacing, 0.5f);
        }
    }

    @Test
    public void labResultsShowEachTypesAveragePerPeriodInTheChosenUnits() {
        // Glucose unit "1" and CHOL_UNIT "1" switch both glucose and cholesterol to mmol/L, as the
        // unit labels check.
        glucoseUnit("1");
        PreferenceUtils.putPreference(context, "CHOL_UNIT", "1");
        store(MeasureType.BG, 0, 8, 110, DailyTimeSlot.BeforeBreakfast);
        store(MeasureType.HEMATOCRIT, 0, 8, 45, null);
        store(MeasureType.HEMATOCRIT, 40, 8, 35, null);
        store(MeasureType.HB, 1, 8, 15.5, null);
        store(MeasureType.KT, 1, 8, 45, null);
        store(MeasureType.CHOL, 2, 8, 250, null);
        store(MeasureType.UA, 2, 8, 6.5, null);
        LabResultsFragment page = page(0, LabResultsFragment.class);

        // 110 mg/dL is about 6.1 mmol/L.
        assertEquals("6.1", text(page, R.id.tv_bg_7day));
        assertEquals("(mmol/L)", text(page, R.id.tv_bg_unit));
        assertEquals("45", text(page, R.id.tv_hct_7day));
        assertEquals("45", text(page, R.id.tv_hct_30day));
        // The 7-day and 30-day columns hold only today's 45. The six-month column also takes the
        // 35 from 40 days ago: (45 + 35) / 2 = 40.
        assertEquals("40", text(page, R.id.tv_hct_6month));
        assertEquals("(%)", text(page, R.id.tv_hct_unit));
        assertEquals("15.5", text(page, R.id.tv_hb_7day));
        // The ketone 45 shows as 1.5, as it does on the ketone page.
        assertEquals("1.5", text(page, R.id.tv_kt_7day));
        assertEquals("6.46", text(page, R.id.tv_chol_7day));
        assertEquals("(mmol/L)", text(page, R.id.tv_chol_unit));
        // The uric acid reading from 2 days ago also falls in the year column.
        assertEquals("6.5", text(page, R.id.tv_ua_year));
        // above the targets in red: hematocrit 41-53 keeps 45 black, ketone above 0.6 is red
        assertEquals(Color.BLACK, ((TextView) page.requireView().findViewById(R.id.tv_hct_7day)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) page.requireView().findViewById(R.id.tv_kt_7day)).getCurrentTextColor());
    }

    @Test
    public void aPagesPictureIsSharedAsAnImage() throws Exception {
        glucoseUnit("0");
        store(MeasureType.BG, 0, 8, 110, DailyTimeSlot.BeforeBreakfast);
        StatisticsFragment page = page(1, StatisticsFragment.class);
        page.requireView().findViewById(R.id.ib_share).performClick();

        // The share button starts a chooser whose inner SEND intent carries a PNG through the
        // app's FileProvider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.peltalin.tdlink.hm.fileprovider", picture.getAuthority());
        // the picture of the page was written as a PNG before the share sheet opened
        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File(context.getCacheDir(), "shared/share.png").toPath());
        // A PNG file starts with the byte 0x89 followed by the letters PNG, so bytes 1 to 3 show
        // that the file was written as a PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }
}
