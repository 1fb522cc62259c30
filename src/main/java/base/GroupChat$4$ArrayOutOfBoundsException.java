package base;

/**
 * Thrown type caught by the login-flags task in GroupChatStateListener, which then sends nothing.
 */
public class GroupChat$4$ArrayOutOfBoundsException extends RuntimeException {}
