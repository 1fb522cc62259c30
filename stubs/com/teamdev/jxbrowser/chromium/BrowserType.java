// Stand-in for the commercial Chromium browser component's BrowserType.
package com.teamdev.jxbrowser.chromium;

public enum BrowserType {
    HEAVYWEIGHT, LIGHTWEIGHT
}
