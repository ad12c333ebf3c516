/*
 * Installs helper globals into a fresh script context: a converter from a byte buffer to a JSON
 * tool-output string, a logger, and a pair of text codec functions. It also defines `TextEncoder`
 * and `TextDecoder` classes built on that pair. Each native function catches its own exceptions
 * and returns JS null, so bad arguments never throw into the script. These functions run on the
 * executor's script thread, where `JsExecutor.getCurrent` can resolve the executor.
 */
package app.agent;

import android.util.Base64;
import android.util.Log;

import com.shiqi.quickjs.JSArrayBuffer;
import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSFunction;
import com.shiqi.quickjs.JSString;

import app.util2.LogUtil;

public abstract class JsBuiltins {
    public static void registerImageFunction(JSContext jsContext) {
        JSFunction jsFunction  = jsContext.createJSFunction((jsContext1, jsValues) -> {
            try {
                // Whether the buffer counts as an image depends only on its fingerprint being
                // among those the current executor recorded as images. Any other buffer is emitted
                // as a file part.
                JSArrayBuffer jsabuf = jsValues[0].cast(JSArrayBuffer.class);
                JsExecutor jsExecutor = JsExecutor.getCurrent();
                boolean isImage = jsExecutor.containsHash(jsabuf);
                byte[] bytes = jsabuf.toByteArray();
                // `NO_WRAP` keeps line breaks out of the base64 text, which is spliced directly
                // into a JSON string literal.
                String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                String result = "[{\"type\": \""+(isImage ? "image_url":"file")+"\",";
                if (isImage) {
                    // Image data is always labelled `image/jpeg`, whatever bytes the buffer holds.
                    result += "\"image_url\": {\"url\": \"data:image/jpeg;base64,"+ base64+"\"}";
                } else {
                    result += "\"file\": {\"file_data\": \""+base64+"\"}";
                }
                result += "}]";
                LogUtil.logError("galnonoLog", "imageSize: "+bytes.length+", base64Size: "+base64.length());
                return jsContext1.createJSString(result);
            } catch (Exception ex) {
                // Any failure, including a missing argument or no current executor, yields JS null
                // rather than an error.
                return jsContext1.createJSNull();
            }
        });
        jsContext.getGlobalObject().setProperty("galnonoArrayBuffer2ToolsOutput", jsFunction);
    }

    public static void registerLogFunction(JSContext jsContext) {
        JSFunction jsFunction  = jsContext.createJSFunction((jsContext1, jsValues) -> {
            try {
                // A non-string or missing argument is silently ignored and nothing is logged.
                String info = jsValues[0].cast(JSString.class).getString();
                Log.e("GalnonoLog", info);
            } catch (Exception ex) {
            }
            return jsContext1.createJSNull();
        });
        jsContext.getGlobalObject().setProperty("galnonoLog", jsFunction);
    }

    public static void registerTextCodecFunctions(JSContext jsContext) {
        JSFunction jsDecoder = jsContext.createJSFunction((jsContext1, jsValues) -> {
            try {
                JSArrayBuffer jsabuf = jsValues[0].cast(JSArrayBuffer.class);
                byte[] bytes = jsabuf.toByteArray();
                String encoding = jsValues[1].cast(JSString.class).getString();
                // The encoding name goes to `new String(bytes, charsetName)`. An unknown name
                // throws `UnsupportedEncodingException`, which turns into JS null.
                String decoded = new String(bytes, encoding);
                return jsContext1.createJSString(decoded);
            } catch (Exception ex) {
                return jsContext1.createJSNull();
            }
        });
        jsContext.getGlobalObject().setProperty("galnonoTextDecode", jsDecoder);

        JSFunction jsEncoder = jsContext.createJSFunction((jsContext1, jsValues) -> {
            try {
                String text = jsValues[0].cast(JSString.class).getString();
                // `getBytes()` uses the platform default charset, which on Android is UTF-8.
                return jsContext1.createJSArrayBuffer(text.getBytes());
            } catch (Exception ex) {
                return jsContext1.createJSNull();
            }
        });
        jsContext.getGlobalObject().setProperty("galnonoTextEncode", jsEncoder);

        // Minimal TextEncoder and TextDecoder classes under the usual names. encode returns the
        // ArrayBuffer from galnonoTextEncode. The decoder forwards its encoding, "utf-8" by
        // default, to galnonoTextDecode.
        jsContext.evaluate("class TextEncoder {\n" +
                "  constructor() {\n" +
                "  }\n" +

                "  encode(input = '') {\n" +
                "     return galnonoTextEncode(input) \n" +
                "  }\n" +
                "}\n" +
                "class TextDecoder {\n" +
                "  constructor(encoding = 'utf-8') {\n" +
                "    this.encoding = encoding;\n" +
                "  }\n" +

                "  decode(input = new Uint8Array()) {\n" +
                "    return galnonoTextDecode(input, this.encoding);\n" +
                "  }\n" +
                "}");
    }
}
