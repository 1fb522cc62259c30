/*
 * Unchecked exception without members; callers need not declare or catch it.
 */
package base;

public class JsProxyCallHandler$IOException extends RuntimeException {}
