/*
 * Runs one telehealth upload on a worker thread and turns its progress into status text,
 * broadcasts and saved preferences. startUploadThread builds an UploadThread, whose constructor
 * gathers the URL, gateway fields and system list; run checks the network, validates these
 * parameters, calls the uploader with uiHandler, and reports each outcome as a numbered message.
 * UploadUiHandler, created on the main thread in onCreate, maps each code to text, stores it in
 * the static last-message fields, broadcasts a matching action unless returnToMainPending is set,
 * and on code 10 unbinds and may bring MainActivity forward. isUploading is static and shared
 * across threads, and a new run starts only while it is false.
 */
package com.peltalin.tdlink.hm;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import analysis.TelehealthUploader;

import app.model.ServerResponseCode;
import app.model.UploadStatus;

import app.util.DatabaseHelper;
import app.util.NetworkUtils;
import app.util.PreferenceUtils;

import app.exception.NoInternetException;
import app.exception.UploadException;
import app.exception.UploadParamsException;

public class UploadRecordService extends Service {

	private static final String TAG = "UploadRecordService";
	private static final String UPLOADING = "com.peltalin.tdlink.hm.UPLOADING";
	private static final String ONE_RECORD_UPLOAD_DONE = "com.peltalin.tdlink.hm.ONE_RECORD_UPLOAD_DONE";
	private static final String UPLOAD_FAIL = "com.peltalin.tdlink.hm.UPLOAD_FAIL";
	private static final String UPLOAD_DONE = "com.peltalin.tdlink.hm.UPLOAD_DONE";
	private static final String NO_RECORD_TO_UPLOAD = "com.peltalin.tdlink.hm.NO_RECORD_TO_UPLOAD";
	private static final String NO_INTERNET = "com.peltalin.tdlink.hm.NO_INTERNET";
	private static final String UPLOAD_PARAMS_ERROR = "com.peltalin.tdlink.hm.UPLOAD_PARAMS_ERROR";
	private static final String UPLOAD_EXCEPTION = "com.peltalin.tdlink.hm.UPLOAD_EXCEPTION";	
	private static final String FINISH_UPLOAD = "com.peltalin.tdlink.hm.FINISH_UPLOAD";	
	private static final String CONNECT_FAIL = "com.peltalin.tdlink.hm.CONNECT_FAIL";	
	private static final String KEEP_SCREEN_ON = "com.peltalin.tdlink.hm.KEEP_SCREEN_ON";
	private static final String UPLOAD_MESSAGE = "UPLOAD_MESSAGE";
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	/**
	 * Code and text of the most recent message handled by UploadUiHandler; being static, they can
	 * be read without a service instance, and both are reset to 0 and empty just before
	 * MainActivity is brought back at the end of a run.
	 */
	public static int lastMessageWhat = 0;
	public static String lastMessageText = "";
	/**
	 * isBound is cleared here only after unbinding on code 10; returnToMainPending suppresses
	 * broadcasts while set and, on code 10, is cleared and may bring MainActivity to the front.
	 */
	public static boolean isBound = false;
	public static boolean returnToMainPending = false;
	private ServiceConnection serviceConnection;
	private String uploadMessage;
	private UploadThread uploadThread;
	private TelehealthUploader uploader;
	/**
	 * Set true at the start of run and false in its finally block; volatile because the worker
	 * thread writes it while other threads read it in startUploadThread and stopUploadThread.
	 */
	public static volatile boolean isUploading = false;
	private Looper handlerLooper;
	private BindHandler bindHandler;
	private UploadUiHandler uiHandler;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public UploadRecordService getService() {
			return UploadRecordService.this;
		}
	}

	public void setServiceConnection(ServiceConnection serviceConnection) {
		this.serviceConnection = serviceConnection;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding posts what 0 to the background handler, which only logs it; the binder is
		// returned directly so clients can reach the service through getService.
		Message msg = bindHandler.obtainMessage();
		msg.what = 0;
		bindHandler.sendMessage(msg);
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		// The thread must be started before getLooper, which waits for a started thread's looper
		// and returns null for one never started; BindHandler is built on that looper.
		HandlerThread bindThread = new HandlerThread("UploadRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
		bindThread.start();
		initDatabase();
		handlerLooper = bindThread.getLooper();
		bindHandler = new BindHandler(handlerLooper, this);
		// Created here on the main thread, so the no-argument Handler constructor ties uiHandler
		// to the main looper and every upload message is handled there even though the worker
		// thread sends them.
		uiHandler = new UploadUiHandler(this);
	}

	@Override
	public void onDestroy() {
		stopUploadThread();
		// Quitting the looper lets the background HandlerThread end.
		handlerLooper.quit();
		logMessage("upload service done");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logMessage("unbind upload service");
		return super.onUnbind(intent);
	}

	public void startUploadThread() {
		// Both checks must pass: no thread held by this instance and no run in progress, since
		// isUploading is static.
		if (uploadThread == null && !isUploading) {
			uploadThread = new UploadThread();
			uploadThread.start();
			logMessage("start upload thread");
		}
	}

	private void stopUploadThread() {
		// Only drops the reference, and not while a run is in progress; the thread itself is not
		// interrupted.
		if (uploadThread != null && !isUploading) {
			uploadThread = null;
			logMessage("stop upload thread");
		}

	}

	private void initDatabase() {
		// The uploader is built on the shared database from DatabaseHelper, so this must run
		// before any UploadThread is created.
		dbHelper = DatabaseHelper.getInstance(getApplicationContext());
		database = dbHelper.getDatabase();
		uploader = new TelehealthUploader(database);
	}

	private class UploadThread extends Thread {
		
		/**
		 * Filled once in the constructor on the caller's thread, so a URL preference changed
		 * afterwards is not seen by this run.
		 */
		private HashMap<String, Object> params = new HashMap<String, Object>();

		public UploadThread() {
			params.put("TELEHEALTH_URL", String.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "TELEHEALTH_URL", "")));
			params.put("GATEWAY_ID", "1122334455667788");
			params.put("GATEWAY_TYPE", "TDLink");
			params.put("TELE_HEALTH_SYSTEM_URL", uploader.getSystems());
		}
		

		@Override
		public void run() {
			try {
				// The DEMO_MODE preference is turned into a string and parsed, so any value other
				// than true, ignoring case, counts as false.
				boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "DEMO_MODE", false).toString());
				isUploading = true;			
				// Code 9 goes out before any check, so listeners hear of a start even for runs
				// that fail at once.
				uiHandler.sendEmptyMessage(9);
				if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					throw new NoInternetException();
				}
				// Any status other than NoError stops the run before uploading, and the status
				// travels in the exception to code 7.
				UploadStatus uploadStatus = uploader.validateUrl(params);
				if (!uploadStatus.equals(UploadStatus.NoError)) {
					throw new UploadParamsException(uploadStatus);
				}
				uploader.upload(params, uiHandler, isDemo, getApplicationContext());
				// Even after a run that returns normally, accounts without a mapping produce a
				// code 8 message whose text is the no-mapping string.
				if(uploader.noMappingAccounts != null && uploader.noMappingAccounts.size() > 0) {
					uiHandler.obtainMessage(8, getString(R.string.upload_message_no_mapping_result)).sendToTarget();
				}
			} catch (NoInternetException e) {
				uiHandler.sendEmptyMessage(6);
			} catch (UploadParamsException e) {
				Message msg = uiHandler.obtainMessage(7, 0, 0, e.getStatus());
				msg.sendToTarget();
			} catch (UploadException  e) {
				Message msg;
				// With unmapped accounts the exception message becomes the shown text; otherwise
				// the detail is sent and arg1 carries the code that getUploadMessageResId turns
				// into a string resource.
				if(uploader.noMappingAccounts != null && uploader.noMappingAccounts.size() > 0) {
					msg = uiHandler.obtainMessage(8, e.getCode(), 0, e.getMessage());
				}else {
					msg = uiHandler.obtainMessage(8, e.getCode(), 0, e.getDetail());
				}				
				msg.sendToTarget();
			}catch(IllegalArgumentException e) {
				uiHandler.sendEmptyMessage(11);
				Log.e(TAG, "connect web stie fail", e);
			}catch (Exception e) {
				uiHandler.sendEmptyMessage(4);
				Log.e(TAG, "upload fail", e);		
			}finally {
				// Code 10 is posted on every path, so the handler always gets to unbind and act on
				// returnToMainPending.
				uiHandler.sendEmptyMessage(10);	
				isUploading = false;
			}
		}
	};

	private static final class BindHandler extends Handler {
		/**
		 * The weak reference lets the service be collected while messages are still queued; once
		 * it is cleared, messages are dropped.
		 */
		private final WeakReference<UploadRecordService> serviceRef;

		public BindHandler(Looper looper, UploadRecordService service) {
			super(looper);
			serviceRef = new WeakReference<UploadRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			final UploadRecordService service = serviceRef.get();
			if (service != null) {
				switch (msg.what) {
				case 0:
					Log.i(TAG, "bind upload service");
					break;
				}
			}
		}
	};

	private void logMessage(String msg) {
	}

	private static class UploadUiHandler extends Handler {
		private final WeakReference<UploadRecordService> serviceRef;

		public UploadUiHandler(UploadRecordService service) {
			super();
			serviceRef = new WeakReference<UploadRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			if(msg == null || serviceRef == null) {
				return;
			}
			final UploadRecordService service = serviceRef.get();
			if (service != null) {
				updateMessage(msg, service);														  				
				// Text is always updated and the completion step always runs; only the broadcast
				// is skipped while a return to MainActivity is pending.
				if(!returnToMainPending) {
					broadcastMessage(msg, service);				
				}
				handleUploadDone(msg, service);											
			}		
		}

		private void updateMessage(Message msg, UploadRecordService service) {
			service.getString(R.string.data_upload);
			String title;
			switch (msg.what) {
			case 5:
				title = service.getString(R.string.upload_message_no_record_to_upload);		
				break;
			case 2:
				// The record count comes from the message's data bundle under UPLOAD_RECORDS and
				// chooses the plural form; a count of 3 fills both the quantity and the
				// placeholder.
				int count = msg.getData().getInt("UPLOAD_RECORDS");
				title = service.getResources().getQuantityString(R.plurals.upload_message_upload_records, count, count);
				break;
			case 1:
				title = service.getString(R.string.upload_message_uploading);
				break;
			case 8:
				// With unmapped accounts the upload counts as done: the current time is saved and
				// msg.obj is shown as is.
				if(service.uploader.noMappingAccounts != null && service.uploader.noMappingAccounts.size() > 0) {
					serviceRef.get().saveLastUploadTime(false);
					title = String.valueOf(msg.obj);
				}else {
					int responseCode = msg.arg1;
					int resId = getUploadMessageResId(responseCode, String.valueOf(msg.obj));
					title = service.getString(resId);
				}
				break;	
			case 3:
				title = service.getString(R.string.upload_message_upload_successful);
				serviceRef.get().saveLastUploadTime(false);
				serviceRef.get().saveUploadResult();
				break;
			case 4:
				title = service.getString(R.string.upload_message_upload_fail);
				// A failed run stores 0 as the last upload time instead of a timestamp.
				serviceRef.get().saveLastUploadTime(true);
				break;
			case 6:
				title = service.getString(R.string.connet_to_internet);
				break;
			case 7:
				title = service.getString(R.string.upload_message_url_error);
				break;
			case 11:
				title = service.getString(R.string.upload_message_connection_fail);
				break;
			case 9:
			// Codes 9 and 10 keep the previous text, so the KEEP_SCREEN_ON and FINISH_UPLOAD
			// broadcasts repeat the latest status.
			case 10:
				title = service.uploadMessage;
				break;
			// Any other code blanks the text.
			default:
				title = "";
				break;
			}
			service.uploadMessage = title;
			UploadRecordService.lastMessageWhat = msg.what;
			UploadRecordService.lastMessageText = title;			
		}

		private void broadcastMessage(Message msg, UploadRecordService service) {
			// Every broadcast carries the current text under UPLOAD_MESSAGE; a code with no case
			// below is still sent, with no action set.
			Intent intent = new Intent();
			intent.putExtra(UPLOAD_MESSAGE, service.uploadMessage);
			switch (msg.what) {
			case 5:
				intent.setAction(NO_RECORD_TO_UPLOAD);
				break;
			case 2:
				intent.setAction(ONE_RECORD_UPLOAD_DONE);
				break;
			case 1:
				intent.setAction(UPLOADING);
				break;
			case 3:
				intent.setAction(UPLOAD_DONE);
				break;
			case 4:
				intent.setAction(UPLOAD_FAIL);
				break;
			case 6:
				intent.setAction(NO_INTERNET);
				break;
			case 7:
				intent.setAction(UPLOAD_PARAMS_ERROR);
				break;
			case 8:
				intent.setAction(UPLOAD_EXCEPTION);
				break;
			case 10:
				intent.setAction(FINISH_UPLOAD);
				break;
			case 11:
				intent.setAction(CONNECT_FAIL);
				break;
			case 9:
				intent.setAction(KEEP_SCREEN_ON);
				break;	
			}
			service.getApplicationContext().sendBroadcast(intent);
		}
		
		private void handleUploadDone(Message msg, UploadRecordService service) {
			if (msg.what == 10) {
				// Unbinding needs both the flag and a connection given through
				// setServiceConnection; isBound is then cleared so it happens once.
				if (isBound && service.serviceConnection != null) {
					service.getApplicationContext().unbindService(service.serviceConnection);
					isBound = false;
				}
				if(returnToMainPending) {
					returnToMainPending = false;
					// The activity is started only when MainActivity reports being resumed, and
					// the last-message fields are cleared before that.
					if(MainActivity.isResumed) {
						UploadRecordService.lastMessageWhat = 0;
						UploadRecordService.lastMessageText = "";
						Intent intent = new Intent(service, MainActivity.class);
						intent.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						);
						intent.putExtra("BACK_FROM_AUTO_UPLOAD", true);
						service.startActivity(intent);						
					}
				}
			}
		}
		
		private int getUploadMessageResId(int responseCode, String responseMessage) {
			// Starts as the generic failure text: a 200 whose message matches the NoMappingAccount
			// code gives the no-mapping text, any other 200 gives the URL error text, and a code
			// such as 500 keeps the failure text.
			int res = R.string.upload_message_upload_fail;
			if (responseCode == 200) {
				if (responseMessage.equals(ServerResponseCode.NoMappingAccount.getResponseCode())) {
					res = R.string.upload_message_no_mapping_result;
				} else {
					res = R.string.upload_message_url_error;
				}
			} 
			return res;
		}

	};

	private void saveLastUploadTime(boolean isUploadFailed) {
		// Success stores the current time in milliseconds; failure stores 0.
		Long lastUploadTime = !isUploadFailed ? Calendar.getInstance().getTimeInMillis() : 0L;
		PreferenceUtils.putPreference(getApplicationContext(), "LAST_UPLOAD_TIME", lastUploadTime);
	}
	
	private void saveUploadResult(){
		// Marks success, then copies the temporary URL and site name into the permanent keys, with
		// empty strings when the temporary keys are absent.
		PreferenceUtils.putPreference(this.getApplicationContext(), "TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED", true);
		String telehealthUrl = PreferenceUtils.getPreference(this.getApplicationContext(), "TEMP_TELEHEALTH_URL", "").toString();
		String telehealthSiteName = PreferenceUtils.getPreference(this.getApplicationContext(), "TEMP_TELEHEALTH_SITE_NAME", "").toString();
		PreferenceUtils.putPreference(this.getApplicationContext(), "TELEHEALTH_URL", telehealthUrl);
		PreferenceUtils.putPreference(this.getApplicationContext(), "TELEHEALTH_SITE_NAME", telehealthSiteName);
	}

}
