/*
 * Plain unchecked exception that adds nothing to RuntimeException.
 */
package base;

public class TextComponentWrapper$NullPointerException extends RuntimeException {}
