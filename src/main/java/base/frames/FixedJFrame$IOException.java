/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.frames;

public class FixedJFrame$IOException extends RuntimeException {}
