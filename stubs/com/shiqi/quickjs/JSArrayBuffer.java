// Stand-in for a QuickJS ArrayBuffer (not served), on Rhino: an ArrayBuffer, or the bytes a typed array
// views.
package com.shiqi.quickjs;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;

import java.util.Arrays;

public class JSArrayBuffer extends JSObject {
    JSArrayBuffer(JSContext context, Scriptable buffer) {
        super(context, buffer);
    }

    public byte[] toByteArray() {
        if (value instanceof NativeArrayBufferView) {
            NativeArrayBufferView view = (NativeArrayBufferView) value;
            return Arrays.copyOfRange(view.getBuffer().getBuffer(), view.getByteOffset(), view.getByteOffset() + view.getByteLength());
        }
        return ((NativeArrayBuffer) value).getBuffer().clone();
    }
}
