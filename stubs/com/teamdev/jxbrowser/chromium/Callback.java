// Stand-in for the commercial Chromium browser component's Callback.
package com.teamdev.jxbrowser.chromium;

public interface Callback<T> {
    void invoke(T value);
}
