// Stand-in for a QuickJS array (not served), on Rhino.
package com.shiqi.quickjs;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

public class JSArray extends JSObject {
    JSArray(JSContext context, Scriptable array) {
        super(context, array);
    }

    public int getLength() {
        return (int) ((NativeArray) value).getLength();
    }
}
