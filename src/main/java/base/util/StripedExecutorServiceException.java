/*
 * Unchecked exception type adding no fields, constructors or methods.
 */
package base.util;

public class StripedExecutorServiceException extends RuntimeException {
}
