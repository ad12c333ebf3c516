package com.galnono.android.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galnono.android.FooApp;
import com.galnono.android.adb.GalnoNoAdbProcess;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Notices clipboard changes that the system hides from background apps (API 29+). The clipboard
 * service logs "Denying clipboard access to ..." each time it refuses to tell a background listener
 * about a new clip; with READ_LOGS the monitor follows that log and reports each such line as a
 * clipboard event.
 */
public class ClipboardMonitor {
    private static ClipboardMonitor instance;
    /** Run on each clipboard event in this process instead of reading the clipboard here. */
    public static Runnable clipEventHook;

    public volatile boolean monitoring;
    private Process logcat;
    private String lastText;
    private long lastEventTime;

    public static synchronized ClipboardMonitor getInstance() {
        if (instance == null) instance = new ClipboardMonitor();
        return instance;
    }

    public static boolean hasReadLogsPermission() {
        return FooApp.context.checkCallingOrSelfPermission("android.permission.READ_LOGS") == PackageManager.PERMISSION_GRANTED;
    }

    /** The permission is held and logcat really returns lines. */
    public static boolean canReadLogs() {
        if (!hasReadLogsPermission()) return false;
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "1"});
            boolean hasLine = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine() != null;
            p.destroy();
            return hasLine;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAvailable() {
        return canReadLogs();
    }

    public void startMonitor() {
        startMonitorWithCallback(null);
    }

    /** Follows the clipboard service's log on a thread; onDied runs when logcat ends by itself. */
    public synchronized void startMonitorWithCallback(Runnable onDied) {
        if (monitoring) return;
        monitoring = true;
        new Thread(() -> {
            Process p = null;
            try {
                p = Runtime.getRuntime().exec(new String[]{"logcat", "-T", "1", "-s", "ClipboardService:E"});
                logcat = p;
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while (monitoring && (line = reader.readLine()) != null) {
                    // reads of this app itself are denied too: events closer than 2 s are one event
                    if (line.contains("Denying clipboard access to") && System.currentTimeMillis() - lastEventTime > 2000) {
                        lastEventTime = System.currentTimeMillis();
                        if (FooApp.isAdbProcess) {
                            GalnoNoAdbProcess.onClipboardEvent();
                        } else {
                            triggerClipboardEvent();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean died;
            synchronized (ClipboardMonitor.this) {
                died = monitoring && logcat == p;
                if (logcat == p) {
                    monitoring = false;
                    logcat = null;
                }
            }
            if (died && onDied != null) onDied.run();
        }).start();
    }

    public synchronized void stopMonitor() {
        monitoring = false;
        if (logcat != null) {
            logcat.destroy();
            logcat = null;
        }
    }

    /** A clip changed: the hook handles it, or the clipboard is read on the main thread. */
    public void triggerClipboardEvent() {
        Runnable hook = clipEventHook;
        if (hook != null) {
            hook.run();
        } else {
            checkClipboardOnMainThread();
        }
    }

    public void checkClipboardOnMainThread() {
        FooApp.mainHandler.post(this::refresh);
    }

    /** Reads the current clip and records its text when it is new. */
    public void refresh() {
        ClipboardManager cm = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        CharSequence text = clip.getItemAt(0).getText();
        if (text == null || text.toString().equals(lastText)) return;
        lastText = text.toString();
        if (ClipboardMgr.isStoreEnabled() && !ClipboardMgr.isLastCopiedText(lastText)) {
            ClipboardMgr.addTextClipAndGet(lastText);
        }
    }

    /** Forgets the last clip read, so that the next refresh records the current clip again. */
    public void clear() {
        lastText = null;
    }
}
