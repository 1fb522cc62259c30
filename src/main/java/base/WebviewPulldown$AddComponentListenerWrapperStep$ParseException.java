/*
 * Unchecked exception type; it declares no fields, constructors or methods.
 */
package base;

public class WebviewPulldown$AddComponentListenerWrapperStep$ParseException extends java.lang.RuntimeException{}
