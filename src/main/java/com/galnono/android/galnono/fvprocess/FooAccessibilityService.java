package com.galnono.android.galnono.fvprocess;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import callback.StatusCallback;

import callback.AccessibilityEventListener;

import java.util.ArrayList;
import java.util.List;

import app.util2.ViewDimens;


/**
 * The accessibility service of the :fv process (GalnoNoServiceBase is the same service under the
 * id used from Android N on). It tells GalnoNoService which window is on top, whether an input
 * method window is shown (statusCallback, bit 1), and keeps the last events for ActionPanel.
 */
public class FooAccessibilityService extends AccessibilityService {
    private static FooAccessibilityService instance = null;
    private final long[] eventTimes = new long[32];
    private final int[] eventTypes = new int[32];
    private final String[] eventPackages = new String[32];
    private int eventIndex = 0;
    private boolean imeShown = false;
    private static GalnoNoService.ActionCallback service = null;

    private static List<AccessibilityEventListener> listeners = new ArrayList<>();
    private static final String[] keywordBuffer = new String[5];
    public static StatusCallback statusCallback = null;

    public static long lastEventTime = 0;
    private static String primaryKeyword = "头像";
    private static String secondaryKeyword = "Profile Photo";
    private static String pendingKeyword = null;
    private static int eventDelayMs = 350;

    private static final int iconSize = ViewDimens.dpToPx(20);

    /**
     * Synchronized so that concurrent adds cannot insert the same listener twice. Duplicates are
     * detected through equals.
     */
    public static synchronized void addListener(AccessibilityEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static FooAccessibilityService getInstance() {
        return instance;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        lastEventTime = System.currentTimeMillis();
        String pkg = event.getPackageName() == null ? null : event.getPackageName().toString();
        synchronized (eventTimes) {
            eventTimes[eventIndex] = lastEventTime;
            eventTypes[eventIndex] = event.getEventType();
            eventPackages[eventIndex] = pkg;
            eventIndex = (eventIndex + 1) % eventTimes.length;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && pkg != null && service != null) {
            String cls = event.getClassName() == null ? null : event.getClassName().toString();
            boolean isActivity = false;
            try {
                isActivity = cls != null && getPackageManager().getActivityInfo(new ComponentName(pkg, cls), 0) != null;
            } catch (Exception ignored) {
            }
            CharSequence title = event.getText() == null || event.getText().isEmpty() ? null : event.getText().get(0);
            service.showNotice(pkg, cls, isActivity, title, event.getWindowId());
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            boolean shown = false;
            try {
                for (AccessibilityWindowInfo w : getWindows()) {
                    if (w.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) shown = true;
                }
            } catch (Exception ignored) {
            }
            // Bit 1 of the keyboard flags belongs to this service.
            if (shown != imeShown && statusCallback != null) {
                imeShown = shown;
                if (shown) statusCallback.onShow(1);
                else statusCallback.onHide(1);
            }
        }
    }

    /**
     * Runs a global action (back, home, recents, ...) through the connected service; false while
     * the service is not connected or the system refuses the action.
     */
    public static boolean performGlobal(int action) {
        FooAccessibilityService s = instance;
        return s != null && s.performGlobalAction(action);
    }

    /**
     * Whether an event of the given type came from the package at or after the given time.
     */
    public boolean eventTypeInWindow(String pkg, int type, long since) {
        synchronized (eventTimes) {
            for (int i = 0; i < eventTimes.length; i++) {
                if (eventTypes[i] == type && eventTimes[i] >= since && pkg != null && pkg.equals(eventPackages[i])) return true;
            }
        }
        return false;
    }

    /**
     * A screenshot requested through takeScreenshot cannot be withdrawn, and this service keeps no
     * other capture state, so there is nothing to cancel.
     */
    public static void cancelCapture() {
    }

    /**
     * Re-applies the service configuration, for example after the lock permission was granted.
     */
    public static void checkConfig() {
        FooAccessibilityService s = instance;
        if (s != null && s.getServiceInfo() != null) s.setServiceInfo(s.getServiceInfo());
    }

    /**
     * False for null; otherwise a case-sensitive prefix test.
     */
    public static boolean isGalnoNoTag(String away) {
        return away != null && away.startsWith("F!V#T_");
    }

    /**
     * Static, so the last call wins and replaces any earlier callback.
     */
    public static void setService(GalnoNoService.ActionCallback service) {
        FooAccessibilityService.service = service;
    }
}
