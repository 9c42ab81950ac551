package app.exception;

/**
 * Thrown when an upload is started while the device has no network connection.
 */
public class NoInternetException extends Exception {
}
