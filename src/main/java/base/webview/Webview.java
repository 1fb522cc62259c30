/*
 * Wraps a browser panel made by BrowserPanelFactory and binds it to a GroupChat server, a channel
 * name and an app id. Callers load pages, either directly or through a loader page, and push HTML,
 * scripts, method calls and events into the panel. Other calls send WEBVIEW protocol messages to
 * the server. Changes to title, frame icons, resizability, size and disposal are published through
 * propertySupport. The webview registers itself as a WindowListener on its host Frame and disposes
 * itself when that window closes. Disposal unregisters it from the server's webview manager and
 * reports its session as closed.
 */
package base.webview;

import ani.AlignmentPoint;
import ani.Stage;
import ani.WebviewSprite;

import base.GroupChat;
import base.GroupFrameStage;
import base.module.Protocol;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeSupport;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;
import javax.swing.JComponent;
import javax.swing.border.Border;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import unnamed.AppletUtils;
import unnamed.BrowserPanelFactory;

/**
 * Wraps a IBrowserPanel and basic Webview information (ID, channel name and owner)
 */
public class Webview implements WindowListener {
    /**
     * Publishes the property names "title", "frameIcons", "resizeable", "size" and "disposed";
     * PropertyChangeSupport only notifies when the old and new values differ.
     */
    public final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
    @Nonnull
    private final IBrowserPanel browser;
    private final String appId, channelName;
    private final GroupChat server;
    /**
     * Volatile because it is read from runnables on other threads as well as from the calling
     * thread.
     */
    private volatile Frame frame;

    private volatile String pageData;
    /**
     * The icon paths are cloned, so each instance starts with its own array rather than sharing
     * AppletUtils.frameIconPaths.
     */
    private volatile String title = "Chatplace", frameIcons[] = AppletUtils.frameIconPaths.clone();

    private volatile boolean disposed, resizable;

    @Nonnull
    private volatile WebviewMode mode;
    private volatile AlignmentPoint alignmentPoint;

    /**
     * Set by setReady; reset() clears it before resetting the browser.
     */
    private volatile boolean ready = false;

    /**
     * Bounded history of recent AWT events, trimmed to 20 by registerEvent.
     */
    private Queue<AWTEvent> currentEvents = new ConcurrentLinkedQueue<>();
    private String url;
    /**
     * Zero means no session is known; dispose reports a "closed" event only when this is positive.
     */
    private int sessionId;

    public Webview(String appId, String channelName, GroupChat server, @Nonnull WebviewMode mode, Dimension preferredSize, boolean autologCallMethodCalls) {
        this(appId, channelName, server, mode, preferredSize, autologCallMethodCalls, false, null);
    }

    public Webview(String appId, String channelName, GroupChat server, @Nonnull WebviewMode mode, Dimension preferredSize, boolean autologCallMethodCalls, boolean isOffscreenRenderingSupported) {
        this(appId, channelName, server, mode, preferredSize, autologCallMethodCalls, isOffscreenRenderingSupported, null);
    }

    /**
     * The first two constructors delegate here, passing false for offscreen rendering and null for
     * the browser type.
     */
    public Webview(String appId, String channelName, GroupChat server, @Nonnull WebviewMode mode, Dimension preferredSize, boolean autologCallMethodCalls, boolean isOffscreenRenderingSupported, BrowserType type) {
        this.appId = appId;
        this.channelName = channelName;
        this.server = server;
        this.mode = mode;

        // The panel must exist before setSize runs, because setSize reads the current size from
        // the browser.
        this.browser = BrowserPanelFactory.createPanel(this, autologCallMethodCalls, isOffscreenRenderingSupported, type);
        setSize(preferredSize);
    }

    @Nonnull
    public IBrowserPanel getBrowser() {
        return browser;
    }

    @Nonnull
    public JComponent getComponent() {
        try {
            return browser.getComponent();
        } catch (Webview$NullPointerException n) {
            return null;
        }
    }

    public void setSprite(WebviewSprite sprite) {
        try {
            this.browser.setSprite(sprite);
        } catch (Webview$NullPointerException n) {
        }
    }

    public void setStage(Stage stage) {
        this.browser.setStage(stage);

        if (stage != null && getFrame() == null) {
            setFrame(AppletUtils.findFrame(stage));
        }
    }

    public void loadUrlWithLoader(String loader, String url) {
        // Stores the URL as given, before any code-base prefix is added.
        this.url = url;
        String codeBase = getCodeBaseUrl();

        if (loader.startsWith("/")) {
            loader = codeBase + loader;
        }

        if (url.startsWith("/")) {
            url = codeBase + url;
        }

        if (AppletUtils.loggingEnabled) {
            System.out.println("LOADER: " + loader);
            System.out.println("CONTENT: " + url);
        }

        if (BrowserPanelFactory.debug) {
            System.out.println("loadUrlWithLoader START: " + url + ", time: " + AppletUtils.elapsedWindowMillis());
        }

        // The content URL is handed to the panel before the loader page starts loading.
        this.browser.setUrlToLoadInLoader(url);
        this.browser.loadURL(loader);

        if (BrowserPanelFactory.debug) {
            System.out.println("loadUrlWithLoader DONE: " + url + ", time: " + AppletUtils.elapsedWindowMillis());
        }
    }

    /**
     * Loads the URL directly; passing null to setUrlToLoadInLoader clears any content URL left by
     * an earlier loadUrlWithLoader.
     */
    public void loadURL(String url) {
        this.url = url;

        if (url.startsWith("/")) {
            url = getCodeBaseUrl() + url;
        }

        this.browser.setUrlToLoadInLoader(null);
        this.browser.loadURL(url);

        if (AppletUtils.loggingEnabled) {
            System.out.println("CONTENT: " + url);
        }
    }

    private final String getCodeBaseUrl() {
        try {
            String codeBaseUrl, lastCodeBaseUrl = server.getCodeBaseString();
            codeBaseUrl = lastCodeBaseUrl;

            while (codeBaseUrl.endsWith("/")) {
                codeBaseUrl = codeBaseUrl.substring(0, codeBaseUrl.length() - 1);
            }

            return codeBaseUrl;
        } catch (Webview$NullPointerException n) {
            return null;
        }
    }

    public void setHTMLContent(String html) {
        try {
            this.browser.setHTMLContent(html);
        } catch (Webview$NullPointerException n) {
        }
    }

    public void executeScript(String js) {
        try {
            this.browser.executeScript(js);
        } catch (Webview$NullPointerException n) {
        }
    }

    public void callMethod(String target, String functionName, Object... arguments) {
        try {
            this.browser.callMethod(target, functionName, arguments);
        } catch (Webview$NullPointerException n) {
        }
    }

    /**
     * Passes false as the third argument to the panel's sendEvent; sendSystemEvent passes true.
     */
    public void sendEvent(String name, String value) {
        try {
            this.browser.sendEvent(name, value, false);
        } catch (Webview$NullPointerException n) {
        }
    }

    public void sendSystemEvent(String name, String value) {
        try {
            this.browser.sendEvent(name, value, true);
        } catch (Webview$NullPointerException n) {
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getChannelName() {
        return channelName;
    }

    public GroupChat getServer() {
        return server;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Listeners are notified only when the new title differs from the old one.
     */
    public void setTitle(String title) {
        try {
            String oldTitle = this.title;
            this.title = title;
            propertySupport.firePropertyChange("title", oldTitle, title);
        } catch (Webview$NullPointerException n) {
        }
    }

    public String[] getFrameIcons() {
        return frameIcons;
    }

    /**
     * Arrays compare by identity here, so setting a different array instance notifies listeners
     * even when its contents are equal.
     */
    public void setFrameIcons(String frameIcons[]) {
        try {
            String oldFrameIcons[] = this.frameIcons;
            this.frameIcons = frameIcons;
            propertySupport.firePropertyChange("frameIcons", oldFrameIcons, frameIcons);
        } catch (Webview$NullPointerException n) {
        }
    }

    public void reset() {
        try {
            IBrowserPanel browser = this.browser;
            // Clears the ready flag before the browser resets, so the panel's event queue check
            // sees the not-ready state.
            setReady(false);
            browser.reset();
        } catch (Webview$NullPointerException n) {
        }
    }

    public void setRepaintComponent(Component repaintComponent) {
        try {
            this.browser.setRepaintComponent(repaintComponent);
        } catch (Webview$NullPointerException n) {
        }
    }

    public void dispose() {
        // The flag makes repeated calls, including the one from windowClosed, do the teardown only
        // once.
        if (!disposed) {
            disposed = true;

            // The teardown runs on the general executor, so dispose returns before the browser is
            // disposed and before the server is notified.
            AppletUtils.runOnGeneralExecutor(new Runnable() {
                @Override
                public void run() {
                    propertySupport.firePropertyChange("disposed", false, true);
                    server.getWebviewManager().removeWebview(Webview.this);

                    if (frame != null) {
                        frame.removeWindowListener(Webview.this);
                    }

                    browser.dispose();

                    // Example: session 42 produces a chat-server event with key "closed" and value
                    // "42".
                    if (sessionId > 0) {
                        if (AppletUtils.stopped) System.out.println("DEBUG: Webview closed: " + sessionId);
                        Webview.sendWebviewClosed(server, channelName, appId, sessionId + "");
                    }
                }
            });
        }
    }

    public Frame getFrame() {
        return frame;
    }

    /**
     * Takes effect only when the frame actually changes. Listener rewiring goes through
     * runNowOrLater, while the stage and browser updates happen immediately on the calling thread.
     */
    public void setFrame(Frame frame) {
        if (this.frame != frame) {
            Frame old = this.frame;
            this.frame = frame;

            if (old != null || frame != null) {
                AppletUtils.runNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        if (old != null) {
                            old.removeWindowListener(Webview.this);
                        }

                        if (frame != null) {
                            // Removing before adding keeps this object from being registered twice
                            // on the same frame.
                            frame.removeWindowListener(Webview.this);
                            frame.addWindowListener(Webview.this);
                        }
                    }
                });
            }

            // The setStage call here does not recurse back into setFrame, because setStage only
            // looks up a frame while getFrame() is still null and the field has already been
            // assigned.
            if (frame instanceof GroupFrameStage) {
                setStage(((GroupFrameStage) frame).getStage());
            }

            // The browser is told about the change after the frame field is updated.
            browser.frameChanged(old, frame);
        }
    }

    /**
     * Builds a WEBVIEW_SEND_EVENT protocol message tagged with this webview's channel and app id
     * and queues it on the server.
     */
    public void sendEventToServer(String key, String value) {
        try {
            Protocol p = server.getProtocolTranscoder().newProtocol_2("WEBVIEW_SEND_EVENT");
            p.setString("CHANNEL_NAME", channelName);
            p.setString("APP_ID", appId);
            p.setString("STRING_KEY", key);
            p.setString("STRING_VALUE", value);
            server.put(p);
        } catch (Webview$NullPointerException n) {
        }
    }

    public static void sendWebviewClosed(GroupChat server, String channelName, String appId, String sessionId) {
        try {
            Webview.sendChatServerEvent(server, channelName, appId, "closed", sessionId);
        } catch (Webview$NullPointerException n) {
        }
    }

    public void sendChatServerEvent(String key, String value) {
        try {
            Webview.sendChatServerEvent(server, channelName, appId, key, value);
        } catch (Webview$NullPointerException n) {
        }
    }

    /**
     * Static form so that code without a Webview instance can report events; it has the same four
     * string fields as sendEventToServer but uses the WEBVIEW_SEND_CHAT_SERVER_EVENT type.
     */
    public static void sendChatServerEvent(GroupChat server, String channelName, String appId, String key, String value) {
        try {
            Protocol p = server.getProtocolTranscoder().newProtocol_2("WEBVIEW_SEND_CHAT_SERVER_EVENT");
            p.setString("CHANNEL_NAME", channelName);
            p.setString("APP_ID", appId);
            p.setString("STRING_KEY", key);
            p.setString("STRING_VALUE", value);
            server.put(p);
        } catch (Webview$NullPointerException n) {
        }
    }

    public String getPageData() {
        return pageData;
    }

    /**
     * Reads config.sessionId from the JSON text. For example, {"config":{"sessionId":42}} sets
     * sessionId to 42. If the JSON has no config or no sessionId, the current value is kept.
     */
    public void setSessionIdFromPageData(String args) {
        if (args != null) {
            try {
                int oldSessionId = sessionId;
                JSONObject argsObject = (JSONObject) new JSONParser().parse(args);

                if (argsObject.containsKey("config")) {
                    JSONObject configObject = (JSONObject) argsObject.get("config");

                    if (configObject.containsKey("sessionId")) {
                        sessionId = ((Number) configObject.get("sessionId")).intValue();
                        if (AppletUtils.stopped) System.out.println("DEBUG: Webview sessionId: " + sessionId);
                    }
                }

                // When a different non-zero session replaces an earlier one, the earlier session
                // is reported as closed. For example, going from 7 to 42 sends "closed" with value
                // "7".
                if (oldSessionId != 0 && oldSessionId != sessionId) {
                    sendWebviewClosed(server, channelName, appId, oldSessionId + "");
                    if (AppletUtils.stopped) System.out.println("DEBUG: Webview sessionId REPLACED / CLOSED: " + oldSessionId);
                }
            } catch(Exception e) {
                // Parse failures and wrong value types are printed and not rethrown; the method
                // then returns normally.
                e.printStackTrace();
            }
        }
    }

    public void setPageData(String pageData) {
        try {
            this.pageData = pageData;
        } catch (Webview$NullPointerException n) {
        }
    }

    public void setResizable(boolean resizable) {
        try {
            boolean old = this.resizable;
            this.resizable = resizable;
            // Listeners must use the name "resizeable", matching the getter's spelling rather than
            // the field's.
            propertySupport.firePropertyChange("resizeable", old, resizable);
        } catch (Webview$NullPointerException n) {
        }
    }

    public boolean isResizeable() {
        return resizable;
    }

    @Nonnull
    public WebviewMode getMode() {
        return mode;
    }

    public void setBorder(Border border) {
        try {
            this.browser.setBorder(border);
        } catch (Webview$NullPointerException n) {
        }
    }

    /**
     * Mutates the Dimension passed in. A zero width or height falls back first to the browser's
     * current size, then to the component's size. For example, a request of (0,300) with the
     * browser at (640,480) becomes (640,300).
     */
    public void setSize(Dimension size) {
        Dimension old = getSize();

        if (size.width == 0) {
            size.width = old.width;
        }

        if (size.height == 0) {
            size.height = old.height;
        }

        Dimension oldComponent = getComponent().getSize();

        if (size.width == 0) {
            size.width = oldComponent.width;
        }

        if (size.height == 0) {
            size.height = oldComponent.height;
        }

        // Browser and Swing component are kept at the same size and preferred size.
        browser.setSize(size);
        browser.setPreferredSize(size);

        getComponent().setSize(size);
        getComponent().setPreferredSize(size);

        // The "size" event fires only when the resolved size differs from the browser's earlier
        // size.
        if (!old.equals(size)) {
            propertySupport.firePropertyChange("size", old, size);
        }
    }

    public Dimension getSize() {
        try {
            return browser.getSize();
        } catch (Webview$NullPointerException n) {
            return null;
        }
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
    }

    /**
     * Closing the host window tears the webview down; the other window callbacks do nothing.
     */
    @Override
    public void windowClosed(WindowEvent e) {
        dispose();
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Playback is handed to the general executor, so this returns without waiting for the server's
     * play call.
     */
    public void playSound(String name) {
        try {
            AppletUtils.runOnGeneralExecutor(new Runnable() {
                @Override
                public void run() {
                    try {
                        server.play(name);
                    } catch (Webview$NullPointerException n) {
                    }
                }
            });
        } catch (Webview$NullPointerException n) {
        }
    }

    /**
     * Once the queue holds more than 20 events, the oldest are polled off. For example, the 21st
     * add drops the first event.
     */
    public void registerEvent(AWTEvent event) {
        try {
            currentEvents.add(event);

            // keep only the most recent events
            while (currentEvents.size() > 20) {
                currentEvents.poll();
            }
        } catch (Webview$NullPointerException n) {
        }
    }

    public Queue<AWTEvent> getCurrentEvents() {
        return currentEvents;
    }

    public void setReady(boolean ready) {
        try {
            this.ready = ready;
            // After the flag changes, the browser is asked to check its queued events against the
            // new ready state.
            browser.checkSendEventsFromQueue();
        } catch (Webview$NullPointerException n) {
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isReady() {
        return ready;
    }

    public String getUrl() {
        return url;
    }

    public AlignmentPoint getAlignmentPoint() {
        return alignmentPoint;
    }

    public void setAlignmentPoint(AlignmentPoint alignmentPoint) {
        try {
            this.alignmentPoint = alignmentPoint;
        } catch (Webview$NullPointerException n) {
        }
    }
}
