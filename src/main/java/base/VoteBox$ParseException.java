/*
 * Unchecked exception type with no members of its own.
 */
package base;

public class VoteBox$ParseException extends java.lang.RuntimeException{}
