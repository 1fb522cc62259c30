/*
 * Unchecked exception without members; callers need not declare or catch it.
 */
package base;

public class ResourceLoadingConfig$ArrayOutOfBoundsException extends RuntimeException {}
