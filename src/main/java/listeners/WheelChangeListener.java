package listeners;

import com.peltalin.tdlink.hm.widget.wheel.WheelView;

/**
 * Told which row of a wheel was tapped; the wheel has already made it the current row.
 */
public interface WheelChangeListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
