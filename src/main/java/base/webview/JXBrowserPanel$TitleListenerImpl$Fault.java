/*
 * RuntimeException subclass declaring nothing beyond what it inherits.
 */
package base.webview;

public class JXBrowserPanel$TitleListenerImpl$Fault
		extends
			RuntimeException {
}
