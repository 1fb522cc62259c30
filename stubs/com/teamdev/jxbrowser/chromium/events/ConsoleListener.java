// Stand-in for the commercial Chromium browser component's ConsoleListener.
package com.teamdev.jxbrowser.chromium.events;

public interface ConsoleListener {
    void onMessage(ConsoleEvent event);
}
