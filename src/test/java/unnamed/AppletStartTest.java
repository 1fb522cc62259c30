/*
 * Shows the Start applet in an AppletViewer frame whose code base is localhost port 2711. After
 * the event queue drains, the test checks that the applet is ready and took its host from the code
 * base. It also checks that PORT was split into ports, that the suggestion lost its leading @, and
 * that the login fields are showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import appletviewer.AppletViewer;

/**
 * The applet Start in the applet viewer, with host and port from the code base and PORT.
 */
public class AppletStartTest {

	private Frame frame;

	@After
	public void close() {
		// frame stays null when the test was skipped for lack of a display.
		if (frame != null) frame.dispose();
	}

	@Test
	public void theAppletShowsItsLoginPanel() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("PORT", "2711,2712");
		parameters.put("suggestion", "@Hall");
		Start start = new Start();
		frame = new AppletViewer(new URL("http", "localhost", 2711, "/"), parameters).show(start, 568, 308);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(start.isReady());
		assertEquals("localhost", start.host);
		assertEquals(2712, start.ports[1]);
		assertEquals("Hall", start.group.getText());
		for (Component c : new Component[] { start.nickInputField, start.passwordInputField, start.group, start.enterBtn }) {
			assertTrue(String.valueOf(c), c.isShowing());
		}
	}
}
