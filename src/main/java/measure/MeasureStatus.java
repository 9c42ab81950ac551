package measure;

/**
 * Validity of a reading; the code is stored in value_8.
 */
public enum MeasureStatus {
    Normal(0),
    Invalid(1);

    private final int statusCode;

    MeasureStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static MeasureStatus fromCode(int code) {
        return code == Invalid.statusCode ? Invalid : Normal;
    }
}
