/*
 * Draws rows from an AbstractWheelAdapter as cached, pre-laid-out views painted straight onto the
 * canvas, placed by currentItem and scrollingOffset. Drags call doScroll directly. Flings and
 * snaps drive a Scroller, whose positions the animation runnable feeds into doScroll every 16 ms
 * on the main thread. When motion ends, justify settles on a row and reports onScrollingFinished,
 * pairing with the onScrollingStarted sent by startScrolling. The row-view cache is dropped
 * whenever the size, label or adapter changes.
 */
package com.peltalin.tdlink.hm.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import adapters.AbstractWheelAdapter;
import listener.WheelScrollListener;
import listeners.WheelChangeListener;

/**
 * A vertical wheel of rows: it scrolls and flings, snaps to the nearest row, and reports a tap on
 * any row (the centre one too) after making it the current row. A label can be drawn at the left
 * of the centre row, with the rows to its right.
 */
public class WheelView extends View {
    /**
     * Milliseconds that the snap animation started by justify takes.
     */
    private static final int SNAP_DURATION = 300;

    private AbstractWheelAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    /**
     * Cached row height, where 0 means not measured yet, so getItemHeight measures on its next
     * call.
     */
    private int itemHeight;
    /** Pixels the rows are moved down from the position where the current row is centred. */
    private int scrollingOffset;
    /**
     * True from the first drag or fling until justify finds nothing left to snap, so started and
     * finished are each reported once per gesture.
     */
    private boolean scrolling;
    /**
     * The Scroller reports absolute positions counted from 0, so the previous one is kept to turn
     * them into deltas for doScroll.
     */
    private int lastScrollY;

    /**
     * Measured and laid-out row views keyed by adapter index, created on demand by getItemView.
     */
    private final SparseArray<View> itemViews = new SparseArray<>();
    private int textGravity = Gravity.CENTER;
    private String label = "";
    private int labelWidth;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();

    private final List<WheelChangeListener> clickingListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * While the scroller runs, this feeds each change in its y into doScroll. Once the scroller
     * has finished, including when doScroll force-finishes it at an end row, justify snaps or ends
     * the scroll.
     */
    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                doScroll(y - lastScrollY);
                lastScrollY = y;
            }
            if (!scroller.isFinished()) {
                handler.postDelayed(this, 16);
            } else {
                justify();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Any touch stops a running fling or snap. Returning true lets the detector
                // receive the rest of the gesture.
                stopAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the old position minus the new one, so it is negated: moving the
                // finger down gives a positive delta and moves the rows down.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                lastScrollY = 0;
                // The bounds are so wide that the Scroller never cuts a fling short; the wheel's
                // first and last rows are enforced in doScroll.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                handler.post(animation);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Gives the tapped row relative to the current one, measured from the centre
                // slot's top including the offset; floor keeps taps above the slot negative.
                // Example: with height 40, centre top 80, offset 0 and a tap at y 30, floor(-50 /
                // 40) = -2.
                int row = (int) Math.floor((e.getY() - getCenterTop() - scrollingOffset) / (float) getItemHeight());
                int index = currentItem + row;
                if (adapter != null && index >= 0 && index < adapter.getItemsCount()) {
                    setCurrentItem(index);
                    // Iterates over a copy so a listener may add listeners during its callback.
                    for (WheelChangeListener listener : new ArrayList<>(clickingListeners)) {
                        listener.onItemClicked(WheelView.this, index);
                    }
                }
                return true;
            }
        });
        labelPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    public AbstractWheelAdapter getViewAdapter() {
        return adapter;
    }

    /** Installs the rows' adapter (null removes it) and goes back to the first row. */
    public void setViewAdapter(AbstractWheelAdapter adapter) {
        stopAnimation();
        this.adapter = adapter;
        // Cached views and the height came from the old adapter, so both are discarded.
        itemViews.clear();
        itemHeight = 0;
        currentItem = 0;
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects a row at once; an index outside the rows is ignored. */
    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        // Cancels any running fling or snap, which would otherwise keep moving away from the new
        // row.
        stopAnimation();
        currentItem = index;
        scrollingOffset = 0;
        invalidate();
    }

    public void addClickingListener(WheelChangeListener listener) {
        clickingListeners.add(listener);
    }

    public List<WheelChangeListener> getClickingListeners() {
        // Returns the live list, so a caller's changes affect later taps.
        return clickingListeners;
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void setTextAlign(app.model.TextAlignment alignment) {
        // Vertical centring is always kept, and only the horizontal part follows the alignment;
        // any value other than Left or Right centres the text.
        textGravity = Gravity.CENTER_VERTICAL | (alignment == app.model.TextAlignment.Left ? Gravity.LEFT
                : alignment == app.model.TextAlignment.Right ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
        // Re-applies the gravity to rows already cached; new rows get it in getItemView.
        for (int i = 0; i < itemViews.size(); i++) {
            alignText(itemViews.valueAt(i));
        }
        invalidate();
    }

    /** Shows text at the left of the centre row, in a paint of textSize pixels. */
    public void setLabel(String text, int textSize) {
        label = text == null ? "" : text;
        labelPaint.setTextSize(textSize);
        // Reserves the text width plus half the text size at the left of every row; onDraw shifts
        // the rows right by this amount.
        labelWidth = label.isEmpty() ? 0 : (int) (labelPaint.measureText(label) + textSize / 2);
        // Cached rows were measured to the old free width, so they must be rebuilt.
        itemViews.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even when disabled or empty consumes the touch, so it does not reach
        // views underneath.
        if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            // Once the finger moves, parents such as a ScrollView can no longer take the gesture
            // away from the wheel.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // A release the detector did not handle, with no animation running, snaps here; after a
        // fling, the animation runnable snaps when the fling ends.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec),
                resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rows are laid out to the view's width, so a resize needs new ones.
        itemViews.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int height = getItemHeight();
        int centerTop = getCenterTop();
        // Draws one extra row beyond each half of the visible window, so rows at the edges still
        // show while scrolling; with 5 visible items, 7 rows are drawn.
        int around = visibleItems / 2 + 1;
        for (int i = currentItem - around; i <= currentItem + around; i++) {
            View item = getItemView(i);
            if (item != null) {
                canvas.save();
                canvas.translate(labelWidth, centerTop + (i - currentItem) * height + scrollingOffset);
                item.draw(canvas);
                canvas.restore();
            }
        }
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + height, getWidth(), centerTop + height, linePaint);
        if (labelWidth > 0) {
            Paint.FontMetrics metrics = labelPaint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent centres the text
            // vertically in the slot; the x of a quarter text size gives the left margin.
            float baseline = centerTop + height / 2f - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(label, labelPaint.getTextSize() / 4, baseline, labelPaint);
        }
    }

    private int getCenterTop() {
        // Top of the centre slot; for example, a height of 200 with rows of 40 gives 80.
        return (getHeight() - getItemHeight()) / 2;
    }

    /** Height of one row, from the first row's layout; 40dp while there are no rows. */
    private int getItemHeight() {
        if (itemHeight == 0) {
            // Only the first row is measured, without constraints, so every row is assumed to
            // share its height.
            View first = adapter != null ? adapter.getItem(0, null, null) : null;
            if (first != null) {
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                first.measure(unspecified, unspecified);
                itemHeight = first.getMeasuredHeight();
            }
            if (itemHeight == 0) {
                // The 40dp fallback is not cached, so measuring is retried on later calls until a
                // row reports a nonzero height.
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            }
        }
        return itemHeight;
    }

    private View getItemView(int index) {
        if (index < 0 || index >= adapter.getItemsCount()) {
            return null;
        }
        View view = itemViews.get(index);
        if (view == null) {
            view = adapter.getItem(index, null, null);
            alignText(view);
            // Each row gets the width left after the label, never negative, and exactly one row
            // height.
            int width = Math.max(getWidth() - labelWidth, 0);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getItemHeight(), MeasureSpec.EXACTLY));
            view.layout(0, 0, width, getItemHeight());
            itemViews.put(index, view);
        }
        return view;
    }

    private void alignText(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setGravity(textGravity);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                alignText(group.getChildAt(i));
            }
        }
    }

    /** Moves the rows down by delta pixels, changing the current row as they pass the centre. */
    private void doScroll(int delta) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        int height = getItemHeight();
        scrollingOffset += delta;
        // Whole rows within the offset move currentItem, clamped to the list, and the remainder
        // stays in the offset. Example: with height 40, currentItem 5 and offset 50, shift is 1,
        // position is 4 and the offset becomes 10. Truncating division handles negative offsets
        // the same way: -50 gives row 6 with an offset of -10.
        int shift = scrollingOffset / height;
        int position = Math.max(0, Math.min(count - 1, currentItem - shift));
        scrollingOffset -= (currentItem - position) * height;
        currentItem = position;
        // the wheel stops at its first and last rows
        if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
            // Stopping the scroller makes the animation runnable finish and call justify.
            scroller.forceFinished(true);
        }
        invalidate();
    }

    private void startScrolling() {
        // Reports the start only once, on the first drag or fling event of a scroll.
        if (!scrolling) {
            scrolling = true;
            for (WheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /** Snaps to the nearest row, then reports the end of the scroll. */
    private void justify() {
        int height = getItemHeight();
        int count = adapter == null ? 0 : adapter.getItemsCount();
        int distance = -scrollingOffset;
        // An offset of more than half a row snaps on to the neighbouring row if there is one;
        // otherwise it snaps back. Example: with height 40 and offset 25, the distance is 15, and
        // doScroll then lands on the row above with offset 0.
        if (scrollingOffset > height / 2 && currentItem > 0) {
            distance = height - scrollingOffset;
        } else if (scrollingOffset < -height / 2 && currentItem < count - 1) {
            distance = -height - scrollingOffset;
        }
        // A nonzero snap runs through the animation, which calls justify again when it finishes;
        // that second call finds the offset at 0 and reports the finish.
        if (distance != 0) {
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, distance, SNAP_DURATION);
            handler.post(animation);
        } else if (scrolling) {
            scrolling = false;
            for (WheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    private void stopAnimation() {
        // Both the scroller and the queued runnable must be stopped; removing only the callback
        // would leave the scroller unfinished.
        scroller.forceFinished(true);
        handler.removeCallbacks(animation);
    }
}
