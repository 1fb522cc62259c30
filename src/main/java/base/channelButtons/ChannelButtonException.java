/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.channelButtons;

public class ChannelButtonException extends RuntimeException {}
