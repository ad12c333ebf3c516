/*
 * Wraps android.util.Log so that error and debug messages are written only after
 * setDebugEnabled(true), while logErrorAlways ignores the flag; suppressed calls return 0 instead
 * of the byte count that Log returns.
 */
package com.galnono;

import android.util.Log;

public abstract class AdLog {
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static int logError(String tag, String msg) {
        if (debugEnabled) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static int debug(String tag, String msg) {
        if (debugEnabled) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    public static int logErrorAlways(String tag, String msg) {
        return Log.e(tag, msg);
    }

}
