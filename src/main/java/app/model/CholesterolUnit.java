package app.model;

/**
 * Cholesterol display unit, with mg/dl first.
 */
public enum CholesterolUnit {
    mgdL, // mg/dl
    mmolL // mmol/l
}
