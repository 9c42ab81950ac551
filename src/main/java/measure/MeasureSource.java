package measure;

/**
 * Test type of a reading: the meal marker of a glucose test (General, AC, PC, QC) or the strip of
 * a lab test. Codes as MealTimeCalculator.toTestType reads them.
 */
public enum MeasureSource {
    General(0),
    AC(1),
    PC(2),
    QC(3),
    HEMATOCRIT(6),
    KETONE(7),
    HB(10),
    UA(11),
    CHOL(12),
    LACTATE(13),
    UNKNOWN(99);

    private final int code;

    MeasureSource(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
