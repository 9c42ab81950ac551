/*
 * Five slots with the same names and codes 1 to 5 as MealPeriod.
 */
package app.model;

public enum MeasureSlot {
    AC(1),
    PC(2),
    AM(3),
    PM(4),
    ALL(5);

    private final int code;

    private MeasureSlot(int code) {
        this.code = code;
    }
}
