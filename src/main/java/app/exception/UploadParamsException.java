package app.exception;

import app.model.UploadStatus;

/**
 * Thrown when the upload settings fail validation; the status tells which one.
 */
public class UploadParamsException extends Exception {
    private final UploadStatus status;

    public UploadParamsException(UploadStatus status) {
        super(String.valueOf(status));
        this.status = status;
    }

    public UploadStatus getStatus() {
        return status;
    }
}
