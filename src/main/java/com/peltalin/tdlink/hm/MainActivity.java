/*
 * Main screen of the app. It hosts a four-tab TabHost whose fragments TabManager swaps in and out.
 * It binds to MonitorMeterConnectionService and resumes it only once Bluetooth permission, the
 * bound connection and the login state allow it. A polling thread watches the Bluetooth adapter
 * and posts to a main-thread Handler, which raises the enable dialog or resumes the service. The
 * activity also chains the runtime-permission and location-settings prompts, and turns telehealth
 * registration replies into comma-separated "user:pin" meter mappings kept in preferences.
 * Lifecycle order matters: onCreate builds the views and tabs and starts the service, onStart
 * binds, onResume starts the watcher and resumes the service, and onStop unbinds and ends the
 * watcher. The static flags isResumed, locationState and bluetoothPermissionMissing are shared by
 * the thread, the handler, the receiver and the callbacks.
 */
package com.peltalin.tdlink.hm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import analysis.DemoDataManager;
import analysis.MeasureRepository;

import app.taldaro.AboutFragment;
import app.taldaro.BasePagerFragment;
import app.taldaro.BolusCalculatorFragment;
import app.taldaro.DailyRoutineFragment;
import app.taldaro.FaqFragment;
import app.taldaro.TaldaRoFragment;
import app.taldaro.ImportHost;
import app.taldaro.ImportStackHostFragment;
import app.taldaro.LoginFragment;
import app.taldaro.MeasureRecordFragment;
import app.taldaro.NoDataFragment;
import app.taldaro.StartDialogFragment;
import app.taldaro.PlaceholderListener;
import app.taldaro.ProgressDialogFragment;
import app.taldaro.SettingFragment;
import app.taldaro.SettingHostFragment;
import app.taldaro.MeterSettingDialog;
import app.taldaro.UploadServiceFragment;

import app.model.NavigationOrigin;
import app.model.ThresholdDefaults;

import app.util.DatabaseHelper;
import app.util.DialogUtils;
import app.util.PreferenceUtils;
import app.util.ServiceUtils;

import helper.LocationHelper;
import helper.TabState;

import callback.InterchangeListener;
import callback.LoginCallback;

import meter.MeterInfo;

import telehealth.interchange.ApiRequest;
import telehealth.interchange.CaseMeterRequest;
import telehealth.interchange.InterchangeClient;
import telehealth.interchange.LoginRequest;
import telehealth.interchange.RegisterRequest;

import bluetooth.BluetoothUtil;

import error.NotSupportBluetoothException;

public class MainActivity extends AppCompatActivity 
		implements ImportHost {
	
	/**
	 * Set true in onCreate once a Bluetooth adapter is obtained, and left false when
	 * NotSupportBluetoothException is thrown; it gates the watcher loop and the receiver
	 * unregistration in onDestroy.
	 */
	private boolean isReady = false;
	public TabManager tabManager ;
	public TabHost tabHost ;
	/**
	 * Set by onServiceConnected and nulled on disconnect; every start, stop and resume call checks
	 * it for null first, because binding finishes asynchronously.
	 */
	public MonitorMeterConnectionService meterService;
	
	/**
	 * True between onResume and onStop. The watcher loop, the service connection, handler message
	 * 2 and the login dismiss callback read it to decide whether the service may be resumed.
	 */
	public static boolean isResumed;

	/**
	 * The code writes 0 when location is seen as off (receiver with both providers off, or onStop
	 * with GPS off) and 1 when it is on. It writes 3 after a settings prompt in onCreate or when
	 * onResume finds GPS off while the value is 0, and checkBluetoothState prompts whenever the
	 * value is not 1.
	 */
	public static int locationState;
	
	/**
	 * Set by the watcher whenever the adapter is off, and cleared only by resetBluetoothFlags;
	 * while it stays true, each one-second pass with the adapter on posts message 2 to resume the
	 * service.
	 */
	private boolean bluetoothWasDisabled;
	
	/**
	 * Set true by bindMeterService before the connection callback arrives, so true does not yet
	 * mean meterService is non-null.
	 */
	private boolean serviceBound = false;

    private BluetoothAdapter bluetoothAdapter;
    
    private LocationHelper locationHelper;

    /**
     * Recomputed in onResume from bluetoothDenied, cleared when the user declines the enable
     * dialog, and set back to true by resetBluetoothFlags in onStart and onStop.
     */
    private boolean bluetoothPromptAllowed;

    private BluetoothWatchThread bluetoothWatchThread;

    private BluetoothHandler bluetoothHandler;

    /**
     * True while the system enable dialog is pending; onActivityResult clears it. Without it the
     * watcher would raise a new dialog every second.
     */
    public boolean bluetoothEnableRequested;

	/**
	 * Read by the watcher as an alternative to bluetoothPromptAllowed. On a RESULT_OK from the
	 * enable dialog it stops the service from being started, and it is reset to false after the
	 * result is handled.
	 */
	public static boolean bluetoothEnableCancelled;
	
	private boolean bluetoothDenied;

    /**
     * Filled from a scanner result in onActivityResult and consumed, then cleared, by
     * handleBackFromActivity.
     */
    private String scannedMac;

	/**
	 * Every write of the username, password, meter or extension preferences is also passed to its
	 * saveSettings so the stored settings follow the preferences.
	 */
	private DemoDataManager preferenceSyncer;
	
	/**
	 * Starts true, so resumeMeterService does nothing until checkBluetoothPermissions or a granted
	 * Bluetooth permission result clears it.
	 */
	public static boolean bluetoothPermissionMissing = true;

	public boolean startDialogDismissed;
	
	/**
	 * REQUEST_PERMISSION_CODE and REQUEST_BLUETOOTH_ENABLE share the value 1 without clashing: the
	 * first is only seen in onRequestPermissionsResult and the second only in onActivityResult.
	 */
	private final static int REQUEST_PERMISSION_CODE = 1;
	private final static int REQUEST_BLUETOOTH_ENABLE = 1;
	private final static int REQUEST_BLUETOOTH_PERMISSION = 3;
    private final static int REQUEST_STORAGE_PERMISSION = 124;
    private static final int REQUEST_LOCATION_SETTING = 2;


    /**
     * On connect, the binder is cast to LocalBinder and the activity is registered as the
     * service's ImportHost. The service is resumed at once if the activity is already resumed,
     * which covers onResume having run before binding completed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
			meterService = binder.getService();
			meterService.setImportHost(MainActivity.this);
			serviceBound = true;
			if (isResumed)
				resumeMeterService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			meterService = null;
			serviceBound = false;
		}
	};

	public FrameLayout mainGuideLayout;
	public RelativeLayout leftLayout;
	public TextView bolusCalView;
	
	public ImageView imageView;
	/**
	 * Checked one by one in requestMissingStoragePermissions, so only the entries not yet granted
	 * are requested.
	 */
	public String[] storagePermissions = new String[] {
		      Manifest.permission.WRITE_EXTERNAL_STORAGE,
		      Manifest.permission.READ_EXTERNAL_STORAGE
		  };
	
	/**
	 * Reused between calls and cleared at the start of each requestMissingStoragePermissions call.
	 */
	List<String> missingPermissions = new ArrayList<>() ;


    public int finishReason;

	/**
	 * Static, so a single start dialog survives activity recreation; showStartDialog creates one
	 * only while this is null.
	 */
	public static StartDialogFragment startDialog;
    /**
     * The dialog is dismissed allowing state loss because the delay can elapse after the state has
     * been saved. Clearing the static field lets a later onCreate show the dialog again. The login
     * check runs 500 ms later and may jump to the setting tab.
     */
    public StartDialogFragment.OnDelayElapsedListener startDialogListener = new StartDialogFragment.OnDelayElapsedListener() {
        @Override
        public void onDelayElapsed(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                startDialog = null;
                startDialogDismissed = true;
                new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						checkLoginStatus();
					}
				}, 500);
                
        }
    };

    private LoginFragment loginFragment;

	// Client used by the login callbacks to send telehealth requests.
	private InterchangeClient telehealthClient;

	// Handles the replies of registration, account and meter requests.
	private InterchangeListener registrationListener = new InterchangeListener() {
		@Override
		public void onLoginResult(String retCode, String retMsg,
				String retWarning, String idNoStatus, String langPref,
				String metricPref, String accountStatus) {
			// "00" is the success code. accountStatus is parsed as an int: 1 continues the
			// registration and returns with the progress dialog still shown, 0 and 2 pick the
			// disabled or locked message, and any other value keeps register_fail. A non-numeric
			// status throws NumberFormatException from Integer.valueOf.
			if (retCode.equals("00")) {
				int lockReason = Integer.valueOf(accountStatus);
				int reasonId = R.string.register_fail;
				switch (lockReason) {
				case 1:
					loginFragment.submitRegistration();
					return;
				case 0:
					reasonId = R.string.account_disable;
					break;
				case 2:
					reasonId = R.string.account_lock;
					break;
				}
				dismissProgressDialog();
				DialogUtils.showAlert(
						MainActivity.this,
						R.string.registeration,
						reasonId,
						false,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Closing the alert clicks the login fragment's cancel layout,
								// which closes the registration screen through its own click
								// handler.
								loginFragment.cancelLayout.performClick();
							}
							
						});
			} else {
				dismissProgressDialog();
	            // The failure text puts the local message and the server's retMsg on two lines,
	            // for example "register_fail text\nserver text".
	            DialogUtils.showAlert(
	            		MainActivity.this,
	            		R.string.registeration,
	            		String.format("%s\n%s", getString(R.string.register_fail), retMsg),
	            		false,
	            		null);
			}
		}

		@Override
		public void onErrorCode(int errCode) {
			// Codes 4001 to 4012 index forget_err by offset, so 4005 gives element 4; the array
			// needs at least twelve entries. Any other code leaves the reason empty and shows no
			// dialog.
			String reason = "";
			String[] errors = getResources().getStringArray(R.array.forget_err);
	        if (errCode >= 4001 && errCode <= 4012) {
	        	reason = errors[errCode - 4001];
	        }

	        // show reason to user
	        if (!TextUtils.isEmpty(reason)) {
	            DialogUtils.showAlert(
	            		MainActivity.this,
	            		R.string.registeration,
	            		reason,
	            		false,
	            		null);
	        }
		}

		@Override
		public void onFailure() {
			onTimeout();
		}

		@Override
		public void onMetersQueried(String retCode, String retMsg,
				String retWarning, String idNoStatus, String loginKey,
				String siteAbbv, String pinExList, String pinList, String caseNo) {
			if (retCode.equals("00")) {

				final String username = PreferenceUtils.getPreference(MainActivity.this, "TEMP_USERNAME", "").toString();
				final String pid = PreferenceUtils.getPreference(MainActivity.this, "TEMP_METER", "").toString();
				
				// pinList and pinExList are parallel comma lists: the pin at index i is paired
				// with the extension at the same index, so pinExList needs at least as many
				// entries. Because String.split always returns at least one element, the user's
				// old mappings are removed on every success, and the isEmpty check then keeps an
				// empty list from adding "user:" entries.
				boolean selectedPidExist = false;
				String[] pins = pinList.split(",");
				String[] pinEx = pinExList.split(",");
				if(pins.length > 0){
					//remove old meter and save new meter
					removeUserMeters(username);
					if(!TextUtils.isEmpty(pinList)){
						for (int i = 0; i < pins.length; i++) {
							addMeterMapping(username, pins[i], pinEx[i]);
							
							if(pid.length() > 0 && !selectedPidExist && pins[i].equals(pid)){
								selectedPidExist = true;
							}
						}
					}
				}
				
				
				// When a meter was chosen during registration (TEMP_METER) but is not among the
				// returned pins, login runs again instead of confirming. Otherwise the login is
				// marked confirmed and the success alert is shown.
				if(!selectedPidExist && pid.length() > 0){
					//login again.
					loginFragment.login();
					PreferenceUtils.putPreference(MainActivity.this, "USERNAME", username);
				}else{
					PreferenceUtils.putPreference(MainActivity.this, "USERNAME", username);
					PreferenceUtils.putPreference(MainActivity.this, "LOGIN_CONFIRMED", Boolean.TRUE);
				
					dismissProgressDialog();
			        DialogUtils.showAlert(
		        		MainActivity.this,
		        		R.string.registeration,
		        		R.string.register_map_success,
		        		false,
		        		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loginFragment.cancelLayout.performClick();
								navigateToSettingIfNeeded();
							}
						});
				}
			} else {
				dismissProgressDialog();
	            DialogUtils.showAlert(
	        		MainActivity.this,
	        		R.string.registeration,
	        		String.format("%s\n%s", getString(R.string.register_fail), retMsg),
	        		false,
	        		null);
			}
		}

		@Override
		public void onAccountRegistered(String retCode, String retMsg,
				String retWarning, String idNoStatus) {
			// The progress dialog closes before either outcome is shown, so both the success alert
			// and the failure alert appear without it.
			dismissProgressDialog();
			if (retCode.equals("00")) {
				DialogUtils.showAlert(MainActivity.this,
						R.string.registeration, R.string.register_new_account_success,
						false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// On success the values collected during registration under TEMP_
								// keys are copied to the permanent keys, and the username and
								// password are also handed to preferenceSyncer.
								final String username = PreferenceUtils.getPreference(MainActivity.this, "TEMP_USERNAME", "").toString();
								final String password = PreferenceUtils.getPreference(MainActivity.this, "TEMP_PASSWORD", "").toString();
								final String email = PreferenceUtils.getPreference(MainActivity.this, "TEMP_EMAIL", "").toString();
								final String pid = PreferenceUtils.getPreference(MainActivity.this, "TEMP_METER", "").toString();
								final String extension = PreferenceUtils.getPreference(MainActivity.this, "TEMP_REGISTER_EXTENSION", "").toString();
								int year = (Integer) PreferenceUtils.getPreference(MainActivity.this, "TEMP_BIRTHDAY_YEAR", ThresholdDefaults.DEFAULT_YEAR);
								int month = (Integer) PreferenceUtils.getPreference(MainActivity.this, "TEMP_BIRTHDAY_MONTH", ThresholdDefaults.DEFAULT_ZERO_INT);
								int day = (Integer) PreferenceUtils.getPreference(MainActivity.this, "TEMP_BIRTHDAY_DAY", ThresholdDefaults.DEFAULT_ONE_INT);
								Calendar cal = Calendar.getInstance();
								if(year > 0){
									cal.set(Calendar.YEAR, year);
									cal.set(Calendar.MONTH, month);
									cal.set(Calendar.DATE, day);
								}
								
								String gender = PreferenceUtils.getPreference(MainActivity.this, "TEMP_GENDER_TYPE", "0").toString();
								// Gender "0" is stored as "0"; any other stored value, including a
								// missing one read as the default "0"... is stored as "1" only
								// when it differs from "0".
								boolean isMale = gender.equals("0");
								
								PreferenceUtils.putPreference(MainActivity.this, "USERNAME", username);
								PreferenceUtils.putPreference(MainActivity.this, "PASSWORD", password);
								PreferenceUtils.putPreference(MainActivity.this, "EMAIL", email);
								PreferenceUtils.putPreference(MainActivity.this, "BIRTHDAY_YEAR", year);
								PreferenceUtils.putPreference(MainActivity.this, "BIRTHDAY_MONTH", month);
								PreferenceUtils.putPreference(MainActivity.this, "BIRTHDAY_DAY", day);
								PreferenceUtils.putPreference(MainActivity.this, "GENDER_TYPE", isMale ? "0":"1");
								
								Map<String, Object> preferences = new HashMap<String, Object>();
								preferences.put("USERNAME", username);
								preferences.put("PASSWORD", password);
								preferenceSyncer.saveSettings(preferences);
								
								// The register screen is closed through its confirm button first.
								// The credentials are posted so they are applied after the current
								// callback returns.
								loginFragment.registerFragment.confirmButton.performClick();
								
								
								new Handler().post(new Runnable(){
									@Override
									public void run() {
										loginFragment.setCredentials(username, password, pid, extension);
									}});
							}
						});
			} else {
	            // A failed account registration still offers to jump to the setting tab once the
	            // alert is closed.
	            DialogUtils.showAlert(
		        		MainActivity.this,
		        		R.string.registeration,
		        		String.format("%s\n%s", getString(R.string.register_map_fail), retMsg),
		        		false, 
		        		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								navigateToSettingIfNeeded();
							}
						});
			}
		}

		@Override
		public void onMeterRegistered(String retCode, String retMsg,
				String retWarning, String idNoStatus) {
			// On success, closing the alert saves the registration together with its meter mapping
			// through saveRegistration(true), then may switch to the setting tab.
			dismissProgressDialog();
			if (retCode.equals("00")) {
				DialogUtils.showAlert(MainActivity.this,
						R.string.registeration, R.string.register_map_success,
						false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								loginFragment.cancelLayout.performClick();
								saveRegistration(true);
								navigateToSettingIfNeeded();
							}
						});
			} else {
	            DialogUtils.showAlert(
	        		MainActivity.this,
	        		R.string.registeration,
	        		String.format("%s\n%s", getString(R.string.register_meter_fail), retMsg),
	        		false,
	        		null);
			}
		}

		@Override
		public void onTimeout() {
			dismissProgressDialog();
            DialogUtils.showAlert(
            		MainActivity.this, 
            		R.string.registeration,
            		R.string.upload_message_connection_timeout,
            		false,
            		null);
		}

		@Override
		public void onGatewayResult(String retCode, String retMsg,
				String retWarning, String idNoStatus) {
			// Success continues the registration through the login fragment and leaves the
			// progress dialog shown for the next reply.
			if (retCode.equals("00")) {
				loginFragment.registerWithGateway();
			} else {
				dismissProgressDialog();
	            DialogUtils.showAlert(
	            		MainActivity.this,
	            		R.string.registeration,
	            		String.format("%s\n%s", getString(R.string.register_fail), retMsg),
	            		false,
	            		null);
			}
		}

		@Override
		public void onCancel() {
		}
	};
	
    //this listener is for Login Fragment to use when online login
	private LoginCallback loginListener = new LoginCallback() {

		@Override
		public void onDismiss() {
			// The login fragment is closed and dropped first, so a later onResume looks it up
			// inside UploadServiceFragment instead of reusing a closed instance.
			if(loginFragment != null){
				loginFragment.dismiss();
				loginFragment = null;
			}
					
			// The login has been done successfully, we need to start
			// the meter service to listen on incoming measuring data
			if (isResumed) {
				resumeMeterService();
			}
			PreferenceUtils.putPreference(MainActivity.this, "LOGIN_CONFIRMED", Boolean.TRUE);
			
			navigateToSettingIfNeeded();
		}
		
		@Override
		public void onSubmitCase(String username, String password,
				MeterInfo meter, int isNew) {
			// LOGIN_CONFIRMED is written before the request is built. With an empty
			// TEMP_TELEHEALTH_URL nothing is sent. A URL that getTelehealthConfig does not
			// recognise yields empty strings in every config field, and the request is still sent.
			PreferenceUtils.putPreference(MainActivity.this, "LOGIN_CONFIRMED", Boolean.TRUE);
			
			String url = PreferenceUtils.getPreference(MainActivity.this, "TEMP_TELEHEALTH_URL", "").toString();
			TelehealthConfig config = getTelehealthConfig(url);
			if(!TextUtils.isEmpty(url))
			{
				final String telehealthInterchangeUsername = config.username;
				final String telehealthInterchangePassword = config.password;
				final String telehealthInterchangeApiUser = config.apiUser;
				final String telehealthInterchangeApiPassword = config.apiPassword;
	
				// The case request is wrapped in an ApiRequest envelope carrying the API client
				// user, its password and the operation code, then serialised to XML before
				// sending.
				CaseMeterRequest request = new CaseMeterRequest(telehealthInterchangeUsername, telehealthInterchangePassword, username, meter, isNew);
				String requestMessage = new ApiRequest(
						telehealthInterchangeApiUser, telehealthInterchangeApiPassword,
						"A0002", request.toXml(), false, false).toXml();
				telehealthClient.submitCase(requestMessage, false, false);
			}
		}

		@Override
		public void onCheckAccount(String username, String password,
				MeterInfo meter, int isNew) {
			// The same config lookup as onSubmitCase, but it shows the progress dialog before
			// asking the server about the account.
			String url = PreferenceUtils.getPreference(MainActivity.this, "TEMP_TELEHEALTH_URL", "").toString();
			TelehealthConfig config = getTelehealthConfig(url);
			if(!TextUtils.isEmpty(url))
			{
				final String telehealthInterchangeUsername = config.username;
				final String telehealthInterchangePassword = config.password;
				final String telehealthInterchangeApiUser = config.apiUser;
				final String telehealthInterchangeApiPassword = config.apiPassword;
	
				RegisterRequest request = new RegisterRequest(telehealthInterchangeUsername, telehealthInterchangePassword, username, password);
				String requestMessage = new ApiRequest(
						telehealthInterchangeApiUser, telehealthInterchangeApiPassword,
						"Q0005", request.toXml(), false, false).toXml();
				showProgressDialog();
				telehealthClient.queryAccount(requestMessage);
			}
		}

		@Override
		public void onQueryMeters(String username, String password,
				MeterInfo meter, int isNew) {
			
			// Asks the server for the meters mapped to this user. Both boolean flags of the
			// envelope are false here, as in the other two requests.
			String url = PreferenceUtils.getPreference(MainActivity.this, "TEMP_TELEHEALTH_URL", "").toString();
			TelehealthConfig config = getTelehealthConfig(url);
			if(!TextUtils.isEmpty(url))
			{
				final String telehealthInterchangeUsername = config.username;
				final String telehealthInterchangePassword = config.password;
				final String telehealthInterchangeApiUser = config.apiUser;
				final String telehealthInterchangeApiPassword = config.apiPassword;
	
				LoginRequest request = new LoginRequest(telehealthInterchangeUsername, telehealthInterchangePassword, username);
				String requestMessage = new ApiRequest(
						telehealthInterchangeApiUser, telehealthInterchangeApiPassword,
						"Q0004", request.toXml(), false, false).toXml();
				showProgressDialog();
				telehealthClient.queryMeters(requestMessage);
			}
		}
	};
	
	private PlaceholderListener placeholderListener = new PlaceholderListener() {
	};

	public TabHost getTabHost() {
		return tabHost;
	}

	/**
	 * The field is cleared after dismissing so the next showProgressDialog creates a new dialog;
	 * calling this with no dialog shown does nothing.
	 */
	public void dismissProgressDialog() {
		DialogFragment dialog = progressDialog;
		if(dialog != null) {
			dialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Replaced by scheduleGuideHide and cancelled, then nulled, by cancelGuideTimer.
	 */
	private Timer timer = new Timer();
	/**
	 * Created with the activity on the main thread. The guide timer's background thread therefore
	 * posts message 1 here to hide the guide, since views can only be touched on the main thread.
	 */
	private Handler timerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				setGuideVisible(false);
				break;
			}
		}
	};

	//a thread to check bluetooth state, if the bluetooth state was disabled, the thread
	//will be working until user enabled it.
	private class BluetoothWatchThread extends Thread {
		@Override
		public void run() {
			try {
				// Polls once a second while the activity is resumed and ready; onStop ends the
				// loop by clearing isResumed and interrupting the sleep. The adapter off with
				// prompting allowed and no dialog pending gives message 1; the adapter on after
				// having been off gives message 2.
				while (isResumed && isReady) {
					if (!bluetoothAdapter.isEnabled()) {
						if (bluetoothPromptAllowed || bluetoothEnableCancelled) {
							if (!bluetoothEnableRequested)
								bluetoothHandler.sendEmptyMessage(1);
						}
						bluetoothWasDisabled = true;
					} else if(bluetoothWasDisabled) {
						bluetoothHandler.sendEmptyMessage(2);
					}
					sleep(1000);
				}
			} catch (InterruptedException e) {
				Log.d("MainActivity", "EnabledBluetoothThread sleep fail");
			}
		}
	}
	
	/**
	 * Static with a weak reference so queued messages do not keep a finished activity alive;
	 * messages for an already collected activity are dropped.
	 */
	private static class BluetoothHandler extends Handler {
		private final WeakReference<MainActivity> activityRef;

		public BluetoothHandler(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			if (null != activity) {
				switch (msg.what) {
				case 1:
					// The request flag is checked again on the main thread because the watcher can
					// post several message 1s before the first dialog sets it. The dialog is only
					// launched when the Bluetooth permissions are held.
					if (!activity.bluetoothEnableRequested 
							&& activity.checkBluetoothPermissions()) {
							Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
							activity.startActivityForResult(enableIntent,
										REQUEST_BLUETOOTH_ENABLE);
							
							activity.bluetoothEnableRequested = true;
					}
					break;

				case 2:
					// Message 2 means the adapter came back on; the service is resumed only while
					// the activity is in the foreground.
					if (isResumed) {
						activity.resumeMeterService();
					}
					break;
				}
			}
		}
	}

	public TabState getTabState() {
		return tabManager.tabState;
	}

	/**
	 * Maps each tab tag to a TabInfo and swaps the matching fragment into containerId when the tab
	 * changes. It refuses to leave the setting tab while a sub-screen there reports pending
	 * changes, and handles taps on a tab that is already selected.
	 */
	public static class TabManager implements TabHost.OnTabChangeListener, View.OnTouchListener {
		/**
		 * True only inside switchTab, where it makes onTabChanged rebuild even when the target is
		 * already the current tab.
		 */
		private boolean switching = false;
		
        private DatabaseHelper databaseHelper;
        private SQLiteDatabase database;
        private MeasureRepository dataStore;

        public TabState tabState;

		/**
		 * One per tab. The three maps are keyed by fragment key (the data tab has two keys and
		 * picks one by record count). fragment holds the live instance, or null when the next
		 * switch must create one.
		 */
		static final class TabInfo {
			private String tag;
			private Fragment fragment;
			private final Map<String, String> tags;
			private final Map<String, Bundle> args;
			private final Map<String, Class<?>> classes;

			public TabInfo(Map<String, Bundle> args,
					Map<String, Class<?>> classes,
					Map<String, String> tags, String tag) {
						this.args = args;
						this.classes = classes;
						this.tags = tags;
						this.tag = tag;
			}
		}

		/**
		 * Returns a zero-size view because the real tab content lives in containerId, not in the
		 * TabHost's content area.
		 */
		static class EmptyTabContentFactory implements TabHost.TabContentFactory {
			private final Context context;

			public EmptyTabContentFactory(Context context) {
				this.context = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		private final FragmentActivity activity;
		private final TabHost tabHost;
		private final int containerId;
		private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
		/**
		 * Null until the first onTabChanged call.
		 */
		TabInfo currentTab;

		/**
		 * The data store is opened before the listener is registered, since onTabChanged for the
		 * data tab counts records.
		 */
		public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
			this.activity = activity;
			this.tabHost = tabHost;
			this.containerId = containerId;
			this.initDataStore();
			this.tabHost.setOnTabChangedListener(this);
            this.tabState = new TabState(activity);
		}
		
		/**
		 * Counts records in the current demo or real store and returns "DataFragment" when there
		 * are any, otherwise "NoDataFragment". A cached fragment of the wrong kind is removed so a
		 * new one is created. A cached MeasureRecordFragment on the data tab is always removed
		 * when records exist, so it is rebuilt on each visit. Example: 0 records with a cached
		 * NoDataFragment keeps that fragment and reattaches it.
		 */
		private String updateDataTab(TabInfo newTab, FragmentTransaction transaction,
				String tag) {
			String tab = "";
			
			// DEMO_MODE is stored as a Boolean; it is turned into a string and parsed back with
			// Boolean.valueOf, so any non-"true" value counts as false.
			String demoMode = PreferenceUtils.getPreference(activity, "DEMO_MODE", false).toString();
			int dataTotal = dataStore.countRecords(Boolean.valueOf(demoMode));
			
			tab = (dataTotal > 0) ? "DataFragment"
		                              : "NoDataFragment";
			
			if(newTab != null && newTab.fragment != null) {
				if ((dataTotal > 0 && newTab.fragment instanceof NoDataFragment)
					|| (dataTotal > 0 && newTab.fragment instanceof MeasureRecordFragment
						&& isDataTab(tag))) {
					removeFragment(newTab, transaction);
				}
				if((dataTotal == 0) && (newTab.fragment instanceof MeasureRecordFragment))
					removeFragment(newTab, transaction);
			}
			
			return tab;
		}
		
		public static final String TAB_DATA = "TAB_DATA";
		public static final String TAB_ANALYSIS = "TAB_ANALYSIS";
		public static final String TAB_FAQ = "TAB_FAQ";
		public static final String TAB_SETTING = "TAB_SETTING";
		
		/**
		 * Inflates the shared indicator layout and sets the title and icon for one of the four tab
		 * tags.
		 */
		private View createTabIndicator(String type) {
			View view = LayoutInflater.from(activity).inflate(
					R.layout.tab_indicator, null);
			int resourceId = 0, iconId = 0;
			if (TAB_DATA.equals(type)) {
				resourceId = R.string.tab_data;
				iconId = R.drawable.tab_data;
			} else if (TAB_ANALYSIS.equals(type)) {
				resourceId = R.string.tab_analysis;
				iconId = R.drawable.tab_analysis;
			} else if (TAB_FAQ.equals(type)) {
				resourceId = R.string.tab_faq;
				iconId = R.drawable.tab_faq;
			} else if (TAB_SETTING.equals(type)) {
				resourceId = R.string.tab_setting;
				iconId = R.drawable.tab_setting;
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(resourceId);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageResource(iconId);
			return view;
		}

		/**
		 * Reads currentTab.tag, so it may only be called while currentTab is non-null.
		 */
		private boolean isSecondaryTab(){
			return TAB_ANALYSIS.equals(currentTab.tag)
					|| TAB_FAQ.equals(currentTab.tag);
		}
		private boolean isDataTab(String tag) {
			return TAB_DATA.equals(tag);
		}
		/**
		 * Queues the removal on the caller's transaction and nulls the cached fragment so
		 * onTabChanged instantiates a fresh one.
		 */
		private void removeFragment(
				TabInfo newTab, FragmentTransaction transaction) {
			transaction.remove(newTab.fragment);
			newTab.fragment = null;
		}

		/**
		 * popBackStack is asynchronous, so the entry indices stay valid throughout the loop. Each
		 * entry is popped inclusively by its id. The pops only take effect at once when
		 * executePending is true.
		 */
		public void clearBackStack(FragmentManager fragmentManager, boolean executePending) {
			int tempBackStackCount = fragmentManager.getBackStackEntryCount();
			
			for (int entry = 0; entry < tempBackStackCount; entry++) {
				fragmentManager.popBackStack(
						fragmentManager.getBackStackEntryAt(entry)
								.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE
								);
			}
			if(executePending){
				fragmentManager.executePendingTransactions();
			}
		}
		
		/**
		 * Fragments restored by the fragment manager under any of this tab's tags are detached so
		 * that onTabChanged alone decides what is attached. info.fragment ends as whatever the
		 * last key in the map's iteration order found, possibly null. The touch listener goes on
		 * the indicator just added, the widget's last child.
		 */
		public void addTab(TabHost host, String tabName,
				Map<String, String> tags,
				Map<String, Class<?>> classes,
				Map<String, Bundle> args) {
			TabHost.TabSpec spec = host.newTabSpec(tabName);
			spec.setIndicator(createTabIndicator(tabName));
			spec.setContent(new EmptyTabContentFactory(activity));

			TabInfo info = new TabInfo(args, classes, tags, tabName);
			
			for (String key : tags.keySet()) {
				info.fragment = activity.getSupportFragmentManager().findFragmentByTag(
								tags.get(key) );
				if(info.fragment != null && !info.fragment.isDetached()) {
					FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
					transaction.detach(info.fragment);
					transaction.commit();
				}
			}

			tabs.put(tabName, info);

			host.addTab(spec);
			host.getTabWidget().getChildAt(host.getTabWidget().getChildCount() - 1).setOnTouchListener(this);
		}
		
		/**
		 * Runs only when the tab widget holds exactly six children; it then resets the titles of
		 * the first four indicators to the current locale's strings.
		 */
		public void updateTabLabels() {
			if(tabHost.getTabWidget().getChildCount() == 6) { 
				if(tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title) != null) {
					TextView tabTitle0 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title); 
					tabTitle0.setText(R.string.tab_data);
				}
				if(tabHost.getTabWidget().getChildAt(1).findViewById(R.id.title) != null) {
					TextView tabTitle1 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.title); 
					tabTitle1.setText(R.string.tab_analysis);
				}
				if(tabHost.getTabWidget().getChildAt(2).findViewById(R.id.title) != null) {
					TextView tabTitle2 = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.title);
					tabTitle2.setText(R.string.tab_faq);
				}
				if(tabHost.getTabWidget().getChildAt(3).findViewById(R.id.title) != null) {
					TextView tabTitle3 = (TextView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.title);
					tabTitle3.setText(R.string.tab_setting);
				}
			}
		}
		
		@Override
		public void onTabChanged(String tag) {
			TabInfo newTab = tabs.get(tag);
			// Rebuilds when the target differs from the current tab or when switchTab forces it.
			// The outgoing fragment is detached, the incoming one is created or reattached, the
			// transaction is committed and run at once, and the indicator colours are updated.
			if ((currentTab != newTab) || switching) {
				BasePagerFragment.clearState();
				final FragmentTransaction transaction = activity.getSupportFragmentManager()
						.beginTransaction();
				if (currentTab != null && currentTab.fragment != null) {
					// Analysis and FAQ keep their own child back stacks; clearing them means the
					// tab reopens at its root next time.
					if( isSecondaryTab() )
                        clearBackStack(currentTab.fragment.getChildFragmentManager(), false);
					
					// Leaving the setting tab needs SettingHostFragment and its SettingFragment to
					// be found; otherwise the setting fragment is not detached at all. Coming back
					// from the import activity pops one entry. Otherwise, if an edit screen is
					// open and may not be left, the host snaps back to the setting tab, asks that
					// screen to confirm leaving for the requested tag, and returns without
					// committing.
					if(currentTab.tag.equals(TabManager.TAB_SETTING)){
						if(tag != currentTab.tag){
							FragmentManager fragmentHostManager = activity.getSupportFragmentManager();
							Fragment fhFragment = fragmentHostManager.findFragmentByTag( SettingHostFragment.TAG );
							if(fhFragment != null){
								FragmentManager fragmentManager = fhFragment.getChildFragmentManager();
								Fragment fragment = fragmentManager.findFragmentByTag("SettingFragment");
								if(fragment != null){
									FragmentManager tempFragmentManager = fragment.getParentFragmentManager();
									boolean fromImport = activity.getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
									if(tempFragmentManager != null && fromImport){
										tempFragmentManager.popBackStack();
									}else if(tempFragmentManager.findFragmentByTag("UploadServiceFragment") != null){
										UploadServiceFragment service = (UploadServiceFragment) tempFragmentManager
												.findFragmentByTag("UploadServiceFragment");
										// An upload screen may only be left while its tabSwitching
										// flag is set and it has no unsaved changes. Calling
										// setCurrentTabByTag here re-enters onTabChanged with the
										// setting tag, where currentTab still matches, so nothing
										// is rebuilt.
										if(!service.tabSwitching){
											tabHost.setCurrentTabByTag( TabManager.TAB_SETTING );
											service.confirmLeave( NavigationOrigin.Tab, tag );
											return;
										}
										if(service.hasUnsavedChanges()){
											tabHost.setCurrentTabByTag( TabManager.TAB_SETTING );
											service.confirmLeave( NavigationOrigin.Tab, tag );
											return;
										}
									}else if(tempFragmentManager.findFragmentByTag("TaldaRoFragment") != null){
										TaldaRoFragment target = (TaldaRoFragment) tempFragmentManager
												.findFragmentByTag("TaldaRoFragment");
										
										// The same veto as the upload screen, using switchingTab
										// and hasChanges.
										if(!target.switchingTab){
											tabHost.setCurrentTabByTag( TabManager.TAB_SETTING );
											target.requestLeave( NavigationOrigin.Tab, tag );
											return;
										}
										if(target.hasChanges()){
											tabHost.setCurrentTabByTag( TabManager.TAB_SETTING );
											target.requestLeave( NavigationOrigin.Tab, tag );
											return;
										}
									}else if(tempFragmentManager.findFragmentByTag(DailyRoutineFragment.TAG) != null){
										DailyRoutineFragment dailyRoutine = (DailyRoutineFragment) tempFragmentManager
												.findFragmentByTag(DailyRoutineFragment.TAG);
										
										// The same veto, using saved and hasChanges.
										if(!dailyRoutine.saved){
											tabHost.setCurrentTabByTag( TabManager.TAB_SETTING );
											dailyRoutine.requestLeave( NavigationOrigin.Tab, tag );
											return;
										}
										if(dailyRoutine.hasChanges()){
											tabHost.setCurrentTabByTag( TabManager.TAB_SETTING );
											dailyRoutine.requestLeave( NavigationOrigin.Tab, tag );
											return;
										}
									}else if(tempFragmentManager.findFragmentByTag("AboutFragment") != null){
										AboutFragment about = (AboutFragment) tempFragmentManager
												.findFragmentByTag("AboutFragment");
										// The same veto as the daily routine screen.
										if(!about.saved){
											tabHost.setCurrentTabByTag( TabManager.TAB_SETTING );
											about.requestLeave( NavigationOrigin.Tab, tag );
											return;
										}
										if(about.hasChanges()){
											tabHost.setCurrentTabByTag( TabManager.TAB_SETTING );
											about.requestLeave( NavigationOrigin.Tab, tag );
											return;
										}
									}
									transaction.detach(currentTab.fragment);
								}
							}
						}
					}else{
						transaction.detach(currentTab.fragment);
					}	
					
				}

				// Picks the fragment key for the incoming tab; only the data tab chooses between
				// two keys, through updateDataTab.
				String tab = "";
				if (TAB_DATA.equals(tag)) {
					tab = updateDataTab(newTab, transaction, tag);
				} else if (TAB_ANALYSIS.equals(tag)) {
					tab = ImportStackHostFragment.TAG;
				} else if (TAB_FAQ.equals(tag)) {
					tab = FaqFragment.TAG;
				} else if (TAB_SETTING.equals(tag)) {
					tab = SettingHostFragment.TAG;
				}
				
				// A missing fragment is created by reflection from the class and arguments stored
				// under the chosen key, and added with that key's tag so the findFragmentByTag
				// lookups elsewhere find it. A cached fragment is only reattached.
				if (newTab.fragment == null) {
					newTab.fragment = Fragment.instantiate(
							activity,
							newTab.classes.get(tab).getName(),
							newTab.args.get(tab));
					transaction.add(containerId,
							newTab.fragment, newTab.tags.get(tab));
				} else {
					transaction.attach(newTab.fragment);
				}
				currentTab = newTab;
				
				// commitAllowingStateLoss lets the switch happen even after the state was saved.
				// The transactions are then run at once so the new fragment can be found by tag
				// right after; any exception from that step is ignored.
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commitAllowingStateLoss();
				try{
					// if, under some rare circumstances, the FragmentManager
					// tries to switch to a page that is not ready
					activity.getSupportFragmentManager().executePendingTransactions();
				} catch (Exception e) {
				}

				// Maps the tag to its indicator position, matching the order in which setupTabs
				// adds the tabs; for example TAB_FAQ gives index 2.
				int selectedTabIndex = 0;
				if(TAB_ANALYSIS.equals(newTab.tag)) {
					selectedTabIndex = 1;
				} else if(TAB_FAQ.equals(newTab.tag)) {
					selectedTabIndex = 2;
				} else if(TAB_SETTING.equals(newTab.tag)) {
					selectedTabIndex = 3;
				}
				updateTabsColor(selectedTabIndex);
			}
			// Runs on every call, including calls that changed nothing.
			tabState.refreshState();
		}

		private void prepareTab(String type) {
			if (TAB_DATA.equals(type)) {
				
			} else if (TAB_ANALYSIS.equals(type)) {
				
			} else if (TAB_FAQ.equals(type)) {
				
			} else if (TAB_SETTING.equals(type)) {
				
			}
		}

		/**
		 * Colours the selected indicator title with the highlight colour and every other one
		 * white; each indicator must contain a title view.
		 */
		private void updateTabsColor(int selectedTabIndex) {
			for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				TextView tabTitle = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title); 
				tabTitle.setTextColor(selectedTabIndex == i ? Color.rgb(0x5B,0xAB,0xCB) : Color.WHITE);
			}
		}
		
		/**
		 * With recreateFragment, the cached fragment is removed and the removal is run
		 * synchronously, so onTabChanged builds a fresh one. Selecting the current tab again fires
		 * no change event, so onTabChanged is called directly with switching set; a FAQ tab that
		 * is already showing is left untouched. newTab must be a registered tag.
		 */
		public void switchTab(String newTab, boolean recreateFragment){
			switching = true;
			if(recreateFragment && tabs.get(newTab).fragment != null) {
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(tabs.get(newTab).fragment);
				tabs.get(newTab).fragment = null;
				transaction.commit();
				activity.getSupportFragmentManager().executePendingTransactions();
			}

			final String currentTab = tabHost.getCurrentTabTag();
			if(newTab.equals(currentTab)){
				if(this.currentTab.tag.equals(currentTab)
						&& this.currentTab.tag.equals(TabManager.TAB_FAQ)){
					switching = false;
					return;
				}
				onTabChanged(newTab);
			} else {
				tabHost.setCurrentTabByTag( newTab );
			}
			switching = false;
		}

		/**
		 * Opens the writable database through the shared helper and gets the repository for demo
		 * or real data according to DEMO_MODE at the moment the manager is created.
		 */
		private void initDataStore() {
			databaseHelper = DatabaseHelper.getInstance( activity );
        	database = databaseHelper.getWritableDatabase();
        	
        	String demoMode = PreferenceUtils.getPreference(activity, "DEMO_MODE", false).toString();
        	dataStore = MeasureRepository.getInstance(database, Boolean.valueOf(demoMode));
		}

		/**
		 * On ACTION_DOWN the touched indicator's index picks the tag; index 3 and anything above
		 * map to the setting tab. Always returns false, so the TabHost still handles the touch as
		 * usual.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if( event.getAction()==MotionEvent.ACTION_DOWN ) {
				int index = tabHost.getTabWidget().indexOfChild(view);
				String tag = "";
				
				switch(index) {
				case 0: tag = TAB_DATA; break;
				case 1: tag = TAB_ANALYSIS; break;
				case 2: tag = TAB_FAQ; break;
				default: tag = TAB_SETTING; break;
				}
				
				TabInfo tab = tabs.get(tag);
				
				// A tap on the tab already shown selects all records on the data tab, and clears
				// the child back stack on the analysis and FAQ tabs. On the setting tab it first
				// asks an open edit screen to confirm leaving, with no target tag, and stops
				// there.
				if( currentTab==tab ) {
					if( tag.equals(TAB_DATA) ) {
						Fragment dataFragment = activity.getSupportFragmentManager().findFragmentByTag("DataFragment");
						if( dataFragment!=null ) ((MeasureRecordFragment) dataFragment).selectAll();
					} else {
						if(!tag.equals(TAB_ANALYSIS) && !tag.equals(TAB_FAQ)){
							if(!tag.equals(TAB_SETTING)) return false;
							
							FragmentManager fragmentHostManager = activity.getSupportFragmentManager();
							Fragment fhFragment = fragmentHostManager.findFragmentByTag( SettingHostFragment.TAG );
							if(fhFragment == null) return false;
							
							FragmentManager fragmentManager = fhFragment.getChildFragmentManager();
							Fragment fragment = fragmentManager.findFragmentByTag("SettingFragment");
							if(fragment == null) return false;
							
							FragmentManager tempFragmentManager = fragment.getParentFragmentManager();
							// The upload screen is told the request came from a tab touch, while
							// the other three screens receive NavigationOrigin.Back.
							if(tempFragmentManager.findFragmentByTag("UploadServiceFragment") != null){
								((UploadServiceFragment) tempFragmentManager
										.findFragmentByTag("UploadServiceFragment")).confirmLeave(NavigationOrigin.TabTouch, null);
								return false;
							}
							if(tempFragmentManager.findFragmentByTag("TaldaRoFragment") != null){
								((TaldaRoFragment) tempFragmentManager
										.findFragmentByTag("TaldaRoFragment")).requestLeave(NavigationOrigin.Back, null);
								return false;
							}
							if(tempFragmentManager.findFragmentByTag(DailyRoutineFragment.TAG) != null){
								((DailyRoutineFragment) tempFragmentManager
										.findFragmentByTag(DailyRoutineFragment.TAG)).requestLeave(NavigationOrigin.Back, null);
								return false;
							}
							if(tempFragmentManager.findFragmentByTag("AboutFragment") != null){
								((AboutFragment) tempFragmentManager
										.findFragmentByTag("AboutFragment")).requestLeave(NavigationOrigin.Back, null);
								return false;
							}
						}
						clearBackStack(currentTab.fragment.getChildFragmentManager(), false);
					}
				}
			}
			return false;
		}
	}

	
	/**
	 * The guide overlay starts invisible and is only shown through setGuideVisible(true); the
	 * bolus button and the image are made visible.
	 */
	private void findViews() {
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		mainGuideLayout = (FrameLayout) findViewById(R.id.fy_mainguide);
		bolusCalView = (TextView) findViewById(R.id.bt_bolus_cal);
		
		imageView = (ImageView) findViewById(R.id.imageView2);
		
		leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
		
		mainGuideLayout.setVisibility(View.INVISIBLE);
		
		getResources().getConfiguration().locale.getCountry();
		bolusCalView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.VISIBLE);
	}
	
	public void setTabWidgetVisibility(int visibility) {
		if(tabHost != null)
			tabHost.getTabWidget().setVisibility(visibility);
	}
	
	/**
	 * Tapping the guide overlay hides it, and the bolus button opens the calculator before hiding
	 * the guide.
	 */
	private void setupClickListeners() {
		mainGuideLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setGuideVisible(false);
			}
		});
		
		bolusCalView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBolusCalFragment();
				
				setGuideVisible(false);
			}
		});
	}
	
	/**
	 * Works only when the record list fragment exists and the data tab is current. Any calculator
	 * already on the back stack is popped first, then the new one replaces view_data_main and is
	 * added to the back stack so Back returns to the list. Exceptions from the commit are ignored.
	 */
	public void showBolusCalFragment() {
		  Fragment dataFragment = getSupportFragmentManager().findFragmentByTag(
					"DataFragment");
		  
		  getSupportFragmentManager().findFragmentByTag("NoDataFragment");
		  
		  if(dataFragment != null){
			  Fragment fragment = BolusCalculatorFragment.newInstance();
			  FragmentTransaction transaction = dataFragment.getParentFragmentManager().beginTransaction();
			  
			  Fragment bolusCal = getSupportFragmentManager().findFragmentByTag("BolCalFragment");
			  if (bolusCal != null) {
					final FragmentManager childFragmentManager = bolusCal
							.getParentFragmentManager();
					childFragmentManager.popBackStack();
			  }
			 
			  
			  try{
				  if(tabHost.getCurrentTabTag().equals(TabManager.TAB_DATA)){
						  transaction.replace(R.id.view_data_main, fragment, "BolCalFragment" );
						  transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						  transaction.addToBackStack(null);
						  transaction.commit();
				  }
			  } catch(Exception e) {
				  
			  }
		  }
	  }

	/**
	 * On API 31 and later both SCAN and CONNECT must be granted; on older versions the method
	 * always returns true. The static flag it sets gates resumeMeterService.
	 */
	@TargetApi(31)
	public boolean checkBluetoothPermissions() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
        		((checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) ||
        		(checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED))) {
        	bluetoothPermissionMissing = true;
        	return false;
        }
        bluetoothPermissionMissing = false;
        return true;
	}
	@TargetApi(31)
	public void requestBluetoothPermissions() {
        requestPermissions(new String[]{
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT
        }, REQUEST_BLUETOOTH_PERMISSION);
    }
    
	/**
	 * On API 23 and later it needs fine and coarse location and the camera, plus write storage
	 * below API 33. It returns false without touching the location helper when any is missing.
	 * When all are held, it starts location updates if not started, otherwise shows the location
	 * settings if not shown yet.
	 */
	public boolean checkAllPermissions() {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
				((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
					((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) &&
							(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)))) {
        	return false;
        }

		if (locationHelper != null) {
			if (!locationHelper.started) {
				locationHelper.startLocation();
			} else if (!locationHelper.shown) {
				locationHelper.showLocationSettings();
			}
		}
		return true;
	}
	
	/**
	 * Below API 33, write storage is the second element; the result handler reads grantResults[1]
	 * under the same version check.
	 */
	@TargetApi(23)
	public void requestLocationPermissions() {

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
			requestPermissions(new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_PERMISSION_CODE);
		} else {
			requestPermissions(new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_PERMISSION_CODE);
		}

	}
	
	@TargetApi(23)
    public void requestStoragePermissions() {

		requestPermissions(new String[] {
        		Manifest.permission.WRITE_EXTERNAL_STORAGE,
        		Manifest.permission.READ_EXTERNAL_STORAGE },
        		REQUEST_STORAGE_PERMISSION);
	
    }
	
    /**
     * Requests only the storage permissions not yet granted and returns true if it asked for any.
     * Example: read granted and write denied requests write alone; both granted returns false and
     * requests nothing.
     */
    public boolean requestMissingStoragePermissions() {
    	missingPermissions.clear();
    	for(int i = 0; i < storagePermissions.length; i++) {
    		if(ContextCompat.checkSelfPermission( this,
    						storagePermissions[i]) 
    					!= PackageManager.PERMISSION_GRANTED) {
    			missingPermissions.add(storagePermissions[i]);
    		}
    	}
    	if(!missingPermissions.isEmpty()) {
    		ActivityCompat.requestPermissions(MainActivity.this,
    				missingPermissions.toArray(new String[missingPermissions.size()]), 
    					REQUEST_STORAGE_PERMISSION);
    		return true;
    	} else return false;
    }

	/**
	 * True when PERMISSIONS_CONFIRMED was never written or is stored as false.
	 */
	public boolean needsPermissionConfirm() {
		return !PreferenceUtils.containsPreference(this, "PERMISSIONS_CONFIRMED")
				|| !Boolean.valueOf(PreferenceUtils.getPreference( this, "PERMISSIONS_CONFIRMED", false).toString());
	}

	/**
	 * Not cancelable, so only the delay listener closes it; the static field keeps a second dialog
	 * from being shown.
	 */
	private void showStartDialog() {
    	if (startDialog == null) {
    		startDialog = StartDialogFragment.newInstance( startDialogListener );
            startDialog.setCancelable(false);
            startDialog.show( getSupportFragmentManager(), "FRAGMENT_START_DIALOG" );
           
        }
    }
	
	/**
	 * A new Timer is created on each call. Five seconds later its background thread sends message
	 * 1, which timerHandler turns into a guide hide on the main thread.
	 */
	private void scheduleGuideHide() {
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				timerHandler.sendMessage(message);
			}
		};

		timer.schedule(task, 5000);
	}
	
	/**
	 * Unbinds only when both the flag and the service reference are set. meterService itself is
	 * kept, so onStop can still call stop on it afterwards.
	 */
	private void unbindMeterService() {
		if (serviceBound && meterService != null) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the flag is set before
	 * onServiceConnected arrives.
	 */
	private void bindMeterService() {
		Intent serviceIntent = new Intent(MainActivity.this, MonitorMeterConnectionService.class);
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		serviceBound = true;
	}

	/**
	 * The interrupt ends the watcher's sleep, and the field is nulled so the next onResume starts
	 * a new thread.
	 */
	private void clearBluetoothThread() {
		if (bluetoothWatchThread != null) {
			bluetoothWatchThread.interrupt();
			bluetoothWatchThread = null;
		}
	}
	
	/**
	 * Cancelling drops the pending hide task; the field is nulled and scheduleGuideHide makes a
	 * new Timer.
	 */
	private void cancelGuideTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * The order of the four setup calls fixes the indicator order (data 0, analysis 1, FAQ 2,
	 * setting 3), which onTouch and the colour update rely on.
	 */
	private void setupTabs() {
		tabHost.setup();
		
		tabManager = new TabManager( this, tabHost, R.id.realtabcontent );
		
		setupDataTab();
		setupAnalysisTab();
		setupFaqTab();
		setupSettingTab();
		
		// Manually start loading the first tab - data
		tabHost.setCurrentTabByTag( TabManager.TAB_DATA );
	}

	/**
	 * The data tab registers two fragment keys, the list and the empty view; updateDataTab picks
	 * between them by record count.
	 */
	private void setupDataTab() {
		Map<String, String> tags = new HashMap<String, String>();
        tags.put("NoDataFragment", "NoDataFragment");
        tags.put("DataFragment", "DataFragment");

        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        classes.put("NoDataFragment", NoDataFragment.class);
        classes.put("DataFragment", MeasureRecordFragment.class);

        Map<String, Bundle> args = new HashMap<String, Bundle>();
        args.put("NoDataFragment", null);
        args.put("DataFragment", null);

		tabManager.addTab(tabHost, TabManager.TAB_DATA, tags, classes, args);
	}
	
	private void setupAnalysisTab() {
		Map<String, String> tags = new HashMap<String, String>();
        tags.put(ImportStackHostFragment.TAG, ImportStackHostFragment.TAG);

        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        classes.put(ImportStackHostFragment.TAG, ImportStackHostFragment.class);

        Map<String, Bundle> args = new HashMap<String, Bundle>();
        args.put(ImportStackHostFragment.TAG, null);
		
		tabManager.addTab(tabHost, TabManager.TAB_ANALYSIS, tags, classes, args);
	}
	
	private void setupFaqTab() {
		Map<String, String> tags = new HashMap<String, String>();
        tags.put(FaqFragment.TAG, FaqFragment.TAG);

        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        classes.put(FaqFragment.TAG, FaqFragment.class);

        Map<String, Bundle> args = new HashMap<String, Bundle>();
        args.put(FaqFragment.TAG, null);
		
		tabManager.addTab(tabHost, TabManager.TAB_FAQ, tags, classes, args);
	}
	
	private void setupSettingTab() {
		Map<String, String> tags = new HashMap<String, String>();
        tags.put(SettingHostFragment.TAG, SettingHostFragment.TAG);

        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        classes.put(SettingHostFragment.TAG, SettingHostFragment.class);

        Map<String, Bundle> args = new HashMap<String, Bundle>();
        args.put(SettingHostFragment.TAG, null);
		
		tabManager.addTab(tabHost, TabManager.TAB_SETTING, tags, classes, args);
	}

	// Switches to the setting tab once when nothing has been set up yet.
	private void navigateToSettingIfNeeded() {
		MeterSettingDialog.getMeterCount(this);
		MeterSettingDialog.getDeviceCount();
		// Switches only while helpPromptState is 0 and no meters or devices are configured, and
		// sets the state to 1 so the jump is not repeated while the state stays 1.
		if (SettingFragment.helpPromptState == 0
				&& MeterSettingDialog.getMeterCount(this) == 0
				&& MeterSettingDialog.getDeviceCount() == 0) {
			SettingFragment.helpPromptState = 1;
			setCurrentTab(TabManager.TAB_SETTING);
		}
	}
	
	/**
	 * Removes the user's entries from both METER and REGISTER_EXTENSION, but returns only whether
	 * METER held any.
	 */
	public boolean removeUserMeters(String username) {
		boolean meterRemoved = removeMeterEntry(username, "METER");
		removeMeterEntry(username, "REGISTER_EXTENSION");
		
		return meterRemoved;
	}
	
	/**
	 * Values are comma-separated "user:value" entries, and every entry starting with "username:"
	 * is dropped. Example: removing ann from "ann:11,bob:22" stores "bob:22," with a trailing
	 * comma. When the user is absent nothing is written and the result is false.
	 */
	private boolean removeMeterEntry(String username, String key) {
		boolean meterRemoved = false;
		if(!TextUtils.isEmpty(username)) {
			String values = PreferenceUtils.getPreference(MainActivity.this, key, "").toString();//{username:pin, name:pin}
			StringBuilder meterList = new StringBuilder();
			if(!TextUtils.isEmpty(values) && values.contains(username+":")){
				String[] valuesArray = values.split(",");
				for(int i = 0; i < valuesArray.length; i++){
					String entry = valuesArray[i];
					if(entry.length() > 0 && !entry.startsWith(username+":")){
						meterList.append(entry).append(",");
					}
				}
				
				values = meterList.toString();
				PreferenceUtils.putPreference(this, key, values);
				
				Map<String, Object> preferences = new HashMap<String, Object>();
				preferences.put(key, values);
				preferenceSyncer.saveSettings(preferences);
				meterRemoved = true;
			}
		}
		
		return meterRemoved;
	}

	/**
	 * Needs a non-empty username, pin and extension. The list is wrapped in commas before the
	 * duplicate check, so "ann:1" is not mistaken for part of "ann:11". The format (leading comma
	 * or not) is chosen from METER alone and applied to both keys. Example: "bob:22," plus ann/33
	 * becomes "bob:22,,ann:33"; readers skip the empty entry.
	 */
	public boolean addMeterMapping(String username, String pin, String extension) {
		boolean meterAdded = false;
		
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pin) && !TextUtils.isEmpty(extension)) {
			 
			String meterFormat = "";
			String meters = PreferenceUtils.getPreference(this, "METER", "").toString();//{username:pin}
			String extensions = PreferenceUtils.getPreference(this, "REGISTER_EXTENSION", "").toString();
			
			if(!TextUtils.isEmpty(meters)){
				if(!("," + meters + ",").contains("," + username + ":" + pin + ",")){
					meterFormat = ",%s:%s";
				}
			}else{
				meterFormat = "%s:%s";
			}
			
			if(meterFormat.length() > 0){
				meters += String.format(meterFormat, username, pin);
				extensions += String.format(meterFormat, username, extension);
				
				PreferenceUtils.putPreference(this, "METER" , meters);
				PreferenceUtils.putPreference(this, "REGISTER_EXTENSION" , extensions);
				
				Map<String, Object> preferences = new HashMap<String, Object>();
				preferences.put("METER", meters);
				preferences.put("REGISTER_EXTENSION", extensions);
				preferenceSyncer.saveSettings(preferences);
				
				meterAdded = true;
			}
		}
		
		return meterAdded;
	}

	/**
	 * Copies the registration's temporary username and password to the permanent keys and to
	 * preferenceSyncer, and adds the user-to-meter mapping only when addMeter is true.
	 */
	public void saveRegistration(boolean addMeter) {
		String username = PreferenceUtils.getPreference(this, "TEMP_USERNAME", "").toString();
		String password = PreferenceUtils.getPreference(this, "TEMP_PASSWORD", "").toString();
		PreferenceUtils.putPreference(this, "USERNAME", username);
		PreferenceUtils.putPreference(this, "PASSWORD", password);
		String pid = PreferenceUtils.getPreference(this, "TEMP_METER", "").toString();
		String extension = PreferenceUtils.getPreference(this, "TEMP_REGISTER_EXTENSION", "").toString();
		
		Map<String, Object> preferences = new HashMap<String, Object>();
		preferences.put("USERNAME", username);
		preferences.put("PASSWORD", password);
		preferenceSyncer.saveSettings(preferences);
		
		if(addMeter) {
			addMeterMapping(username, pid, extension);
		}
	}

	/**
	 * Only in demo mode and only on the data or analysis tab, it rebuilds the current tab so it
	 * reflects the demo data.
	 */
	public void refreshDemoData() {
		if (Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString())) {
			String currentTab = tabHost.getCurrentTabTag();
			if (TabManager.TAB_ANALYSIS.equals(currentTab) || TabManager.TAB_DATA.equals(currentTab)) {
				tabManager.switchTab(currentTab, false);
			}
		}
	}
	
	/**
	 * True only when both the GPS and the network provider are on; a provider whose check throws
	 * counts as off.
	 */
	public boolean isLocationEnabled() {
		boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        return (gps_enabled && network_enabled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The start dialog is shown before the content view is set. Everything after the
			// adapter lookup is skipped when the device has no Bluetooth, and isReady then stays
			// false.
			super.onCreate(savedInstanceState);
			
			showStartDialog();

			setContentView(R.layout.main);
			
			initPreferenceSync();

			findViews();
			setupClickListeners();
			setupTabs();
			
			// Started as well as bound later, so the service keeps running between onStop's unbind
			// and the next onStart; onDestroy stops it.
			ServiceUtils.startServiceSafely(this, MonitorMeterConnectionService.class);

    	    bluetoothAdapter = BluetoothUtil.getAdapter();
    	        
    	    isReady = true;
    	        
    	    bluetoothHandler = new BluetoothHandler(this);

			// After recreation, the saved tab is restored and its fragment rebuilt from scratch.
			if (savedInstanceState != null) {
				String tab = savedInstanceState
						.getString("TAB");
				tabManager.switchTab( tab, true );
			}
			
			locationHelper = new LocationHelper( this );
			
			// The receiver is only registered on this path; onDestroy unregisters it under the
			// same isReady condition.
			IntentFilter intentFilter = new IntentFilter( LocationManager.PROVIDERS_CHANGED_ACTION );
			intentFilter.addAction( Intent.ACTION_PROVIDER_CHANGED );
			registerReceiver( locationReceiver, intentFilter, RECEIVER_EXPORTED ); 
			
			// Because locationState is static, the settings prompt is shown only while it is still
			// 0; it is then set to 3 so later onCreate calls do not prompt again.
			if(!isGpsEnabled()) {
				if(locationState==0) {
					requestLocationSettings();
		 			locationState = 3;
				}
			} else {
				locationState = 1;
			}
			
		} catch(NotSupportBluetoothException ex) {
			isReady = false;
			BluetoothUnsupportedDialog.newInstance().show( getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG" );
		}
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 1000);
	}

	private BroadcastReceiver locationReceiver = new LocationProviderReceiver();
	/**
	 * Static, so the receiver holds no activity reference; it only updates the shared static
	 * locationState, using 0 only when both providers are off.
	 */
	private static class LocationProviderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		 
			if (LocationManager.PROVIDERS_CHANGED_ACTION.equals( action )) {
				LocationManager locationManager = (LocationManager) context.getSystemService( LOCATION_SERVICE );
				boolean isGPSEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
				boolean isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
				if (!isGPSEnabled && !isNetworkEnabled) { 
		    		Log.e("MainActivity", "Location off");
		    		locationState = 0;
		    	} else {
		    		Log.e("MainActivity", "Location on");
		    		locationState = 1;
		    	}
			}
		}
	}
	
	/**
	 * A provider check that throws counts as GPS off.
	 */
	private boolean isGpsEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );
		try {
			return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Prompt user with GPS settings dialog box if not enabled.
	 */
	public void requestLocationSettings() {
		// Asks for high-accuracy updates every 30 s and at most every 5 s, and builds a settings
		// check that always shows the dialog. When the settings can be fixed in place, the system
		// dialog is started with REQUEST_LOCATION_SETTING; other failures are ignored.
		LocationRequest locRequest = LocationRequest.create();
		locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locRequest.setInterval(30*1000L);
		locRequest.setFastestInterval(5*1000L);
		
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest( locRequest );
		builder.setAlwaysShow(true);
		
		LocationServices.getSettingsClient(getApplicationContext()).checkLocationSettings(builder.build()).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {

	        @Override
	        public void onComplete(Task<LocationSettingsResponse> task) {

	            try {
	                task.getResult(ApiException.class);
	            } catch (ApiException exception) {
	                if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
	                    try {
	                        // Cast to a resolvable exception and show the dialog;
	                        // the result comes back in onActivityResult().
	                        ((ResolvableApiException) exception).startResolutionForResult(
	                                MainActivity.this, REQUEST_LOCATION_SETTING);
	                    } catch (IntentSender.SendIntentException | ClassCastException ex) {
	                        // Ignore the error.
	                    }
	                }
	            }
	        }
	    });
		
	}
	
	/**
	 * The scanner result is recognised by its intent action, which is checked before the request
	 * code. A 12-character result is split into colon-separated pairs: "A1B2C3D4E5F6" becomes
	 * "A1:B2:C3:D4:E5:F6". Other results, including "keycode_back", are stored unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if(intent != null && intent.getAction() != null 
				&& intent.getAction().equals("com.google.zxing.client.android.SCAN.PELTALIN_HM")){
			
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				try {
					if (!contents.equals("keycode_back")
							&& contents.length() == 12) {
						StringBuilder mac = new StringBuilder();
						for (int i = 0; i < contents.length(); i += 2) {
							mac.append(contents.substring(i, i + 2));
							mac.append(":");
						}
						mac.deleteCharAt(mac.length() - 1);
						contents = mac.toString();
					}
					
					scannedMac = contents;

				} catch (Exception ex) {
					scannedMac = contents;
				}
			}
			
		}else if (requestCode == REQUEST_BLUETOOTH_ENABLE) {
			// A granted enable dialog that was not cancelled starts and resumes the service and
			// returns, leaving bluetoothEnableCancelled as it was. A declined dialog marks
			// Bluetooth as denied until resetBluetoothFlags runs in the next onStart or onStop.
			bluetoothEnableRequested = false;
			
			if (resultCode == RESULT_OK) {
				bluetoothDenied = false;
				if(!bluetoothEnableCancelled) {
					startMeterService();
					resumeMeterService();
					return;
				}
			} else {
				Log.d("MainActivity", "BT not enabled");
				bluetoothDenied = true;
				// Disallow future attempts to prompt the user
				// on this session.
				bluetoothPromptAllowed = false;
				
			}
			bluetoothEnableCancelled = false;
		}
	}

	/**
	 * On the data tab Back is swallowed when neither data fragment is attached. On the FAQ tab it
	 * first pops the FAQ's own child stack. On the setting tab an open edit screen is asked to
	 * confirm leaving instead of going back. Only when none of these apply does the default Back
	 * run.
	 */
	@Override
	public void onBackPressed() {
		String currentTabTag = tabHost.getCurrentTabTag();
		if (TabManager.TAB_DATA.equals(currentTabTag)) {
			if (getSupportFragmentManager().findFragmentByTag("DataFragment") == null && getSupportFragmentManager().findFragmentByTag("NoDataFragment") == null) {
				return;
			}
		} else if (TabManager.TAB_FAQ.equals(currentTabTag)) {
			Fragment faqFragment = getSupportFragmentManager().findFragmentByTag(FaqFragment.TAG);
			if (faqFragment == null) return;
			
			FragmentManager fragmentManager = faqFragment.getChildFragmentManager();
			if (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStackImmediate();
				return;
			}
		} else if (TabManager.TAB_SETTING.equals(currentTabTag)) {
			Fragment fhFragment = getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
			if (fhFragment == null) return;
			
			Fragment fragment = fhFragment.getChildFragmentManager().findFragmentByTag("SettingFragment");
			if (fragment == null) return;
			
			FragmentManager tempFragmentManager = fragment.getParentFragmentManager();
			if (tempFragmentManager.findFragmentByTag("UploadServiceFragment") != null) {
				((UploadServiceFragment) tempFragmentManager
						.findFragmentByTag("UploadServiceFragment")).confirmLeave(NavigationOrigin.Back, null);
				return;
			}
			if (tempFragmentManager.findFragmentByTag("TaldaRoFragment") != null) {
				((TaldaRoFragment) tempFragmentManager
						.findFragmentByTag("TaldaRoFragment")).requestLeave(NavigationOrigin.Back, null);
				return;
			}
			if (tempFragmentManager.findFragmentByTag(DailyRoutineFragment.TAG) != null) {
				((DailyRoutineFragment) tempFragmentManager
						.findFragmentByTag(DailyRoutineFragment.TAG)).requestLeave(NavigationOrigin.Back, null);
				return;
			}
			if (tempFragmentManager.findFragmentByTag("AboutFragment") != null) {
				((AboutFragment) tempFragmentManager
						.findFragmentByTag("AboutFragment")).requestLeave(NavigationOrigin.Back, null);
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * Clears the current tab's child back stack and relabels the indicators for the new
	 * configuration; the current tab's fragment must be non-null here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (tabManager != null) {
			TabManager.TabInfo currentTab = tabManager.currentTab;
			if (currentTab != null) {
				FragmentManager fragmentManager = currentTab.fragment.getChildFragmentManager();
				if (fragmentManager != null) {
					tabManager.clearBackStack(fragmentManager, false);
				}
			}
		}
		tabManager.updateTabLabels();
	}

	@Override
	protected synchronized void onResume() {
		// synchronized locks on the activity, like onPause.
		super.onResume();
		
		isResumed = true;

		if (!isGpsEnabled()) {
			
			// GPS off with state 0 is moved to 3, the same value onCreate uses after prompting.
			if (locationState == 0) {
				locationState = 3;
			}
		}
		
		if(!bluetoothDenied)
			bluetoothPromptAllowed = true;
		else
			bluetoothPromptAllowed = false;
		
		// One watcher per resume cycle; onStop interrupts it and nulls the field, so a new thread
		// starts here.
		if (bluetoothWatchThread == null) {
			bluetoothWatchThread = new BluetoothWatchThread();
			bluetoothWatchThread.start();
		}
		
		startMeterService();
		
		boolean isLoginConfirmed = Boolean.valueOf(PreferenceUtils.getPreference(
					MainActivity.this, "LOGIN_CONFIRMED", false).toString());
		// The service is resumed in every case except a partner site with a confirmed login while
		// a login is still in progress. It still needs the Bluetooth permission flag cleared and a
		// bound service.
		if(!isPartnerSite()){
			resumeMeterService();
		}else{
			if(isLoginConfirmed){
				if(!LoginFragment.loginInProgress)
					resumeMeterService();
			}else{
				resumeMeterService();
			}
		}
		
		// The extras come from the latest intent, because onNewIntent replaces it. During a login
		// in progress, the login fragment held here or the one inside UploadServiceFragment
		// restores its temporary meter. Otherwise handleBackFromActivity decides what to show.
		boolean fromImport = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
		boolean fromAutoUpload = getIntent().getBooleanExtra("BACK_FROM_AUTO_UPLOAD", false);
		boolean fromUploadActivity = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
		
		if(fromImport || fromUploadActivity || fromAutoUpload){
			if(LoginFragment.loginInProgress){
				LoginFragment activeLoginFragment = loginFragment;
				if(activeLoginFragment == null){
					FragmentManager fragmentHostManager = getSupportFragmentManager();
					Fragment fhFragment = fragmentHostManager.findFragmentByTag( SettingHostFragment.TAG );
					if(fhFragment == null) return;
					
					FragmentManager fragmentManager = fhFragment.getChildFragmentManager();
					Fragment fragment = fragmentManager.findFragmentByTag("SettingFragment");
					if(fragment == null) return;
					
					FragmentManager tempFragmentManager = fragment.getParentFragmentManager();
					if(tempFragmentManager.findFragmentByTag("UploadServiceFragment") == null) return;
					
					activeLoginFragment = ((UploadServiceFragment) tempFragmentManager
							.findFragmentByTag("UploadServiceFragment")).loginFragment;
				}
				
				activeLoginFragment.restoreTempMeter();
			}else{
				handleBackFromActivity();
			}
		}
	}

	
	/**
	 * Checked in priority order: back from import, import still running, back from upload, upload
	 * still running, back from auto upload, a pending scanned address, and otherwise a rebuild of
	 * the current tab. Each handled flag is written back as false so the next onResume does not
	 * repeat it.
	 */
	public void handleBackFromActivity() {
		boolean fromImport = getIntent().getBooleanExtra(
				"BACK_FROM_IMPORT_ACTIVITY", false);
		boolean fromUpload = getIntent().getBooleanExtra(
				"BACK_FROM_UPLOAD_ACTIVITY", false);
		boolean fromAuto = getIntent().getBooleanExtra("BACK_FROM_AUTO_UPLOAD", false);
		
		if(fromImport){
			tabManager.switchTab(TabManager.TAB_DATA, false);
			getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
		}else if(ImportActivity.isRunning){
			startImportActivity(null, false);
		}else if(fromUpload){
			tabManager.switchTab(TabManager.TAB_DATA, false);
			getIntent().putExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
		}else if(UploadActivity.isRunning){
			startUploadActivity();
		}else if(fromAuto){
			//Reset the auto upload status.
			getIntent().putExtra("BACK_FROM_AUTO_UPLOAD", false);
			if(tabHost.getCurrentTabTag().equals(TabManager.TAB_DATA)){
				tabManager.switchTab(TabManager.TAB_DATA, false);
			}
		}else if(!TextUtils.isEmpty(scannedMac)){
			// The scanned address opens the meter settings inside SettingFragment, and is cleared
			// even when that fragment is not found.
			Fragment fhFragment = getSupportFragmentManager().findFragmentByTag( SettingHostFragment.TAG );
			if(fhFragment != null ) {
				FragmentManager fragmentManager = fhFragment.getChildFragmentManager();
				Fragment settingFragment = fragmentManager.findFragmentByTag("SettingFragment");
				if(settingFragment != null) {
					((SettingFragment) settingFragment).showMeterSettings(scannedMac);
				}
			}
			
			scannedMac = "";
		}else{
			final String currentTab = tabHost.getCurrentTabTag();
			tabManager.switchTab(currentTab, false);
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK with BROUGHT_TO_FRONT brings a running import activity forward; a
	 * null mac is passed when reopening it from handleBackFromActivity.
	 */
	public void startImportActivity(String mac, boolean isNewMeter){
		Intent importIntent = new Intent(this, ImportActivity.class);
		importIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
		importIntent.putExtra("METER_MAC_ADDRESS", mac);
		importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", isNewMeter);
		startActivity(importIntent);
	}
	
	private void startUploadActivity(){
		Intent uploadIntent = new Intent(this, UploadActivity.class);
		uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
		startActivity(uploadIntent);
	}
	
	/**
	 * Runs after the start dialog closes; its effect is the conditional jump to the setting tab.
	 */
	public void checkLoginStatus() {
		Boolean defaultValue = Boolean.FALSE;
		Boolean.valueOf(PreferenceUtils.getPreference(this, "LOGIN_CONFIRMED", defaultValue).toString()).booleanValue();
		((Boolean) PreferenceUtils.getPreference(this, "LOGIN_STATUS", defaultValue)).booleanValue();
		navigateToSettingIfNeeded();
	}

	/**
	 * Every field defaults to an empty string; only getTelehealthConfig fills them.
	 */
	public static class TelehealthConfig {
		public String username = "", password = "", apiUser = "", apiPassword = "", siteCode = "";
	}
	
	/**
	 * Builds one "-value\n" line per entry of this user, up to max entries (no limit when max is 0
	 * or less). Example: "ann:11,bob:22,ann:33" for ann gives "-11\n-33\n". An absent or empty
	 * user gives "".
	 */
	private String buildMeterSummary(String username, String key, int max) {
		String meters = "";
		
		if(!TextUtils.isEmpty(username)) {
			String values = PreferenceUtils.getPreference(this, key, "").toString();//{username:pin}
			StringBuilder meterList = new StringBuilder();
			if(!TextUtils.isEmpty(values) && values.contains(username+":")){
				String[] meterArray = values.split(",");
				int maxCount = 0;
				for(int i = 0; i < meterArray.length; i++){
					if(max > 0 && maxCount==max) break;
					
					String entry = meterArray[i];
					if(entry.length() == 0) continue;
					
					if(entry.startsWith(username+":")){
						meterList.append("-").append(entry.split(":")[1]).append("\n");
						maxCount++;
					}
				}
				meters = meterList.toString();
			}
		}
		
		return meters;
	}
	
	public String getMeterSummary(String username) {
		return buildMeterSummary(username, "METER", 3);
	}
	
	/**
	 * Clears the pager state on every call, even when tabHost is still null.
	 */
	public void setCurrentTab(String tag) {
		if(tabHost != null)
			tabHost.setCurrentTabByTag( tag );
		
		BasePagerFragment.clearState();
	}
	
	/**
	 * Returns when the device has no adapter. Otherwise it asks the handler for the enable dialog
	 * when none is pending, and requests location settings when location is off and locationState
	 * is anything but 1.
	 */
	public void checkBluetoothState() {
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			return;
		}
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled() 
				&& !bluetoothEnableRequested) {
			bluetoothHandler.sendEmptyMessage(1);
		}
		
		if (!isLocationEnabled()) {
			
			if (locationState == 2 || locationState != 1) {
				requestLocationSettings();
			}
		}
	}
	
	/**
	 * Does nothing until the service is both bound and connected.
	 */
	public void startMeterService(){
		if(serviceBound){
			if(meterService != null){
				meterService.start();
			}
		}	
	}
	
	public void stopMeterService(){
		if(serviceBound){
			if(meterService != null){
				meterService.stop();
			}
		}
	}
	
	/**
	 * Also requires the Bluetooth permission flag to be cleared, so it is a no-op before the
	 * permission is granted.
	 */
	public void resumeMeterService() {
		if (!bluetoothPermissionMissing && serviceBound) {
			if (meterService != null) {
				meterService.resume();
			}
		}
	}

	/**
	 * The dialog only informs the user; its OK button just closes it.
	 */
	public static class BluetoothUnsupportedDialog extends DialogFragment {

	    static BluetoothUnsupportedDialog newInstance() {
	        return new BluetoothUnsupportedDialog();
	    }
		
		@Override
	    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
	        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

	        builder.setTitle( R.string.confirm )
	           .setMessage( R.string.android_device_not_support_bluetooth )
	           .setPositiveButton( android.R.string.ok,  new DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog, int id) {
	            			            		
	            	}
	            } );

	        return builder.create();
		}
		
	}

	/**
	 * Only one progress dialog exists at a time; showProgressDialog creates it when absent and
	 * dismissProgressDialog clears it.
	 */
	private ProgressDialogFragment progressDialog;

	public void showProgressDialog(){
		if(progressDialog == null){
			progressDialog = ProgressDialogFragment.newInstance("","");
			progressDialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
		}
	}

	/**
	 * Binds on every start, matching the unbind in onStop, and resets the Bluetooth flags so
	 * prompting is allowed again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		bindMeterService();
		
		resetBluetoothFlags();
		
		PreferenceUtils.getPreference(MainActivity.this, "TEMP_TELEHEALTH_URL", "").toString();
		PreferenceUtils.getPreference(this, "TELEHEALTH_SITE_NAME", "").toString();
	}
	
	/**
	 * Records the GPS state in locationState and clears isResumed, which ends the watcher loop. It
	 * then dismisses the alert dialog, clears the tab state, unbinds, resets the flags, interrupts
	 * the watcher and stops the service, which is still referenced after the unbind.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if(isGpsEnabled()) {
			locationState = 1;
		} else {
			locationState = 0;
		}
		
		isResumed = false;
		
		DialogUtils.dismissDialog(getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		
		tabManager.tabState.clearState();

		unbindMeterService();
		
		resetBluetoothFlags();
		
		clearBluetoothThread();
		
		leaveCurrentTab();

		if(meterService != null) meterService.stop();
	}
	
	/**
	 * setIntent makes the following onResume read the new intent's BACK_FROM_ extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

    /**
     * An empty result array (the request was interrupted) is ignored for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length == 0) {
        	return;
        }
        // Index 0 is fine location and, below API 33, index 1 is write storage, matching
        // requestLocationPermissions. Denial of either turns device location off and finishes the
        // activity. On success the chain continues with the Bluetooth permissions if needed, then
        // storage below API 33, then location updates.
        if (requestCode == REQUEST_PERMISSION_CODE) {
        	if (grantResults.length <= 0) {
        		return;
        	}
        	if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PreferenceUtils.putPreference(this, "use_device_location", Boolean.FALSE);
				finish();
                
            } else if((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) &&
                    grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            	// any permission failing means we cancel the import
                PreferenceUtils.putPreference(this, "use_device_location", Boolean.FALSE);
				finish();
            	
            } else if (needsPermissionConfirm() && !checkBluetoothPermissions()) {
		        requestBluetoothPermissions();
		    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
		    	// When no storage permission is missing, requestStoragePermissions asks for both
		    	// anyway.
		    	if (!this.requestMissingStoragePermissions()) {
		    		requestStoragePermissions();
		    	}
		    } else {
		    	finishReason = 2;
	    		if (locationHelper != null 
	    				&& !locationHelper.started
	    				&& !locationHelper.shown) {
	    			locationHelper.startLocation();
	    		}	
		    }
        } else if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
        	// Only the first result, BLUETOOTH_SCAN, is examined. When the system will not show a
        	// rationale for CONNECT, an explanatory alert is shown. Either way, storage is then
        	// requested below API 33.
        	if(grantResults.length > 0) {
        		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                bluetoothPermissionMissing = false;
	                startMeterService();
	                		
	                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU  
	                		&& !this.requestMissingStoragePermissions()) {
	                    requestStoragePermissions();
	                }
	            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
	                bluetoothPermissionMissing = true;
	                		
	                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
	    	                Manifest.permission.BLUETOOTH_CONNECT)) {
	                	showAlert(getResources().getString(R.string.error_bluetooth_not_granted));
	                } 
	                		
	                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU  
	                		&& !this.requestMissingStoragePermissions()) {
	                    requestStoragePermissions();
	                }
	            } 
        		// Stores whether the Bluetooth permission is still missing under
        		// PERMISSIONS_CONFIRMED, which needsPermissionConfirm reads.
        		PreferenceUtils.putPreference(this, "PERMISSIONS_CONFIRMED", bluetoothPermissionMissing);
        	} 
            
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
        	// Any denied storage permission finishes the activity with finishReason 2. When all
        	// are granted, location updates start if the helper has neither started nor shown its
        	// settings.
        	for (int i=0; i<permissions.length; i++) {
    			if(grantResults[i]==PackageManager.PERMISSION_GRANTED){
    				needsPermissionConfirm();
    			}else{
    				if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)								
    						|| permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        finishReason = 2;
                        finish();
    					return;
    				}
    			}
        	}
        	if (locationHelper != null 
    				&& !locationHelper.started
    				&& !locationHelper.shown) {
    			locationHelper.startLocation();
    		}	
        } 
	}
    
	/**
	 * A plain alert whose OK button only closes it.
	 */
	private void showAlert(String message) {
        new AlertDialog.Builder(
        			this)
        		.setTitle(R.string.confirm)
        		.setMessage(message)
        		.setPositiveButton(R.string.ok, null)
        		.show();
	}
    
    @Override
    public synchronized void onPause() {
    	super.onPause();
    }

	private void leaveCurrentTab() {
		String tabKey = tabHost.getCurrentTabTag();
		tabManager.prepareTab(tabKey);
	}

	// The upload settings show a partner site: the meter service listens again unless its login dialog is open.
	public void refreshSiteState() {
		if (!LoginFragment.loginInProgress) {
			resumeMeterService();
		}
	}

	/**
	 * True only for the two site names matched here; onResume uses it to hold the service back
	 * while a login is in progress.
	 */
	public boolean isPartnerSite(){
		String siteName = PreferenceUtils.getPreference( this, "TELEHEALTH_SITE_NAME", "").toString();
		return siteName.equals("HealthSite US") || siteName.equals("HealthSite Demo");
	}
	
	/**
	 * Matches the URL against fixed host substrings and fills the interchange credentials and site
	 * code for them. Any other URL returns all-empty fields.
	 */
	public static TelehealthConfig getTelehealthConfig(String url) {
		TelehealthConfig config = new TelehealthConfig();
		if (url.contains("telehealth.provider-one.example/")
				|| url.contains("telehealth.provider-two.example/")
				|| url.contains("203.0.113.23/demosite")) {
			config.username = "API_USERNAME";
			config.password = "API_PASSWORD";
			config.apiUser = "API_CLIENT_USERNAME";
			config.apiPassword = "API_CLIENT_PASSWORD";
			config.siteCode = "E01";
		}
		return config;
	}
	
	/**
	 * Picks the demo or real settings store from DEMO_MODE and writes its default values into the
	 * preferences.
	 */
	private void initPreferenceSync() {
        final SQLiteDatabase database = DatabaseHelper.getInstance(MainActivity.this).getWritableDatabase();
        
        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString());
        preferenceSyncer = DemoDataManager.getInstance(database, isDemo);

        preferenceSyncer.exportDefaultsToPrefs( MainActivity.this );
	}

	/**
	 * Called through the ImportHost registered on connection; requests arriving while the service
	 * is not bound are ignored.
	 */
	@Override
	public void onImportRequested(String address) {
		if(serviceBound) {
			startImportActivity(address, false);
		}
	}
	
	/**
	 * The saved tag is read back in onCreate and reopened with a fresh fragment.
	 */
	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		
		String tabID = tabHost.getCurrentTabTag();
		outState.putString("TAB", tabID);
	}
	
	/**
	 * Returns every Bluetooth prompt flag to its starting state, so a denial lasts only until the
	 * next onStart or onStop.
	 */
	public void resetBluetoothFlags() {
		bluetoothPromptAllowed = true;
		bluetoothEnableCancelled = false;
		bluetoothEnableRequested = false;
		bluetoothWasDisabled = false;
		bluetoothDenied = false;
	}
	
	/**
	 * Stops the service's work, then ends the started service. The receiver is unregistered only
	 * when onCreate registered it (isReady), and the guide timer is cancelled.
	 */
	@Override
	public void onDestroy() {
		if(meterService != null) meterService.stop();
        
		Boolean defaultValue = Boolean.FALSE;
		((Boolean) PreferenceUtils.getPreference(this, "LOGIN_STATUS", defaultValue)).booleanValue();
		((Boolean) PreferenceUtils.getPreference(this, "LOGIN_CONFIRMED", defaultValue)).booleanValue();
		ServiceUtils.stopServiceIfRunning(this,MonitorMeterConnectionService.class);
		if (isReady) unregisterReceiver(locationReceiver);
		cancelGuideTimer();
		
		super.onDestroy();
	}

	/**
	 * Showing restarts the five-second auto-hide, moves the left panel off-screen at once with a
	 * zero-duration animation, shows the overlay, then slides the panel back in over one second
	 * after a 300 ms delay. Hiding does nothing unless the overlay is visible. It fades the
	 * overlay and makes it invisible 500 ms in, before the 800 ms fade ends; the next show resets
	 * the alpha to 1.
	 */
	public void setGuideVisible(boolean visible) {
		if(visible) {
			cancelGuideTimer();
			scheduleGuideHide();
			
			mainGuideLayout.setAlpha (1.0f);

			leftLayout.animate().translationX(0-leftLayout.getWidth())
				.setStartDelay (0)
				.setDuration (0)
				.setInterpolator (new DecelerateInterpolator(1.2f))
				.start();
			
			mainGuideLayout.setVisibility(View.VISIBLE);

			Handler h = new Handler();
			h.postDelayed(new Runnable () {
				@Override
				public void run () {

					leftLayout.animate().translationX(0)
						.setStartDelay (100)
						.setDuration (1000)
						.setInterpolator (new DecelerateInterpolator(1.2f))
						.start();

					tabHost.getTabWidget().setEnabled(true);
				}
			}, 300);
		} else {
			if(mainGuideLayout.getVisibility() != View.VISIBLE ) 
				return;

				tabHost.getTabWidget().setEnabled(true);
				
				mainGuideLayout.animate().alpha(0.0f)
					.setStartDelay (10).setDuration (800)
					.setInterpolator (new DecelerateInterpolator(1.2f))
					.start();

				Handler h = new Handler();
				h.postDelayed(new Runnable () {
					@Override
					public void run () {
						mainGuideLayout.setVisibility(View.INVISIBLE);

						getWindow ().getDecorView ().setSystemUiVisibility (View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}, 500);

		}
	}
}
