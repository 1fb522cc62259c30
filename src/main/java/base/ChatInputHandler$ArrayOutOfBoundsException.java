/*
 * Bare unchecked exception; distinct from java.lang's exceptions, so catch blocks for those miss
 * it.
 */
package base;

public class ChatInputHandler$ArrayOutOfBoundsException extends RuntimeException {}
