package app.model;

/**
 * Glucose display unit, with mg/dl first and ordinal 0.
 */
public enum GlucoseUnit {
    mgdL, // mg/dl
    mmolL // mmol/l
}
