/*
 * RuntimeException subclass with an empty body and the default constructor.
 */
package base.webview;

public class JXBrowserPreloader$InstancePreloader$Fault
		extends
			RuntimeException {
}
