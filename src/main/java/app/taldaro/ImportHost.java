package app.taldaro;

/**
 * Host that starts an import from the meter at the given Bluetooth address.
 */
public interface ImportHost {

    void onImportRequested(String address);
}
