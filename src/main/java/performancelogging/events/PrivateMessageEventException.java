/*
 * Unchecked exception type for the events package, with no members.
 */
package performancelogging.events;

public class PrivateMessageEventException extends RuntimeException {}
