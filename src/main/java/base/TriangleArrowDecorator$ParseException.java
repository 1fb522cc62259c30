/*
 * Unchecked exception type; it declares no fields, constructors or methods.
 */
package base;

public class TriangleArrowDecorator$ParseException extends java.lang.RuntimeException{}
