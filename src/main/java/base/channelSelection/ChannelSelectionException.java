/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.channelSelection;

public class ChannelSelectionException extends RuntimeException {}
