/*
 * Three horizontal alignment choices with no attached values.
 */
package app.model;

public enum TextAlignment {
    Left,
    Center,
    Right
}
