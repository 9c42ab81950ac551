package com.peltalin.tdlink.hm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that tells when the soft keyboard is shown or hidden (the window is resized to make
 * room for it) and reports every layout pass.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {
    public static final int KEYBOARD_STATE_SHOW = -3;
    public static final int KEYBOARD_STATE_HIDE = -2;

    public interface KeyboardStateListener {
        void onKeyboardStateChanged(int state);
    }

    public interface OnLayoutChangedListener {
        void onLayoutChanged(boolean sizeChanged, int w, int h, int oldw, int oldh);
    }

    private KeyboardStateListener keyboardListener;
    private OnLayoutChangedListener layoutListener;
    private int lastWidth;
    private int lastHeight;

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangedListener(KeyboardStateListener listener) {
        keyboardListener = listener;
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        layoutListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a height change at the same width is the keyboard; a new width is a rotation.
        if (keyboardListener != null && oldh != 0 && w == oldw && h != oldh) {
            keyboardListener.onKeyboardStateChanged(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int w = r - l;
        int h = b - t;
        if (layoutListener != null) {
            layoutListener.onLayoutChanged(w != lastWidth || h != lastHeight, w, h, lastWidth, lastHeight);
        }
        lastWidth = w;
        lastHeight = h;
    }
}
