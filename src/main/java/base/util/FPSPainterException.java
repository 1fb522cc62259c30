/*
 * Unchecked exception with no own members; FPSPainter methods catch it and fall back.
 */
package base.util;

public class FPSPainterException extends RuntimeException {
}
