/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.frames;

public class FrameControllerException extends RuntimeException {
}
