package base;

/**
 * Registered with the server connection to look at messages.
 */
public interface MessageInterceptor {
}
