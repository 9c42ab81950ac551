package app.record;

import data.Measurement;

/**
 * A glucose reading on the trend chart, with its stored row and its position in pixels.
 */
public class ChartRecord {

    private BgReading bgReading;
    private Measurement measurement;
    private float x, y;

    public BgReading getBgReading() {
        return bgReading;
    }

    public void setBgReading(BgReading bgReading) {
        this.bgReading = bgReading;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
