/*
 * Declares an unchecked exception type with no members of its own.
 */
package base;

public class CustomDocumentFilter$NullPointerException extends RuntimeException {}
