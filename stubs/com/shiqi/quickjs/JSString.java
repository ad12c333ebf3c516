// Stand-in for a QuickJS String value (not served), on Rhino.
package com.shiqi.quickjs;

public class JSString extends JSValue {
    JSString(JSContext context, String v) {
        super(context, v);
    }

    public String getString() {
        return (String) value;
    }
}
