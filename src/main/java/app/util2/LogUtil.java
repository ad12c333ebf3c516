/*
 * Wraps android.util.Log so that logDebug, logError, logErrorThrowable and logStackTrace write
 * only while StoragePaths.debugMode is true, returning Log's result or else 0. The Force variants
 * always log.
 */
package app.util2;

import android.util.Log;

import com.galnono.android.StoragePaths;

public abstract class LogUtil {
    public static int logDebug(String tag, String msg) {
        if (StoragePaths.debugMode) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    public static int logError(String tag, String msg) {
        if (StoragePaths.debugMode) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static int logErrorThrowable(String tag, String msg, Throwable tr) {
        if (StoragePaths.debugMode) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    public static int logErrorForce(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int logErrorForceThrowable(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    /**
     * Printing a new Exception's trace shows the call path to this point without throwing
     * anything.
     */
    public static void logStackTrace() {
        if (StoragePaths.debugMode) {
            (new Exception()).printStackTrace();
        }
    }
}
