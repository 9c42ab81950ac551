/*
 * Marks an ImportItem as a ketone reading. It adds nothing of its own and passes every constructor
 * argument straight to ImportItem.
 */
package reading;

import java.util.Date;

import measure.MeasureSource;
import measure.MeasureStatus;

/**
 * A ketone reading read from a meter.
 */
public class ImportKetone extends ImportItem {

    public ImportKetone(Date measuredAt, MeasureSource source, double value, String serial, String operator, MeasureStatus status) {
        super(measuredAt, source, value, serial, operator, status);
    }
}
