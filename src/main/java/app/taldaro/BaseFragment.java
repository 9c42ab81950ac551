/*
 * Base class for fragments that load FAQ content over the network. onStart clears the load error
 * flag, captures the configured locale and takes an offlineMode snapshot, which at that point
 * depends only on network availability. FaqLoadTask shows a progress dialog, tries the given URLs
 * in order, reads the body of the first one not answering 404, and sets hasLoadError on I/O or URI
 * errors so that isOffline reports offline afterwards. The progress and alert dialogs are
 * registered by tag in this fragment's child manager, which is how they are found again to dismiss
 * them.
 */
package app.taldaro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.DialogUtils;
import app.util.NetworkUtils;

import com.peltalin.tdlink.hm.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class BaseFragment extends Fragment {

    protected Locale currentLocale;
    /**
     * Set to English in onStart, and set back to English by FaqLoadTask whenever a candidate URL
     * returns 404.
     */
    protected String defaultLanguage;

    protected boolean offlineMode;
    /**
     * Written by FaqLoadTask on its background thread and read by isOffline; it stays true until
     * onStart or the next task run clears it.
     */
    protected boolean hasLoadError;

    /**
     * The parameter shadows the field. A null locale gives "en". A Chinese locale keeps its region
     * and drops only the traditional-script suffix, so zh_TW_#Hant becomes zh_TW. Any other locale
     * gives the bare language, so fr_FR becomes fr.
     */
    protected String getLanguageCode(Locale currentLocale) {

        String language = Locale.US.getLanguage();

        // convert locale to language code
        if (currentLocale != null) {

            // Matching on the language alone catches every zh locale, whatever its region.
            if (currentLocale.getLanguage().equals(Locale.CHINESE.getLanguage())) {

                language = currentLocale.toString().replace("_#Hant", "");
            }
            else {

                language = currentLocale.getLanguage();
            }

        }

        return language;
    }

    /**
     * Pops the parent fragment's child back stack, so this fragment must be nested in a parent
     * fragment; getParentFragment returns null otherwise.
     */
    protected void navigateBack() {

        getParentFragment().getChildFragmentManager().popBackStack();

    }

    public boolean isOffline() {

        return !NetworkUtils.isNetworkAvailable(getActivity()) || hasLoadError;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cleared before isOffline runs, so a failure from an earlier load does not leak into the
        // new snapshot.
        hasLoadError = false;
        currentLocale = getResources().getConfiguration().locale;
        defaultLanguage = Locale.US.getLanguage();
        offlineMode = isOffline();
    }

    protected void dismissAlertDialog() {

        // Uses the same tag that showConnectionAlert registers its dialog under.
        DialogUtils.dismissDialog(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    protected void showConnectionAlert() {

        // show alert dialog
        ConnectionAlertDialog dialog = ConnectionAlertDialog.newInstance();
        // Confirming leaves the screen by popping the same back stack that navigateBack pops.
        dialog.setConfirmListener(new ConnectionAlertDialog.OnConfirmListener() {

            @Override
            public void onConfirmed(Dialog dialog) {

                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });
        dialog.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * The listener is held only in a field, so a dialog the system recreates has none, and OK then
     * only closes it.
     */
    public static class ConnectionAlertDialog extends DialogFragment {

        private OnConfirmListener confirmListener;

        public interface OnConfirmListener {

            void onConfirmed(Dialog dialog);
        }

        static ConnectionAlertDialog newInstance() {

            return new ConnectionAlertDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle saveInstance) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (confirmListener != null) {

                                // Passes the fragment's own dialog instead of the DialogInterface
                                // given to onClick.
                                confirmListener.onConfirmed(getDialog());
                            }
                        }
                    });

            return builder.create();
        }

        public void setConfirmListener(OnConfirmListener listener) {

            this.confirmListener = listener;
        }
    }

    /**
     * The inner class writes the enclosing fragment's hasLoadError and defaultLanguage and uses
     * its child manager. The result is null when the task is cancelled before reading, when every
     * URL returns 404, or when an error occurs.
     */
    protected class FaqLoadTask extends AsyncTask<URL, Integer, ByteArrayBuffer> {

        /**
         * Records which candidate URL was read; it is set on the background thread.
         */
        protected URL loadedUrl;

        public void dismissProcessDialog() {

            DialogUtils.dismissDialog(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
        }

        @Override
        protected ByteArrayBuffer doInBackground(URL... params) {

            try {

                // check error status
                hasLoadError = false;

                // check cancellation
                if (isCancelled()) return null;

                // Stays null if every URL returns 404, which makes the method return null below.
                BufferedInputStream bis = null;

                for (URL dataUrl : params) {

                    // Each candidate is probed with its own client; toURI can throw
                    // URISyntaxException, which is caught below.
                    HttpGet httpGet = new HttpGet(dataUrl.toURI());
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(httpGet);

                    // check file status on web
                    int statusCode = response.getStatusLine().getStatusCode();

                    // Only 404 moves on to the next URL; any other status code counts as found.
                    if (statusCode == 404) {

                        defaultLanguage = Locale.US.getLanguage();
                    }
                    else {

                        // update the current loaded URL for the thread
                        this.loadedUrl = dataUrl;

                        // get file from the web
                        URLConnection urlConnection = dataUrl.openConnection();
                        // These 15-second timeouts apply to this connection only, not to the
                        // HttpClient probe above.
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setReadTimeout(15000);

                        InputStream is = urlConnection.getInputStream();
                        bis = new BufferedInputStream(is);

                        // check cancellation
                        if (isCancelled()) return null;
                        // Stops at the first URL found, so the order of params sets the priority.
                        break;
                    }
                }

                if (bis == null) return null;

                // read bytes
                int current;
                ByteArrayBuffer baf = new ByteArrayBuffer(5000);

                // Each pass blocks for one byte and then drains whatever available() reports
                // without blocking. When nothing more is buffered, the loop returns to the
                // blocking read until the stream ends with -1.
                while((current = bis.read()) != -1) {

                    baf.append((byte)current);

                    // stop reading on cancellation
                    if (isCancelled()) break;

                    while (true) {

                        int contentLength = bis.available();

                        if (contentLength <= 0) {

                            break;
                        }

                        // create buffer
                        byte[] buffer = new byte[contentLength];

                        // read stream to buffer
                        int count = bis.read(buffer, 0 ,buffer.length);

                        // append the bytes read
                        baf.append(buffer, 0, count);

                        // stop draining on cancellation
                        if (isCancelled()) break;
                    }
                }

                // After a cancel-break the partial buffer is returned; AsyncTask then calls
                // onCancelled, not onPostExecute.
                return baf;

            } catch (IOException | URISyntaxException e) {

                // set error status
                hasLoadError = true;

                Log.e(FaqLoadTask.class.getName(), "get faq content error", e);
            }

            return null;
        }

        /**
         * Runs on the UI thread before doInBackground. Within this class the dialog it shows is
         * dismissed only in onCancelled.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // show processing dialog
            ProcessDialog processDialog = ProcessDialog.newInstance();
            processDialog.show(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            dismissProcessDialog();
        }
    }

    public static class ProcessDialog extends NoBorderDialogFragment {

        public static ProcessDialog newInstance() {

            return new ProcessDialog();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // Back presses and outside taps cannot close it; it goes away only through a dismiss
            // by its tag.
            setCancelable(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.process_dialog, container , false);
            ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
            // The bar is set to determinate, and the same progress drawable is also used as its
            // indeterminate drawable.
            progressBar.setIndeterminate(false);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressBar.setMinimumHeight(20);

            return rootView;
        }
    }
}
