// Stand-in for the commercial Chromium browser component's FrameLoadEvent.
package com.teamdev.jxbrowser.chromium.events;

public class FrameLoadEvent {
}
