/*
 * Empty RuntimeException subclass; its only constructor is the default one, taking no arguments.
 */
package base;

public class ChallengeResponseCommandInterceptorException extends RuntimeException {}
