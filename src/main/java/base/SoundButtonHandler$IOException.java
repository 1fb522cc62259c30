/*
 * Unchecked exception without members; callers need not declare or catch it.
 */
package base;

public class SoundButtonHandler$IOException extends RuntimeException {}
