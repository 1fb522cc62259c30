// Stand-in for the commercial Chromium browser component's BrowserContext: names the folder a browser keeps its data in.
package com.teamdev.jxbrowser.chromium;

public class BrowserContext {

    private final String dataDir;

    public BrowserContext(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getDataDir() {
        return dataDir;
    }
}
