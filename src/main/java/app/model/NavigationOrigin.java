/*
 * Five navigation origin constants with no attached data beyond name and ordinal.
 */
package app.model;

public enum NavigationOrigin {
    Back,
    Tab,
    Register,
    TabTouch,
    Child
}
