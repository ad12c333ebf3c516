// Stand-in for a QuickJS context (not served), on Rhino: a global scope bound to the thread that made it,
// where scripts are evaluated and JS values are made.
package com.shiqi.quickjs;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

public class JSContext {
    private final JSRuntime runtime;
    final Context cx;
    final Scriptable scope;

    JSContext(JSRuntime runtime) {
        this.runtime = runtime;
        cx = runtime.factory.enterContext();
        cx.setLanguageVersion(Context.VERSION_ECMASCRIPT);
        cx.setInterpretedMode(true); // needed for the interrupt checks
        cx.setInstructionObserverThreshold(10000);
        scope = cx.initStandardObjects();
    }

    public QuickJS getQuickJS() {
        return runtime.quickJS;
    }

    public JSObject getGlobalObject() {
        return new JSObject(this, scope);
    }

    /** Runs a script and gives its value as type: String, a JSValue class, or a boxed number or boolean. */
    @SuppressWarnings("unchecked")
    public <T> T evaluate(String script, String fileName, Class<T> type) {
        Object result = run(script, fileName);
        if (JSValue.class.isAssignableFrom(type)) return (T) JSValue.wrap(this, result).cast((Class<JSValue>) type);
        if (result == null || result instanceof Undefined) return null;
        if (type == String.class) return (T) Context.toString(result);
        return (T) Context.jsToJava(result, type);
    }

    public void evaluate(String script) {
        run(script, "<eval>");
    }

    private Object run(String script, String fileName) {
        try {
            return cx.evaluateString(scope, script, fileName, 1, null);
        } catch (RhinoException | JSRuntime.Interrupted e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public JSString createJSString(String s) {
        return new JSString(this, s);
    }

    public JSNumber createJSNumber(double d) {
        return new JSNumber(this, d);
    }

    public JSBoolean createJSBoolean(boolean b) {
        return new JSBoolean(this, b);
    }

    public JSValue createJSNull() {
        return new JSValue(this, null);
    }

    public JSValue createJSUndefined() {
        return new JSValue(this, Undefined.instance);
    }

    public JSObject createJSObject() {
        return new JSObject(this, cx.newObject(scope));
    }

    public JSArray createJSArray() {
        return new JSArray(this, cx.newArray(scope, 0));
    }

    public JSArrayBuffer createJSArrayBuffer(byte[] bytes) {
        NativeArrayBuffer buffer = (NativeArrayBuffer) cx.newObject(scope, "ArrayBuffer", new Object[]{bytes.length});
        System.arraycopy(bytes, 0, buffer.getBuffer(), 0, bytes.length);
        return new JSArrayBuffer(this, buffer);
    }

    public JSFunction createJSFunction(final JSFunctionCallback callback) {
        BaseFunction f = new BaseFunction(scope, org.mozilla.javascript.ScriptableObject.getFunctionPrototype(scope)) {
            @Override
            public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                JSValue[] values = new JSValue[args.length];
                for (int i = 0; i < args.length; i++) values[i] = JSValue.wrap(JSContext.this, args[i]);
                JSValue result;
                try {
                    result = callback.invoke(JSContext.this, values);
                } catch (RhinoException | JSRuntime.Interrupted e) {
                    throw e;
                } catch (Exception e) {
                    throw Context.reportRuntimeError(e.toString());
                }
                return result == null ? Undefined.instance : result.value;
            }
        };
        return new JSFunction(this, f);
    }

    public void close() {
        if (Context.getCurrentContext() == cx) Context.exit();
    }
}
