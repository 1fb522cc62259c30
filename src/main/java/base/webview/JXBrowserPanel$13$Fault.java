/*
 * RuntimeException subclass with an empty body and the default constructor.
 */
package base.webview;

public class JXBrowserPanel$13$Fault
		extends
			RuntimeException {
}
