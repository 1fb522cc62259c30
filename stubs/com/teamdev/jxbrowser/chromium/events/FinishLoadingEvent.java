// Stand-in for the commercial Chromium browser component's FinishLoadingEvent.
package com.teamdev.jxbrowser.chromium.events;

public class FinishLoadingEvent {

    private final String validatedURL;
    private final boolean mainFrame;

    public FinishLoadingEvent(String validatedURL, boolean mainFrame) {
        this.validatedURL = validatedURL;
        this.mainFrame = mainFrame;
    }

    public String getValidatedURL() {
        return validatedURL;
    }

    public boolean isMainFrame() {
        return mainFrame;
    }

    @Override
    public String toString() {
        return "FinishLoadingEvent[" + validatedURL + (mainFrame ? ", main frame]" : "]");
    }
}
