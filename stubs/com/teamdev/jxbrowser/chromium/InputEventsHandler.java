// Stand-in for the commercial Chromium browser component's InputEventsHandler.
package com.teamdev.jxbrowser.chromium;

public interface InputEventsHandler<T> {
    /** @return true to keep the event from the page */
    boolean handle(T event);
}
