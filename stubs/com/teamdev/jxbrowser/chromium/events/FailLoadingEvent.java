// Stand-in for the commercial Chromium browser component's FailLoadingEvent.
package com.teamdev.jxbrowser.chromium.events;

public class FailLoadingEvent {
}
