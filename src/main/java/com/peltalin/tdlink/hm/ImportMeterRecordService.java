/*
 * Runs one meter import on its own thread. runImport checks the adapter, finds the paired meter
 * and opens an RFCOMM socket in up to three tries. It asks for the serial number, then for the
 * readings, and hands them to RecordImporter. The binding component must call the setters before
 * startImport. Every step goes through report, which updates the static status and statusMessage
 * and broadcasts the action inside the app package. Whatever the outcome, the thread closes the
 * socket and posts endSession to the main thread to drop the binding.
 */
package com.peltalin.tdlink.hm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import analysis.RecordImporter;
import app.model.RecordImportParams;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;
import bluetooth.BluetoothUtil;
import error.NotSupportBluetoothException;
import measure.MeasureSource;
import measure.MeasureStatus;
import meter.MeterInfo;
import reading.ImportCholesterol;
import reading.ImportGlucose;
import reading.ImportHematocrit;
import reading.ImportHemoglobin;
import reading.ImportItem;
import reading.ImportKetone;
import reading.ImportLactate;
import reading.ImportUricAcid;

/**
 * Imports the readings of one paired meter over an RFCOMM socket and stores them through
 * RecordImporter. Each step is broadcast as "com.peltalin.tdlink.hm.&lt;ACTION&gt;" with an
 * IMPORT_MESSAGE extra, for ImportRecordFragment.
 *
 * The meter speaks lines of ASCII text ending in '\n', fields separated by ',':
 * <pre>
 *   app:   SN                       meter: SN,&lt;serial number&gt;,&lt;model&gt;
 *   app:   READ                     meter: R,&lt;type&gt;,&lt;value&gt;,&lt;yyyy-MM-dd HH:mm&gt;   (one line a reading, newest first)
 *                                   meter: END
 * </pre>
 * Types: GLU (glucose, mg/dL), KET, HCT, HB, LAC, UA, CHOL.
 */
public class ImportMeterRecordService extends Service {

    // Serial Port Profile, the meter's RFCOMM service.
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * After this many failed connects, runImport reports EXCEED_RETRY_TIMES.
     */
    private static final int CONNECT_ATTEMPTS = 3;
    /**
     * readLine polls every POLL_MS and gives up after ANSWER_TIMEOUT_MS of silence: 3000 / 20 =
     * 150 empty polls before a TimeoutException.
     */
    private static final int ANSWER_TIMEOUT_MS = 3000;
    private static final int POLL_MS = 20;

    // status is the index of the last action sent; 16 (BT_NOT_ENABLED_EXCEPTION) makes
    // ImportRecordFragment show statusMessage instead of binding. Same order as its filter.
    private static final List<String> ACTIONS = Arrays.asList("READY_START_IMPORT",
            "NEED_TO_PAIR_DEVICE", "UNKNOWN_EXCEPTION", "NEED_TO_SELECT_ONE_METER_TO_IMPORT",
            "CONNECTED_METER_NOT_CORRECT", "CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE",
            "EXCEED_RETRY_TIMES", "NOT_SUPPORT_METER", "CONNECTING_METER", "CONNECT_METER_SUCCESS",
            "IMPORTING", "IMPORT_SUCCESSFUL", "NO_RECORD_TO_IMPORT", "COMMUICATION_TIMEOUT",
            "NOT_SUPPORT_BLUETOOTH", "FINISH_IMPORT", "BT_NOT_ENABLED_EXCEPTION", "GET_SN_SUCCESSFUL");

    public static boolean isBound;
    /**
     * Volatile because the import thread writes these in report while other threads read them, and
     * ImportActivity resets them from the main thread.
     */
    public static volatile int status;
    public static volatile String statusMessage;

    private final IBinder binder = new LocalBinder();
    private ServiceConnection serviceConnection;
    private RecordImportParams importParams;
    private String meterMacAddress;
    // A new meter (listen mode) is only registered: its serial number is read, no readings.
    private boolean startImportByListenMode;
    /**
     * When true, runImport stops at NOT_SUPPORT_METER before any connection is tried.
     */
    private boolean bleMode;

    /**
     * Lets a component bound in the same process reach this service instance to call the setters
     * and startImport.
     */
    public class LocalBinder extends Binder {
        public ImportMeterRecordService getService() {
            return ImportMeterRecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setServiceConnection(ServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    public void setImportParams(RecordImportParams importParams) {
        this.importParams = importParams;
    }

    public void setMeterMacAddress(String meterMacAddress) {
        this.meterMacAddress = meterMacAddress;
    }

    public void setStartImportByListenMode(boolean startImportByListenMode) {
        this.startImportByListenMode = startImportByListenMode;
    }

    public void setBleMode(boolean bleMode) {
        this.bleMode = bleMode;
    }

    /**
     * Returns at once; progress reaches callers only through the broadcasts and the static status
     * fields.
     */
    public void startImport() {
        new Thread(this::runImport, "ImportMeterRecord").start();
    }

    private void runImport() {
        BluetoothSocket socket = null;
        try {
            report("READY_START_IMPORT", R.string.import_ready_start);
            BluetoothAdapter adapter = BluetoothUtil.getAdapter();
            // Bluetooth being off is reported as index 16 and ends the run early; the finally
            // block still closes up and unbinds.
            if (!adapter.isEnabled()) {
                report("BT_NOT_ENABLED_EXCEPTION", R.string.import_bt_not_enabled);
                return;
            }
            // The line protocol runs over classic Bluetooth only.
            if (bleMode) {
                report("NOT_SUPPORT_METER", R.string.import_not_support_meter);
                return;
            }
            // Only bonded devices are searched, so an unpaired, unknown or null address ends as
            // NEED_TO_PAIR_DEVICE.
            BluetoothDevice meter = MonitorMeterConnectionService.findBondedDevice(adapter, meterMacAddress);
            if (meter == null) {
                report("NEED_TO_PAIR_DEVICE", R.string.import_need_to_pair_device);
                return;
            }

            report("CONNECTING_METER", R.string.import_connecting_meter);
            // connect returns null only after all attempts fail; an IOException while creating or
            // closing a socket escapes it and ends as UNKNOWN_EXCEPTION.
            socket = connect(meter);
            if (socket == null) {
                report("EXCEED_RETRY_TIMES", R.string.import_exceed_retry_times);
                return;
            }
            report("CONNECT_METER_SUCCESS", R.string.import_connect_meter_success);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            send(out, "SN");
            // A valid answer splits into exactly three fields, for example "SN,A1,M2" gives serial
            // A1 and model M2; any other shape becomes a ParseException reported as
            // NOT_SUPPORT_METER.
            String[] sn = readLine(in).split(",");
            if (sn.length != 3 || !sn[0].equals("SN")) {
                throw new ParseException(String.join(",", sn), 0);
            }
            String serial = sn[1];
            String model = sn[2];

            RecordImporter importer = new RecordImporter(
                    DatabaseHelper.getInstance(this).getWritableDatabase(), importParams.isDemoMode(), this);
            // In listen mode the profile is stored and the run returns without FINISH_IMPORT; the
            // finally block still closes the socket and unbinds.
            if (startImportByListenMode) {
                importer.addProfile(meterMacAddress, serial, model);
                report("GET_SN_SUCCESSFUL", R.string.import_get_sn_successful);
                return;
            }

            report("IMPORTING", R.string.import_importing);
            send(out, "READ");
            List<ImportItem> items = new ArrayList<ImportItem>();
            // The loop ends only at an END line. A malformed line throws before anything is
            // stored, and a meter that never sends END times out.
            for (String line = readLine(in); !line.equals("END"); line = readLine(in)) {
                items.add(toImportItem(line.split(","), serial));
            }

            // Stored only once every reading has arrived.
            importer.addProfile(meterMacAddress, serial, model);
            // An empty list still saves the profile, but it skips importRecords and the
            // auto-upload.
            if (items.isEmpty()) {
                report("NO_RECORD_TO_IMPORT", R.string.import_no_record);
            } else {
                // Reads back the profile just added, so its id can be passed with the records.
                MeterInfo profile = importer.getProfile(meterMacAddress);
                importer.importRecords(this, items, profile, importParams.getMealTimes(),
                        importParams.isDemoMode(), profile.getId());
                report("IMPORT_SUCCESSFUL", R.string.import_successful);
                // An auto-upload is only tried after readings were actually imported.
                startAutoUpload();
            }
            // Sent after both IMPORT_SUCCESSFUL and NO_RECORD_TO_IMPORT, so a normal run leaves
            // status at 15.
            report("FINISH_IMPORT", R.string.import_finish);
        } catch (NotSupportBluetoothException e) {
            report("NOT_SUPPORT_BLUETOOTH", R.string.import_not_support_bluetooth);
        } catch (ParseException | NumberFormatException e) {
            report("NOT_SUPPORT_METER", R.string.import_not_support_meter);
        } catch (TimeoutException e) {
            report("COMMUICATION_TIMEOUT", R.string.import_communication_timeout);
        } catch (Exception e) {
            report("UNKNOWN_EXCEPTION", R.string.import_unknown_exception);
        } finally {
            if (socket != null) {
                // A failure to close is ignored, because the outcome was already reported.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            // Posted to the main looper, so the unbinding runs on the main thread after the last
            // report of this run.
            new Handler(Looper.getMainLooper()).post(this::endSession);
        }
    }

    /**
     * Ends the binding the fragment made, unless the fragment already did; the pairing errors
     * leave it bound.
     */
    private void endSession() {
        // Clearing isBound before unbinding makes any later call do nothing; a connection never
        // set also skips the unbind.
        if (isBound && serviceConnection != null) {
            isBound = false;
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    /**
     * With AUTO_UPLOAD on and a site set, the new readings go to the site in the background; the
     * upload service checks the network and brings MainActivity back when it ends.
     */
    private void startAutoUpload() {
        // Both preferences are read as Objects and judged by their text. A blank site URL, or an
        // upload service already bound, means no new upload starts.
        boolean autoUpload = Boolean.valueOf(PreferenceUtils.getPreference(this, "AUTO_UPLOAD", false).toString());
        String siteUrl = PreferenceUtils.getPreference(this, "TELEHEALTH_URL", "").toString();
        if (autoUpload && !siteUrl.trim().isEmpty() && !UploadRecordService.isBound) {
            // With returnToMain true, no upload screen opens; the upload service brings
            // MainActivity back itself.
            UploadActivity.startUpload(this, true);
        }
    }

    private BluetoothSocket connect(BluetoothDevice meter) throws IOException {
        for (int attempt = 0; attempt < CONNECT_ATTEMPTS; attempt++) {
            // Each attempt creates a fresh socket to the Serial Port Profile UUID, and a failed
            // one is closed before the next try.
            BluetoothSocket socket = meter.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            try {
                socket.connect();
                return socket;
            } catch (IOException e) {
                socket.close();
            }
        }
        return null;
    }

    private static void send(OutputStream out, String request) throws IOException {
        // The request goes out as US-ASCII with a trailing newline, so "SN" becomes the bytes 'S',
        // 'N', '\n'; flush pushes them out at once.
        out.write((request + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Reads one answer line; a meter that stays silent for ANSWER_TIMEOUT_MS times out.
     */
    private static String readLine(InputStream in)
            throws IOException, TimeoutException, InterruptedException {
        StringBuilder line = new StringBuilder();
        // waited counts idle time only. It grows by POLL_MS per empty poll and is never reset when
        // a byte arrives, so the 3000 ms budget covers all silent gaps within one line together.
        for (int waited = 0; ; ) {
            if (in.available() == 0) {
                if (waited >= ANSWER_TIMEOUT_MS) {
                    throw new TimeoutException();
                }
                Thread.sleep(POLL_MS);
                waited += POLL_MS;
                continue;
            }
            // The '\n' itself is dropped; every other byte, a '\r' included, is kept in the line
            // as a char.
            int c = in.read();
            if (c == '\n') {
                return line.toString();
            }
            line.append((char) c);
        }
    }

    /**
     * "R,&lt;type&gt;,&lt;value&gt;,&lt;yyyy-MM-dd HH:mm&gt;" to the ImportItem of that type.
     */
    private static ImportItem toImportItem(String[] fields, String serial) throws ParseException {
        // Needs exactly four fields starting with R; for example, a KET line whose value field is
        // 0.6 yields an ImportKetone holding 0.6.
        if (fields.length != 4 || !fields[0].equals("R")) {
            throw new ParseException(String.join(",", fields), 0);
        }
        double value = Double.parseDouble(fields[2]);
        // Locale.US keeps the parsing independent of the device's locale; a date that does not fit
        // the pattern throws ParseException.
        Date measuredAt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(fields[3]);
        // Every imported reading is stored with Normal status and an empty string in the same
        // argument position.
        MeasureStatus normal = MeasureStatus.Normal;
        switch (fields[1]) {
            case "GLU":
                // Glucose: its meal period comes from the daily routine.
                return new ImportGlucose(measuredAt, MeasureSource.General, value, serial, "", normal);
            case "KET":
                return new ImportKetone(measuredAt, MeasureSource.KETONE, value, serial, "", normal);
            case "HCT":
                return new ImportHematocrit(measuredAt, MeasureSource.HEMATOCRIT, value, serial, "", normal);
            case "HB":
                return new ImportHemoglobin(measuredAt, MeasureSource.HB, value, serial, "", normal);
            case "LAC":
                return new ImportLactate(measuredAt, MeasureSource.LACTATE, value, serial, "", normal);
            case "UA":
                return new ImportUricAcid(measuredAt, MeasureSource.UA, value, serial, "", normal);
            case "CHOL":
                return new ImportCholesterol(measuredAt, MeasureSource.CHOL, value, serial, "", normal);
            // An unknown type code ends the whole import as NOT_SUPPORT_METER, and no reading from
            // this run is stored.
            default:
                throw new ParseException(fields[1], 0);
        }
    }

    private void report(String action, int messageRes) {
        // The text is set before the index, so a thread that sees the new status through the
        // volatile field also sees its message.
        statusMessage = getString(messageRes);
        // indexOf gives -1 for a name missing from ACTIONS. Every call here uses a listed name, so
        // status stays within 0 to 17; for example, NOT_SUPPORT_METER gives 7.
        status = ACTIONS.indexOf(action);
        // setPackage confines the broadcast to this app's own receivers.
        sendBroadcast(new Intent("com.peltalin.tdlink.hm." + action)
                .setPackage(getPackageName())
                .putExtra("IMPORT_MESSAGE", statusMessage));
    }
}
