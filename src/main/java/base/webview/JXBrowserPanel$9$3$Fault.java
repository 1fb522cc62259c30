/*
 * RuntimeException subclass declaring nothing beyond what it inherits.
 */
package base.webview;

public class JXBrowserPanel$9$3$Fault
		extends
			RuntimeException {
}
