package com.peltalin.tdlink.hm.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Multi-line notes field with a ruled line under each text line; tells a listener when the soft
 * keyboard is closed with Back.
 */
public class LinedEditText extends EditText {

    public interface ImeBackListener {
        void onImeBack(LinedEditText view, String text);
    }

    private final Rect lineBounds = new Rect();
    private final Paint linePaint = new Paint();
    private ImeBackListener imeBackListener;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0x40000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < getLineCount(); i++) {
            int baseline = getLineBounds(i, lineBounds);
            canvas.drawLine(lineBounds.left, baseline + 1, lineBounds.right, baseline + 1, linePaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }
}
