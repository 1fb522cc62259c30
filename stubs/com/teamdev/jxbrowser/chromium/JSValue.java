// Stand-in for the commercial Chromium browser component's JSValue: every value this stand-in gives is undefined.
package com.teamdev.jxbrowser.chromium;

public class JSValue {

    static final JSValue UNDEFINED = new JSValue();

    JSValue() {
    }

    public boolean isObject() {
        return false;
    }

    public JSObject asObject() {
        throw new IllegalStateException("not an object: " + this);
    }

    public JSFunction asFunction() {
        throw new IllegalStateException("not a function: " + this);
    }

    /** null unless this is a string */
    public String getStringValue() {
        return null;
    }

    @Override
    public String toString() {
        return "undefined";
    }
}
