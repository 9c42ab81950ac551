/*
 * Wraps EditText so that listeners get the view itself. A Back key-up seen before the soft
 * keyboard handles it is passed to an ImeBackListener along with the current text. Each
 * TextWatcher event is passed on to a TextChangeListener, with this view as the first argument.
 */
package com.peltalin.tdlink.hm.widget.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import listener.TextChangeListener;

/**
 * EditText that tells a listener when the soft keyboard is closed with Back, and passes text
 * changes on together with the view they happened in.
 */
public class AEditText extends EditText {

    public interface ImeBackListener {
        void onImeBack(AEditText view, String text);
    }

    /**
     * Holds at most one listener, and each setter call replaces the previous one.
     */
    private ImeBackListener imeBackListener;

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up half of Back fires the callback, so one press reports once. The event
        // still goes on to super, so the keyboard closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    public void setTextWatcherExtendedListener(final TextChangeListener listener) {
        // Each call adds another watcher and keeps the earlier ones, so calling it twice forwards
        // every change twice.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                listener.beforeTextChanged(AEditText.this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.onTextChanged(AEditText.this, s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.afterTextChanged(AEditText.this, s);
            }
        });
    }
}
