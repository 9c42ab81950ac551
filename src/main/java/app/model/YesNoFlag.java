/*
 * Two-value flag whose getFlagValue gives 0 for Not and 1 for YES.
 */
package app.model;

public enum YesNoFlag {
    Not(0),
    YES(1);

    private final int value;

    YesNoFlag(int value) {
        this.value = value;
    }

    public int getFlagValue() {
        return value;
    }
}
