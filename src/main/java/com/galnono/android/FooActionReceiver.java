/*
 * Receives system and app broadcasts through one registered instance and passes each one on to
 * callbacks. register installs that instance with four intent filters. onReceive first turns
 * media-button key releases into the app's own music broadcasts. For other actions it finds the
 * action's group in actionGroups, calls the callbacks added for that group, then calls the
 * callbacks added for group 0. The listener lists are shared static state: addListener and
 * removeListener change them under one lock, and onReceive copies them under the same lock before
 * it dispatches.
 */
package com.galnono.android;

import app.util2.AndroidVersion;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import callback.ReceiverCallback;
import app.util2.PathUtils2;
import app.util2.LogUtil;

public class FooActionReceiver extends BroadcastReceiver {

    /**
     * Set only by register and null until the first call; once it is non-null, later register
     * calls return at once, and getInstance returns null before registration.
     */
    private static FooActionReceiver instance = null;
    // group id -> actions of that group; listeners of group 0 get every action
    private static ConcurrentHashMap actionGroups = new ConcurrentHashMap();
    /**
     * Maps a group id to an ArrayList of ReceiverCallback. A list is created on the first
     * addListener for that group and is kept even after it becomes empty.
     */
    private static ConcurrentHashMap listenersByGroup = new ConcurrentHashMap();
    /**
     * Holds the callbacks added with group 0. They run after the group's own callbacks for every
     * dispatched action, including actions that belong to no group.
     */
    private static ArrayList globalListeners = new ArrayList();
    /**
     * Guards both listener collections; it is held while lists are changed or copied, but not
     * while a callback runs.
     */
    private static Object lock = new Object();

    static {
        // Each action string here appears in only one group, so the first match that
        // getActionGroup finds is the only match, whatever order the map iterates in.
        actionGroups.put(1, new String[]{"com.galnono.android.intent.TOGGLE_VIDEO", "com.galnono.android.intent.OPEN_VIDEO",
                "com.galnono.android.intent.STOP_VIDEO", "com.galnono.android.intent.PAUSE_VIDEO", "com.galnono.android.intent.TOGGLE_MUSIC",
                "com.galnono.android.intent.OPEN_MUSIC", "com.galnono.android.intent.STOP_MUSIC", "com.galnono.android.intent.PAUSE_MUSIC",
                "com.galnono.android.intent.MUSIC_NEXT", "com.galnono.android.intent.MUSIC_PREVIOUS", "com.galnono.android.intent.STOP_FULLSCREEN",
                "com.galnono.android.intent.STOP_MAINUI", "com.galnono.android.intent.DOWNLOAD_RESULT", "com.galnono.android.intent.OPEN_FTP_SERVER",
                "com.galnono.android.intent.CLOSE_FTP_SERVER", "com.galnono.android.intent.REFRESH_WINDOW_TYPE", "com.galnono.android.intent.WORKFLOW_TIMEOUT", "android.intent.action.CLOSE_ALL_FLOAT_WINDOW",
        "android.intent.action.HIDE_ALL_FLOAT_WINDOW", "android.intent.action.CLOSE_ALL_WINDOW", "android.intent.action.ON_CLIPBOARD_EVENT", "com.galnono.android.intent.INSTALL_COMPLETE"});

        actionGroups.put(2, new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MEDIA_MOUNTED,
                Intent.ACTION_MEDIA_UNMOUNTED});

        actionGroups.put(3, new String[]{Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON});

        actionGroups.put(4, new String[]{ConnectivityManager.CONNECTIVITY_ACTION,
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION,
                "android.net.wifi.NETWORK_IDS_CHANGED", WifiManager.WIFI_STATE_CHANGED_ACTION});

        actionGroups.put(5, new String[]{Intent.ACTION_DATE_CHANGED});

        actionGroups.put(6, new String[]{Intent.ACTION_INSTALL_PACKAGE, Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_UNINSTALL_PACKAGE, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_CHANGED, Intent.ACTION_PACKAGES_SUSPENDED});

        actionGroups.put(7, new String[]{"android.intent.action.PHONE_STATE"});

        actionGroups.put(8, new String[]{"com.android.vending.INSTALL_REFERRER"});

        actionGroups.put(9, new String[]{Intent.ACTION_CLOSE_SYSTEM_DIALOGS});

        actionGroups.put(10, new String[]{UsbManager.ACTION_USB_DEVICE_DETACHED, UsbManager.ACTION_USB_DEVICE_ATTACHED});
        actionGroups.put(11, new String[]{AudioManager.ACTION_AUDIO_BECOMING_NOISY});
        actionGroups.put(12, new String[]{Intent.ACTION_INPUT_METHOD_CHANGED});
    }

    /**
     * Adds c to the list for the group, creating the list if it is missing; group 0 goes to the
     * global list. A callback already in that list is not added twice. The same callback can still
     * sit in a group list and in the global list, and is then called twice for that group's
     * actions.
     */
    public static void addListener(int group, ReceiverCallback c) {
        synchronized (lock) {
            ArrayList list;
            if (group == 0) {
                list = globalListeners;
            } else {

                list = (ArrayList) listenersByGroup.get(group);
                if (list == null) {
                    list = new ArrayList();
                    listenersByGroup.put(group, list);
                }
            }

            if (!list.contains(c))
                list.add(c);
        }
    }

    public static void addGlobalListener(ReceiverCallback c) {
        addListener(0, c);
    }


    public static FooActionReceiver getInstance() {
        return instance;
    }

    /**
     * Scans every group's array in turn and returns -1 when no group lists the action, or when the
     * action is null. For example, Intent.ACTION_MEDIA_REMOVED is registered in register but
     * listed in no group, so it reaches only the global callbacks.
     */
    private int getActionGroup(String action) {
        Iterator iter = actionGroups.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String[] actions = (String[]) entry.getValue();
            for (String a : actions) {
                if (a.equals(action))
                    return (int) entry.getKey();
            }
        }
        return -1;

    }

    /**
     * Acts only on ACTION_UP, so one press, which delivers both a down and an up event, yields a
     * single broadcast. Play, pause, play/pause and headset-hook all map to TOGGLE_MUSIC; any
     * other key code, and every ACTION_DOWN, sends nothing.
     */
    private void handleMediaKey(int key, int act) {

        switch (act) {
            case KeyEvent.ACTION_UP:
                if (KeyEvent.KEYCODE_MEDIA_NEXT == key) {
                    BroadcastIntent intent = new BroadcastIntent("com.galnono.android.intent.MUSIC_NEXT");
                    FooApp.context.sendBroadcast(intent);
                } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == key || KeyEvent.KEYCODE_MEDIA_PAUSE == key ||
                        KeyEvent.KEYCODE_MEDIA_PLAY == key || KeyEvent.KEYCODE_HEADSETHOOK == key) {
                    BroadcastIntent intent = new BroadcastIntent("com.galnono.android.intent.TOGGLE_MUSIC");
                    FooApp.context.sendBroadcast(intent);
                } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == key) {
                    BroadcastIntent intent = new BroadcastIntent("com.galnono.android.intent.MUSIC_PREVIOUS");
                    FooApp.context.sendBroadcast(intent);
                } else if (KeyEvent.KEYCODE_MEDIA_STOP == key) {
                    BroadcastIntent intent = new BroadcastIntent("com.galnono.android.intent.STOP_MUSIC");
                    FooApp.context.sendBroadcast(intent);
                }
                break;
        }
    }

    /**
     * The first two filters use priority 999, so this receiver is placed early among
     * ordered-broadcast receivers; the other two keep the default. An exception thrown while
     * registering is printed and swallowed, and any filters already registered stay in place.
     */
    public static void register(Context context) {
        if (null != instance)
            return;
        instance = new FooActionReceiver();
        try {
            IntentFilter calllogFilter = new IntentFilter();
            calllogFilter.addAction(Intent.ACTION_SCREEN_OFF);
            calllogFilter.addAction(Intent.ACTION_SCREEN_ON);
            calllogFilter.addAction("android.intent.action.PHONE_STATE");
            calllogFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            calllogFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            calllogFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            calllogFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            calllogFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
            calllogFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            calllogFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            calllogFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            calllogFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            // Media-button intents are handled directly in onReceive and never reach the
            // listeners.
            calllogFilter.addAction(Intent.ACTION_MEDIA_BUTTON);

            calllogFilter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);

            calllogFilter.setPriority(999);
            // From API 34 a runtime registration like this one must state its export flag, so the
            // exported variant is used there; older versions use the two-argument call.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(instance, calllogFilter, Context.RECEIVER_EXPORTED);
            }
            else {
                context.registerReceiver(instance, calllogFilter);
            }

            // The app's own actions get a separate filter so that it can be marked not exported,
            // which stops broadcasts from other apps matching it on API 33 and later.
            IntentFilter appFilter = new IntentFilter();
            appFilter.addAction("com.galnono.android.intent.WORKFLOW_TIMEOUT");
            appFilter.addAction("com.galnono.android.intent.INSTALL_COMPLETE");
            appFilter.addAction("com.galnono.android.intent.CLOSE_FTP_SERVER");
            appFilter.setPriority(999);
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(instance, appFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                context.registerReceiver(instance, appFilter);
            }

            // Media mount intents carry a file: data URI. A filter without a data scheme does not
            // match intents that carry data, and adding the scheme to the first filter would stop
            // it matching its data-less actions, so these actions get their own filter.
            IntentFilter sdCardFilter = new IntentFilter();
            sdCardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            sdCardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            sdCardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            sdCardFilter.addDataScheme("file");

            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(instance, sdCardFilter, Context.RECEIVER_EXPORTED);
            }
            else {
                context.registerReceiver(instance, sdCardFilter);
            }

            // Package broadcasts carry a package: URI, so for the same reason they need their own
            // filter with that scheme.
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addDataScheme("package");

            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(instance, packageFilter, Context.RECEIVER_EXPORTED);
            }
            else {
                context.registerReceiver(instance, packageFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes c from the given group's list. An unknown group, or a callback that is not in the
     * list, leaves everything unchanged, and an emptied list stays in listenersByGroup.
     */
    public static void removeListener(int group, ReceiverCallback c) {
        synchronized (lock) {
            List list;
            if (group == 0) {
                list = globalListeners;
            } else {

                list = (List) listenersByGroup.get(group);
            }

            if (list != null) {
                list.remove(c);
            }
        }
    }

    public static void removeGlobalListener(ReceiverCallback c) {
        removeListener(0, c);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        String action = i.getAction();

        LogUtil.logError("FooActionReceiver", "FooActionReceiver onReceive " + action);

        // Returns early, so media-button intents never reach callbacks; an intent without a
        // KeyEvent extra is dropped.
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null)
                handleMediaKey(event.getKeyCode(), event.getAction());
            return;
        }

        // Matched case-insensitively, unlike the exact group lookup, and ends the process before
        // any callback runs.
        if ("com.galnono.android.intent.EXIT_MAIN_PROCESS".equalsIgnoreCase(action)) {
            System.exit(0);
            return;
        }

        // A result of -1 skips the group block, but the global callbacks below still run.
        int group = getActionGroup(action);

        if (group >= 0) {
            ArrayList list = (ArrayList) listenersByGroup.get(group);
            // The map lookup and size check run outside the lock. The array copy is taken under
            // it, so a callback can add or remove listeners during this loop without changing the
            // current dispatch.
            if (null != list && list.size() > 0) {
                ReceiverCallback[] groupCopy;
                synchronized (lock) {
                    groupCopy = (ReceiverCallback[]) list.toArray(new ReceiverCallback[0]);
                }
                for (ReceiverCallback cb : groupCopy) {
                    cb.onReceive(c, i);
                }
            }
        }

        ReceiverCallback[] globalCopy;
        synchronized (lock) {
            globalCopy = (ReceiverCallback[]) globalListeners.toArray(new ReceiverCallback[0]);
        }
        for (ReceiverCallback cb : globalCopy) {
            cb.onReceive(c, i);
        }

    }
}
