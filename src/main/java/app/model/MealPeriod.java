/*
 * Five meal periods, each carrying a fixed integer code from 1 to 5, returned by getCode.
 */
package app.model;

public enum MealPeriod {
    AC(1),
    PC(2),
    AM(3),
    PM(4),
    ALL(5);

    private final int code;

    private MealPeriod(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
