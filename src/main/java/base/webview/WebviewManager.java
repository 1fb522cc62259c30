/*
 * Routes webview packets from the group chat's event bus to open, close and message embedded web
 * views, each kept in a concurrent map under an appId@channelName key. Each request becomes a
 * ChannelTask on the general executor. Opening runs under one shared lock: it builds or reuses a
 * Webview for the requested mode, registers it, notifies observers, then hands page loading to the
 * JavaFX thread and waits briefly for it. Closing and events look up the same map, and popup
 * windows remove their own entry when their frame closes.
 */
package base.webview;

import ani.AlignmentPoint;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javafx.application.Platform;

import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

import unnamed.AppletUtils;
import unnamed.FramePlacer;
import unnamed.OpacityJFrame;
import unnamed.TaskScheduler;
import unnamed.WebviewCorner;
import unnamed.WebviewSprite2;

public class WebviewManager implements IEventObserver
{
    /**
     * Used to register for events and to find each channel's group frame; every new Webview is
     * also given it.
     */
    private GroupChat chat;

    // appId@channelName -> Webview
    private Map<String, Webview> webviews = new ConcurrentHashMap<>();

    /**
     * A plain HashSet filled by addObserver and read in registerWebView, so observers are called
     * in no defined order.
     */
    private Set<WebviewManagerObserver> observers = new HashSet<>();

    /**
     * Held by an open task for its whole run, including the load wait and pause, so within this
     * manager only one open runs at a time across all apps and channels.
     */
    private final Object lock = new Object();

    public WebviewManager(GroupChat chat)
    {
        this.chat = chat;
        // Only these three packet types reach treat.
        chat.getEventObservers().registerObserver(new Object[] { "WEBVIEW_SEND_EVENT", "WEBVIEW_OPEN", "WEBVIEW_CLOSE" }, this);
    }

    @Override
    public boolean treat(IEventToken token)
    {
        // Tokens that are not Protocol packets are left for other observers by returning false.
        if ((token instanceof Protocol))
        {
            Protocol packet = (Protocol) token;
            // APP_ID and CHANNEL_NAME are read for every packet type, because all three actions
            // are addressed by the same key.
            String appId = packet.getString("APP_ID");
            String channelName = packet.getString("CHANNEL_NAME");
            if (packet.isType("WEBVIEW_OPEN"))
            {
                WebviewMode webviewMode = packet.<WebviewMode> getConstAsEnum("WEBVIEW_MODE", WebviewMode.class);
                String loaderUrl = packet.getString("LOADER_URL");
                String url = packet.getString("URL");
                String pageData = packet.getString("PAGE_DATA");
                Dimension dimension = packet.getDimension("DIMENSION");
                AlignmentPoint alignmentPoint = packet.<AlignmentPoint> getConstAsEnum("ALIGNMENT_POINT", AlignmentPoint.class);
                String clientCustomType = packet.getString("CLIENT_CUSTOM_TYPE");
                boolean focusIfOpen = packet.getBoolean("FOCUS_IF_OPEN");
                // A missing INITIAL_VISIBILITY means visible; a present key is used as sent, so
                // false hides the popup.
                boolean initialVisibility = (!packet.contains("INITIAL_VISIBILITY")) || (packet.getBoolean("INITIAL_VISIBILITY"));
                BrowserType browserType = packet.<BrowserType> getConstAsEnum("BROWSER_TYPE", BrowserType.class);

                if (AppletUtils.loggingEnabled)
                    System.out.println("Opening webview: " + appId + ", " + webviewMode + ", " + browserType);

                // The actual work is queued, so treat returns before the webview exists.
                openWebview(appId, channelName, webviewMode, loaderUrl, url, pageData, dimension, alignmentPoint, clientCustomType, focusIfOpen, initialVisibility, browserType);
            }
            else if (packet.isType("WEBVIEW_CLOSE"))
            {
                closeWebview(appId, channelName);
            }
            else if (packet.isType("WEBVIEW_SEND_EVENT"))
            {
                String stringKey = packet.getString("STRING_KEY");
                String stringValue = packet.getString("STRING_VALUE");
                sendWebviewEvent(appId, channelName, stringKey, stringValue);
            }

            // True for the three handled types even though their work has not run yet; other
            // Protocol types give false.
            return packet.isType("WEBVIEW_OPEN") || packet.isType("WEBVIEW_CLOSE") || packet.isType("WEBVIEW_SEND_EVENT");
        }

        return false;
    }

    public void openWebview(final String appId, final String channelName, final WebviewMode mode, final String loaderUrl, final String url, final String pageData, final Dimension dimension, final AlignmentPoint alignmentPoint, final String clientCustomType,
            final boolean focusIfOpen, final boolean initialVisibility, final BrowserType browserType)
    {
        AppletUtils.runOnGeneralExecutor(new ChannelTask(appId, channelName)
        {
            @Override
            public void run()
            {
                // The lock is kept through the latch wait and the 200 ms sleep, so one open can
                // hold it for about 2.2 seconds.
                synchronized (lock)
                {
                    // Counted down only by the JavaFX task, after its load call returns normally.
                    final CountDownLatch latch = new CountDownLatch(1);

                    Webview _webview = getWebview(appId, channelName);
                    // A webview already open under this key in another mode is disposed and
                    // rebuilt; registerWebView's put then replaces the old map entry.
                    if ((_webview != null) && (_webview.getMode() != mode))
                    {
                        _webview.dispose();
                        _webview = null;
                    }

                    if (_webview != null)
                    {
                        // With focusIfOpen and the same URL, the open window is only focused, with
                        // no reset or reload; returning here releases the lock at once.
                        if ((focusIfOpen) && (url != null) && (url.equals(_webview.getUrl())))
                        {
                            AppletUtils.focusFrame(_webview.getFrame());
                            return;
                        }
                        _webview.reset();
                    }
                    else if (mode == WebviewMode.POPUP)
                    {
                        // The popup frame is created and shown before it is registered in the map.
                        _webview = createWebviewPopup(appId, channelName, dimension, initialVisibility, browserType);
                        registerWebView(_webview);
                    }
                    else if (mode == WebviewMode.OVERLAY)
                    {
                        _webview = createWebviewOverlay(appId, channelName, dimension, browserType);
                        registerWebView(_webview);
                    }
                    else if (mode == WebviewMode.BACKGROUND)
                    {
                        _webview = createWebviewBackground(appId, channelName, dimension, browserType);
                        registerWebView(_webview);
                    }
                    else if (mode == WebviewMode.BG_CORNER)
                    {
                        _webview = createWebviewBackgroundCorner(appId, channelName, dimension, alignmentPoint, browserType);
                        registerWebView(_webview);
                    }
                    else if (mode == WebviewMode.HEADERBAR)
                    {
                        _webview = createWebviewHeaderbar(appId, channelName, dimension, browserType);
                        registerWebView(_webview);
                    }
                    else if (mode == WebviewMode.TOPBAR)
                    {
                        _webview = createWebviewTopbar(appId, channelName, dimension, browserType);
                        registerWebView(_webview);
                    }
                    else if (mode == WebviewMode.CLIENT_CUSTOM)
                    {
                        if ("some-custom-client-type".equals(clientCustomType))
                        {

                        }
                    }

                    // Any path that leaves _webview null ends here; the exception leaves run on
                    // the executor thread, and the lock is released on the way out.
                    if (_webview == null)
                        throw new RuntimeException("WebviewMode currently not supported: " + mode + ((mode == WebviewMode.CLIENT_CUSTOM) ? ", clientCustomType: " + clientCustomType : ""));

                    _webview.setSessionIdFromPageData(pageData);
                    // A final copy, because the anonymous Runnable can only capture final locals.
                    final Webview webview = _webview;
                    // Page data, size and URL loading run on the JavaFX application thread.
                    Platform.runLater(new Runnable()
                    {
                        @Override
                        public String toString()
                        {
                            // Runs of whitespace collapse to one space so the URL prints on one
                            // line, e.g. "a\n\tb" becomes "a b".
                            return "Runnable[WEBVIEW_OPEN: " + (url == null ? null : url.replaceAll("[\n\r\t ]+", " ")) + "]";
                        }

                        @Override
                        public void run()
                        {
                            try
                            {
                                webview.setPageData(pageData);
                                webview.setSize(dimension);

                                // Popup visibility is applied again here, so a reused popup also
                                // follows initialVisibility and is focused.
                                if (mode == WebviewMode.POPUP)
                                {
                                    final Frame frame = webview.getFrame();
                                    if (frame != null)
                                    {
                                        frame.setVisible(initialVisibility);
                                        AppletUtils.focusFrame(frame);
                                    }
                                }
                                if (loaderUrl != null)
                                    webview.loadUrlWithLoader(loaderUrl, url);
                                else
                                    webview.loadURL(url);

                                latch.countDown();
                                return;
                            }
                            catch (WebviewManagerOpenException e)
                            {
                                return;
                            }
                        }
                    });
                    try
                    {
                        // The await result is ignored: after a timeout the task goes on anyway,
                        // then pauses 200 ms before releasing the lock.
                        latch.await(2000L, TimeUnit.MILLISECONDS);

                        Thread.sleep(200L);
                    }
                    catch (InterruptedException e)
                    {
                        // On interrupt the task ends and the synchronized block releases the lock.
                        return;
                    }
                }
            }
        });
    }

    public void closeWebview(final String appId, final String channelName)
    {
        AppletUtils.runOnGeneralExecutor(new ChannelTask(appId, channelName)
        {
            @Override
            public void run()
            {
                // appId is used as a regular expression here, and a channel of "*" matches every
                // channel.
                removeWebview(appId, channelName);
            }
        });
    }

    public void sendWebviewEvent(final String appId, final String channelName, final String stringKey, final String stringValue)
    {
        AppletUtils.runOnGeneralExecutor(new ChannelTask(appId, channelName)
        {
            @Override
            public void run()
            {
                Webview webview = getWebview(appId, channelName);
                if (webview != null)
                    webview.sendEvent(stringKey, stringValue);
                else
                {
                    // With no open webview for the key, a closed notice is sent back instead, with
                    // "*" as its last argument.
                    Webview.sendWebviewClosed(chat, channelName, appId, "*");
                }
            }
        });
    }

    public Webview createWebviewOverlay(String appId, String channelName, Dimension dimension, BrowserType browserType)
    {
        // Needs an open group frame for the channel; otherwise this throws, and openWebview's task
        // ends without registering anything.
        GroupFrame groupFrame = chat.getGroupFrame(channelName);
        if (groupFrame == null)
            throw new RuntimeException("Channel window not found: " + channelName);

        Webview webview = new Webview(appId, channelName, chat, WebviewMode.OVERLAY, dimension, true, false, browserType);
        webview.setFrame(groupFrame);
        webview.setBorder(new LineBorder(Color.BLACK));

        groupFrame.addWebview(webview);

        return webview;
    }

    public Webview createWebviewBackground(String appId, String channelName, Dimension dimension, BrowserType browserType)
    {
        GroupFrame groupFrame = chat.getGroupFrame(channelName);
        if (groupFrame == null)
            throw new RuntimeException("Channel window not found: " + channelName);

        Webview webview = new Webview(appId, channelName, chat, WebviewMode.BACKGROUND, dimension, true, false, browserType);
        webview.setFrame(groupFrame);

        TextPanel textPanel = groupFrame.getTextPanel();
        // Background webviews are drawn as a sprite on the channel's text panel instead of being
        // added with addWebview.
        textPanel.addSprite(new WebviewSprite2(chat, textPanel, webview, null));

        return webview;
    }

    public Webview createWebviewBackgroundCorner(String appId, String channelName, Dimension dimension, AlignmentPoint alignmentPoint, BrowserType browserType)
    {
        GroupFrame groupFrame = chat.getGroupFrame(channelName);
        if (groupFrame == null)
            throw new RuntimeException("Channel window not found: " + channelName);

        Webview webview = new Webview(appId, channelName, chat, WebviewMode.BG_CORNER, dimension, true, false, browserType);
        // A null alignment point falls back to BOTTOM_RIGHT.
        webview.setAlignmentPoint(alignmentPoint == null ? AlignmentPoint.BOTTOM_RIGHT : alignmentPoint);
        webview.setFrame(groupFrame);

        TextPanel textPanel = groupFrame.getTextPanel();
        textPanel.addSprite(new WebviewCorner(chat, textPanel, webview, null));

        return webview;
    }

    /**
     * Popups get their own frame, so unlike the other modes they need no group frame for the
     * channel.
     */
    public Webview createWebviewPopup(String appId, String channelName, final Dimension dimension, final boolean initialVisibility, BrowserType browserType)
    {
        final Webview webview = new Webview(appId, channelName, this.chat, WebviewMode.POPUP, dimension, true, false, browserType);
        final JFrame frame = new OpacityJFrame();
        frame.setTitle(webview.getTitle());
        frame.setLayout(new BorderLayout());
        frame.add("Center", webview.getComponent());

        GroupChat.setInnerSize(frame, dimension.width, dimension.height);

        frame.setResizable(webview.isResizeable());
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                // Closing the window drops this webview from the map and disposes it.
                removeWebview(webview);
            }
        });
        AppletUtils.setWindowIcons(frame, this.chat, webview.getFrameIcons());

        // Copies the webview's title, resizable flag, icons and size to the frame as they change,
        // and disposes the frame when the webview reports it is disposed.
        webview.propertySupport.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                String key = evt.getPropertyName();
                if ("title".equals(key))
                {
                    frame.setTitle((String) evt.getNewValue());
                }
                else if ("resizeable".equals(key))
                {
                    frame.setResizable((boolean) evt.getNewValue());
                }
                else if ("frameIcons".equals(key))
                {
                    AppletUtils.setWindowIcons(frame, chat, webview.getFrameIcons());
                }
                else if ("size".equals(key))
                {
                    Dimension newSize = (Dimension) evt.getNewValue();
                    GroupChat.setInnerSize(frame, newSize.width, newSize.height);
                }
                else if ("disposed".equals(key))
                {
                    // Window.dispose posts windowClosed, so the listener above then runs
                    // removeWebview for this webview.
                    frame.dispose();
                }
            }
        });
        webview.setFrame(frame);

        // Placed and raised before visibility is set; with initialVisibility false the frame stays
        // hidden.
        FramePlacer.placeFrame(frame);
        FramePlacer.bringToFront(frame);

        frame.setVisible(initialVisibility);

        return webview;
    }

    public Webview createWebviewHeaderbar(String appId, String channelName, Dimension dimension, BrowserType browserType)
    {
        GroupFrame groupFrame = chat.getGroupFrame(channelName);
        if (groupFrame == null)
            throw new RuntimeException("Channel window not found: " + channelName);

        // Same as an overlay webview, but without the black border.
        Webview webview = new Webview(appId, channelName, chat, WebviewMode.HEADERBAR, dimension, true, false, browserType);
        webview.setFrame(groupFrame);

        groupFrame.addWebview(webview);

        return webview;
    }

    public Webview createWebviewTopbar(String appId, String channelName, Dimension dimension, BrowserType browserType)
    {
        GroupFrame groupFrame = chat.getGroupFrame(channelName);
        if (groupFrame == null)
            throw new RuntimeException("Channel window not found: " + channelName);

        // This sets width to zero on the caller's own Dimension, so openWebview's later
        // setSize(dimension) also sees width 0.
        dimension.width = 0;

        Webview webview = new Webview(appId, channelName, chat, WebviewMode.TOPBAR, dimension, true, false, browserType);
        webview.setFrame(groupFrame);
        groupFrame.addWebview(webview);

        return webview;
    }

    /**
     * Builds the map key, e.g. ("chess", "lobby") gives "chess@lobby"; a null appId throws, while
     * a null channel name becomes "null".
     */
    private final String key(String appId, String channelName)
    {
        if (appId == null)
            throw new NullPointerException();
        return appId + "@" + channelName;
    }

    public Webview getWebview(String appId, String channelName)
    {
        // Null when nothing is registered under the key.
        return webviews.get(key(appId, channelName));
    }

    public void registerWebView(Webview webview)
    {
        // A second webview with the same key replaces the first in the map; observers are called
        // afterwards, on the calling thread.
        webviews.put(key(webview.getAppId(), webview.getChannelName()), webview);

        for (WebviewManagerObserver observer : observers)
        {
            observer.onWebviewAdded(webview.getChannelName(), webview.getAppId(), webview);
        }
    }

    public void removeWebview(Webview webview)
    {
        // The two-argument remove deletes the entry only while it still maps to this instance, so
        // closing a replaced popup does not evict its successor.
        webviews.remove(key(webview.getAppId(), webview.getChannelName()), webview);
        webview.dispose();
    }

    // appId is used as a regular expression, "*" as channel name matches every channel
    public void removeWebview(String appId, String channelName)
    {
        // The channel name is quoted so it matches literally, and "*" becomes ".*"; String.valueOf
        // turns null into "null", as key does.
        String channelNameRe = "*".equals(channelName) ? ".*" : Pattern.quote(String.valueOf(channelName));

        // appId is inserted unquoted as a group, e.g. "chess|cards" with "lobby" matches both
        // "chess@lobby" and "cards@lobby"; matches() needs the whole key to fit.
        Pattern pattern = Pattern.compile("(" + appId + ")@" + channelNameRe);

        Iterator<String> it = webviews.keySet().iterator();
        while (it.hasNext())
        {
            String key = it.next();
            if (pattern.matcher(key).matches())
            {
                // Read before removal; the null check covers an entry removed by another thread
                // after next returned its key.
                Webview webview = webviews.get(key);
                // Removing through the key-set iterator is allowed on a ConcurrentHashMap and
                // removes the map entry.
                it.remove();
                if (webview != null)
                    webview.dispose();
            }
        }
    }

    public void removeWebviews(String channelName)
    {
        // ".+" matches any non-empty appId, so every webview on the channel is disposed; a channel
        // of "*" clears all of them.
        removeWebview(".+", channelName);
    }

    public void castConnectionEvent(boolean connected)
    {
        // ConcurrentHashMap iteration does not throw if tasks change the map meanwhile; the null
        // check covers entries removed between keySet and get.
        for (String key : webviews.keySet())
        {
            Webview webview = webviews.get(key);
            if (webview != null)
                try {
                    // Each webview is handled on its own, so a failure in one is printed and the
                    // rest still get the event.
                    webview.sendSystemEvent(connected ? "connected" : "disconnected", null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Observers only hear about added webviews; there is no removal callback.
     */
    public void addObserver(WebviewManagerObserver observer)
    {
        observers.add(observer);
    }

    public void removeObserver(WebviewManagerObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * Gives each queued task a key built from app and channel, e.g. ("chess", "lobby") gives
     * "chess-lobby", separated by "-" rather than the "@" of the map key.
     */
    private static abstract class ChannelTask implements TaskScheduler.Task
    {
        private final String appId;
        private final String channelName;

        /**
         * Private, but still open to the enclosing class's anonymous subclasses.
         */
        private ChannelTask(String appId, String channelName)
        {
            this.appId = appId;
            this.channelName = channelName;
        }

        @Override
        public Object key()
        {
            return appId + "-" + channelName;
        }
    }
}
