// Stand-in for the commercial Chromium browser component's LoadListener.
package com.teamdev.jxbrowser.chromium.events;

public interface LoadListener {
    void onStartLoadingFrame(StartLoadingEvent event);
    void onProvisionalLoadingFrame(ProvisionalLoadingEvent event);
    void onFinishLoadingFrame(FinishLoadingEvent event);
    void onFailLoadingFrame(FailLoadingEvent event);
    void onDocumentLoadedInMainFrame(LoadEvent event);
    void onDocumentLoadedInFrame(FrameLoadEvent event);
}
