package app.record;

import java.util.Date;

/**
 * A stored reading as the screens show it. Import this class by name: it shares its simple name
 * with java.lang.Record.
 */
public class Record {

    private int id;
    private Date date;
    private String note;
    private int uploadState;
    private String deviceId;
    private String operator;
    private int source;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /** 1 uploaded, 2 edited after upload, otherwise not uploaded. */
    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
