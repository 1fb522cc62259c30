// Stand-in for the commercial Chromium browser component's internal message id source.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageUIDGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    public static int generate() {
        return LAST.incrementAndGet();
    }
}
