/*
 * Tests the wheel picker buttons under Robolectric: each test clicks a button, takes the WheelView
 * from the dialog that opens and drives it with synthetic MotionEvents. It then checks the item
 * count, the current item or what the button's listener reports. dragUp moves slowly and rests
 * before lifting, so the wheel settles on a row without a fling; tapCentre then ends the pick. The
 * tests expect a tap to report the chosen value and then a closing value: -1, or 0-0 for the
 * glucose sheets.
 */
package com.peltalin.tdlink.hm.widget.actionsheet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.wheel.WheelView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WheelButtonTest {
    /**
     * A started plain Activity gives the buttons a context that can show dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Used only for buttons with a single wheel of id wv; the glucose sheets use wv_1 and wv_2
     * instead. Idling first lets the dialog appear before getLatestDialog is read.
     */
    private WheelView openWheel(android.view.View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (WheelView) dialog.findViewById(R.id.wv);
    }

    /**
     * Down time and event time are the same value, and x is the wheel's horizontal middle. The
     * event is recycled after dispatch because obtain takes it from a shared pool.
     */
    private static void touch(WheelView wheel, int action, long time, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, wheel.getWidth() / 2f, y, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the wheel up by the given pixels; the finger rests before it lifts, so nothing flings. */
    private static void dragUp(WheelView wheel, float distance) {
        float centre = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, t, centre);
        // Ten moves 50 ms apart, each a tenth of the distance: for 100 px the finger passes
        // centre-10 through centre-100 over 500 ms.
        for (int step = 1; step <= 10; step++) {
            touch(wheel, MotionEvent.ACTION_MOVE, t + step * 50, centre - step * distance / 10);
        }
        // A last move at the same point 1990 ms after the down, just before the up, so the speed
        // at lift is near zero.
        touch(wheel, MotionEvent.ACTION_MOVE, t + 1990, centre - distance);
        touch(wheel, MotionEvent.ACTION_UP, t + 2000, centre - distance);
        // One second of looper time lets the wheel finish settling before the caller reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tapCentre(WheelView wheel) {
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, t, wheel.getHeight() / 2f);
        // Down and up are 50 ms apart at one point, a tap rather than a drag.
        touch(wheel, MotionEvent.ACTION_UP, t + 50, wheel.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the ketone wheel up by 3 2/3 rows, lets it snap to the nearest row, then taps the centre row. */
    @Test
    public void scrolledAndTappedValueIsReported() {
        SingleNormalWheelButton button = new SingleNormalWheelButton(activity, null);
        button.minValue = 0.1f;
        button.maxValue = 1.0f;
        final List<Double> results = new ArrayList<>();
        button.setOnResultListener(new SingleNormalWheelButton.ValueResultListener() {
            @Override
            public void onOpening(SingleNormalWheelButton thisButton) {
            }

            @Override
            public void onValueChanged(SingleNormalWheelButton thisButton, double newValue) {
                results.add(newValue);
            }
        });
        WheelView wheel = openWheel(button);
        // 0.1 to 1.0 in tenths: ten values, the maximum included
        assertEquals(10, wheel.getViewAdapter().getItemsCount());
        // Row height is taken as a fifth of the wheel, as if five rows were on view.
        int row = wheel.getHeight() / 5;
        // For a 500 px wheel, the row is 100 px and the drag is 300 + 66 = 366 px, with integer
        // division. 3.66 rows from the first item (0.1) settles on item 4, which is 0.1 + 4 × 0.1
        // = 0.5.
        dragUp(wheel, 3 * row + 2 * row / 3);
        assertEquals(4, wheel.getCurrentItem());
        tapCentre(wheel);
        // the pick, then -1 when the sheet closes
        assertEquals(List.of(0.5, -1.0), results);
    }

    /** Scrolling the low wheel rebuilds the high wheel after it; a tap reports both values. */
    @Test
    public void glucoseRangeFollowsTheLowWheel() {
        GlucoseWheelButton button = new GlucoseWheelButton(activity, null);
        button.setFixedParams(80, 140, false);
        List<String> results = openGlucoseSheet(button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView low = (WheelView) dialog.findViewById(R.id.wv_1);
        WheelView high = (WheelView) dialog.findViewById(R.id.wv_2);
        assertEquals(220, high.getViewAdapter().getItemsCount()); // 81..300
        // Two rows up move the low wheel from 80 to 82, and the high wheel is rebuilt from 83: 300
        // − 83 + 1 = 218 items.
        dragUp(low, 2 * low.getHeight() / 5);
        assertEquals(218, high.getViewAdapter().getItemsCount()); // 83..300
        tapCentre(low);
        // The high value stays 140, which still lies inside 83..300.
        assertEquals(List.of("82-140", "0-0"), results);
    }

    /** Opens the two-wheel sheet; its picks, then the close, are reported as "low-high". */
    private static List<String> openGlucoseSheet(GlucoseWheelButton button) {
        // Each call collects into its own list, so a test that reassigns results leaves out what
        // an earlier sheet reported.
        final List<String> results = new ArrayList<>();
        button.setOnResultListener(new GlucoseWheelButton.OnResultListener() {
            @Override
            public void onOpening(GlucoseWheelButton owner) {
            }

            @Override
            public void onResultChosen(GlucoseWheelButton owner, Integer low, Integer high, double v1, double v2, boolean range) {
                // low and high are Integer, so a null value would appear as "null" in the string.
                results.add(low + "-" + high);
            }
        });
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    /** A range in half steps: the low wheel moved two rows and tapped reports the pick. */
    @Test
    public void fractionalRangePickIsReported() {
        GlucoseWheelButton button = new GlucoseWheelButton(activity, null);
        button.setRangeParams(5.0, 8.0, 3.0, 20.0, 0.5, true, false, false);
        List<String> results = openGlucoseSheet(button);
        WheelView low = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_1);
        // In half steps, two rows up from 5.0 give 6.0, which is reported through the Integer low
        // as 6; the high stays 8.
        dragUp(low, 2 * low.getHeight() / 5);
        tapCentre(low);
        assertEquals(List.of("6-8", "0-0"), results);
    }

    /** The mmol/L sheet opens on a value outside 60-300 mg/dL, and after the button was switched to a range. */
    @Test
    public void mmolSheetOpensOnAnyStartingValue() {
        GlucoseWheelButton button = new GlucoseWheelButton(activity, null);
        // A starting value of 0 lies below 60 mg/dL, yet the sheet still opens; a tap without a
        // drag reports 60-62.
        button.setFixedParams(0, 0, true);
        List<String> results = openGlucoseSheet(button);
        tapCentre((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_1));
        assertEquals(List.of("60-62", "0-0"), results);

        button.setRangeParamsWithoutUnit(90, 144, 60, 300, 1, false);
        results = openGlucoseSheet(button);
        WheelView low = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_1);
        // Two rows up from a low of 90 give 92; the high stays 144.
        dragUp(low, 2 * low.getHeight() / 5);
        tapCentre(low);
        assertEquals(List.of("92-144", "0-0"), results);
    }

    /** Opened before the owner gave it a value, the site wheel starts on its second entry. */
    @Test
    public void siteWheelOpensWithoutAValue() {
        TeleHealthWheelButton button = new TeleHealthWheelButton(activity, null);
        WheelView wheel = openWheel(button);
        assertEquals(1, wheel.getCurrentItem());
    }

    /** A tap on the row below the centre picks that row. */
    @Test
    public void tapOnAnotherRowPicksIt() {
        HourWheelButton button = new HourWheelButton(activity, null);
        final List<Integer> results = new ArrayList<>();
        button.setOnResultListener(new HourWheelButton.HourResultListener() {
            @Override
            public void onOpening() {
            }

            @Override
            public void onResult(WheelView wv, int selIndex) {
                results.add(selIndex);
            }
        });
        WheelView wheel = openWheel(button);
        // The tap lands a third of the wheel's height below its centre, away from the centre row,
        // and lifts 50 ms later without moving.
        float below = wheel.getHeight() / 2f + wheel.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, t, below);
        touch(wheel, MotionEvent.ACTION_UP, t + 50, below);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the pick, then -1 as the sheet closes.
        assertEquals(List.of(1, -1), results);
    }
}
