// Stand-in for the commercial Chromium browser component's PopupContainer.
package com.teamdev.jxbrowser.chromium;

/** where a page's popup window is shown */
public interface PopupContainer {
}
