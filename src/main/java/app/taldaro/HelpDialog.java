/*
 * Shows a layout given by resource id as a dialog that any tap on its content dismisses, and
 * reports each dismissal to an optional listener.
 */
package app.taldaro;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A help page shown over a screen; a tap on it, back or a touch outside closes it, and the
 * listener is told.
 */
public class HelpDialog extends NoBorderDialogFragment {

    public interface OnHelpDismissListener {
        void onDismissed();
    }

    private OnHelpDismissListener dismissListener;

    public static HelpDialog newInstance(OnHelpDismissListener listener, int layoutId) {
        HelpDialog dialog = new HelpDialog();
        // The listener is kept only in a field, not in the arguments, so a dialog the system
        // recreates has none; onDismiss checks for null.
        dialog.dismissListener = listener;
        Bundle args = new Bundle();
        // The layout id goes into the arguments so that onCreateView still finds it after
        // recreation.
        args.putInt("LAYOUT_ID", layoutId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getArguments().getInt("LAYOUT_ID"), container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
