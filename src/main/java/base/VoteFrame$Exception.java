/*
 * Unchecked exception type extending RuntimeException without adding any members.
 */
package base;

public class VoteFrame$Exception extends java.lang.RuntimeException{}
