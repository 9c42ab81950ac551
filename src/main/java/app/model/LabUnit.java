package app.model;

/**
 * Lab-value unit with two values, mg/dl and mmol/l.
 */
public enum LabUnit {
    mgdL, // mg/dl
    mmolL // mmol/l
}
