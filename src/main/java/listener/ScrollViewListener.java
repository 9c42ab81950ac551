package listener;

import android.view.View;

/**
 * Receives the layout and scroll changes of an HScrollView.
 */
public interface ScrollViewListener {
    void onLayoutChanged(boolean changed, int left, int top, int right, int bottom);

    void onScrollChanged(View view, int x, int y, int oldX, int oldY);
}
