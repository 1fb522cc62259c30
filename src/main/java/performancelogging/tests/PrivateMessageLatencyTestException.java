/*
 * Unchecked exception type for the tests package, with no members.
 */
package performancelogging.tests;

public class PrivateMessageLatencyTestException extends RuntimeException {}
