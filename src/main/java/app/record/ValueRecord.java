/*
 * Holds one non-glucose reading on top of Record's common fields: the value with its measure type,
 * a MeasureSource test type, a MeasureStatus, a calculation factor and two further values. Each
 * setter stores its argument unchanged; nothing here checks ranges or converts units.
 */
package app.record;

import measure.MeasureSource;
import measure.MeasureStatus;
import measure.MeasureType;

/**
 * A hematocrit, hemoglobin, ketone, lactate, uric acid or cholesterol reading.
 */
public class ValueRecord extends Record {

    private double value;
    private MeasureType type;
    private MeasureSource testType;
    private MeasureStatus status;
    /**
     * Kept as a double factor, not as the HbCalculationMode constant itself.
     */
    private double calcMode;
    /**
     * An int, unlike the other numeric fields here.
     */
    private int value8;
    private double value9;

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

    public MeasureStatus getStatus() {
        return status;
    }

    public void setStatus(MeasureStatus status) {
        this.status = status;
    }

    /** The HbCalculationMode factor of a hematocrit reading. */
    public double getCalcMode() {
        return calcMode;
    }

    public void setCalcMode(double calcMode) {
        this.calcMode = calcMode;
    }

    public void setValue8(int value8) {
        this.value8 = value8;
    }

    public void setValue9(double value9) {
        this.value9 = value9;
    }
}
