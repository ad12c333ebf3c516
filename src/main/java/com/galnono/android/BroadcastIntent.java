/*
 * Builds intents whose action, when it appears in a fixed table, becomes an explicit target inside
 * the app's own package, so the caller needs only the action string. The static block fills the
 * table once when the class loads, and the overridden setAction consults it each time an action is
 * set. Routing happens only while no component is set yet. The Context/Class constructor sets one
 * first, so its intents keep that target, and the first mapped action set on an intent fixes the
 * target for later calls.
 */
package com.galnono.android;

import android.content.Context;
import android.content.Intent;

import com.galnono.android.galnono.service.ftpservice.FtpService;

import java.util.HashMap;

public class BroadcastIntent extends Intent {

    /**
     * Maps an action string to the fully qualified class name it is sent to. One map is shared by
     * every instance; it is filled only in the static block and only read afterwards.
     */
    private static final HashMap actionReceivers;

    public BroadcastIntent() {
    }

    /**
     * Goes through the overridden setAction, so a mapped action gets its explicit class name at
     * construction.
     */
    public BroadcastIntent(String action) {
        this();
        setAction(action);
    }

    /**
     * The component is set here, so setAction on this intent never replaces it with a table entry.
     */
    public BroadcastIntent(Context packageContext, Class cls) {
        super(packageContext, cls);
    }

    /**
     * FooApp.context must be set before a mapped action is set here, because it supplies the
     * package name.
     */
    @Override
    public Intent setAction(String action) {
        super.setAction(action);
        // A null action, an intent that already names a component, or an action missing from the
        // table leaves the intent as it is. For example, REFRESH_THUMBNAIL yields the app package
        // with the FooDaemonReceiver name, while an unknown action stays implicit.
        if (action != null && getComponent() == null && actionReceivers.containsKey(action)) {
            // Setting the class name fills the component, so a mapped action set later keeps this
            // first target.
            setClassName(FooApp.context.getPackageName(), (String) actionReceivers.get(action));
        }
        // Returns this, as Intent does, so calls can be chained.
        return this;
    }

    static {
        actionReceivers = new HashMap();
        // Every action in this first group goes to FooActionReceiver, whose name comes from the
        // class literal.
        String cname = FooActionReceiver.class.getName();
        actionReceivers.put("com.galnono.android.intent.TOGGLE_VIDEO", cname);
        actionReceivers.put("com.galnono.android.intent.OPEN_VIDEO", cname);
        actionReceivers.put("com.galnono.android.intent.STOP_VIDEO", cname);
        actionReceivers.put("com.galnono.android.intent.PAUSE_VIDEO", cname);
        actionReceivers.put("com.galnono.android.intent.TOGGLE_MUSIC", cname);
        actionReceivers.put("com.galnono.android.intent.OPEN_MUSIC", cname);
        actionReceivers.put("com.galnono.android.intent.STOP_MUSIC", cname);
        actionReceivers.put("com.galnono.android.intent.PAUSE_MUSIC", cname);
        actionReceivers.put("com.galnono.android.intent.MUSIC_NEXT", cname);
        actionReceivers.put("com.galnono.android.intent.MUSIC_PREVIOUS", cname);
        actionReceivers.put("com.galnono.android.intent.STOP_FULLSCREEN", cname);
        actionReceivers.put("com.galnono.android.intent.STOP_MAINUI", cname);
        actionReceivers.put("com.galnono.android.intent.HIDE_MAINUI", cname);
        actionReceivers.put("com.galnono.android.intent.OPEN_FTP_SERVER", cname);
        actionReceivers.put("com.galnono.android.intent.WORKFLOW_TIMEOUT", cname);
        actionReceivers.put("com.galnono.android.intent.DOWNLOAD_RESULT", cname);
        actionReceivers.put("com.galnono.android.intent.REFRESH_WINDOW_TYPE", cname);
        actionReceivers.put("android.intent.action.CLOSE_ALL_FLOAT_WINDOW", cname);
        actionReceivers.put("android.intent.action.HIDE_ALL_FLOAT_WINDOW", cname);
        actionReceivers.put("android.intent.action.CLOSE_ALL_WINDOW", cname);
        actionReceivers.put("android.intent.action.ON_CLIPBOARD_EVENT", cname);
        actionReceivers.put("com.galnono.android.intent.EXIT_MAIN_PROCESS", cname);

        // This group targets a receiver named by a string rather than a class reference.
        String daemonName = "com.galnono.android.galnono.fvprocess.FooDaemonReceiver";
        actionReceivers.put("com.galnono.android.intent.REFRESH_THUMBNAIL", daemonName);
        actionReceivers.put("com.galnono.android.intent.ICON_SETTING", daemonName);
        actionReceivers.put("com.galnono.android.intent.ICON_CUSTOM_ACTION", daemonName);
        actionReceivers.put("com.galnono.android.intent.CUSTOM_NOTIFICATION", daemonName);
        actionReceivers.put("com.galnono.android.intent.ICON_NOTIFY_CLOSE", daemonName);
        actionReceivers.put("com.galnono.android.intent.REFRESH_FV_STATUS", daemonName);
        actionReceivers.put("com.galnono.android.intent.ICON_STYLE", daemonName);
        actionReceivers.put("com.galnono.android.intent.START_APP_FAIL", daemonName);
        actionReceivers.put("com.galnono.android.intent.PERMISSION_WINDOW_SHOWN", daemonName);
        actionReceivers.put("com.galnono.android.intent.PERMISSION_WINDOW_HIDDEN", daemonName);
        actionReceivers.put("com.galnono.android.intent.OPEN_RECENT_LIST", daemonName);
        actionReceivers.put("com.galnono.android.intent.RUN_ACTION_SET", daemonName);
        actionReceivers.put("com.galnono.android.intent.SHOW_SHORTCUT_GROUP", daemonName);
        actionReceivers.put("com.galnono.android.intent.RUN_WORKFLOW", daemonName);
        actionReceivers.put("com.galnono.android.intent.GESTURE_TOUCH_DOUBLE_LONGPRESS", daemonName);
        actionReceivers.put("com.galnono.android.intent.CHG_SETTING", daemonName);
        actionReceivers.put("com.galnono.android.intent.REFRESH_ICON_TYPE", daemonName);
        actionReceivers.put("com.galnono.android.intent.SCREEN_SHOT", daemonName);
        actionReceivers.put("com.galnono.android.intent.EDIT_IMG", daemonName);
        actionReceivers.put("com.galnono.android.intent.AUTO_CLICK_SWITCH", daemonName);
        actionReceivers.put("com.galnono.android.intent.GLOBAL_ICON_SWITCH", daemonName);
        actionReceivers.put("com.galnono.android.intent.EXIT_FV_PROCESS", daemonName);

        // Each remaining action has its own target. The table stores only a class name; whether
        // the target is reached as a receiver, service or activity depends on how the caller sends
        // the intent.
        actionReceivers.put("com.galnono.android.intent.REFRESH_FTP_SERVER", FtpService.class.getName());
        actionReceivers.put("com.galnono.android.intent.START_PLUGIN", "com.galnono.android.galnono.ShortcutProxyActivity");
        actionReceivers.put("com.galnono.android.intent.EXIT_CIRCLE_SERVICE", "com.galnono.android.galnono.service.ocrservice.CircleServiceReceiver");
        actionReceivers.put("com.galnono.android.intent.DOWNLOAD_CIRCLE_LIB", "com.galnono.android.galnono.service.ocrservice.CircleService");
        actionReceivers.put("com.galnono.android.intent.EXIT_DOWNLOAD_SERVICE", "com.galnono.android.galnono.service.downloadservice.DownloadServiceReceiver");
    }
}
