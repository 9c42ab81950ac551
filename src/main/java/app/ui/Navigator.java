package app.ui;

/**
 * Leaves the current screen for the one that opened it.
 */
public interface Navigator {
    void navigate();
}
