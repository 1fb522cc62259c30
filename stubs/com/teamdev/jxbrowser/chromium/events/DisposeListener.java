// Stand-in for the commercial Chromium browser component's DisposeListener.
package com.teamdev.jxbrowser.chromium.events;

public interface DisposeListener<T> {
    void onDisposed(DisposeEvent<T> event);
}
