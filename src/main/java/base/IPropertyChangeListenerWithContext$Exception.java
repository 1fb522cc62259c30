/*
 * Unchecked exception type that declares no members beyond what RuntimeException gives.
 */
package base;

public class IPropertyChangeListenerWithContext$Exception extends RuntimeException {}
