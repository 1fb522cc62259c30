// Stand-in for the commercial Chromium browser component's DownloadHandler.
package com.teamdev.jxbrowser.chromium;

public interface DownloadHandler {
    boolean allowDownload(DownloadItem item);
}
