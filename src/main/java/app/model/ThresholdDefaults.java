/*
 * Central table of boxed default values: target ranges in two scales, lab thresholds, and wheel
 * ranges and steps. Many fields are aliases chained from earlier ones, so changing a base such as
 * AC_TARGET_LOW also moves every field copied from it. HealthDbSchema reads these values when it
 * builds its seed SQL.
 */
package app.model;

/**
 * ThresholdDefaults.java 閾值與預設值集中定義
 */
public class ThresholdDefaults {

    public static final Float DEFAULT_ZERO_FLOAT = 0.0f,
            ZERO_FLOAT = DEFAULT_ZERO_FLOAT;

    /**
     * PC, night and sleep bounds all derive from the AC fields. The low chain ends at 70 and the
     * high chain at AC_TARGET_HIGH, 100, so night and sleep targets are 70 to 100, while only
     * PC_TARGET_HIGH differs, at 140. Declaration order matters, since each initializer reads a
     * field declared above it.
     */
    public static final Integer AC_TARGET_LOW = 70,
            AC_TARGET_HIGH = 100,
            PC_TARGET_LOW = AC_TARGET_LOW,
            PC_TARGET_HIGH = 140,
            PC_LOW_ALIAS = PC_TARGET_LOW,
            AC_HIGH_ALIAS = AC_TARGET_HIGH,
            NIGHT_TARGET_LOW = PC_LOW_ALIAS,
            NIGHT_TARGET_HIGH = AC_HIGH_ALIAS,
            SLEEP_TARGET_LOW = NIGHT_TARGET_LOW,
            SLEEP_TARGET_HIGH = NIGHT_TARGET_HIGH;

    /**
     * Same alias chain as the integer targets: every low bound resolves to 3.8, the night and
     * sleep highs to 5.5, and PC_TARGET_HIGH2 is 7.7.
     */
    public static final Float AC_TARGET_LOW2 = 3.8f,
            AC_TARGET_HIGH2 = 5.5f,
            PC_TARGET_LOW2 = AC_TARGET_LOW2,
            PC_TARGET_HIGH2 = 7.7f,
            PC_LOW2_ALIAS = PC_TARGET_LOW2,
            AC_HIGH2_ALIAS = AC_TARGET_HIGH2,
            NIGHT_TARGET_LOW2 = PC_LOW2_ALIAS,
            NIGHT_TARGET_HIGH2 = AC_HIGH2_ALIAS,
            SLEEP_TARGET_LOW2 = NIGHT_TARGET_LOW2,
            SLEEP_TARGET_HIGH2 = NIGHT_TARGET_HIGH2;

    public static final Float DEFAULT_10 = 10.0f,
            DEFAULT_3_7 = 3.7f,
            DEFAULT_1_5 = 1.5f,
            DEFAULT_1_0 = 1.0f,
            DEFAULT_1_0_ALIAS1 = DEFAULT_1_0,
            DEFAULT_1_0_ALIAS2 = DEFAULT_1_0_ALIAS1,
            DEFAULT_0_1 = 0.1f,
            DEFAULT_ONE_FLOAT = DEFAULT_1_0_ALIAS2;

    public static final Integer DEFAULT_YEAR = 1971,
            DEFAULT_ZERO_INT = 0,
            DEFAULT_ONE_INT = 1;

    public static final Float CHOL_BASE = 8.0f,
            CHOL_ALIAS = CHOL_BASE;

    /**
     * HB_LOW_ALIAS resolves through the alias chain to SLEEP_TARGET_HIGH, which is 100.
     */
    public static final Integer CHOL_LOW = 20,
            CHOL_HIGH = 200,
            HBA1C_HIGH = 80,
            HB_LOW_ALIAS = SLEEP_TARGET_HIGH;

    public static final Float HB_BASE = 30.0f,
            HB_LOW = 13.0f,
            HB_HIGH = 18.0f;

    public static final Integer HCT_LOW = 41,
            HCT_HIGH = 53;

    public static final Float HCT_DEFAULT = ZERO_FLOAT;

    public static final Float CHOL_HIGH_ALIAS = HCT_DEFAULT;

    public static final Integer DEFAULT_250 = 250,
            DEFAULT_130 = 130;

    /**
     * UA_LOW also supplies KT_HIGH below, so changing it changes both seeded values.
     */
    public static final Float UA_LOW = 0.6f,
            UA_HIGH = 8.3f;

    /**
     * KT_HIGH (mmol/L) takes the value the settings seed stores for it. LACTATE_HIGH is in mmol/L.
     */
    public static final Float KT_HIGH = UA_LOW,
            LACTATE_HIGH = 2.0f;

    /**
     * Ranges and steps of the target wheels: the measuring range each record screen accepts.
     */
    public static final Integer CHOL_MIN = 100,
            CHOL_MAX = 500,
            HCT_MIN = 0,
            HCT_MAX = 70;

    public static final Float CHOL_STEP = 1.0f,
            HCT_STEP = 1.0f,
            HB_MIN = 7.0f,
            HB_MAX = 24.0f,
            HB_STEP = 1.0f,
            UA_MIN = 3.0f,
            UA_MAX = 20.0f,
            UA_STEP = 0.1f;
}
