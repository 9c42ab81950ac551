package app.callback;

import app.model.RecordImportParams;

/**
 * What ImportRecordFragment needs from the activity that hosts it.
 */
public interface ImportCallbacks {

    RecordImportParams getImportParams();

    void onImportServiceBound();

    void onImportFinished();

    void onAlertShown();
}
