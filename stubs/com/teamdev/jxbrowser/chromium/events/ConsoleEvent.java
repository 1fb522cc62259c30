// Stand-in for the commercial Chromium browser component's ConsoleEvent: a page's console message (this stand-in runs no page, so it has none).
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public interface ConsoleEvent {

    enum Level {
        DEBUG, WARNING, ERROR
    }

    Level getLevel();
    String getMessage();
    Browser getBrowser();
    /** the script the message came from */
    String getSource();
    int getLineNumber();
}
