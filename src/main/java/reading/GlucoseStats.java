/*
 * Holds computed statistics for one group of readings as plain setters and getters. The mg/dL and
 * mmol/L extremes are written in pairs by setMaxValues and setMinValues.
 */
package reading;

/**
 * Statistics of one group of readings: extremes, average and the low/normal/high counts against
 * the targets. Glucose extremes are kept in mg/dL and mmol/L.
 */
public class GlucoseStats {

    private double max, min, maxMmol, minMmol;
    /**
     * Counts are doubles, so a ratio such as lowCount / totalCount divides without integer
     * truncation: 1 / 4 gives 0.25 rather than 0.
     */
    private double lowCount, normalCount, highCount, totalCount;
    private double average;

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        // Changes only the mg/dL maximum. maxMmol keeps its previous value, so setMaxValues is the
        // way to keep both units in step.
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMaxMmol() {
        return maxMmol;
    }

    public double getMinMmol() {
        return minMmol;
    }

    /**
     * Both float arguments widen to double. Setting them together keeps max and maxMmol describing
     * the same reading.
     */
    public void setMaxValues(float mgdl, float mmol) {
        max = mgdl;
        maxMmol = mmol;
    }

    /**
     * Pairs min with minMmol the same way setMaxValues pairs the maximum values.
     */
    public void setMinValues(float mgdl, float mmol) {
        min = mgdl;
        minMmol = mmol;
    }

    public double getLowCount() {
        return lowCount;
    }

    public void setLowCount(double lowCount) {
        this.lowCount = lowCount;
    }

    public double getNormalCount() {
        return normalCount;
    }

    public void setNormalCount(double normalCount) {
        this.normalCount = normalCount;
    }

    public double getHighCount() {
        return highCount;
    }

    public void setHighCount(double highCount) {
        this.highCount = highCount;
    }

    public double getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(double totalCount) {
        this.totalCount = totalCount;
    }

    public double getAverage() {
        return average;
    }

    public void setAverage(double average) {
        this.average = average;
    }
}
