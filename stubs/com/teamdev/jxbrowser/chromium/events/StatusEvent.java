// Stand-in for the commercial Chromium browser component's StatusEvent: a page's status text (this stand-in runs no page, so it has none).
package com.teamdev.jxbrowser.chromium.events;

public interface StatusEvent {
    String getText();
}
