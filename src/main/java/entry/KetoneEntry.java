package entry;

import app.record.Record;

/**
 * A record of type code 2 with four values and a positive flag.
 */
public class KetoneEntry extends Record {

    private double value1, value2, value3, value4;
    private boolean positive;

    public void setValue1(double value1) { this.value1 = value1; }
    public void setValue2(double value2) { this.value2 = value2; }
    public void setValue3(double value3) { this.value3 = value3; }
    public void setValue4(double value4) { this.value4 = value4; }
    public void setPositive(boolean positive) { this.positive = positive; }
}
