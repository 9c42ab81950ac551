package reading;

import java.util.Date;

import measure.MeasureSource;
import measure.MeasureStatus;

/**
 * A uric acid reading read from a meter.
 */
public class ImportUricAcid extends ImportItem {

    public ImportUricAcid(Date measuredAt, MeasureSource source, double value, String serial, String operator, MeasureStatus status) {
        super(measuredAt, source, value, serial, operator, status);
    }
}
