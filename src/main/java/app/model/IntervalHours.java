/*
 * Three interval choices, each carrying its length in hours as a float from 0.5 to 2.
 */
package app.model;

public enum IntervalHours {
    HalfHour(0.5f),
    OneHour(1.0f),
    TwoHours(2.0f);

    private final float hours;

    private IntervalHours(float hours) {
        this.hours = hours;
    }

    public float getHours() {
        return hours;
    }
}
