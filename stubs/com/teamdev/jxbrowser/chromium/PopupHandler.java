// Stand-in for the commercial Chromium browser component's PopupHandler.
package com.teamdev.jxbrowser.chromium;

public interface PopupHandler {
    /** @return null to open no popup window */
    PopupContainer handlePopup(PopupParams params);
}
