// Stand-in for a QuickJS value (not served), on Rhino: wraps one Rhino value; cast gives the typed view.
package com.shiqi.quickjs;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;

public class JSValue {
    final JSContext context;
    final Object value;

    JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    static JSValue wrap(JSContext cx, Object v) {
        if (v instanceof CharSequence) return new JSString(cx, v.toString());
        if (v instanceof Number) return new JSNumber(cx, ((Number) v).doubleValue());
        if (v instanceof Boolean) return new JSBoolean(cx, (Boolean) v);
        if (v instanceof NativeArrayBuffer || v instanceof NativeArrayBufferView) return new JSArrayBuffer(cx, (Scriptable) v);
        if (v instanceof NativeArray) return new JSArray(cx, (Scriptable) v);
        if (v instanceof Function) return new JSFunction(cx, (Scriptable) v);
        if (v instanceof Scriptable) return new JSObject(cx, (Scriptable) v);
        return new JSValue(cx, v == Scriptable.NOT_FOUND ? org.mozilla.javascript.Undefined.instance : v);
    }

    /** This value as the given kind, or an exception when it is not of that kind. */
    public <T extends JSValue> T cast(Class<T> type) {
        if (type.isInstance(this)) return type.cast(this);
        throw new IllegalStateException("expected " + type.getSimpleName() + " but got " + (value == null ? "null" : value.getClass().getSimpleName()));
    }
}
