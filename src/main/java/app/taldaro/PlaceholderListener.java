package app.taldaro;

/**
 * Listener with no callbacks yet; MainActivity keeps an empty instance of it.
 */
public interface PlaceholderListener {
}
