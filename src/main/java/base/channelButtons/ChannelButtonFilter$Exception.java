/*
 * Defines an unchecked exception type with no members of its own.
 */
package base.channelButtons;

public class ChannelButtonFilter$Exception extends RuntimeException { }
