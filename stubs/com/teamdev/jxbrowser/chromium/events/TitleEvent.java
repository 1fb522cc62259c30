// Stand-in for the commercial Chromium browser component's TitleEvent: a page's title change (this stand-in runs no page, so it has none).
package com.teamdev.jxbrowser.chromium.events;

public interface TitleEvent {
    String getTitle();
}
