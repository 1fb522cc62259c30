/*
 * Unchecked exception without members; getMessage returns null, since no constructor passes one.
 */
package base;

public class ChanCategoryPanelException extends RuntimeException {}
