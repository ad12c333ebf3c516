// Stand-in for the QuickJS binding's type adapter (not served): converts a Java type to and from JS values.
package com.shiqi.quickjs;

public abstract class TypeAdapter<T> {
    public abstract JSValue toJSValue(JSContext context, Object value);

    public abstract T fromJSValue(JSContext context, JSValue value);
}
