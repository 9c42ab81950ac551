/*
 * Runs a meter-record import screen that blocks most keys and cannot be cancelled. onStart reads
 * its arguments, registers a receiver for the import service's status broadcasts, then binds
 * ImportMeterRecordService. Once connected, the fragment passes the import settings to the service
 * and starts it. Each broadcast updates the status text, may unbind the service, and either shows
 * an alert or reports completion to the host. The host activity must implement ImportCallbacks,
 * and the static ImportMeterRecordService.isBound flag prevents a second bind.
 */
package app.taldaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import app.callback.ImportCallbacks;
import app.model.RecordImportParams;
import app.util.DialogUtils;
import com.peltalin.tdlink.hm.ImportActivity;
import com.peltalin.tdlink.hm.ImportMeterRecordService;
import com.peltalin.tdlink.hm.R;

/**
 * The argument keys written in newInstance must match the ones read back in onStart.
 */
public class ImportRecordFragment extends FullScreenDialogFragment {

    private RelativeLayout rootLayout;
    private TextView processDescription;
    private ImageView importCircle;
    private RecordImportParams importParams;
    private ImportCallbacks hostCallbacks;
    /**
     * Together with bleMode and meterMacAddress, this value is copied into the service in
     * onServiceConnected, so it must be set before binding.
     */
    private boolean startImportByListenMode;
    private boolean bleMode;
    private String meterMacAddress;
    /**
     * Set only once the connection is made; unbindImportService also requires it to be non-null
     * before it unbinds.
     */
    private ImportMeterRecordService importService;
    private BroadcastReceiver importReceiver;

    /**
     * This listener only sees keys while rootLayout has focus, which initDescription requests.
     * With setCancelable(false), it stops the back key from closing the screen during an import.
     */
    private View.OnKeyListener keyFilter = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_HOME // Lets 'home' key press through
                    || keyCode == KeyEvent.KEYCODE_POWER) // Lets 'power' key press through
            {
                return false;
            }
            // Every other key is consumed
            return true;
        }
    };

    /**
     * Bind Import Service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // All settings are handed to the service before startImport, so the import runs with this
        // fragment's values. The host is told it is bound only after the import has begun.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ImportMeterRecordService.LocalBinder binder = (ImportMeterRecordService.LocalBinder) service;
            importService = binder.getService();
            ImportMeterRecordService.isBound = true;

            importService.setServiceConnection(this);
            importService.setImportParams(importParams);
            importService.setMeterMacAddress(meterMacAddress);
            importService.setStartImportByListenMode(startImportByListenMode);
            importService.setBleMode(bleMode);

            importService.startImport();
            hostCallbacks.onImportServiceBound();
        }

        // Android calls this when the service is lost unexpectedly, not after unbindService. It
        // clears the shared flags and stops listening for status.
        public void onServiceDisconnected(ComponentName className) {
            ImportMeterRecordService.isBound = false;
            ImportActivity.isRunning = false;
            unregisterImportReceiver();
        }
    };

/**
 * Maps each status action to three flags that decide whether the text stays visible, whether the
 * service is unbound, and whether an alert or a finish follows.
 */
public class ImportStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // The message carried by the broadcast becomes the status text and, for alerts, the dialog
        // text.
        String message = bundle.getString("IMPORT_MESSAGE");

        // Broadcasts that arrive while the fragment is not visible are ignored entirely.
        if (isVisible()) {
            boolean visibleDescription = true;
            boolean displayAlertDialog = false;
            boolean finishImport = false;

            // These failure actions end the session: the service is unbound and the user sees the
            // message in an alert.
            if (action.equals("com.peltalin.tdlink.hm.EXCEED_RETRY_TIMES")
                    || action.equals("com.peltalin.tdlink.hm.COMMUICATION_TIMEOUT")
                    || action.equals("com.peltalin.tdlink.hm.UNKNOWN_EXCEPTION")
                    || action.equals("com.peltalin.tdlink.hm.BT_NOT_ENABLED_EXCEPTION")) {
                unbindImportService();
                displayAlertDialog = true;
            } else if (action.equals("com.peltalin.tdlink.hm.NEED_TO_PAIR_DEVICE")
                    || action.equals("com.peltalin.tdlink.hm.NEED_TO_SELECT_ONE_METER_TO_IMPORT")
                    || action.equals("com.peltalin.tdlink.hm.CONNECTED_METER_NOT_CORRECT")
                    || action.equals("com.peltalin.tdlink.hm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE")
                    || action.equals("com.peltalin.tdlink.hm.NOT_SUPPORT_METER")) {

                // Pairing and meter-selection problems show an alert but leave the service bound.
                displayAlertDialog = true;
            } else if (action.equals("com.peltalin.tdlink.hm.NO_RECORD_TO_IMPORT")) {

            } else if (action.equals("com.peltalin.tdlink.hm.IMPORT_SUCCESSFUL")) {
                // Success unbinds the service but keeps the message visible with no alert.
                // NO_RECORD_TO_IMPORT and the progress actions only update the text.
                unbindImportService();
            } else if (action.equals("com.peltalin.tdlink.hm.NOT_SUPPORT_BLUETOOTH")) {
                displayAlertDialog = true;
            } else if (action.equals("com.peltalin.tdlink.hm.READY_START_IMPORT")
                    || action.equals("com.peltalin.tdlink.hm.CONNECTING_METER")
                    || action.equals("com.peltalin.tdlink.hm.CONNECT_METER_SUCCESS")
                    || action.equals("com.peltalin.tdlink.hm.IMPORTING")) {

            } else if (action.equals("com.peltalin.tdlink.hm.FINISH_IMPORT")
                    || action.equals("com.peltalin.tdlink.hm.GET_SN_SUCCESSFUL")) {
                // Finishing, or reading the serial number, hides the text and hands control back
                // to the host instead of alerting.
                unbindImportService();
                visibleDescription = false;
                finishImport = true;
            } else {
                // Any other action hides the status text.
                visibleDescription = false;
            }

            // The text is set even when it is about to be hidden.
            processDescription.setText(message);

            if (visibleDescription) {
                if (processDescription.getVisibility() != View.VISIBLE) {
                    processDescription.setVisibility(View.VISIBLE);
                }
            } else {
                if (processDescription.getVisibility() != View.INVISIBLE) {
                    processDescription.setVisibility(View.INVISIBLE);
                }
            }

            // Only the finish branch sets finishImport, so finishing and alerting never happen
            // together.
            if (finishImport) {
                hostCallbacks.onImportFinished();
            } else if (displayAlertDialog) {
                showAlert(message);
            }
        }
    }
}

/**
 * Nulling the field after unregistering keeps a second call, from onStop and from
 * onServiceDisconnected, from unregistering twice.
 */
private void unregisterImportReceiver() {
    if (importReceiver != null) {
        getActivity().unregisterReceiver(importReceiver);
        importReceiver = null;
    }
}

/**
 * Each action added here has a branch in ImportStatusReceiver, so new actions need entries in both
 * places.
 */
private void registerImportReceiver() {
    importReceiver = new ImportStatusReceiver();

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.peltalin.tdlink.hm.READY_START_IMPORT");
    intentFilter.addAction("com.peltalin.tdlink.hm.NEED_TO_PAIR_DEVICE");
    intentFilter.addAction("com.peltalin.tdlink.hm.UNKNOWN_EXCEPTION");
    intentFilter.addAction("com.peltalin.tdlink.hm.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
    intentFilter.addAction("com.peltalin.tdlink.hm.CONNECTED_METER_NOT_CORRECT");
    intentFilter.addAction("com.peltalin.tdlink.hm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
    intentFilter.addAction("com.peltalin.tdlink.hm.EXCEED_RETRY_TIMES");
    intentFilter.addAction("com.peltalin.tdlink.hm.NOT_SUPPORT_METER");
    intentFilter.addAction("com.peltalin.tdlink.hm.CONNECTING_METER");
    intentFilter.addAction("com.peltalin.tdlink.hm.CONNECT_METER_SUCCESS");
    intentFilter.addAction("com.peltalin.tdlink.hm.IMPORTING");
    intentFilter.addAction("com.peltalin.tdlink.hm.IMPORT_SUCCESSFUL");
    intentFilter.addAction("com.peltalin.tdlink.hm.NO_RECORD_TO_IMPORT");
    intentFilter.addAction("com.peltalin.tdlink.hm.COMMUICATION_TIMEOUT");
    intentFilter.addAction("com.peltalin.tdlink.hm.NOT_SUPPORT_BLUETOOTH");
    intentFilter.addAction("com.peltalin.tdlink.hm.FINISH_IMPORT");
    intentFilter.addAction("com.peltalin.tdlink.hm.BT_NOT_ENABLED_EXCEPTION");
    intentFilter.addAction("com.peltalin.tdlink.hm.GET_SN_SUCCESSFUL");

    // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to the receiver.
    getActivity().registerReceiver(importReceiver, intentFilter,
            Context.RECEIVER_NOT_EXPORTED);
}


/**
 * Bind Import Service If This Service Has Not Binded
 */
private void bindImportService() {
    // Binding goes through the application context, and unbindImportService uses the same context,
    // because unbindService must be called on the context that made the binding.
    if (!ImportMeterRecordService.isBound) {
    	/* Bind Import Service */
        Intent intent = new Intent(getActivity(),
                ImportMeterRecordService.class);
        getActivity()
                .getApplicationContext()
                .bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
    }
}

/**
 * The import parameters are fetched from the host on every call. If the service is already bound,
 * nothing is rebound, so the service's startImport is not triggered again.
 */
public void startImport(String meterMacAddress, boolean startImportByListenMode,
                        boolean bleMode) {

    importParams = hostCallbacks.getImportParams();
    this.meterMacAddress = meterMacAddress;
    this.startImportByListenMode = startImportByListenMode;
    this.bleMode = bleMode;

    // While the service status is 16, no import is started. Any binding is released and the
    // service's last status message is shown as an alert.
    if (ImportMeterRecordService.status != 16) {
        /* Animate Circle */
        importCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate_selft));

        // The spinner still turns when nothing is bound. For example, with a null or empty address
        // the circle animates but the service never starts.
        if (importParams != null && !TextUtils.isEmpty(this.meterMacAddress)) {
            bindImportService();
        }
    } else {
        unbindImportService();
        showAlert(ImportMeterRecordService.statusMessage);
    }
}

private void unbindImportService() {
    // The flag is cleared here by hand because onServiceDisconnected does not run after an
    // explicit unbind.
    if (ImportMeterRecordService.isBound && importService != null) {
    	/* Import Service is Binded Now & Unbind It */
        getActivity()
                .getApplicationContext()
                .unbindService(serviceConnection);
        ImportMeterRecordService.isBound = false;
    }
}


/**
 * These views must be looked up before initDescription, attachKeyListener or the receiver touches
 * them.
 */
private void findViews(View rootView) {
    rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);
    importCircle = (ImageView) rootView.findViewById(R.id.import_circle);
    processDescription = (TextView) rootView.findViewById(R.id.process_description);
}

/**
 * The root layout takes focus so keyFilter receives key events. The text starts with the service's
 * last static status message.
 */
private void initDescription() {
    rootLayout.setFocusableInTouchMode(true);
    rootLayout.requestFocus();

    processDescription.setVisibility(View.VISIBLE);
    processDescription.setText(ImportMeterRecordService.statusMessage);
}

private void attachKeyListener() {
    rootLayout.setOnKeyListener(keyFilter);
}

/**
 * The arguments are read back in onStart, so the keys here and there must match.
 */
public static ImportRecordFragment newInstance(
        String meterMacAddress, boolean startImportByListenMode,
        boolean bleMode, boolean isBluetoothStackFail) {

    ImportRecordFragment fragment = new ImportRecordFragment();
    Bundle args = new Bundle();
    args.putString("METER_MAC_ADDRESS", meterMacAddress);
    args.putBoolean("START_IMPORT_BY_LISTEN_MODE",
            startImportByListenMode);
    args.putBoolean("BLE_MODE", bleMode);
    // When this flag is true, onStart skips the import and the receiver and shows only a Bluetooth
    // alert.
    args.putBoolean("BLUETOOTH_STACK_FAIL",
            isBluetoothStackFail);
    fragment.setArguments(args);
    return fragment;
}

@Override
public void onStart() {
    super.onStart();
    // onStart runs on every start, so after a stop the receiver is registered again and
    // startImport runs again.
    meterMacAddress = getArguments().getString(
            "METER_MAC_ADDRESS");
    startImportByListenMode = getArguments().getBoolean(
            "START_IMPORT_BY_LISTEN_MODE");
    bleMode = getArguments().getBoolean("BLE_MODE");
    boolean isBluetoothStackFail = getArguments().getBoolean(
            "BLUETOOTH_STACK_FAIL");
    // On a Bluetooth stack failure no receiver is registered, so unregisterImportReceiver finds
    // nothing to release later.
    if (!isBluetoothStackFail) {
        registerImportReceiver();
        startImport(meterMacAddress, startImportByListenMode, bleMode);
    } else {
        showAlert(getString(R.string.import_failed_confirm_bluetooth_turned_on));
    }
}

/**
 * Teardown mirrors onStart: the alert, the spinner animation and the receiver are all released.
 */
@Override
public void onStop() {
    super.onStop();
    // Dismiss any import alert that is still showing
    DialogUtils.dismissDialog(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    importCircle.clearAnimation();
    // After this, status broadcasts sent while the fragment is stopped are not received.
    unregisterImportReceiver();
}

@Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
        // The host activity receives both the progress and the finish callbacks, so attaching to
        // any other activity fails immediately.
        hostCallbacks = (ImportCallbacks) activity;
    } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
                + " must implement " + ImportCallbacks.class.getName());
    }
}

/**
 * Show Alert Dialog & It Tells User What Happen Now
 */
private void showAlert(String message) {
    // The host is notified before the spinner stops and the text is hidden. The dialog's tag is
    // the one onStop dismisses.
    hostCallbacks.onAlertShown();
    importCircle.clearAnimation();
    processDescription.setVisibility(View.INVISIBLE);

    ImportMessageDialog dialog = ImportMessageDialog.newInstance(message);
    dialog.show(getChildFragmentManager(),
            "FRAGMENT_ALERT_DIALOG");
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Together with keyFilter, this prevents the user from closing the import screen.
    setCancelable(false);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(
            R.layout.import_record, container, false);

    findViews(rootView);
    initDescription();
    attachKeyListener();
    return rootView;
}

/**
 * Shows a single non-cancellable message whose only button reports the import as finished to the
 * host activity.
 */
public static class ImportMessageDialog extends DialogFragment {
	private String message;
	private ImportCallbacks callbacks;
	
	static ImportMessageDialog newInstance(String message) {
        ImportMessageDialog dialog = new ImportMessageDialog();
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        dialog.setArguments(args);
        return dialog;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.import_title)
        	   .setMessage(message)
               .setCancelable(false)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // OK reports completion whether the message was a failure or a pairing
                	   // problem.
                	   callbacks.onImportFinished();
                   }
               });
        return builder.create();
    }
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	callbacks = (ImportCallbacks) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement " + ImportCallbacks.class.getName());
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The message is read here, before onCreateDialog uses it to build the dialog.
	    message = getArguments().getString("MESSAGE");
	    setCancelable(false);
	}
}

}
