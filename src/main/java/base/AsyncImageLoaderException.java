/*
 * Unchecked exception; throwing methods need no throws clause, and it carries no message.
 */
package base;

public class AsyncImageLoaderException extends RuntimeException {}
