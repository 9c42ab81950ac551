/*
 * Carries one meter reading as fixed values set at construction. The list of notes is the only
 * part that can change afterwards, and getRemark flattens those notes into one comma-separated
 * string.
 */
package reading;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import measure.MeasureSource;
import measure.MeasureStatus;

/**
 * One reading read from a meter, before it is stored. The entries are the notes the meter keeps
 * with the reading; the remark is their text.
 */
public class ImportItem {

    private final Date measuredAt;
    private final MeasureSource source;
    private final double value;
    private final MeasureStatus status;
    private final String serial;
    private final String operator;
    /**
     * Final only as a reference: the list itself stays mutable. getEntries hands out this same
     * list, so callers add notes to it directly.
     */
    private final List<String> entries = new ArrayList<>();

    public ImportItem(Date measuredAt, MeasureSource source, double value, String serial, String operator, MeasureStatus status) {
        this.measuredAt = measuredAt;
        this.source = source;
        this.value = value;
        this.status = status;
        this.serial = serial;
        this.operator = operator;
    }

    public Date getMeasuredAt() {
        return measuredAt;
    }

    public MeasureSource getSource() {
        return source;
    }

    public double getValue() {
        return value;
    }

    public MeasureStatus getStatus() {
        return status;
    }

    public String getSerial() {
        return serial;
    }

    public String getOperator() {
        return operator;
    }

    public List<String> getEntries() {
        return entries;
    }

    public String getRemark() {
        // Joins the notes in insertion order with no spaces. For example, ["a", "b"] gives "a,b",
        // and a single note is returned without any comma.
        return TextUtils.join(",", entries);
    }
}
