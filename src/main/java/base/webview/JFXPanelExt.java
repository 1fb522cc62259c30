/*
 * Embeds a JavaFX WebView in a Swing panel and exposes it through the Webview component
 * interfaces. The constructor posts view creation to the FX thread. Every later engine operation
 * (loading a URL or HTML, running scripts, calling functions, injecting values, draining events)
 * is also posted with Platform.runLater, so it runs after the engine exists, in the order posted.
 * Events from sendEvent wait in a concurrent queue and reach window.Loader.onSendEventReceived
 * only while the Webview reports ready. When a page loaded through loadURL succeeds, the bridge is
 * handed once to window.Loader.initBridge, and the Webview receives the title and a pageLoaded
 * change. Repainting, visibility and focus defer to the Stage and sprite when they are set.
 */
package base.webview;

import ani.Stage;
import ani.WebviewSprite;

import base.GroupChat;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.im.InputMethodRequests;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import unnamed.AppletUtils;
import unnamed.BridgeProvider;
import unnamed.EventProcessor;
import unnamed.PopupCallback;
import unnamed.SceneStyler;
import unnamed.TextUtils;
import unnamed.WebviewComponent;

public class JFXPanelExt extends JFXPanel implements EventProcessor, MouseWheelListener, WebviewComponent, IBrowserPanel {

	private static final long serialVersionUID = -6671623294810515464L;
	/**
	 * Assigned on the FX thread in initView; only code posted to that thread reads it.
	 */
	private WebEngine engine;
	/**
	 * May be null; every use checks it, and the listeners keep the value passed to the
	 * constructor.
	 */
	@Nullable
	public Webview webview;
	private WebviewSprite sprite;
	private Stage stage;
	/**
	 * Only created when bridgeEnabled; handed to the page after a loadURL completes.
	 */
	private Bridge bridge;
	private String urlToLoadInLoader;
	/**
	 * Set by each loadURL task and cleared when the bridge is handed over, so initBridge runs once
	 * per loadURL and not for later loads that did not come through loadURL.
	 */
	private volatile boolean loaderInitialized;
	/**
	 * Filled by sendEvent from any thread and drained on the FX thread; reset empties it.
	 */
	private final ConcurrentLinkedQueue<QueuedEvent> eventQueue;
	private PopupCallback popupHandler;
	/**
	 * Only set by dispose and reported by isDisposed.
	 */
	private boolean disposed;
	private Frame parentFrame;
	private Component repaintComponent;

	public JFXPanelExt(@Nullable final Webview webview, final boolean clearCookies, final boolean bridgeEnabled) {
		super();
		eventQueue = new ConcurrentLinkedQueue<>();

		this.webview = webview;

		if (bridgeEnabled)
			bridge = new Bridge(this, BridgeProvider.forWebview(webview));
		// Replaces the JVM-wide default cookie handler with an empty one; if a security manager
		// forbids this, the exception is ignored and existing cookies stay.
		if (clearCookies)
			try {
				CookieManager.setDefault(new CookieManager());
			} catch (AccessControlException ex) {
			}

		// Wheel events reaching the panel are consumed in mouseWheelMoved.
		addMouseWheelListener(this);
		
		// Turns off drag-and-drop and Swing data transfer on the panel.
		setDropTarget(null);
		setTransferHandler(null);
		setOpaque(false);

		// Set before initView is posted: the FX thread may run it at once, and it reads popupHandler.
		popupHandler = new PopupCallback(this);

		// The WebView must be built on the FX thread; tasks posted later queue behind this one, so
		// engine is set before they read it.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				initView(webview, bridgeEnabled);
			}
		});
	}

	private final void initView(final Webview webview, final boolean initBridge) {
		
		try {
			// ensure a non-null context class loader
			Thread curThread = Thread.currentThread();
			if (curThread.getContextClassLoader() == null)
				curThread.setContextClassLoader(JFXPanelExt.class.getClassLoader());
		} catch (SecurityException ex) {
			// The failure is only printed; view creation continues.
			ex.printStackTrace();
		}
		
		WebView view = new WebView();
		view.setContextMenuEnabled(false);
		// Consuming drag detection stops drags from starting inside the page.
		view.setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				event.consume();
			}
		});

		engine = view.getEngine();
		// Needs engine, so it must follow the assignment above.
		ensureUserAgent();

		engine.getLoadWorker().exceptionProperty().addListener(new ExceptionPropertyListener(webview));

		engine.getLoadWorker().stateProperty().addListener(new LoadStateListener(initBridge, webview));

		engine.setOnAlert(new AlertHandler(webview));

		// popupHandler already exists because the constructor creates it before posting initView.
		engine.setCreatePopupHandler(popupHandler);
		engine.setOnStatusChanged(new StatusHandler());
		engine.setPromptHandler(new PromptHandler());
		engine.setOnError(new EventHandler<WebErrorEvent>() {
			@Override
			public void handle(WebErrorEvent event) {
				System.err.println("ERROR: JFX Webview error: " + event);
			}
		});

		// The null fill leaves the scene without a background, which matches setOpaque(false).
		Scene scene = new Scene(view, null);
		SceneStyler.addFonts(scene);
		setScene(scene);

	}

	private final void ensureUserAgent() {
		// set custom User-Agent on the engine
		try {
			// getUserAgent and setUserAgent are reached by reflection; if either lookup or call
			// fails, the stack trace is printed and the agent is left as it was.
			String curAgent = (String) WebEngine.class.getMethod("getUserAgent").invoke(engine);
			// An agent that already carries the marker is not tagged a second time.
			if (curAgent == null || !curAgent.contains("Examplechat")) {
				String newAgent;
				// The tagged agent is built once and cached in AppletUtils.cachedString, and later
				// engines reuse it. For example, "Mozilla/5.0 (Macintosh; Intel Mac OS X)" becomes
				// "Mozilla/5.0 (Intel Mac OS X) - Examplechat HTML User Interface; " followed by
				// the full version.
				if (AppletUtils.cachedString == null) {
					if (curAgent == null)
						curAgent = "";
					else {
						if (curAgent.contains("Macintosh; "))
							curAgent = curAgent.replace("Macintosh; ", "");
						curAgent += " - ";
					}
					curAgent += "Examplechat HTML User Interface; " + GroupChat.instance.getVersionFull();
					AppletUtils.cachedString = curAgent;
					newAgent = curAgent;

				} else
					newAgent = AppletUtils.cachedString;

				WebEngine.class.getMethod("setUserAgent", String.class).invoke(engine, newAgent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setStage(final Stage stage) {
		this.stage = stage;
	}

	@Override
	public void setSprite(final WebviewSprite sprite) {
		this.sprite = sprite;
	}

	public Stage getStage() {
		return stage;
	}

	public WebviewSprite getSprite() {
		return sprite;
	}

	@Override
	public void repaint(final long tm, final int x, final int y, final int width, final int height) {
		// While drawn through a stage, any dirty region repaints the whole stage instead of this
		// panel.
		if (stage != null)
			stage.repaint();
		else
			super.repaint(tm, x, y, width, height);
	}

	@Override
	public boolean isShowing() {
		// && binds tighter than ||, so the panel counts as showing when its sprite is visible on a
		// stage, or else when Swing says so.
		return stage != null && sprite != null && sprite.isVisible() || super.isShowing();
	}

	@Override
	public boolean hasFocus() {
		return stage != null && sprite != null && stage.isInternalFocus(sprite) || super.hasFocus();
	}

	@Override
	public void processEvent(final AWTEvent e) {
		// The Webview records each event before normal processing.
		if (webview != null)
			webview.registerEvent(e);
		super.processEvent(e);
	}

	/**
	 * Returns null when the string is not a valid URL.
	 */
	private static String toHttpUrl(final String url) {
		try {
			return new URL(url).toExternalForm();
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	@Override
	public void loadURL(final String url) {
		// Marks the Webview not ready, so queued events wait until it reports ready again.
		if (webview != null)
			webview.setReady(false);
		Platform.runLater(new Runnable() {

			@Override
			public String toString() {
				return "Runnable[loadURL: " + (url == null ? null : url.replaceAll("[\n\r\t ]+", " ")) + "]";
			}

			@Override
			public void run() {
				try {
					// Set before the load starts, so LoadStateListener hands the bridge to this
					// page.
					loaderInitialized = true;
					String url1 = null;
					if (url != null) {
						url1 = toHttpUrl(url);
						if (url1 == null)
							url1 = toHttpUrl("http://" + url);
					}
					engine.load(url1);
				} catch (JSException ex) {
					ex.printStackTrace();
					if (ex.getCause() != null) {
						System.err.println("WrappedException:");
						System.err.println(ex.getCause());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void setHTMLContent(String html) {
		Platform.runLater(new Runnable() {

			@Override
			public String toString() {
				return "Runnable[setHTMLContent: " + html.replaceAll("[\n\r\t ]+", " ") + "]";
			}

			@Override
			public void run() {
				try {
					engine.loadContent(html);
				} catch (JSException ex) {
					ex.printStackTrace();
					if (ex.getCause() != null) {
						System.err.println("WrappedException:");
						System.err.println(ex.getCause());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void executeScript(final String script) {
		Platform.runLater(new Runnable() {

			@Override
			public String toString() {
				return "Runnable[executeScript: " + script.replaceAll("[\n\r\t ]+", " ") + "]";
			}

			@Override
			public void run() {
				try {
					engine.executeScript(script);
				} catch (JSException ex) {
					ex.printStackTrace();
					if (ex.getCause() != null) {
						System.err.println("WrappedException:");
						System.err.println(ex.getCause());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void callMethod(final String target, final String functionName, final Object... args) {
		Platform.runLater(new Runnable() {

			@Override
			public String toString() {
				return "Runnable[callFunction: " + functionName.replaceAll("[\n\r\t ]+", " ") + "("
						+ TextUtils.joinObjects(", ", args).replaceAll("[\n\r\t ]+", " ") + ") on "
						+ target.replaceAll("[\n\r\t ]+", " ") + "]";
			}

			@Override
			public void run() {
				callScriptFunction(target, functionName, args);
			}
		});
	}

	/**
	 * Evaluates varName as a script and calls funName on the result. It returns true only when
	 * this does not throw, and returns false when the result is not a JSObject, because the
	 * ClassCastException is caught.
	 */
	private final boolean callScriptFunction(final String varName, final String funName, final Object... args) {
		try {
			((JSObject) engine.executeScript(varName)).call(funName, args);
			return true;
		} catch (JSException ex) {
			ex.printStackTrace();
			if (ex.getCause() != null) {
				System.err.println("WrappedException:");
				System.err.println(ex.getCause());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public void sendEvent(final String name, final String data, final boolean retained) {
		// If the Webview is not ready, the event stays queued until a later check.
		eventQueue.add(new QueuedEvent(name, data, retained));
		checkSendEventsFromQueue();
	}

	@Override
	public void checkSendEventsFromQueue() {
		// Read once, so the posted task keeps the same Webview even if the field changes.
		final Webview current = webview;
		if (current != null && current.isReady()) {
			// When AppletUtils.stopped is set, the caller's stack is captured here and printed if
			// a delivery fails.
			final Exception stack = AppletUtils.stopped ? new Exception("Called by:") : null;

			Platform.runLater(new Runnable() {

				@Override
				public String toString() {
					return "Runnable[checkSendEventsFromQueue:" + eventQueue.size() + "]";
				}

				@Override
				public void run() {
					// The drain stops as soon as the Webview is no longer ready, and the rest
					// waits for the next check. Several posted drains may race for the queue, so
					// poll can return null.
					while (current.isReady() && !eventQueue.isEmpty()) {
						QueuedEvent event = eventQueue.poll();
						if (event == null)
							continue;
						// events that waited too long are dropped
						if (System.currentTimeMillis() - event.timestamp >= 60000L)
							continue;

						// The event is already removed, so a failed call is not retried. Events
						// 60000 ms old or older were skipped just above.
						if (!callScriptFunction("window.Loader", "onSendEventReceived", current.getAppId(), event.name,
								event.data, event.retained) && stack != null)
							stack.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void setUrlToLoadInLoader(final String urlToLoadInLoader) {
		this.urlToLoadInLoader = urlToLoadInLoader;
	}

	@Override
	public String getUrlToLoadInLoader() {
		return urlToLoadInLoader;
	}

	@Override
	public GraphicsConfiguration getGraphicsConfiguration() {
		// Drawn through a stage it has no window of its own, so it takes the stage's screen, or the default one.
		GraphicsConfiguration gc = super.getGraphicsConfiguration();
		if (gc == null && stage != null)
			gc = stage.getGraphicsConfiguration();
		return gc != null ? gc : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	@Override
	public Point getLocationOnScreen() {
		// Returns (0, 0) when not displayable, because the superclass method throws in that state.
		return !isDisplayable() ? new Point() : super.getLocationOnScreen();
	}

	@Override
	public void dispose() {
		disposed = true;
		// Posts an empty load after any pending engine tasks.
		loadURL(null);
		// Clearing the stage makes repaint, isShowing and hasFocus fall back to Swing.
		setStage(null);
		setScene(null);
	}

	// No Propagation
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		e.consume();
	}

	// the superclass implementation may throw; fall back to null
	@Override
	public InputMethodRequests getInputMethodRequests() {
		try {
			return super.getInputMethodRequests();
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public void reset() {
		// Pending events are dropped before the page is emptied.
		eventQueue.clear();
		loadURL(null);
	}

	@Override
	public void repaint() {
		// Repaints go to the component set by setRepaintComponent when one is set.
		if (repaintComponent != null)
			repaintComponent.repaint();
		else
			super.repaint();
	}

	public Component getRepaintComponent() {
		return repaintComponent != null ? repaintComponent : this;
	}

	@Override
	public void setRepaintComponent(Component c) {
		repaintComponent = c;
	}

	@Override
	public Frame getParentWindow() {
		// The frame reported through frameChanged wins; otherwise the Webview's frame is used, or
		// null if there is no Webview.
		return parentFrame != null ? parentFrame
				: webview != null ? webview.getFrame() : null;
	}

	@Override
	public void frameChanged(Frame oldFrame, Frame newFrame) {
		this.parentFrame = newFrame;
	}

	/**
	 * timestamp is set when the event is queued and is used for the 60-second expiry.
	 */
	private static class QueuedEvent {

		private String name;
		private String data;
		private long timestamp;
		private boolean retained;

		public QueuedEvent(final String name, final String data, final boolean retained) {
			this.name = name;
			this.data = data;
			this.timestamp = System.currentTimeMillis();
			this.retained = retained;
		}
	}

	@Override
	public void injectToJavascript(final String name, final Object value) {

		Platform.runLater(new Runnable() {

			@Override
			public String toString() {
				return "Runnable[injectToJavascript:" + name + " = " + value + "]";
			}

			@Override
			public void run() {
				if (AppletUtils.loggingEnabled)
					System.err.println("DEBUG: Injecting object: " + name + " = " + value);
				// Sets name as a member of the page's window object; nothing is set if the result
				// is not a JSObject.
				Object result = engine.executeScript("window");
				if (result instanceof JSObject) {
					JSObject window = (JSObject) result;
					window.setMember(name, value);
				}
			}
		});
	}

	private final class ExceptionPropertyListener implements ChangeListener<Throwable> {
		private final Webview webview;

		private ExceptionPropertyListener(final Webview webview) {
			this.webview = webview;
		}

		@Override
		public void changed(final ObservableValue<? extends Throwable> ov, final Throwable t, final Throwable t1) {
			// Exception changes are reported only while the load worker is FAILED. The pageError
			// value is the old exception if there is one, otherwise the new one.
			if (engine.getLoadWorker().getState() == State.FAILED) {

				System.err.println("Error on: " + engine.getLocation());
				if (t != null)
					t.printStackTrace();
				if (t1 != null)
					t1.printStackTrace();
				
				
				if (webview != null)
					webview.propertySupport.firePropertyChange("pageError", 
							engine.getLocation(), 
							t != null ? t : t1);
			}
		}
	}

	private final class LoadStateListener implements ChangeListener<State> {
		private final boolean initBridge;
		private final Webview webview;

		private LoadStateListener(final boolean initBridge, final Webview webview) {
			this.initBridge = initBridge;
			this.webview = webview;
		}

		@Override
		public void changed(final ObservableValue<? extends State> ov, final State oldState, final State newState) {
			// Loads of about:blank are ignored, so the empty pages loaded by dispose and reset
			// fire nothing.
			if (newState == State.SUCCEEDED && !"about:blank".equals(engine.getLocation())) {
				if (initBridge)
					if (loaderInitialized) {
						loaderInitialized = false;
						Object result = engine.executeScript("window.Loader");
						if (result instanceof JSObject) {
							JSObject loader = (JSObject) result;
							loader.call("initBridge", bridge);
						}
					}

				if (webview != null) {
					// The title is read by script and cast to String.
					webview.setTitle((String) engine.executeScript("document.title"));
					webview.propertySupport.firePropertyChange("pageLoaded", engine.getLocation(), true);
				}
			}
		}
	}

	private final class AlertHandler implements EventHandler<WebEvent<String>> {
		private final Webview webview;

		private AlertHandler(final Webview webview) {
			this.webview = webview;
		}

		@Override
		public void handle(final WebEvent<String> event) {
			// The message dialog is parented to the Webview's frame, or to this panel when there
			// is no Webview.
			JOptionPane.showMessageDialog(webview == null ? JFXPanelExt.this : webview.getFrame(), event.getData(),
					"Dialog", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private final class StatusHandler implements EventHandler<WebEvent<String>> {

		@Override
		public void handle(final WebEvent<String> event) {
			String status = event.getData();
			// A null status or one of three characters or fewer is ignored. The rest go by prefix:
			// DEBUG and INFO to stdout, ERROR and WARN to stderr, and any other status is dropped.
			if (status == null || status.length() <= 3)
				return;
			if (status.startsWith("DEBUG:") || status.startsWith("INFO:"))
				System.out.println(status);
			else if (status.startsWith("ERROR:") || status.startsWith("WARN:"))
				System.err.println(status);
		}
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setPopupPolicy(PopupPolicy policy) {
		// Popup settings are stored in the PopupCallback that the engine uses.
		popupHandler.setPopupPolicy(policy);
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public BrowserType getBrowserType() {
		return BrowserType.JFX;
	}

	@Override
	public void setPopupHandler(IPopupHandler handler) {
		popupHandler.setPopupHandler(handler);
	}

	@Override
	public IPopupHandler getPopupHandler() {
		return popupHandler.getPopupHandler();
	}
	
	@Override
	public boolean isHeavyWeight() {
		return false;
	}

	private final class PromptHandler implements Callback<PromptData, String> {

		@Override
		public String call(final PromptData pd) {
			// Answers every JavaScript prompt with its default value, without showing a dialog.
			return pd.getDefaultValue();
		}
	}
}
