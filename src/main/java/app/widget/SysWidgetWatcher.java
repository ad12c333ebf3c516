/*
 * Holds a lazily created shared watcher that forwards watch toggling to an ActionController
 * supplied through setup. enableWatch(true) asks the controller to take a screenshot and
 * enableWatch(false) asks it to collect nodes, with both calls reporting to an empty
 * ResultListener. Until setup has given it a controller, both calls do nothing.
 */
package app.widget;

import accessibility.input.ActionController;

import app.util2.LogUtil;

import callback.ResultListener;

public class SysWidgetWatcher {
    private static SysWidgetWatcher instance;
    private ActionController watchService;
    private final String systemUiPackage = "com.android.systemui";
    private Listener listener = null;
    /**
     * An anonymous ResultListener that overrides nothing, passed to both controller calls.
     */
    private ResultListener callback = new ResultListener() {};

    public SysWidgetWatcher() {

    }

    public static SysWidgetWatcher getInstance() {
        if (instance == null) {
            instance = new SysWidgetWatcher();
        }
        return instance;
    }

    public void enableWatch(boolean enable) {
        LogUtil.logError("FVServiceSysWidgetActivityWatcher", "enableWatch " + enable);

        // Exceptions from the controller are printed and swallowed.
        try {
            if (watchService != null) {
                if (enable) {
                    watchService.takeScreenshot(callback);
                } else {
                    watchService.collectNodes(callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setup(ActionController collectNodesService, Listener listener) {
        watchService = collectNodesService;
        this.listener = listener;
    }

    public interface Listener {
    }
}
