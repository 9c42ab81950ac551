/*
 * Two modes, each carrying a float factor returned by getFactor: 1.0 or 2.0.
 */
package app.model;

public enum HbCalculationMode {
    NEEDCalculateHB(1.0f),
    NoNEEDCalculateHB(2.0f);

    private final float factor;

    HbCalculationMode(float factor) {
        this.factor = factor;
    }

    public float getFactor() {
        return factor;
    }
}
