// Stand-in for the Baidu mobile statistics SDK (no registry serves it): there is no statistics server, so
// events and page visits are written to the log.
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";
    private static boolean debugOn;
    private static String channel;

    public static void setDebugOn(boolean on) {
        debugOn = on;
    }

    public static void setAppChannel(Context context, String appChannel, boolean saveChannel) {
        channel = appChannel;
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int intervalHours) {
        if (debugOn) Log.d(TAG, "send strategy " + strategy + " every " + intervalHours + " h");
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " (" + label + "), channel " + channel);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity.getClass().getName());
    }
}
