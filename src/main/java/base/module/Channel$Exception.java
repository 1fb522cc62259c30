/*
 * Defines a RuntimeException subclass with no fields, methods or declared constructors.
 */
package base.module;

public class Channel$Exception extends RuntimeException
{
}
