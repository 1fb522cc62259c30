// Stand-in for the commercial Chromium browser component's TitleListener.
package com.teamdev.jxbrowser.chromium.events;

public interface TitleListener {
    void onTitleChange(TitleEvent event);
}
