/*
 * Unchecked exception type adding no fields, constructors or methods.
 */
package base.uiComponents;

public class NickFieldComboboxException extends RuntimeException {
}
