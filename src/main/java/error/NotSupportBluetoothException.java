package error;

/**
 * Thrown when the device has no Bluetooth adapter.
 */
public class NotSupportBluetoothException extends Exception {

    public NotSupportBluetoothException() {
        super("Bluetooth is not supported on this device");
    }
}
