/*
 * Watches the app moving between foreground and background with a ForegroundMonitor registered on
 * the Application, keeps the shared static state (background start time, invalid count), and
 * passes each transition on to the listeners in the list. init also reads the click-monitor
 * setting from AdPreference and turns each letter it finds into an integer code in countryTypes.
 * None of this happens unless init receives the Application context.
 */
package com.galnono;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class InvalidClickMonitor {
    private static ForegroundMonitor monitor;
    private static boolean isInBackground;
    private static boolean wasBackgrounded;
    /**
     * 0 means no background period is waiting to be reported.
     */
    private static long backgroundStartTime;

    /**
     * Both callbacks hold this list's lock while they iterate, so changes made under the same lock
     * cannot overlap a dispatch.
     */
    private static List listeners = new ArrayList();
    private static List countryTypes = new ArrayList();
    private static int invalidLimit = 0;
    private static int invalidCount = 0;

    public static void init(Context context) {
        // Any other Context makes init do nothing, which leaves countryTypes empty. Repeated calls
        // with the Application add another monitor and append the codes again.
        if (context instanceof Application) {
            monitor = new ForegroundMonitor();
            monitor.start((Application) context, new ForegroundMonitor.ForegroundListener() {
                @Override
                public void onForeground() {
                    // Runs only after an onBackground has set a start time, so the first
                    // foreground after launch is skipped.
                    if (backgroundStartTime > 0) {
                        AdLog.logError("AdInvalidClickMonitor", "Application  is onFront");
                        AdLog.logError("AdInvalidClickMonitor", "back time " + (System.currentTimeMillis() - backgroundStartTime));
                        reportEvent();
                    }
                    backgroundStartTime = 0;
                    isInBackground = false;
                    invalidCount = 0;

                    // call listeners
                    synchronized (listeners) {
                        Iterator iter = listeners.iterator();
                        while (iter.hasNext()) {
                            ForegroundMonitor.ForegroundListener listener = (ForegroundMonitor.ForegroundListener) iter.next();
                            listener.onForeground();
                        }
                    }
                }

                @Override
                public void onBackground() {
                    // Marks when the background period began; onForeground uses it to measure the
                    // time away.
                    backgroundStartTime = System.currentTimeMillis();
                    // call listeners
                    synchronized (listeners) {
                        Iterator iter = listeners.iterator();
                        while (iter.hasNext()) {
                            ForegroundMonitor.ForegroundListener listener = (ForegroundMonitor.ForegroundListener) iter.next();
                            listener.onBackground();
                        }
                    }
                }
            });
            String clickMonitorStr = AdPreference.getInstance().getClickMonitor();
            // An empty setting yields only code 0 and skips the letter checks.
            if (TextUtils.isEmpty(clickMonitorStr)) {
                countryTypes.add(Integer.valueOf(0));
                return;
            }
            // Each letter is checked on its own, in this fixed order, so codes are added in this
            // order whatever the string's order. For example, "FA" gives [0, 1]. 'T' is tested
            // twice, so "T" gives both 4 and 10.
            if (clickMonitorStr.indexOf('A') >= 0) {
                countryTypes.add(Integer.valueOf(0));
            }
            if (clickMonitorStr.indexOf('U') >= 0) {
                countryTypes.add(Integer.valueOf(2));
            }
            if (clickMonitorStr.indexOf('F') >= 0) {
                countryTypes.add(Integer.valueOf(1));
            }
            if (clickMonitorStr.indexOf('H') >= 0) {
                countryTypes.add(Integer.valueOf(3));
            }
            if (clickMonitorStr.indexOf('T') >= 0) {
                countryTypes.add(Integer.valueOf(4));
            }
            if (clickMonitorStr.indexOf('I') >= 0) {
                countryTypes.add(Integer.valueOf(5));
            }
            if (clickMonitorStr.indexOf('P') >= 0) {
                countryTypes.add(Integer.valueOf(6));
            }
            if (clickMonitorStr.indexOf('S') >= 0) {
                countryTypes.add(Integer.valueOf(7));
            }
            if (clickMonitorStr.indexOf('V') >= 0) {
                countryTypes.add(Integer.valueOf(8));
            }
            if (clickMonitorStr.indexOf('Y') >= 0) {
                countryTypes.add(Integer.valueOf(9));
            }
            if (clickMonitorStr.indexOf('T') >= 0) {
                countryTypes.add(Integer.valueOf(10));
            }
        }
    }

    private static void reportEvent() {
        new Bundle();
    }
}
