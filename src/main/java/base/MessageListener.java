package base;

/**
 * Listener a channel holds for its messages.
 */
public interface MessageListener {
}
