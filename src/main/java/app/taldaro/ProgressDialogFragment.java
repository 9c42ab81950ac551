/*
 * A full-screen dialog showing a message over a progress bar. newInstance stores the message and
 * detail, and onCreate reloads them from the arguments bundle, so it expects the arguments
 * newInstance sets. onCreateView then inflates the layout, binds the bar and text view, and
 * applies the message.
 */
package app.taldaro;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltalin.tdlink.hm.R;

public class ProgressDialogFragment extends FullScreenDialog2Fragment {
    private ProgressBar progressBar;
    private TextView messageText;
    private String message;
    public String detail;

    public final static String TAG = ProgressDialogFragment.class.getSimpleName();

    private void bindViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.pb);
        messageText = (TextView) view.findViewById(R.id.tv_desc);
    }

    private void setupProgress() {
        // An empty or null message leaves whatever text the layout gives the description view.
        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
        }
        // The bar is set to determinate and given the same progress drawable for both modes, with
        // a minimum height of 20 pixels.
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Values are kept in arguments too, so a fragment the system recreates reads them back in onCreate.
     */
    public static ProgressDialogFragment newInstance(String message, String detail) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.message = message;
        fragment.detail = detail;
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("detail", detail);
        fragment.setArguments(args);
        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Android system
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        detail = getArguments().getString("detail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.data_processing, container, false);

        bindViews(view);
        setupProgress();

        return view;
    }
}
