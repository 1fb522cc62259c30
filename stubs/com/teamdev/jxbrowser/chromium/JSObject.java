// Stand-in for the commercial Chromium browser component's JSObject.
package com.teamdev.jxbrowser.chromium;

public abstract class JSObject extends JSValue {

    @Override
    public boolean isObject() {
        return true;
    }

    @Override
    public JSObject asObject() {
        return this;
    }

    public abstract JSValue getProperty(String name);

    public abstract void setProperty(String name, Object value);
}
