/*
 * Unchecked exception type adding no fields, constructors or methods.
 */
package base.speedtest;

public class SpeedTestException extends RuntimeException {
}
