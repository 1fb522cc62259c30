/*
 * RuntimeException subclass with nothing added; only its type tells it apart.
 */
package base;

public class ChatJTextField$Exception extends RuntimeException {}
