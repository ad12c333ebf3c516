/*
 * Tells listeners when a widget's provider app starts shortly after the widget is watched.
 * watchWidget records the provider package and a deadline. onPackageStart and onPackageUpdate
 * notify every registered PackageStartListener, but only before the deadline and only for that
 * package.
 */
package app.widget;

import android.appwidget.AppWidgetProviderInfo;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.LogUtil;

public class WidgetWatcher {
    private static WidgetWatcher instance;
    private String watchedPackage = null;
    /**
     * Deadline in epoch milliseconds. At 0, no start passes the time check.
     */
    private long watchUntil = 0L;
    /**
     * Guarded by synchronizing on the list itself in add, remove and notify.
     */
    private List listeners = new ArrayList();

    public interface PackageStartListener {
        void onPackageStart(String packageName);
    }

    public WidgetWatcher() {
    }

    public static WidgetWatcher getInstance() {
        if (instance == null) {
            instance = new WidgetWatcher();
        }
        return instance;
    }

    public void addListener(PackageStartListener packageStartListener) {
        synchronized (listeners) {
            listeners.add(packageStartListener);
        }
    }

    public void onPackageStart(String packageName) {
        // Every check must pass: the time is within the window, the watched package equals the
        // started one, and WebWidgetHelper is set. For example, a watch begun at time 1000 ms
        // accepts starts until 6000 ms.
        if (System.currentTimeMillis() < watchUntil && watchedPackage != null &&
                packageName != null && watchedPackage.equals(packageName) &&
                FooApp.WebWidgetHelper != null) {
            // WebWidgetHelper is set to animated before the listeners run.
            FooApp.WebWidgetHelper.setAnimated(true, false);
            synchronized (listeners) {
                for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                    ((PackageStartListener) it.next()).onPackageStart(packageName);
                }
            }
            LogUtil.logDebug("FVSysWidgetActivityWatcher",
                    "onPackageStart " + packageName + ",listener size " + listeners.size());
        }
    }

    public void onPackageUpdate(String packageName, String activityName) {
        // The activity name is ignored, and an update is handled as a start of the package.
        onPackageStart(packageName);
    }

    public void removeListener(PackageStartListener packageStartListener) {
        synchronized (listeners) {
            listeners.remove(packageStartListener);
        }
    }

    public void watchWidget(int widgetId) {
        // Uses a default window of 5000 ms.
        watchWidgetFor(widgetId, 5000L);
    }

    public void watchWidgetFor(int widgetId, long durationMs) {
        AppWidgetProviderInfo widgetInfo = SysWidgetManager.getInstance().getWidgetInfo(widgetId);
        // An unknown id leaves the previous watch unchanged.
        if (widgetInfo == null) {
            LogUtil.logError("FVSysWidgetActivityWatcher", "invalid widget");
            return;
        }
        // A new watch replaces the previous package and deadline, so only one package is watched
        // at a time.
        watchedPackage = widgetInfo.provider.getPackageName();
        watchUntil = System.currentTimeMillis() + durationMs;
        LogUtil.logDebug("FVSysWidgetActivityWatcher", "watch the widget " + widgetId + ", " + watchedPackage);
    }
}
