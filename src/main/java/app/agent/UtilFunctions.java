/*
 * Registers a "Utils" tool group with two script functions: one turns an ArrayBuffer into Base64
 * text, and the other pauses the script through the current JsExecutor. Their doc comments and
 * signatures feed the prompt listings in the order they are added.
 */
package app.agent;

import android.util.Base64;

import com.shiqi.quickjs.JSArrayBuffer;
import com.shiqi.quickjs.JSNumber;

import java.util.List;

import app.util2.LogUtil;

public abstract class UtilFunctions {

    /**
     * Creates galnonoBase64Encode(data) function.
     * Encodes an ArrayBuffer to a Base64 format string.
     */
    private static JsFunction createBase64EncodeFunction() {
        JsFunction base64EncodeFunc = new JsFunction();
        base64EncodeFunc.description = "Encode data to Base64 format string";
        // The name the script calls comes from this field, and the signature reuses it.
        base64EncodeFunc.name = "fooviewBase64Encode";
        base64EncodeFunc.title = null;
        base64EncodeFunc.docComment = "/**\n * " + base64EncodeFunc.description + ".\n */";
        base64EncodeFunc.signature = base64EncodeFunc.name + "(data: ArrayBuffer) => string;";
        base64EncodeFunc.callback = (context, args) -> {
            JSArrayBuffer buf = args[0].cast(JSArrayBuffer.class);
            byte[] buff = buf.toByteArray();

            // Flag 0 is Base64.DEFAULT, so the output is wrapped with line breaks rather than kept
            // on one line; both sizes are logged on each call.
            String base64 = android.util.Base64.encodeToString(buff, 0);
            LogUtil.logError("galnonoLog", "base64 encode size: " + buff.length + ", base64Size: " + base64.length());

            return context.createJSString(base64);
        };

        return base64EncodeFunc;
    }

    /**
     * Adds a "Utils" tool group to the given functions list.
     */
    public static void addUtilGroup(List allFunctions) {
        // Both functions leave title null, so the prompt shows this group's heading with no
        // titles, only doc comments and signatures.
        ToolGroup group = new ToolGroup();
        group.functions.add(createBase64EncodeFunction());
        group.functions.add(createSleepFunction());
        group.name = "Utils";
        allFunctions.add(group);
    }

    /**
     * Creates galnonoSleep(milliseconds) function.
     * Sleep the time of milliseconds.
     */
    private static JsFunction createSleepFunction() {
        JsFunction sleepFunc = new JsFunction();
        sleepFunc.description = "Sleep the time of milliseconds.";
        sleepFunc.name = "galnonoSleep";
        sleepFunc.title = null;
        sleepFunc.docComment = "/**\n * Sleep the time of milliseconds.\n */";
        sleepFunc.signature = sleepFunc.name + "(milliseconds: number) => void;";
        sleepFunc.callback = (ctx, args) -> {
            // The number is truncated toward zero, so 1500.9 waits 1500 ms; the wait goes through
            // the current executor and its counter, not Thread.sleep.
            long milliseconds = (long) args[0].cast(JSNumber.class).getDouble();
            JsExecutor ex = JsExecutor.getCurrent();
            ex.waitFor(ex.getCounter(), milliseconds);
            return ctx.createJSNull();
        };
        return sleepFunc;
    }
}
