/*
 * Runs scripts in a pool of executors, each owning a handler thread with its own QuickJS runtime
 * and context, all built from one static engine with every type adapter registered up front.
 * `obtain` binds a script key to a free or new executor, and `reset` releases it. `evaluate` and
 * `evaluateAsync` post code to the executor's thread, where `resetState` publishes the key in a
 * thread-local so bridge callbacks can find the executor through `getCurrent`. An `interrupted`
 * flag stops running code through the runtime's interrupt handler and through wrappers around
 * every tool function. `waitFor` and `signal` form a counter handshake that lets blocking tool
 * functions sleep until an event arrives.
 */
package app.agent;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import callback.DataCallback;

import com.shiqi.quickjs.JSArrayBuffer;
import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSFunction;
import com.shiqi.quickjs.JSFunctionCallback;
import com.shiqi.quickjs.JSRuntime;
import com.shiqi.quickjs.JSValue;
import com.shiqi.quickjs.QuickJS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ToastUtils;

public class JsExecutor {
    JSContext context = null;
    JSRuntime runtime;

    static QuickJS engine;
    static List<JsExecutor> instances;
    /**
     * The key is set only on a script thread while code runs. Elsewhere it reads as "", for which
     * `obtain` returns null, so `getCurrent` finds nothing.
     */
    private static ThreadLocal<String> currentKey = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return "";
        }
    };

    static {
        // Adapters must all be registered before `build()`, because tool callbacks later fetch
        // them from the shared engine by class.
        QuickJS.Builder builder = new QuickJS.Builder();
        FileSystemApi.registerTypeAdapters(builder);
        AppBridge.registerTypeAdapters(builder);
        EventBridge.registerTypeAdapters(builder);
        ToolsApi.registerAdapters(builder);
        ToastFunctions.configureBuilder(builder);
        engine = builder.build();
        instances = new ArrayList<>();
    }

    HandlerThread scriptThread = null;

    String scriptKey = "";
    boolean interrupted = false;
    /**
     * Starts even. An even value means nobody is waiting on that counter; `waitFor` makes it odd
     * while blocked, and each completed wait or early signal adds 2 in total.
     */
    AtomicInteger pendingCount = new AtomicInteger(2);

    Handler handler;

    /**
     * Ring buffers of ten buffer fingerprints each. A recorded image fingerprint is what makes the
     * image function emit an image part.
     */
    long[] imageHashes = new long[10];
    int imageCursor = 0;

    long[] fileHashes = new long[10];
    int fileCursor = 0;

    public static JsExecutor getCurrent() {
        try {
            return JsExecutor.obtain(currentKey.get(), true);
        } catch (Exception ex) {
            return null;
        }
    }

    public static JsExecutor get(String scriptKey) {
        return JsExecutor.obtain(scriptKey, false);
    }

    public static JsExecutor obtain(String scriptKey, boolean getOnly) {
        // An empty key never matches or binds anything.
        if (AndroidUtils.isEmpty(scriptKey)) return null;
        synchronized (instances) {
            JsExecutor free = null;
            for (int i=0; i<instances.size(); i++) {
                // The first unbound instance is remembered for reuse, and `continue` keeps it from
                // being compared with the key. For [A bound to "s1", B unbound], `obtain("S1")`
                // returns A, and `obtain("s2", false)` binds B to "s2".
                if (free == null && AndroidUtils.isEmpty(instances.get(i).scriptKey)) {
                    free = instances.get(i);
                    continue;
                }
                if (scriptKey.equalsIgnoreCase(instances.get(i).scriptKey)) {
                    return instances.get(i);
                }
            }
            // In lookup mode a miss returns null and nothing is bound or created.
            if (getOnly) return null;

            if (free == null) {
                free = new JsExecutor();
                instances.add(free);
            }
            free.scriptKey = scriptKey;
            return free;
        }
    }

    // true as soon as any executor is bound to a script
    public static boolean isFree() {
        synchronized (instances) {
            for (int i=0; i<instances.size(); i++) {
                if (AndroidUtils.isEmpty(instances.get(i).scriptKey)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the interrupt, wakes any blocked wait and unbinds the key so `obtain` can reuse this
     * instance. The thread and context are kept.
     */
    public static void reset(JsExecutor jsExecutor) {
        synchronized (instances) {
            jsExecutor.interrupted = false;
            jsExecutor.signal(-1);
            jsExecutor.scriptKey = "";
        }
    }

    private JsExecutor() {
        scriptThread = new HandlerThread("jsExecutor");
        scriptThread.start();
        handler = new Handler(scriptThread.getLooper());

        // The runtime and context are created on the script thread, so every later use must also
        // be posted to `handler`.
        handler.post(() -> {
            runtime = engine.createJSRuntime();
            context = runtime.createJSContext();
            // Long-running script code is stopped once `interrupt` sets the flag.
            runtime.setInterruptHandler(() -> interrupted);

            try {
                JsBuiltins.registerImageFunction(context);
                JsBuiltins.registerLogFunction(context);
                JsBuiltins.registerTextCodecFunctions(context);
            } catch (Exception ex) {
                // A failure here is only shown as a toast. Tool functions are still bound below.
                ToastUtils.show(ex.toString(), Toast.LENGTH_LONG);
            }

            List<ToolGroup> moudles = JsFunction.getFunctions();
            for (int i=0; i < moudles.size(); i++) {
                List<JsFunction> functions = moudles.get(i).functions;
                for (int j=0; j<functions.size(); j++) {
                    JSFunctionCallback callback = functions.get(j).callback;
                    // Each tool callback is wrapped to throw when interrupted, both before it runs
                    // and after it returns. A wait woken by `signal(-1)` therefore ends the script
                    // instead of returning a value.
                    JSFunction f = context.createJSFunction((jsContext, jsValues) -> {
                        if (interrupted) {
                            throw new Exception("Execution Interrupted");
                        }
                        JSValue result = callback.invoke(jsContext, jsValues);
                        if (interrupted) {
                            throw new Exception("Execution Interrupted");
                        }
                        return result;
                    });
                    context.getGlobalObject().setProperty(functions.get(j).name, f);
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    void resetState() {
        // Publishes this executor's key on the script thread for `getCurrent`, and clears the
        // interrupt flag and fingerprint rings left by the previous run.
        currentKey.set(scriptKey);
        interrupted = false;
        fileCursor = 0;
        imageCursor = 0;
        for (int i=0; i<10; i++) {
            imageHashes[i] = 0;
            fileHashes[i] = 0;
        }
    }
    public void close() {
        // `context` is assigned asynchronously on the script thread, so this returns early until
        // that setup task has run.
        if (context == null) return;
        // Wakes a wait that may be blocking the script thread, so the close task posted next can
        // run.
        if (!AndroidUtils.isEmpty(scriptKey)) signal(-1);
        handler.post(() -> {
            LogUtil.logError("quickjs", "close jsCtx, jsRuntime");
            runtime.setInterruptHandler(null);
            context.close();
            runtime.close();
            context = null;
        });
        // `quitSafely` lets already posted tasks, including the close task above, run before the
        // looper stops.
        scriptThread.quitSafely();
    }

    // fingerprint built from 8 bytes around the middle of the buffer
    long hashBuffer(JSArrayBuffer jsabuf) {
        byte[] bytes = jsabuf.toByteArray();
        // For a 20-byte buffer, start is 6 and bytes 6 to 13 are packed, first byte highest. For
        // buffers shorter than 8 bytes, the missing positions stay zero.
        int start = bytes.length/2-4;
        if (start < 0) start = 0;
        long value = 0;
        int i;
        for (i=start; i<start+7; i++) {
            if (i < bytes.length) value |= (0x000000FFL&(long)bytes[i]);
            value <<= 8;
        }
        if (i < bytes.length) value |= (0x000000FFL&(long)bytes[i]);
        return value;
    }

    public void interrupt() {
        interrupted = true;
    }

    // true if the buffer was recorded as an image
    public boolean containsHash(JSArrayBuffer jsabuf) {
        long hash = hashBuffer(jsabuf);
        for (int i=0; i<10; i++) {
            if (imageHashes[i] == hash) return true;
        }
        return false;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void waitFor(int counter) {
        waitFor(counter, -1);
    }

    // the counter is bumped by one before and after waiting; signal() uses it to tell
    // whether the waiter is already blocked
    public void waitFor(int counter, long timeout) {
        try {
            synchronized (this) {
                // Example: with the counter at 2, waiting sets it to 3, then to 4 after waking. If
                // `signal(2)` came first and set it to 4, this check fails and the call returns at
                // once.
                if (counter == pendingCount.get()) {
                    pendingCount.addAndGet(1);
                    if (timeout > 0) {
                        // Returns after `timeout` milliseconds even without a signal. Zero or
                        // negative waits indefinitely.
                        wait(timeout);
                    } else {
                        wait();
                    }
                    pendingCount.addAndGet(1);
                }
            }
        } catch (Exception ex) {
        }
    }

    public int getCounter() {
        return pendingCount.get();
    }

    public void recordHash(JSArrayBuffer jsabuf, boolean isImage) {
        long[] l = isImage ? imageHashes : fileHashes;
        int cursor = isImage ? imageCursor : fileCursor;
        l[cursor] = hashBuffer(jsabuf);
        if (isImage) {
            // The eleventh record overwrites slot 0, so only the last ten of each kind are
            // remembered.
            imageCursor++; if (imageCursor >= 10) imageCursor = 0;
        } else {
            fileCursor++; if (fileCursor >= 10) fileCursor = 0;
        }
    }

    // -1 wakes any waiter; if the waiter has not blocked yet the counter is moved past it
    public void signal(int counter) {
        synchronized (this) {
            if (counter == -1) {
                notifyAll();
            } else if (pendingCount.get() == counter) {
                // The waiter has not blocked yet; moving to `counter + 2` makes its pending
                // `waitFor` skip waiting.
                pendingCount.addAndGet(2);
            } else if (pendingCount.get() == counter + 1) {
                notifyAll();
            }
        }
    }

    /**
     * Blocks the caller until the posted task finishes, so it must not be called on this
     * executor's own script thread, where that task could never run.
     */
    public String evaluate(String jsCode, boolean isJson) {
        ConditionVariable condVar = new ConditionVariable();
        String[] result = new String[1];
        handler.post(() -> {
            try {
                resetState();
                String code = jsCode;
                // JSON mode treats the code as an expression and returns its `JSON.stringify`
                // form. For example, `{a:1}` yields the string `{"a":1}`.
                if (isJson) code = "(()=>{var ret="+jsCode+";return JSON.stringify(ret);})()";
                String jsResult = context.evaluate(code, "anonymous.js", String.class);
                result[0] = jsResult;
            } catch (Exception ex) {
                // Failures are returned as a JSON object string whose `message` holds the quoted
                // exception text, never thrown to the caller.
                result[0] = "{\"error\": \"failed to execute code\", \"message\":" + org.json.JSONObject.quote(ex.toString()) + "}";
            } finally {
                // Removing the key makes later `getCurrent` calls on this thread return null until
                // the next run.
                currentKey.remove();
            }
            condVar.open();
        });
        try {
            condVar.block();
        } catch(Exception ex) {
            result[0] = "{\"error\": \"failed to execute code\", \"message\":\"code return null\"}";
        }
        return result[0];
    }

    public void evaluateAsync(String jsCode, boolean isJson, DataCallback callback) {
        handler.post(() -> {
            String result = null;
            try {
                resetState();
                String code = jsCode;
                if (isJson) code = "(()=>{var ret="+jsCode+";return JSON.stringify(ret);})()";
                String jsResult = context.evaluate(code, "anonymous.js", String.class);
                result = jsResult;
            } catch (Exception ex) {
                result = "{\"error\": \"failed to execute code\", \"message\":" + org.json.JSONObject.quote(ex.toString()) + "}";
            } finally {
                currentKey.remove();
                // The callback runs on the script thread with null as its first argument and
                // either the result or an error JSON string as the second.
                if (callback != null) callback.onData(null, result);
            }
        });
    }

}
