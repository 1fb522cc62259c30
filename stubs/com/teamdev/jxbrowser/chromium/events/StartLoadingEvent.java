// Stand-in for the commercial Chromium browser component's StartLoadingEvent.
package com.teamdev.jxbrowser.chromium.events;

public class StartLoadingEvent {
}
