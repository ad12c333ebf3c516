// Stand-in for a QuickJS boolean value (not served), on Rhino.
package com.shiqi.quickjs;

public class JSBoolean extends JSValue {
    JSBoolean(JSContext context, boolean v) {
        super(context, v);
    }

    public boolean getBoolean() {
        return (Boolean) value;
    }
}
