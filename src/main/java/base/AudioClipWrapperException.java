/*
 * Unchecked exception with no state; catch it by type, not by message.
 */
package base;

public class AudioClipWrapperException extends RuntimeException {}
