package bluetooth;

import android.bluetooth.BluetoothAdapter;

import error.NotSupportBluetoothException;

public class BluetoothUtil {

    /**
     * Returns the device's Bluetooth adapter, or throws when the device has none.
     */
    public static BluetoothAdapter getAdapter() throws NotSupportBluetoothException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new NotSupportBluetoothException();
        }
        return adapter;
    }
}
