// Stand-in for the commercial Chromium browser component's JSFunction.
package com.teamdev.jxbrowser.chromium;

public abstract class JSFunction extends JSObject {

    @Override
    public JSFunction asFunction() {
        return this;
    }

    public abstract JSValue invoke(JSObject thisObject, Object... args);
}
