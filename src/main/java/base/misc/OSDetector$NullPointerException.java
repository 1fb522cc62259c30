/*
 * Defines a RuntimeException subclass with no fields, methods or declared constructors.
 */
package base.misc;

public class OSDetector$NullPointerException extends RuntimeException
{
}
