// Stand-in for the commercial Chromium browser component's LoadEvent.
package com.teamdev.jxbrowser.chromium.events;

public class LoadEvent {
}
