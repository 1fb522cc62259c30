// Stand-in for the commercial Chromium browser component's internal message that moves a native browser window.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

/** nothing here has a browser process to send it to, so it keeps nothing */
public class FrameSetBoundsMessage {

    public FrameSetBoundsMessage(int uid, int x, int y, int width, int height) {
    }
}
