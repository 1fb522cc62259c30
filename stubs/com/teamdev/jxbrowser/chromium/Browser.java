// Stand-in for the commercial Chromium browser component's Browser: keeps the URL or HTML it is given and fires the load events; renders nothing, runs no script.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.ConsoleListener;
import com.teamdev.jxbrowser.chromium.events.DisposeEvent;
import com.teamdev.jxbrowser.chromium.events.DisposeListener;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleListener;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Browser {

    private static final BrowserContext CONTEXT =
            new BrowserContext(new File(System.getProperty("java.io.tmpdir"), "browser-stand-in-data").getPath());

    private final BrowserType type;
    private final List<LoadListener> loadListeners = new CopyOnWriteArrayList<>();
    private final List<DisposeListener<Browser>> disposeListeners = new CopyOnWriteArrayList<>();
    private volatile String url = "about:blank";
    private volatile boolean disposed;

    public Browser() {
        this(BrowserType.LIGHTWEIGHT);
    }

    public Browser(BrowserType type) {
        this.type = type;
    }

    /**
     * Calls back, then waits until the main frame the callback loads has finished; here loads finish
     * before loadURL returns, so there is nothing left to wait for.
     */
    public static void invokeAndWaitFinishLoadingMainFrame(Browser browser, Callback<Browser> callback, int timeoutSeconds) {
        // timeoutSeconds is ignored here.
        callback.invoke(browser);
    }

    public BrowserType getType() {
        return type;
    }

    public BrowserContext getContext() {
        return CONTEXT;
    }

    public String getURL() {
        return url;
    }

    /** null: there is no debugging server */
    public String getRemoteDebuggingURL() {
        return null;
    }

    public void loadURL(String url) {
        load(url);
    }

    /** the HTML is kept as a data URL */
    public void loadHTML(String html) {
        load("data:text/html;charset=utf-8," + URLEncoder.encode(html, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    /** Fires the load events of the main frame, in the order a page load gives them. */
    private void load(String newUrl) {
        if (disposed) return;
        url = newUrl;
        // Events fire on the calling thread before loadURL returns; the real browser loads
        // asynchronously and fires them later.
        for (LoadListener l : loadListeners) l.onStartLoadingFrame(new StartLoadingEvent());
        for (LoadListener l : loadListeners) l.onProvisionalLoadingFrame(new ProvisionalLoadingEvent());
        for (LoadListener l : loadListeners) l.onDocumentLoadedInMainFrame(new LoadEvent());
        for (LoadListener l : loadListeners) l.onFinishLoadingFrame(new FinishLoadingEvent(newUrl, true));
    }

    public void executeJavaScript(String script) {
    }

    public JSValue executeJavaScriptAndReturnValue(String script) {
        // Always undefined, whatever the script; the real browser returns the script's result.
        return JSValue.UNDEFINED;
    }

    public void addLoadListener(LoadListener listener) {
        loadListeners.add(listener);
    }

    public void addDisposeListener(DisposeListener<Browser> listener) {
        disposeListeners.add(listener);
    }

    // No page runs, so there are no titles, console messages, status texts, popups or downloads to
    // report or to ask about, and nothing to size.

    public void addTitleListener(TitleListener listener) {
    }

    public void addConsoleListener(ConsoleListener listener) {
    }

    public void addStatusListener(StatusListener listener) {
    }

    public void setLoadHandler(DefaultLoadHandler handler) {
    }

    public void setPopupHandler(PopupHandler handler) {
    }

    public void setDownloadHandler(DownloadHandler handler) {
    }

    public void setSize(int width, int height) {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) return;
            disposed = true;
        }
        DisposeEvent<Browser> event = new DisposeEvent<>();
        for (DisposeListener<Browser> l : disposeListeners) l.onDisposed(event);
    }
}
