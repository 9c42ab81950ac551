package entry;

import app.record.Record;

/**
 * A record of type code 60 or 61 with one value.
 */
public class HemoglobinEntry extends Record {

    private double hemoglobin;

    public void setHemoglobin(double hemoglobin) { this.hemoglobin = hemoglobin; }
}
