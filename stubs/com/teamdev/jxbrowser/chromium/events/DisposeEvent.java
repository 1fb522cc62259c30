// Stand-in for the commercial Chromium browser component's DisposeEvent.
package com.teamdev.jxbrowser.chromium.events;

public class DisposeEvent<T> {
}
