package listener;

/**
 * Told when a record detail dialog has stopped, so the host can reload the record it showed.
 */
public interface PauseListener {
    void onPause();
}
