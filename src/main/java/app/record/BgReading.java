/*
 * Holds one glucose reading on top of Record's common fields: the value with its measure type,
 * three separate MeasureSource tags (test, range and special) and a secondary value. Each setter
 * stores its argument unchanged; nothing here checks ranges or converts units.
 */
package app.record;

import measure.MeasureSource;
import measure.MeasureType;

/**
 * A glucose reading; the value is in mg/dL.
 */
public class BgReading extends Record {

    private double value;
    private MeasureType type;
    /**
     * The three MeasureSource fields are set independently of each other.
     */
    private MeasureSource testType;
    private MeasureSource rangeType;
    private MeasureSource specialType;
    private double secondaryValue;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public MeasureType getMeasureType() {
        return type;
    }

    public void setMeasureType(MeasureType type) {
        this.type = type;
    }

    public void setTestType(MeasureSource testType) {
        this.testType = testType;
    }

    public void setRangeType(MeasureSource rangeType) {
        this.rangeType = rangeType;
    }

    public void setSpecialType(MeasureSource specialType) {
        this.specialType = specialType;
    }

    public void setSecondaryValue(double secondaryValue) {
        this.secondaryValue = secondaryValue;
    }
}
