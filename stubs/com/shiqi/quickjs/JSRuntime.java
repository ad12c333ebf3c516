// Stand-in for a QuickJS runtime (not served), on Rhino: makes script contexts and lets a handler stop a
// running script.
package com.shiqi.quickjs;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class JSRuntime {
    /** Asked while a script runs; true stops it. */
    public interface InterruptHandler {
        boolean onInterrupt();
    }

    /** Thrown inside a script to stop it. */
    static class Interrupted extends Error {
        Interrupted() {
            super("Execution Interrupted");
        }
    }

    final QuickJS quickJS;
    private volatile InterruptHandler interruptHandler;

    final ContextFactory factory = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            InterruptHandler h = interruptHandler;
            if (h != null && h.onInterrupt()) throw new Interrupted();
        }
    };

    JSRuntime(QuickJS quickJS) {
        this.quickJS = quickJS;
    }

    public JSContext createJSContext() {
        return new JSContext(this);
    }

    public void setInterruptHandler(InterruptHandler handler) {
        interruptHandler = handler;
    }

    public void close() {
        interruptHandler = null;
    }
}
