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
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private WheelView openWheel(android.view.View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (WheelView) dialog.findViewById(R.id.wv);
    }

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
        for (int step = 1; step <= 10; step++) {
            touch(wheel, MotionEvent.ACTION_MOVE, t + step * 50, centre - step * distance / 10);
        }
        touch(wheel, MotionEvent.ACTION_MOVE, t + 1990, centre - distance);
        touch(wheel, MotionEvent.ACTION_UP, t + 2000, centre - distance);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tapCentre(WheelView wheel) {
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, t, wheel.getHeight() / 2f);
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
        int row = wheel.getHeight() / 5;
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
        final List<String> results = new ArrayList<>();
        button.setOnResultListener(new GlucoseWheelButton.OnResultListener() {
            @Override
            public void onOpening(GlucoseWheelButton owner) {
            }

            @Override
            public void onResultChosen(GlucoseWheelButton owner, Integer low, Integer high, double v1, double v2, boolean range) {
                results.add(low + "-" + high);
            }
        });
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView low = (WheelView) dialog.findViewById(R.id.wv_1);
        WheelView high = (WheelView) dialog.findViewById(R.id.wv_2);
        assertEquals(220, high.getViewAdapter().getItemsCount()); // 81..300
        dragUp(low, 2 * low.getHeight() / 5);
        assertEquals(218, high.getViewAdapter().getItemsCount()); // 83..300
        tapCentre(low);
        assertEquals(List.of("82-140", "0-0"), results);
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
        float below = wheel.getHeight() / 2f + wheel.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, t, below);
        touch(wheel, MotionEvent.ACTION_UP, t + 50, below);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, -1), results);
    }
}
