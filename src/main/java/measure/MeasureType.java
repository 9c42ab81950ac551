package measure;

/**
 * Kind of a stored record; the code is the m_type column of medical_record.
 */
public enum MeasureType {
    BG(1),
    BP(2),
    SpO2(7),
    BodyWeight(8),
    Ear(60),
    ForHead(61),
    HEMATOCRIT(90),
    HB(91),
    KT(92),
    LACTATE(93),
    UA(94),
    CHOL(95);

    private final int code;

    MeasureType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
