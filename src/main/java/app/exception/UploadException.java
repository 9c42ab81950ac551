package app.exception;

/**
 * Thrown when the gateway refuses an upload: code is the HTTP status, detail the gateway's own
 * result code (for example "2002").
 */
public class UploadException extends Exception {
    private final int code;
    private final String detail;

    public UploadException(int code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
