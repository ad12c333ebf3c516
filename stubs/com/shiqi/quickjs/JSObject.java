// Stand-in for a QuickJS object (not served), on Rhino: read and write its properties by name or index.
package com.shiqi.quickjs;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSObject extends JSValue {
    JSObject(JSContext context, Scriptable object) {
        super(context, object);
    }

    Scriptable object() {
        return (Scriptable) value;
    }

    public JSValue getProperty(String name) {
        return wrap(context, ScriptableObject.getProperty(object(), name));
    }

    public JSValue getProperty(int index) {
        return wrap(context, ScriptableObject.getProperty(object(), index));
    }

    public void setProperty(String name, JSValue v) {
        ScriptableObject.putProperty(object(), name, v.value);
    }

    public void setProperty(int index, JSValue v) {
        ScriptableObject.putProperty(object(), index, v.value);
    }
}
