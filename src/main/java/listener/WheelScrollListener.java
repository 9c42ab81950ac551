package listener;

import com.peltalin.tdlink.hm.widget.wheel.WheelView;

/**
 * Told when a wheel starts and stops scrolling.
 */
public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
