package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import app.listener.DialogClickListener;
import com.peltalin.tdlink.hm.R;

/**
 * Dialogs, soft keyboard and measuring helpers shared by the screens.
 */
public class DialogUtils {

    /** A message with an OK button; okListener (may be null) is told when OK is tapped. */
    public static void showAlert(Context context, int titleRes, int messageRes, boolean cancelable,
                                 DialogInterface.OnClickListener okListener) {
        showAlert(context, titleRes, context.getString(messageRes), cancelable, okListener);
    }

    public static void showAlert(Context context, int titleRes, String message, boolean cancelable,
                                 DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    /** A message whose OK button is passed to listener with the dialog; the listener dismisses it. */
    public static Dialog showDialog(Context context, boolean cancelable, String title, String message,
                                    final DialogClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog, v);
            }
        });
        return dialog;
    }

    /**
     * Asks whether to save the changes before leaving; the tapped button (btn_yes, btn_no or
     * btn_cancel) is passed to listener, which dismisses the returned dialog.
     */
    public static Dialog showSaveDialog(Context context, View.OnClickListener listener) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_save_changes);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.btn_yes).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_no).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.show();
        return dialog;
    }

    /** Dismisses the DialogFragment shown under tag, if there is one. */
    public static void dismissDialog(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /** Hides the soft keyboard of view's window; flags go to InputMethodManager.hideSoftInputFromWindow. */
    public static void hideKeyboard(Context context, View view, int flags) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), flags);
        }
    }

    /** Stops the page, forgets its history and hides the keyboard a page field may have raised. */
    public static void resetWebView(Context context, WebView webView, int flags) {
        webView.stopLoading();
        webView.clearHistory();
        hideKeyboard(context, webView, flags);
    }

    /** value in the TypedValue unit (COMPLEX_UNIT_DIP, COMPLEX_UNIT_SP...) as pixels. */
    public static float applyDimension(Context context, float value, int unit) {
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    /** Height of a line of text in paint. */
    public static float measureHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    public static float measureWidth(String text, Paint paint) {
        return paint.measureText(text);
    }

    /** The screen's size in pixels under "SCREEN_WIDTH" and "SCREEN_HEIGHT". */
    public static Map<String, Integer> getScreenInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, Integer> info = new HashMap<>();
        info.put("SCREEN_WIDTH", metrics.widthPixels);
        info.put("SCREEN_HEIGHT", metrics.heightPixels);
        return info;
    }
}
