// Stand-in for a QuickJS function (not served), on Rhino.
package com.shiqi.quickjs;

import org.mozilla.javascript.Scriptable;

public class JSFunction extends JSObject {
    JSFunction(JSContext context, Scriptable function) {
        super(context, function);
    }
}
