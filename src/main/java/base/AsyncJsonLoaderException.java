/*
 * Bare RuntimeException subclass: only the implicit no-argument constructor, so no message or
 * cause.
 */
package base;

public class AsyncJsonLoaderException extends RuntimeException {}
