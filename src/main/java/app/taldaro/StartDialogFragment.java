package app.taldaro;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

/**
 * Full-screen "no data" message that hands itself to the listener three seconds after each resume.
 */
public class StartDialogFragment extends FullScreenDialogFragment {

    private OnDelayElapsedListener delayListener;
    private Handler dialogDismissingHandler;

    public static StartDialogFragment newInstance(OnDelayElapsedListener listener) {

        StartDialogFragment fragment = new StartDialogFragment();
        fragment.delayListener = listener;

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // notify the listener after showing the no data message for three seconds
        dialogDismissingHandler = new Handler();
        dialogDismissingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is required: the one given to newInstance or, in a dialog the system
                // recreated, the host's, which onCreate takes.
                delayListener.onDelayElapsed(StartDialogFragment.this);
            }
        }, 3000L);
    }

    @Override
    public void onStop() {
        super.onStop();
        // the next start posts the task again
        dialogDismissingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (delayListener == null) {
            delayListener = ((MainActivity) getActivity()).startDialogListener;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.no_data, container, false);

        return rootView;
    }

    /**
     * Callback for the end of the display delay; the receiver decides whether to dismiss the dialog.
     */
    public interface OnDelayElapsedListener {
        /**
         * called when the delay has elapsed
         * @param dialog the dialog that was shown
         */
        void onDelayElapsed(DialogFragment dialog);
    }
}
