// Stand-in for the commercial Chromium browser component's PopupParams.
package com.teamdev.jxbrowser.chromium;

/** the popup a page asks for; this stand-in never has one */
public interface PopupParams {
    String getURL();
    String getTargetName();
}
