// Stand-in for the commercial Chromium browser component's DownloadItem.
package com.teamdev.jxbrowser.chromium;

/** a file a page wants to download; this stand-in never has one */
public interface DownloadItem {
}
