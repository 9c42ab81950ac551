/*
 * Registers a receiver for ACL_CONNECTED while resumed. When the linking device is one of the
 * adapter's bonded devices, it passes that device's address to the ImportHost. start clears the
 * stopped flag, and resume registers the receiver at most once. stop unregisters it and blocks
 * resume until start is called again. onDestroy calls stop so the receiver does not outlive the
 * service. findBondedDevice also serves ImportMeterRecordService to find the meter to import from.
 */
package com.peltalin.tdlink.hm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import app.taldaro.ImportHost;

/**
 * Watches for a paired meter linking to the phone (the system's ACL_CONNECTED broadcast) and
 * asks its host to import from that meter.
 */
public class MonitorMeterConnectionService extends Service {

    private final IBinder binder = new LocalBinder();

    private ImportHost importHost;

    private BroadcastReceiver connectionReceiver;

    // Set by stop(); only start() lets resume() listen again.
    private boolean stopped;

    public class LocalBinder extends Binder {
        MonitorMeterConnectionService getService() {
            return MonitorMeterConnectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setImportHost(ImportHost importHost) {
        this.importHost = importHost;
    }

    public void start() {
        stopped = false;
    }

    /**
     * Listens for meters connecting, unless stopped. Needs the Bluetooth permission.
     */
    public void resume() {
        // Checking for an existing receiver keeps a second resume from registering a second one.
        if (stopped || connectionReceiver != null) {
            return;
        }
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Links from unpaired devices are ignored, as is any event that arrives before
                // setImportHost.
                if (device != null && importHost != null && findBondedDevice(
                        BluetoothAdapter.getDefaultAdapter(), device.getAddress()) != null) {
                    importHost.onImportRequested(device.getAddress());
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps other apps from sending this receiver the action.
        registerReceiver(connectionReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED),
                Context.RECEIVER_NOT_EXPORTED);
    }

    public void stop() {
        stopped = true;
        // The null check lets stop run repeatedly, for example once directly and again from
        // onDestroy, without unregistering twice.
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    /**
     * The paired device with this address, or null.
     */
    static BluetoothDevice findBondedDevice(BluetoothAdapter adapter, String address) {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Addresses compare without regard to case, so a lower-case address still matches the
            // adapter's.
            if (device.getAddress().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
