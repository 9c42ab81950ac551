/*
 * Draws a faint rule one pixel below each text line's baseline, underneath the text. It also
 * adapts the parent's Back callback so listeners receive this subclass's type.
 */
package com.peltalin.tdlink.hm.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * Multi-line notes field with a ruled line under each text line; tells a listener when the soft
 * keyboard is closed with Back.
 */
public class LinedEditText extends AEditText {

    public interface ImeBackListener {
        void onImeBack(LinedEditText view, String text);
    }

    private final Rect lineBounds = new Rect();
    private final Paint linePaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0x40000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < getLineCount(); i++) {
            // getLineBounds fills lineBounds with the line's extent and returns its baseline, so
            // every wrapped line gets its own rule.
            int baseline = getLineBounds(i, lineBounds);
            canvas.drawLine(lineBounds.left, baseline + 1, lineBounds.right, baseline + 1, linePaint);
        }
        super.onDraw(canvas);
    }

    public void setOnEditTextImeBackListener(final ImeBackListener listener) {
        // This overloads the inherited setter and stores into the same single field, so it
        // replaces any listener set through AEditText's own setter.
        super.setOnEditTextImeBackListener((view, text) -> listener.onImeBack(this, text));
    }
}
