package app.listener;

import android.app.Dialog;
import android.view.View;

/**
 * Told which button of a dialog was tapped; the listener dismisses the dialog.
 */
public interface DialogClickListener {
    void onClick(Dialog dialog, View view);
}
