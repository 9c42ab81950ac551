package entry;

import app.record.Record;

/**
 * A record of type code 7 with two whole values.
 */
public class PressureEntry extends Record {

    private int systolic, diastolic;

    public void setSystolic(int systolic) { this.systolic = systolic; }
    public void setDiastolic(int diastolic) { this.diastolic = diastolic; }
}
