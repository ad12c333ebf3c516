// Stand-in for a QuickJS double value (not served), on Rhino.
package com.shiqi.quickjs;

public class JSNumber extends JSValue {
    JSNumber(JSContext context, double v) {
        super(context, v);
    }

    public double getDouble() {
        return (Double) value;
    }
}
