// Stand-in for the commercial Chromium browser component's DefaultLoadHandler.
package com.teamdev.jxbrowser.chromium;

public class DefaultLoadHandler {

    /** whether Backspace may go back in the history */
    public boolean canNavigateOnBackspace() {
        return true;
    }
}
