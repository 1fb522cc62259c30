// Stand-in for the commercial Chromium browser component's BrowserView: a plain Swing panel; a lightweight browser's widget is its only child.
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.InputEventsHandler;
import com.teamdev.jxbrowser.chromium.swing.internal.LightWeightWidget;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

public class BrowserView extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Browser browser;

    public BrowserView() {
        this(new Browser());
    }

    public BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        // A heavyweight browser adds no child here, leaving the panel empty.
        if (browser.getType() == BrowserType.LIGHTWEIGHT) {
            add(new LightWeightWidget(), BorderLayout.CENTER);
        }
    }

    public Browser getBrowser() {
        return browser;
    }

    /** keys never reach a page here, so there is nothing to hand them to the handler before */
    public void setKeyEventsHandler(InputEventsHandler<KeyEvent> handler) {
    }
}
