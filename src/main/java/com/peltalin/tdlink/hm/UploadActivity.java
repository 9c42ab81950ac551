/*
 * Shows upload progress. onCreate restores the last status text and registers for the service's
 * eleven actions. Unless an upload is already bound, it then binds UploadRecordService and starts
 * its thread. The receiver puts each message on screen, keeps the screen on when asked, and on
 * FINISH_UPLOAD hides the progress bar and enables OK. OK, or Back once OK is enabled, clears the
 * service's last message, marks the screen closed and brings MainActivity forward. startUpload is
 * also called by ImportMeterRecordService for the auto-upload.
 */
package com.peltalin.tdlink.hm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The upload screen: binds UploadRecordService, starts its upload, shows its status broadcasts,
 * and returns to MainActivity's Data tab when the user confirms the result.
 */
public class UploadActivity extends AppCompatActivity {

    public static boolean isRunning;

    // UploadRecordService's broadcast actions; each carries the status text as UPLOAD_MESSAGE.
    private static final String ACTION = "com.peltalin.tdlink.hm.";
    private static final String[] ACTIONS = {"UPLOADING", "ONE_RECORD_UPLOAD_DONE", "UPLOAD_DONE", "UPLOAD_FAIL",
            "NO_RECORD_TO_UPLOAD", "NO_INTERNET", "UPLOAD_PARAMS_ERROR", "UPLOAD_EXCEPTION", "KEEP_SCREEN_ON",
            "FINISH_UPLOAD", "CONNECT_FAIL"};

    private TextView messageView;
    private ProgressBar progressBar;
    private Button okButton;

    /**
     * Binds UploadRecordService and starts its upload. Bound through the application context, since
     * the service unbinds itself there when it ends. An auto-upload (returnToMain) has no upload
     * screen: the service brings MainActivity back instead.
     */
    static void startUpload(Context context, final boolean returnToMain) {
        context.getApplicationContext().bindService(new Intent(context, UploadRecordService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                UploadRecordService service = ((UploadRecordService.LocalBinder) binder).getService();
                // Both flags are set before the thread starts. isBound also stops onCreate and the
                // auto-upload from binding a second time.
                UploadRecordService.isBound = true;
                UploadRecordService.returnToMainPending = returnToMain;
                // Handing over this connection lets the service unbind itself when the upload
                // ends.
                service.setServiceConnection(this);
                service.startUploadThread();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this when the service's process is lost, not on a normal unbind;
                // clearing isBound here lets a later start bind again.
                UploadRecordService.isBound = false;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action, KEEP_SCREEN_ON and FINISH_UPLOAD included, first replaces the shown
            // status text.
            messageView.setText(intent.getStringExtra("UPLOAD_MESSAGE"));
            if ((ACTION + "KEEP_SCREEN_ON").equals(intent.getAction())) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if ((ACTION + "FINISH_UPLOAD").equals(intent.getAction())) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.GONE);
                okButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        setContentView(R.layout.upload);
        messageView = (TextView) findViewById(R.id.tv_upload_message);
        progressBar = (ProgressBar) findViewById(R.id.pb_upload);
        okButton = (Button) findViewById(R.id.btn_upload_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToMain();
            }
        });
        // Shows the last status the service recorded, so a recreated screen picks up a running
        // upload's state instead of an empty text.
        messageView.setText(UploadRecordService.lastMessageText);

        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(ACTION + action);
        }
        // Registered before binding, so broadcasts sent as soon as the upload thread starts are
        // not missed.
        registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // A running upload is only watched here, since a second bind would start a second upload
        // thread.
        if (!UploadRecordService.isBound) {
            startUpload(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver never outlives the activity.
        unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    // The upload cannot be cancelled: Back only leaves once it has finished.
    @Override
    public void onBackPressed() {
        if (okButton.isEnabled()) {
            returnToMain();
        }
    }

    private void returnToMain() {
        isRunning = false;
        // Resetting the service's last message keeps the next upload screen from opening with this
        // run's final text.
        UploadRecordService.lastMessageWhat = 0;
        UploadRecordService.lastMessageText = "";
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The BACK_FROM_UPLOAD_ACTIVITY extra tells MainActivity the upload is over, and finish()
        // then removes this screen.
        intent.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
        startActivity(intent);
        finish();
    }
}
