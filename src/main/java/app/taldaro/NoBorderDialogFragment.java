package app.taldaro;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.peltalin.tdlink.hm.R;

public class NoBorderDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCancelable(true) is called before the style is set. The dialog can be dismissed by back or by an
        // outside touch.
        this.setCancelable(true);
        int style = DialogFragment.STYLE_NO_TITLE, theme = R.style.Theme_NoBorderDialog;
        setStyle(style, theme);
    }
}
