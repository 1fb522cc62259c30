// Stand-in for the commercial Chromium browser component's ProvisionalLoadingEvent.
package com.teamdev.jxbrowser.chromium.events;

public class ProvisionalLoadingEvent {
}
