/*
 * Unchecked exception type that declares no fields or methods.
 */
package base.webview;

public class JXBrowserPreloader$Fault
		extends
			RuntimeException {
}
