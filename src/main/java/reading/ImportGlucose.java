package reading;

import java.util.Date;

import measure.MeasureSource;
import measure.MeasureStatus;

/**
 * A glucose reading read from a meter. The source is its meal marker (General, AC, PC or QC); the
 * target is its range type, General for the meters this app reads.
 */
public class ImportGlucose extends ImportItem {

    private final MeasureSource target = MeasureSource.General;

    public ImportGlucose(Date measuredAt, MeasureSource source, double value, String serial, String operator, MeasureStatus status) {
        super(measuredAt, source, value, serial, operator, status);
    }

    public MeasureSource getTarget() {
        return target;
    }
}
