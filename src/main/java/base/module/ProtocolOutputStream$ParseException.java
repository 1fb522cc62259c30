/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.module;

public class ProtocolOutputStream$ParseException extends RuntimeException {}
