/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.commands;

public class RemoteAppletCommandException extends RuntimeException {}
