/*
 * Marks an ImportItem as a hemoglobin reading. It adds nothing of its own and passes every
 * constructor argument straight to ImportItem.
 */
package reading;

import java.util.Date;

import measure.MeasureSource;
import measure.MeasureStatus;

/**
 * A hemoglobin reading read from a meter.
 */
public class ImportHemoglobin extends ImportItem {

    public ImportHemoglobin(Date measuredAt, MeasureSource source, double value, String serial, String operator, MeasureStatus status) {
        super(measuredAt, source, value, serial, operator, status);
    }
}
