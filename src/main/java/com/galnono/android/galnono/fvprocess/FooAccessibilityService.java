package com.galnono.android.galnono.fvprocess;

import android.accessibilityservice.AccessibilityService;

import callback.StatusCallback;

import callback.AccessibilityEventListener;

import java.util.ArrayList;
import java.util.List;

import app.util2.ViewDimens;

import app.overlay.GalnoNoServiceBase;

public abstract class FooAccessibilityService extends AccessibilityService {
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
        FooAccessibilityService base = GalnoNoServiceBase.getInstance();
        return null;
    }

    /**
     * Runs a global action (back, home, recents, ...) through the connected service; false while
     * no service is connected.
     */
    public static boolean performGlobal(int action) {
        FooAccessibilityService s = getInstance();
        return s != null && s.performGlobalAction(action);
    }

    /**
     * Whether an event of the given type came from the package at or after the given time; this
     * service keeps no events.
     */
    public boolean eventTypeInWindow(String pkg, int type, long since) {
        return false;
    }

    /**
     * This service keeps no capture state, so there is nothing to cancel.
     */
    public static void cancelCapture() {
    }

    /**
     * Re-applies the service configuration, for example after the lock permission was granted.
     */
    public static void checkConfig() {
        FooAccessibilityService s = getInstance();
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
