/*
 * Unchecked exception type that declares no fields or methods.
 */
package base.webview;

public class JXBrowserPanel$1$Fault
		extends
			RuntimeException {
}
