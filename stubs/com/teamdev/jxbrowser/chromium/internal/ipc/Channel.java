// Stand-in for the commercial Chromium browser component's internal message channel to its browser process.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public interface Channel {
    void send(Object message);
}
