// Stand-in for the commercial Chromium browser component's StatusListener.
package com.teamdev.jxbrowser.chromium.events;

public interface StatusListener {
    void onStatusChange(StatusEvent event);
}
