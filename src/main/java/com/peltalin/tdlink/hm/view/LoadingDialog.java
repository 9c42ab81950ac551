/*
 * Dialog whose only content is a ProgressBar built from the dialog's own context.
 */
package com.peltalin.tdlink.hm.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * A dialog that shows only a spinning progress wheel.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in onCreate, so it appears once the dialog is first created or shown.
        setContentView(new ProgressBar(getContext()));
    }
}
