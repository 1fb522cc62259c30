/*
 * Embeds a Chromium browser as a panel that a Webview drives, choosing a lightweight or
 * heavyweight browser from the webview's mode. For lightweight browsers it keeps the browser's
 * internal widget in a hidden panel of the webview's frame, forwards AWT mouse, key, focus and
 * component events to that widget, and draws the widget's image while sending repaints to the
 * owning Stage. Page work (loading URLs or HTML, running scripts, calling JavaScript functions,
 * injecting objects) goes onto one daemon thread per panel, so tasks run in submission order away
 * from the caller's thread. A load listener sets pageLoaded and injects the bridge into
 * window.Loader after a non-blank main frame finishes loading; the script helpers drop their work
 * while the page is not loaded or the panel is disposed. Events passed to sendEvent wait in a
 * queue until the webview is ready and then go to window.Loader.onSendEventReceived; events older
 * than one minute are dropped.
 */
package unnamed;

import ani.Stage;
import ani.WebviewSprite;

import base.GroupChat;
import base.webview.Bridge;
import base.webview.IBrowserPanel;
import base.webview.PopupPolicy;
import base.webview.Webview;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.Callback;
import com.teamdev.jxbrowser.chromium.DefaultLoadHandler;
import com.teamdev.jxbrowser.chromium.DownloadHandler;
import com.teamdev.jxbrowser.chromium.DownloadItem;
import com.teamdev.jxbrowser.chromium.InputEventsHandler;
import com.teamdev.jxbrowser.chromium.JSFunction;
import com.teamdev.jxbrowser.chromium.JSObject;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.PopupContainer;
import com.teamdev.jxbrowser.chromium.PopupHandler;
import com.teamdev.jxbrowser.chromium.PopupParams;
import com.teamdev.jxbrowser.chromium.events.ConsoleEvent;
import com.teamdev.jxbrowser.chromium.events.ConsoleListener;
import com.teamdev.jxbrowser.chromium.events.DisposeEvent;
import com.teamdev.jxbrowser.chromium.events.DisposeListener;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.StatusEvent;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleEvent;
import com.teamdev.jxbrowser.chromium.events.TitleListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameSetBoundsMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageUIDGenerator;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;
import com.teamdev.jxbrowser.chromium.swing.internal.LightWeightWidget;
import com.teamdev.jxbrowser.chromium.swing.internal.events.LightWeightWidgetListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.im.InputMethodRequests;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import netscape.javascript.JSException;

/**
 * The panel is its own mouse listener, its own key handler for the browser and the panel object
 * behind the webview interfaces, so events and commands from both sides meet in this one class.
 */
public class JxBrowserPanel extends BrowserView implements EventProcessor, MouseMotionListener, MouseWheelListener, MouseListener, WebviewComponent,
        IBrowserPanel, InputEventsHandler<KeyEvent> {

    /**
     * findOrCreateContainer identifies the hidden holder panel of a frame by this component name
     * alone, so every panel that shares a frame also shares one holder.
     */
    private static final String CONTAINER_NAME = "webviewContainer";

    /**
     * loadURL falls back to this address when there is no usable URL. LoadStateListener ignores
     * finished loads of it, so a blank page never sets pageLoaded or triggers bridge injection.
     */
    private static final String BLANK_URL = "about:blank";

    private static final long serialVersionUID = -5621684446497196518L;

    /**
     * Registry of standalone windows opened by createSizedView, shared by all panels and keyed by
     * id, or by URL when no id is given. While an entry's browser is alive, a second request with
     * the same key focuses that window instead of opening another one.
     */
    private static ConcurrentHashMap<String, BrowserView> viewsByName = new ConcurrentHashMap<>();

    /**
     * Null when the panel was built through the single-argument constructor, so every use below
     * checks for null first.
     */
    @Nullable
    public Webview webview;

    /**
     * Together with stage, this decides whether repaints go to the stage and whether isShowing and
     * hasFocus report the sprite's state in place of the component's own state.
     */
    private WebviewSprite sprite;
    private Stage stage;
    private Bridge bridge;
    /**
     * Only stored and returned here; nothing in this class reads it for loading.
     */
    private String urlToLoadInLoader;
    /**
     * Set on the executor thread by loadURL and cleared by injectBridge on the load-listener
     * thread, hence volatile. It is true only after a non-blank URL has been queued for loading,
     * which limits injection to one per load.
     */
    private volatile boolean bridgePending;
    private Component repaintComponent;
    /**
     * Non-null exactly when the browser is lightweight. Many methods use this null check to choose
     * between the widget path and the plain BrowserView behaviour.
     */
    private LightWeightWidget lightWidget;
    private final boolean clearDataOnDispose;
    private final boolean bridgeEnabled;
    /**
     * sendEvent may be called from any thread, so the queue is concurrent. Events stay here until
     * checkSendEventsFromQueue finds the webview ready.
     */
    private ConcurrentLinkedQueue<QueuedEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * setPopupPolicy casts this to PopupHandlerImpl, so a policy can only be set while the default
     * handler installed by the constructor is in place.
     */
    private IPopupHandler popupHandler;
    /**
     * Set by frameChanged. getParentWindow prefers it over the webview's frame, and Alt+F4
     * disposes it.
     */
    @Nullable
    private Frame parentFrame;
    /**
     * Set only by ShutdownListener once the browser is disposed. Queued tasks read it through
     * checkReadyWithWarning before they touch the page.
     */
    public volatile boolean disposed;
    /**
     * Reset at the start of each loadURL task and on dispose. Set after a non-blank main frame
     * finishes loading, which is the gate that lets scripts, calls and injections run.
     */
    public volatile boolean pageLoaded;
    /**
     * A single thread keeps page operations in the order they were submitted. Its daemon threads
     * don't keep the JVM alive, and ShutdownListener stops the executor once the browser is
     * disposed; tasks submitted after that are rejected.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Runnable newRunnable = new Runnable() {
                @Override
                public void run() {
                    if (AppletUtils.loggingEnabled) System.out.println("Started: " + Thread.currentThread());
                    r.run();
                    if (AppletUtils.loggingEnabled) System.out.println("Ended: " + Thread.currentThread());
                }
            };
            // The identity hash in the thread name ties each worker thread to its panel when
            // threads are logged.
            String threadName = "JX-STE-" + System.identityHashCode(JxBrowserPanel.this);
            Thread t = new Thread(AppletUtils.threadGroup, newRunnable, threadName);
            t.setDaemon(true);
            if (AppletUtils.loggingEnabled) System.out.println("Created: " + t);
            return t;
        }
    });

    /**
     * Static, so scanNativeDlls registers its collector at most once per JVM, whichever panel or
     * path calls it first.
     */
    private static AtomicBoolean cleanupStarted = new AtomicBoolean();

    /**
     * Without a webview the browser is always lightweight, the bridge is off and no webview
     * listeners are attached.
     */
    public JxBrowserPanel(boolean clearDataOnDispose) {
        this(null, clearDataOnDispose, false);
    }

    public JxBrowserPanel(@Nullable Webview webview, boolean clearDataOnDispose, boolean bridgeEnabled) {
        // The browser is taken from BrowserPreloader rather than created here. Its type follows
        // browserTypeFor, so the webview's mode fixes lightweight or heavyweight for the panel's
        // whole lifetime.
        super(BrowserPreloader.acquireBrowser(browserTypeFor(webview), clearDataOnDispose, 5));
        this.webview = webview;
        this.clearDataOnDispose = clearDataOnDispose;
        this.bridgeEnabled = bridgeEnabled;
        if (bridgeEnabled) {
            // The bridge exists only when enabled. injectBridge hands it to the page after each
            // non-blank load.
            bridge = new Bridge(this, BridgeProvider.forWebview(webview));
        }
        addMouseWheelListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
        // Clearing the drop target and transfer handler stops drag-and-drop and clipboard
        // transfers through this view.
        setDropTarget(null);
        setTransferHandler(null);
        setOpaque(false);
        Browser browser = getBrowser();
        // Key events reach handle first, which lets Alt+F4 and the developer-tools shortcuts be
        // caught before the page sees them.
        setKeyEventsHandler(this);
        // Do not navigate away from page using Backspace button.
        browser.setLoadHandler(new NoBackspaceLoadHandler());
        // For a lightweight browser the BrowserView's first child is its LightWeightWidget.
        // Calling frameChanged with the webview's current frame puts the widget into that frame's
        // hidden holder right away instead of waiting for a later frame change.
        if (browser.getType() == com.teamdev.jxbrowser.chromium.BrowserType.LIGHTWEIGHT) {
            lightWidget = (LightWeightWidget) getComponent(0);
            if (webview != null) {
                frameChanged(null, webview.getFrame());
            }
            // The widget renders on its own schedule, so each of its repaints is passed on to the
            // stage, which draws the panel's image.
            lightWidget.addLightWeightWidgetListener(new LightWeightWidgetListener() {
                @Override
                public void onRepaint(Rectangle rect, Dimension bounds) {
                    // Repaint the stage whenever the light widget repaints.
                    if (stage != null) {
                        stage.repaint();
                    }
                }
            });
        }
        // All page popups go through PopupRouter to the current popupHandler instead of being
        // opened by the browser.
        browser.setPopupHandler(new PopupRouter());
        // These two listeners need a webview, so a panel without one keeps the page title to
        // itself and is not disposed along with a webview.
        if (webview != null) {
            // Dispose the webview when the browser is disposed:
            browser.addDisposeListener(new WebviewDisposeListener(webview));
            //
            // Sync title changes from page with webview:
            browser.addTitleListener(new TitleSyncListener(webview));
        }
        //
        // Redirect console log messages from page:
        browser.addConsoleListener(new ConsoleLogger());
        browser.addStatusListener(new StatusLogger());
        //
        // Disallow downloads from page:
        browser.setDownloadHandler(new DownloadHandler() {
            @Override
            public boolean allowDownload(DownloadItem item) {
                return false;
            }
        });
        //
        // Mark as disposed and stop the executor after browser has shut down:
        browser.addDisposeListener(new ShutdownListener());
        //
        // Handle browser page load:
        browser.addLoadListener(new LoadStateListener(webview));
        //
        // Default popup handler:
        popupHandler = new PopupHandlerImpl(this);
    }

    /**
     * Example: a null webview gives LIGHTWEIGHT; OVERLAY or HEADERBAR gives HEAVYWEIGHT only when
     * AppletUtils.heavyweightOverlays is set; TOPBAR and POPUP always give HEAVYWEIGHT; any other
     * mode gives LIGHTWEIGHT.
     */
    private static BrowserType browserTypeFor(Webview webview) {
        if (webview == null) {
            return com.teamdev.jxbrowser.chromium.BrowserType.LIGHTWEIGHT;
        }
        switch (webview.getMode()) {
            case HEADERBAR:
            case OVERLAY:
                if (AppletUtils.heavyweightOverlays) {
                    return com.teamdev.jxbrowser.chromium.BrowserType.HEAVYWEIGHT;
                }
                else return com.teamdev.jxbrowser.chromium.BrowserType.LIGHTWEIGHT;
            case TOPBAR:
            case POPUP:
                return com.teamdev.jxbrowser.chromium.BrowserType.HEAVYWEIGHT;
            default:
                return com.teamdev.jxbrowser.chromium.BrowserType.LIGHTWEIGHT;
        }
    }

    /**
     * Registers with TempFolderCleaner a collector for the native common DLL files found under a
     * given temp location. Example: "/tmp/jx/data" is reduced to its parent "/tmp/jx"; then
     * "/tmp/jx/lib/jxbrowser-common64-a.dll" is collected while "/tmp/jx/lib/other.dll" is not.
     * Only the first call in the JVM registers anything, and later calls with other paths do
     * nothing. Any exception is printed and swallowed.
     */
    public static void scanNativeDlls(String anyTempFile) {
        try {
            // Collect extracted "jxbrowser-common32/64-*.dll" files below the
            // data folder's parent for cleanup.
            if (cleanupStarted.compareAndSet(false, true)) {
                File dir = new File(anyTempFile);
                if (dir.getName().equals("data")) {
                    dir = dir.getParentFile();
                }
                // Canonical paths are compared on both sides, so relative segments or links in
                // either path don't stop a file below the folder from matching.
                final String prefix = dir.getCanonicalPath();
                TempFolderCleaner.INSTANCE.addFileFilter(new TempFolderCleaner.TempFileCollector() {
                    @Override
                    public void collect(File file, Set<File> fileSet) {
                        try {
                            if (file.getCanonicalPath().startsWith(prefix)) {
                                collectFiles(file, fileSet);
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Walks directories recursively and adds only regular files whose names match
                    // the 32-bit or 64-bit common DLL pattern; other files are never added to the
                    // set.
                    private final void collectFiles(File file, Set<File> fileSet) {
                        if (file.isDirectory()) {
                            File[] fileArray = file.listFiles();
                            for (File subFile : fileArray) {
                                collectFiles(subFile, fileSet);
                            }
                        } else if (file.isFile()) {
                            String name = file.getName();
                            if ((name.startsWith("jxbrowser-common32-") && name.endsWith(".dll"))
                                    || (name.startsWith("jxbrowser-common64-") && name.endsWith(".dll"))
                            ) {
                                fileSet.add(file);
                            }
                        }
                    }
                });
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void setSprite(WebviewSprite sprite) {
        this.sprite = sprite;
    }

    public Stage getStage() {
        return stage;
    }

    public WebviewSprite getSprite() {
        return sprite;
    }

    /**
     * The panel's pixels come from the stage drawing the widget image, so a region repaint is
     * widened to a full stage repaint whenever a stage is attached.
     */
    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        if (stage != null) {
            stage.repaint();
        } else {
            super.repaint(tm, x, y, width, height);
        }
    }

    /**
     * While the sprite is visible on a stage, the panel counts as showing even when the component
     * is not in a visible AWT hierarchy.
     */
    @Override
    public boolean isShowing() {
        if (stage != null && sprite != null && sprite.isVisible()) {
            return true;
        }
        return super.isShowing();
    }

    /**
     * Focus inside the stage is tracked per sprite, so the stage's internal focus counts as the
     * panel having focus.
     */
    @Override
    public boolean hasFocus() {
        if (stage != null && sprite != null && stage.isInternalFocus(sprite)) {
            return true;
        }
        return super.hasFocus();
    }

    /**
     * Every event is first recorded with the webview. With a heavyweight browser nothing else
     * happens here and super.processEvent is not called. With a lightweight browser the event's
     * source is changed to the widget: mouse and component events go through normal BrowserView
     * processing, which reaches this panel's mouse listener methods; key and focus events go
     * straight to the widget; any other event ID is only printed. The stage is repainted
     * afterwards so the result shows.
     */
    @Override
    public void processEvent(AWTEvent event) {
        if (webview != null) {
            webview.registerEvent(event);
        }
        if (lightWidget != null) {
            event.setSource(lightWidget);
            if (event instanceof MouseEvent) {
                super.processEvent(event);
            } else {
                switch (event.getID()) {
                    case ComponentEvent.COMPONENT_MOVED:
                    case ComponentEvent.COMPONENT_RESIZED:
                    case ComponentEvent.COMPONENT_SHOWN:
                    case ComponentEvent.COMPONENT_HIDDEN:
                        super.processEvent(event);
                        break;
                    case KeyEvent.KEY_TYPED:
                        lightWidget.forwardKeyTypedEvent((KeyEvent) event);
                        break;
                    case KeyEvent.KEY_PRESSED:
                        lightWidget.forwardKeyPressedEvent((KeyEvent) event);
                        break;
                    case KeyEvent.KEY_RELEASED:
                        lightWidget.forwardKeyReleasedEvent((KeyEvent) event);
                        break;
                    case FocusEvent.FOCUS_GAINED:
                        lightWidget.focus();
                        break;
                    case FocusEvent.FOCUS_LOST:
                        lightWidget.unfocus();
                        break;
                    default:
                        System.out.println("Unhandled webview event: " + event);
                        break;
                }
            }
            if (stage != null) {
                stage.repaint();
            }
        }
    }

    /**
     * The mouse listener methods below all forward the event to the widget under the widget's
     * source. With a heavyweight browser they do nothing, because lightWidget is null.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (lightWidget != null) {
            e.setSource(lightWidget);
            lightWidget.forwardMouseEvent(e);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (lightWidget != null) {
            e.setSource(lightWidget);
            lightWidget.forwardMouseEvent(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (lightWidget != null) {
            e.setSource(lightWidget);
            lightWidget.forwardMouseEvent(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        if (lightWidget != null) {
            e.setSource(lightWidget);
            lightWidget.forwardMouseEvent(e);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (lightWidget != null) {
            e.setSource(lightWidget);
            lightWidget.forwardMouseEvent(e);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (lightWidget != null) {
            e.setSource(lightWidget);
            lightWidget.forwardMouseEvent(e);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (lightWidget != null) {
            e.setSource(lightWidget);
            lightWidget.forwardMouseEvent(e);
        }
    }

    /**
     * The wheel event is consumed even when there is no widget to forward it to.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (lightWidget != null) {
            e.setSource(lightWidget);
            lightWidget.forwardMouseWheelEvent(e);
        }
        // Always consume wheel events
        e.consume();
    }

    /**
     * The widget's latest rendered image is drawn at the panel's origin, with the stage as the
     * image observer.
     */
    @Override
    public void paint(Graphics g) {
        if (lightWidget != null) {
            g.drawImage(lightWidget.getImage(), 0, 0, stage);
        } else {
            super.paint(g);
        }
    }

    private static String toExternalUrl(String url) {
        try {
            return new URL(url).toExternalForm();
        } catch (MalformedURLException ignore) {
            return null;
        }
    }

    /**
     * A message waiting for the webview to become ready. The creation time recorded here is what
     * checkSendEventsFromQueue uses to drop messages older than one minute.
     */
    private static class QueuedEvent {

        private String name;
        private String payload;
        private long timestamp;
        /**
         * Carries the persist argument of sendEvent and is passed unchanged to the page as the
         * last argument.
         */
        private boolean flag;

        public QueuedEvent(String name, String payload, boolean flag) {
            this.name = name;
            this.payload = payload;
            this.timestamp = System.currentTimeMillis();
            this.flag = flag;
        }

        public static long getTimestamp(QueuedEvent event) {
            return event.timestamp;
        }

        public static String getName(QueuedEvent event) {
            return event.name;
        }

        public static String getPayload(QueuedEvent event) {
            return event.payload;
        }

        public static boolean getFlag(QueuedEvent event) {
            return event.flag;
        }
    }

    /** Returns the external form of the given URL, or <code>null</code> if it is malformed. */
    public static String normalizeUrl(String url) {
        return toExternalUrl(url);
    }

    /**
     * Do not navigate away from page using Backspace button.
     */
    private final class NoBackspaceLoadHandler extends DefaultLoadHandler {
        @Override
        public boolean canNavigateOnBackspace() {
            return false;
        }
    }

    @Override
    public void loadURL(final String url) {
        if (webview != null) {
            webview.setReady(false);
        }
        executor.execute(new Runnable() {
            @Override
            public String toString() {
                // Runs of whitespace in the URL are collapsed to single spaces so the task prints
                // on one line.
                return "Runnable[loadURL: " + (url == null ? null : url.replaceAll("[\n\r\t ]+", " ")) + "]";
            }

            @Override
            public void run() {
                try {
                    if (BrowserPanelFactory.debug) {
                        System.out.println("JX loadURL START: " + url + ", time: " + AppletUtils.elapsedWindowMillis());
                    }
                    String normalizedURL = null;
                    if (url != null) {
                        normalizedURL = normalizeUrl(url);
                        if (normalizedURL == null) {
                            // Retry assuming the http protocol
                            normalizedURL = normalizeUrl("http://" + url);
                        }
                    }
                    // Blankness is judged by TextUtils.isBlank. A blank result means the blank
                    // page is loaded, and no bridge is injected for it.
                    if (TextUtils.isBlank(normalizedURL)) {
                        bridgePending = false;
                        normalizedURL = BLANK_URL;
                    } else {
                        bridgePending = true;
                    }
                    // Reset before the load starts, so scripts queued after this point are dropped
                    // until the new page finishes loading.
                    pageLoaded = false;
                    if (BrowserPanelFactory.debug) {
                        System.out.println("JX loadURL CALL: " + url + ", time: " + AppletUtils.elapsedWindowMillis());
                    }
                    getBrowser().loadURL(normalizedURL);
                    if (BrowserPanelFactory.debug) {
                        System.out.println("JX loadURL DONE: " + url + ", time: " + AppletUtils.elapsedWindowMillis());
                    }
                } catch (JSException e) {
                    e.printStackTrace();
                    if (e.getCause() != null) {
                        System.err.println("WrappedException:");
                        System.err.println(e.getCause());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike loadURL, this neither marks the webview not ready nor changes pageLoaded or
     * bridgePending, so an HTML load does not block scripts or request a bridge injection.
     */
    @Override
    public void setHTMLContent(final String html) {
        executor.execute(new Runnable() {
            @Override
            public String toString() {
                return "Runnable[setHTMLContent: " + html.replaceAll("[\n\r\t ]+", " ") + "]";
            }

            @Override
            public void run() {
                try {
                    getBrowser().loadHTML(html);
                } catch (JSException e) {
                    e.printStackTrace();
                    if (e.getCause() != null) {
                        System.err.println("WrappedException:");
                        System.err.println(e.getCause());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The readiness check runs when the task runs, not when it is queued. A script that reaches
     * the front of the queue while the page is still loading or after disposal is dropped with a
     * warning, not retried.
     */
    @Override
    public void executeScript(final String script) {
        executor.execute(new Runnable() {
            @Override
            public String toString() {
                return "Runnable[executeScript: " + script.replaceAll("[\n\r\t ]+", " ") + "]";
            }

            @Override
            public void run() {
                try {
                    if (!checkReadyWithWarning("Browser is disposed while executing script", script)) return;
                    getBrowser().executeJavaScript(script);
                } catch (JSException e) {
                    e.printStackTrace();
                    if (e.getCause() != null) {
                        System.err.println("WrappedException:");
                        System.err.println(e.getCause());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Has no caller trace, so a failure prints only its own stack trace.
     */
    @Override
    public void callMethod(String objectExpr, String functionName, Object... params) {
        callFunction(objectExpr, functionName, null, params);
    }

    /**
     * Evaluates objectExpr as JavaScript, looks up functionName on the result and invokes it with
     * that object as this. Example: "window.Loader" with "onSendEventReceived" calls
     * window.Loader.onSendEventReceived(params...). If the expression does not give an object or
     * the property is not a function, the exception is printed, followed by caller's trace when a
     * caller was given.
     */
    public void callFunction(final String objectExpr, final String functionName, final Exception caller,
                             final Object... params) {
        executor.execute(new Runnable() {
            @Override
            public String toString() {
                return "Runnable[callFunction: " + functionName.replaceAll("[\n\r\t ]+", " ") + "(" + TextUtils.joinObjects(", ", params).replaceAll("[\n\r\t ]+", " ") + ") on " + objectExpr.replaceAll("[\n\r\t ]+", " ") + "]";
            }

            @Override
            public void run() {
                try {
                    if (!checkReadyWithWarning("Browser is disposed while calling method", functionName)) return;
                    final JSValue val = getBrowser().executeJavaScriptAndReturnValue(objectExpr);
                    JSObject object = val.asObject();
                    JSValue property = object.asObject().getProperty(functionName);
                    JSFunction function = property.asFunction();
                    function.invoke(object, params);
                } catch (JSException e) {
                    e.printStackTrace();
                    if (e.getCause() != null) {
                        System.err.println("WrappedException:");
                        System.err.println(e.getCause());
                    }
                    if (caller != null) {
                        System.err.println("Called by:");
                        caller.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (caller != null) {
                        System.err.println("Called by:");
                        caller.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Queues first and then tries to flush, so an event sent while the webview is not ready waits
     * for a later checkSendEventsFromQueue call.
     */
    @Override
    public void sendEvent(String name, String payload, boolean persist) {
        pendingEvents.add(new QueuedEvent(name, payload, persist));
        checkSendEventsFromQueue();
    }

    /**
     * Does nothing without a ready webview, and stops as soon as the webview stops being ready.
     * Example: an event queued at time 0 is sent if flushed at 59,999 ms and silently dropped at
     * 60,000 ms. Each event is removed before callFunction queues it, so if the page is not loaded
     * when that call runs, the event is lost instead of re-queued. A stack trace is captured for
     * diagnostics only while AppletUtils.stopped is set.
     */
    @Override
    public void checkSendEventsFromQueue() {
        Webview w = webview;
        if (w != null && w.isReady()) {
            Exception ex = AppletUtils.stopped ? new Exception("Called by:") : null;
            while (w.isReady() && !pendingEvents.isEmpty()) {
                QueuedEvent event = pendingEvents.poll();
                // Do not send events older than 1 minute
                if (event != null && System.currentTimeMillis() - QueuedEvent.getTimestamp(event) < 60000) {
                    callFunction("window.Loader", "onSendEventReceived", ex,
                                 w.getAppId(), QueuedEvent.getName(event),
                                 QueuedEvent.getPayload(event), QueuedEvent.getFlag(event));
                }
            }
        }
    }

    @Override
    public void setUrlToLoadInLoader(String urlToLoadInLoader) {
        this.urlToLoadInLoader = urlToLoadInLoader;
    }

    @Override
    public String getUrlToLoadInLoader() {
        return urlToLoadInLoader;
    }

    /**
     * AWT can only report screen coordinates for a component that is on screen, so a panel that is
     * not displayable reports (0,0).
     */
    @Override
    public Point getLocationOnScreen() {
        if (!isDisplayable()) return new Point();
        return super.getLocationOnScreen();
    }

    /**
     * Detaching the stage first sends later repaints to the component itself. The widget is taken
     * out of its frame's holder panel without creating one, and the frame is revalidated.
     * Disposing the browser fires the dispose listeners, which dispose the webview and stop the
     * executor. Only after that is the profile data folder marked for deletion on exit, when
     * clearDataOnDispose is set.
     */
    @Override
    public void dispose() {
        setStage(null);
        if (lightWidget != null && webview != null) {
            Frame frame = webview.getFrame();
            if (frame != null) {
                JPanel container = findOrCreateContainer(frame, false);
                if (container != null) {
                    container.remove(lightWidget);
                    GroupChat.reValidate(frame);
                }
            }
        }
        // Make sure to dispose the Browser
        getBrowser().dispose();
        if (clearDataOnDispose) {
            try {
                File dataDir = new File(getBrowser().getContext().getDataDir());
                System.out.println("forceDeleteOnExit dataDir: " + dataDir);
                FileUtil.forceDeleteOnExit(dataDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception from the BrowserView implementation is swallowed and reported as having no
     * input method support.
     */
    @Override
    public InputMethodRequests getInputMethodRequests() {
        try {
            return super.getInputMethodRequests();
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Drops all waiting events and loads the blank page, which also clears pageLoaded and
     * bridgePending on the executor thread.
     */
    @Override
    public void reset() {
        pendingEvents.clear();
        loadURL(null);
    }

    /**
     * This no-argument form goes to repaintComponent, while the region form above goes to the
     * stage; the two paths are configured separately.
     */
    @Override
    public void repaint() {
        if (repaintComponent != null) {
            repaintComponent.repaint();
        } else {
            super.repaint();
        }
    }

    public Component getRepaintTarget() {
        return (repaintComponent != null ? repaintComponent : this);
    }

    @Override
    public void setRepaintComponent(Component repaintComponent) {
        this.repaintComponent = repaintComponent;
    }

    /**
     * Prefers the frame last passed to frameChanged, then the webview's current frame, and
     * otherwise returns null.
     */
    @Override
    public Frame getParentWindow() {
        return parentFrame != null ? parentFrame : webview != null ? webview.getFrame() : null;
    }

    public static BrowserView createView(String filename, String id, boolean internal) {
        return createSizedView(filename, id, internal, 800, 600);
    }

    /**
     * Returns null when a live window with the same key already exists and has been focused, so
     * callers must handle a null view. A registry entry whose browser is disposed is removed and
     * replaced. The callback builds and shows the frame, wires up title and disposal, and starts
     * loading url. Browser.invokeAndWaitFinishLoadingMainFrame waits for the main frame to finish
     * loading, with 30 as its limit.
     */
    public static BrowserView createSizedView(final String url, String id, boolean internal, final int width,
                                              final int height) {
        if (id == null) id = url;
        BrowserView v = viewsByName.get(id);
        if (v != null) {
            if (!v.getBrowser().isDisposed()) {
                AppletUtils.focusFrame(v);
                return null;
            } else {
                viewsByName.remove(id, v);
            }
        }
        final CountDownLatch loadLatch = new CountDownLatch(1);
        final BrowserView view = new BrowserView();
        final Browser browser = view.getBrowser();
        viewsByName.put(id, view);
        Browser.invokeAndWaitFinishLoadingMainFrame(browser, new Callback<Browser>() {
            public void invoke(final Browser target) {
                // This text is the window title only until the page's first title change replaces
                // it.
                final GroupChatFrame frame = new GroupChatFrame("Lade ...");
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.add(view, BorderLayout.CENTER);
                frame.setLocationByPlatform(true);
                frame.setSize(width, height);
                frame.setVisible(true);
                // Closing the window disposes the browser; its dispose listener then removes the
                // registry entry and disposes the frame.
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        target.dispose();
                    }
                });
                view.getBrowser().addTitleListener(new TitleListener() {
                    public void onTitleChange(TitleEvent event) {
                        AppletUtils.runNowOrLater(new Runnable() {
                            @Override
                            public void run() {
                                frame.setTitle(event.getTitle());
                            }
                        });
                    }
                });
                view.getBrowser().addDisposeListener(new DisposeListener<Browser>() {
                    public void onDisposed(DisposeEvent<Browser> event) {
                        // Removal is by value because id is reassigned above, is not effectively
                        // final and cannot be captured here.
                        viewsByName.values().remove(view);
                        AppletUtils.runNowOrLater(new Runnable() {
                            @Override
                            public void run() {
                                frame.setVisible(false);
                                frame.dispose();
                            }
                        });
                    }
                });

                if (internal) {
                    target.addLoadListener(new LoadListener() {
                        @Override
                        public void onStartLoadingFrame(StartLoadingEvent event) {
                        }

                        @Override
                        public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {
                        }

                        @Override
                        public void onFinishLoadingFrame(FinishLoadingEvent event) {
                            loadLatch.countDown();
                        }

                        @Override
                        public void onFailLoadingFrame(FailLoadingEvent event) {
                        }

                        @Override
                        public void onDocumentLoadedInMainFrame(LoadEvent event) {
                        }

                        @Override
                        public void onDocumentLoadedInFrame(FrameLoadEvent event) {
                        }
                    });
                } else {
                    loadLatch.countDown();
                }
                target.loadURL(url);
            }
        }, 30);
        return view;
    }

    /**
     * The new frame is recorded even when nothing has to move. The move itself runs through
     * AppletUtils.runNowOrLater: the widget leaves the old frame's holder, which is never created
     * for this, and joins the new frame's holder, which is created if missing. Without a widget,
     * nothing is moved.
     */
    @Override
    public void frameChanged(final Frame oldFrame, final Frame newFrame) {
        parentFrame = newFrame;
        if (lightWidget == null && newFrame == null) {
            return;
        }
        AppletUtils.runNowOrLater(new Runnable() {
            @Override
            public void run() {
                // Move the light widget from the old frame's container
                // into the new frame's container.
                if (lightWidget != null) {
                    if (oldFrame != null) {
                        JPanel container = findOrCreateContainer(oldFrame, false);
                        if (container != null) {
                            container.remove(lightWidget);
                        }
                    }
                    if (newFrame != null) {
                        JPanel container = findOrCreateContainer(newFrame, true);
                        if (container != null) {
                            container.add(lightWidget);
                        }
                    }
                }
            }
        });
    }

    /**
     * Searches only the frame's direct children for a JPanel with the holder name. When one is
     * missing and create is set, it adds a 100×100 panel placed 100,000 pixels above the frame.
     * That keeps the widget inside the frame's component hierarchy without any of it showing; the
     * visible pixels come from paint. Returns null when nothing is found and create is false.
     */
    @Nullable
    private final JPanel findOrCreateContainer(Frame frame, boolean create) {
        JPanel container = null;
        for (Component el : frame.getComponents()) {
            if ((el instanceof JPanel) && (CONTAINER_NAME.equals(el.getName()))) {
                container = (JPanel) el;
                break;
            }
        }
        if (container == null && create) {
            container = new JPanel();
            container.setName(CONTAINER_NAME);
            container.setLocation(0, -100000);
            container.setSize(100, 100);
            frame.add(container);
        }
        return container;
    }

    /**
     * With a lightweight browser the widget holds the cursor the page asked for, so that cursor is
     * reported for the panel.
     */
    @Override
    public Cursor getCursor() {
        return lightWidget != null ? lightWidget.getCursor() : super.getCursor();
    }

    /**
     * Sets window[name] to the given Java object on the executor. Like executeScript, the task is
     * dropped with a warning if the page has not finished loading or the panel is disposed, and
     * nothing is set when window does not evaluate to an object.
     */
    @Override
    public void injectToJavascript(final String name, final Object object) {
        executor.execute(new Runnable() {
            @Override
            public String toString() {
                return "Runnable[injectToJavascript: " + name + " = " + object + "]";
            }

            @Override
            public void run() {
                try {
                    if (!checkReadyWithWarning("Browser is disposed while injecting object", name)) return;
                    final JSValue val = getBrowser().executeJavaScriptAndReturnValue("window");
                    if (val.isObject()) {
                        if (AppletUtils.loggingEnabled) System.err.println("DEBUG: Injecting object: " + name + " = " + object);
                        val.asObject().setProperty(name, object);
                    }
                } catch (JSException e) {
                    e.printStackTrace();
                    if (e.getCause() != null) {
                        System.err.println("WrappedException:");
                        System.err.println(e.getCause());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callers that place the panel in a layout get the widget itself for a lightweight browser and
     * this view otherwise.
     */
    @Override
    public JComponent getComponent() {
        return lightWidget != null ? (JComponent) lightWidget : this;
    }

    @Override
    public void setPopupPolicy(PopupPolicy popupPolicy) {
        ((PopupHandlerImpl) popupHandler).setPolicy(popupPolicy);
    }

    @Override
    public void setPopupHandler(IPopupHandler popupHandler) {
        this.popupHandler = popupHandler;
    }

    @Override
    public IPopupHandler getPopupHandler() {
        return popupHandler;
    }

    @Override
    public boolean isDisposed() {
        return getBrowser().isDisposed();
    }

    /**
     * Runs on the load-listener thread after a non-blank main frame finishes, and only when the
     * bridge is enabled and a load requested it. The flag is cleared first, so a later finish
     * event for the same load cannot inject twice; a page without window.Loader gets no retry
     * until the next loadURL. The assignment expression returns the new empty object, which then
     * carries the bridge into initBridge. The finally block removes the temporary holder even when
     * initBridge throws.
     */
    private final void injectBridge() {
        if (bridgeEnabled && bridgePending) {
            final Browser browser = getBrowser();
            // Inject only once per page load
            bridgePending = false;
            // The browser content has loaded again, check if we need to
            // inject an object into the JavaScript-world:
            final JSValue loader = browser.executeJavaScriptAndReturnValue("window.Loader");
            if (loader.isObject()) {
                // Add a temporary JavaScript object "Loader.safe" to pass
                // the bridge to the Loader:
                final JSValue loaderSafe = browser.executeJavaScriptAndReturnValue("window.Loader.safe = {}");
                if (loaderSafe.isObject()) {
                    // Add a Bridge reference within Loader.safe:
                    loaderSafe.asObject().setProperty("bridge", bridge);
                    try {
                        // Finally call initBridge with the bridge object
                        browser.executeJavaScript("window.Loader.initBridge(window.Loader.safe.bridge)");
                    } finally {
                        // Always cleanup temporary code from Loader
                        browser.executeJavaScript("delete window.Loader.safe");
                    }
                } else if (AppletUtils.loggingEnabled) {
                    System.err.println("DEBUG: Injecting bridge FAILED: failed to init safe");
                }
            } else if (AppletUtils.loggingEnabled) {
                System.err.println("DEBUG: Injecting bridge FAILED: no loader detected");
            }
        }
    }

    @Override
    public base.webview.BrowserType getBrowserType() {
        return base.webview.BrowserType.JX;
    }

    /**
     * Page title changes are applied to the webview through AppletUtils.runNowOrLater, not on the
     * browser's listener thread.
     */
    private final class TitleSyncListener implements TitleListener {

        private final Webview webview;

        private TitleSyncListener(Webview webview) {
            this.webview = webview;
        }

        @Override
        public void onTitleChange(TitleEvent event) {
            AppletUtils.runNowOrLater(new Runnable() {

                @Override
                public void run() {
                    webview.setTitle(event.getTitle());
                }
            });
        }
    }

    /**
     * DEBUG, ERROR and WARNING go to stderr and other levels to stdout; ERROR and WARNING also
     * print the page URL and the source location. A message identical to the previous one prints
     * as "-same-". Example: the same error twice in a row prints the full text, then "-same-"; any
     * different message in between resets this.
     */
    private final class ConsoleLogger implements ConsoleListener {

        private String lastMessage = "";

        @Override
        public void onMessage(ConsoleEvent event) {
            ConsoleEvent.Level level = event.getLevel();
            String message = event.getMessage();
            final PrintStream out = (level == ConsoleEvent.Level.DEBUG || level == ConsoleEvent.Level.ERROR || level == ConsoleEvent.Level.WARNING) ? System.err
                    : System.out;
            final StringBuilder sb = new StringBuilder();
            sb.append(level + ": " + message);
            if ((level == ConsoleEvent.Level.ERROR) || (level == ConsoleEvent.Level.WARNING)) {
                sb.append("\n > PAGE  : " + event.getBrowser().getURL());
                sb.append("\n > SOURCE: " + event.getSource() + ":" + event.getLineNumber());
            }
            final String str = sb.toString();
            if (str.equals(lastMessage)) {
                out.println("-same-");
            } else {
                out.println(str);
            }
            lastMessage = str;
        }
    }

    /**
     * Passes on only status texts longer than three characters with a known prefix. Example:
     * "INFO: ready" goes to stdout, "WARN: slow" goes to stderr, and "Loading" is ignored.
     */
    private final class StatusLogger implements StatusListener {

        @Override
        public void onStatusChange(StatusEvent event) {
            String str = event.getText();
            if (str != null && str.length() > 3) {
                if (str.startsWith("DEBUG:")
                        || str.startsWith("INFO:")) {
                    System.out.println(str);
                } else if (str.startsWith("ERROR:")
                                || str.startsWith("WARN:")) {
                    System.err.println(str);
                }
            }
        }
    }

    private final class WebviewDisposeListener implements DisposeListener<Browser> {

        private final Webview webview;

        private WebviewDisposeListener(Webview webview) {
            this.webview = webview;
        }

        @Override
        public void onDisposed(DisposeEvent<Browser> event) {
            webview.dispose();
        }
    }

    /**
     * shutdownNow interrupts a running task and discards waiting ones, so page work queued before
     * disposal never runs.
     */
    private final class ShutdownListener implements DisposeListener<Browser> {

        @Override
        public void onDisposed(DisposeEvent<Browser> event) {
            disposed = true;
            pageLoaded = false;
            try {
                executor.shutdownNow();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private final class LoadStateListener implements LoadListener {

        private final Webview webview;

        private LoadStateListener(Webview webview) {
            this.webview = webview;
        }

        @Override
        public void onStartLoadingFrame(StartLoadingEvent event) {
            if (BrowserPanelFactory.debug) {
                System.out.println("DEBUG: onStartLoadingFrame: " + event + ", time: " + AppletUtils.elapsedWindowMillis());
            }
        }

        @Override
        public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {
            if (BrowserPanelFactory.debug) {
                System.out.println("DEBUG: onProvisionalLoadingFrame: " + event + ", time: " + AppletUtils.elapsedWindowMillis());
            }
        }

        /**
         * Does nothing for a disposed browser, for subframes or for the blank page. The bridge is
         * injected before pageLoaded is set, so any executor task that sees the page as loaded
         * runs after the injection attempt.
         */
        @Override
        public void onFinishLoadingFrame(FinishLoadingEvent event) {
            if (BrowserPanelFactory.debug) {
                System.out.println("DEBUG: onFinishLoadingFrame: " + event + ", time: " + AppletUtils.elapsedWindowMillis() + "\n > ValidatedURL: " + event.getValidatedURL());
            }
            Browser browser = getBrowser();
            if (browser.isDisposed()) {
                if (BrowserPanelFactory.debug) {
                    System.out.println("DEBUG: onFinishLoadingFrame: BROWSER is DISPOSED");
                }
                return;
            }
            if (!BLANK_URL.equals(event.getValidatedURL()) && event.isMainFrame()) {
                injectBridge();
                pageLoaded = true;
                if (webview != null) {
                    // Force Document Title:
                    webview.setTitle(browser.executeJavaScriptAndReturnValue("document.title").getStringValue());
                    // Fire the pageLoaded property change:
                    webview.propertySupport.firePropertyChange("pageLoaded", browser.getURL(), true);
                }
            }
        }

        @Override
        public void onFailLoadingFrame(FailLoadingEvent event) {
            if (BrowserPanelFactory.debug) {
                System.out.println("onFailLoadingFrame: " + event + ", time: " + AppletUtils.elapsedWindowMillis());
            }
        }

        @Override
        public void onDocumentLoadedInMainFrame(LoadEvent event) {
            if (BrowserPanelFactory.debug) {
                System.out.println("onDocumentLoadedInMainFrame: " + event + ", time: " + AppletUtils.elapsedWindowMillis());
            }
        }

        @Override
        public void onDocumentLoadedInFrame(FrameLoadEvent event) {
            if (BrowserPanelFactory.debug) {
                System.out.println("onDocumentLoadedInFrame: " + event + ", time: " + AppletUtils.elapsedWindowMillis());
            }
        }
    }

    /**
     * Returns false when the panel is disposed or the page has not finished loading. The warning
     * names the action only when AppletUtils.loggingEnabled is set and is otherwise a short line.
     */
    private final boolean checkReadyWithWarning(String message, String action) {
        if (disposed) {
            if (AppletUtils.loggingEnabled) {
                System.out.println("WARN (DEBUG): " + message + ": " + action);
            } else {
                System.out.println("WARN: " + message + ".");
            }
            return false;
        }
        if (!pageLoaded) {
            if (AppletUtils.loggingEnabled) {
                System.out.println("WARN (DEBUG): " + message + ": " + action);
            } else {
                System.out.println("WARN: " + message + ".");
            }
            return false;
        }
        return true;
    }

    /**
     * The handler runs on the general executor, not on the browser's callback thread, and
     * popupHandler is read when that task runs, so a handler swapped in before then is the one
     * used. Returning null gives the browser no container, so it opens no window itself.
     */
    private final class PopupRouter implements PopupHandler {
        @Override
        public PopupContainer handlePopup(final PopupParams params) {
            AppletUtils.runOnGeneralExecutor(new Runnable() {
                @Override
                public void run() {
                    popupHandler.handle(params.getTargetName(), params.getURL());
                }
            });
            return null;
        }
    }

    /**
     * Only KEY_PRESSED is considered. Alt+F4 with no Ctrl or Shift disposes parentFrame and
     * reports the key as handled; without a parent frame it falls through. F12 with no modifiers,
     * or Ctrl+Shift+I, opens the developer tools when logging is on or the page URL contains
     * "&testSystem=true&". Example: "…?a=1&testSystem=true&b=2" qualifies, while
     * "…?testSystem=true" does not, because both ampersands are required.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getID() != KeyEvent.KEY_PRESSED) return false;
        if (event.getKeyCode() == KeyEvent.VK_F4 && event.isAltDown() && !event.isControlDown() && !event.isShiftDown()) {
            if (parentFrame != null) {
                AppletUtils.runNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        // parentFrame is checked again because frameChanged may have replaced or
                        // cleared it before this task runs.
                        if (parentFrame != null) {
                            parentFrame.dispose();
                        }
                    }
                });
                return true;
            }
        }
        boolean testSystemPage = AppletUtils.loggingEnabled;
        if (!testSystemPage) {
            String url = getBrowser().getURL();
            testSystemPage = (url != null) && (url.contains("&testSystem=true&"));
        }
        if (testSystemPage && ((event.getKeyCode() == KeyEvent.VK_F12 && !event.isAltDown() && !event.isControlDown() && !event.isShiftDown())
                || (event.getKeyCode() == KeyEvent.VK_I && !event.isAltDown() && event.isControlDown() && event.isShiftDown()))) {
            final Browser browser = getBrowser();
            final String remoteUrl = browser.getRemoteDebuggingURL();
            if (remoteUrl != null) {
                // Create the remote debugging view later on the general
                // executor instead of on the current event dispatch thread.
                AppletUtils.runOnGeneralExecutor(new Runnable() {
                    @Override
                    public void run() {
                        // With a null id, the remote debugging URL is the registry key, so a
                        // second press while the tools window is open only focuses it; createView
                        // then returns null and no second dispose listener is added.
                        final BrowserView remoteView = JxBrowserPanel.createView(remoteUrl, null, false);
                        if (remoteView != null) {
                            // The tools window is closed when the inspected page's browser is
                            // disposed.
                            browser.addDisposeListener(new DisposeListener<Browser>() {
                                @Override
                                public void onDisposed(DisposeEvent<Browser> event) {
                                    remoteView.getBrowser().dispose();
                                }
                            });
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isHeavyWeight() {
        return getBrowser().getType() == com.teamdev.jxbrowser.chromium.BrowserType.HEAVYWEIGHT;
    }

    /**
     * Both size setters and setLocation go through setBounds, so the native browser learns of
     * every geometry change.
     */
    @Override
    public void setSize(Dimension d) {
        setSize(d.width, d.height);
    }

    @Override
    public void setSize(int width, int height) {
        setBounds(getX(), getY(), width, height);
    }

    @Override
    public void setLocation(int x, int y) {
        setBounds(x, y, getWidth(), getHeight());
    }

    /**
     * Heavyweight browsers get their native bounds through the browser's internal
     * channel; lightweight browsers only get their size set.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        // The component bounds always change; the browser is told only while it is alive. A
        // heavyweight browser gets the full bounds as a FrameSetBoundsMessage over the channel,
        // which is reached through a getChannel method found with getDeclaredMethod and made
        // accessible. A lightweight browser only gets its size, since its position comes from
        // where the stage draws it. Failures are printed only while AppletUtils.stopped is set.
        super.setBounds(x, y, width, height);
        final Browser browser = getBrowser();
        if (browser.isDisposed()) return;
        try {
            if (isHeavyWeight()) {
                Method getChannel = browser.getClass().getDeclaredMethod("getChannel");
                getChannel.setAccessible(true);
                Channel channel = (Channel) getChannel.invoke(browser);
                channel.send(new FrameSetBoundsMessage(MessageUIDGenerator.generate(), x, y, width, height));
            } else {
                browser.setSize(width, height);
            }
        } catch (Exception ex) {
            if (AppletUtils.stopped) ex.printStackTrace();
        }
    }

    /**
     * Entry point for the browser's key handling; the result of handleKeyEvent is returned
     * unchanged.
     */
    @Override
    public boolean handle(KeyEvent event) {
        return handleKeyEvent(event);
    }
}
