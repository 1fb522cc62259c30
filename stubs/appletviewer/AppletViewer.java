// Stand-in for the browser's Java plug-in, the host of the applet unnamed.Start: it creates the
// applet, gives it a stub and context with the page's parameters (the chat host and port as the
// code base and PORT), puts it in a frame and calls init and start. Closing the frame stops and
// destroys it.
// Start: java -cp <classes and libs> appletviewer.AppletViewer [host [port]] [name=value ...]
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.Start;

public class AppletViewer implements AppletStub, AppletContext {

	private final URL codeBase;
	private final Map<String, String> parameters;
	private Applet applet;

	public AppletViewer(URL codeBase, Map<String, String> parameters) {
		this.codeBase = codeBase;
		this.parameters = parameters;
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 && !args[0].contains("=") ? args[0] : "localhost";
		int port = args.length > 1 && !args[1].contains("=") ? Integer.parseInt(args[1]) : 2710;
		Map<String, String> parameters = new HashMap<>();
		parameters.put("PORT", String.valueOf(port));
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
		new AppletViewer(new URL("http", host, port, "/"), parameters).show(new Start(), 568, 308);
	}

	/** Builds the frame and runs the applet's init and start, as the plug-in does on page load. */
	public Frame show(Applet applet, int width, int height) {
		this.applet = applet;
		applet.setStub(this);
		final Frame frame = new Frame("Applet");
		frame.add("Center", applet);
		frame.setSize(width, height);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				AppletViewer.this.applet.stop();
				AppletViewer.this.applet.destroy();
				frame.dispose();
			}
		});
		applet.init();
		frame.setVisible(true);
		frame.validate();
		applet.start();
		return frame;
	}

	/**
	 * True from show on, before start and after stop too, unlike a browser's plug-in, where an
	 * applet is active only from start until stop.
	 */
	public boolean isActive() {
		return applet != null;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * The resize request is ignored; the frame keeps its size.
	 */
	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return applet;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		try {
			Desktop.getDesktop().browse(url.toURI());
		} catch (Exception e) {
			System.out.println("showDocument " + url + " (" + target + "): " + e);
		}
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyIterator();
	}
}
