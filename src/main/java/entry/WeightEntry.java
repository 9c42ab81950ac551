package entry;

import app.record.Record;

/**
 * A body weight record (type code 8).
 */
public class WeightEntry extends Record {

    private double weight, fatRate;

    public void setWeight(double weight) { this.weight = weight; }
    public void setFatRate(double fatRate) { this.fatRate = fatRate; }
}
