package listener;

import android.text.Editable;
import android.view.View;

/**
 * A TextWatcher that is also told which view's text changed.
 */
public interface TextChangeListener {
    void beforeTextChanged(View view, CharSequence s, int start, int count, int after);

    void onTextChanged(View view, CharSequence s, int start, int before, int count);

    void afterTextChanged(View view, Editable s);
}
