/*
 * Marks an ImportItem as a lactate reading. It adds nothing of its own and passes every
 * constructor argument straight to ImportItem.
 */
package reading;

import java.util.Date;

import measure.MeasureSource;
import measure.MeasureStatus;

/**
 * A lactate reading read from a meter.
 */
public class ImportLactate extends ImportItem {

    public ImportLactate(Date measuredAt, MeasureSource source, double value, String serial, String operator, MeasureStatus status) {
        super(measuredAt, source, value, serial, operator, status);
    }
}
