package app.overlay;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvprocess.GalnoNoService;

import java.util.ArrayList;
import java.util.List;

import callback.AccessibilityEventListener;
import app.util2.PathUtils2;
import app.util2.LogUtil;
import app.util2.ToastUtils;

/**
 * Process-wide singleton. The constructor registers it with FooAccessibilityService, so the first
 * getInstance call also starts listening for events.
 */
public class AccessibilityWindowHelper implements AccessibilityEventListener{
    private static AccessibilityWindowHelper instance;
    private boolean enabled = false;
    private boolean connected = false;
    private Context context = null;
    private List<Context> pendingItems = new ArrayList<Context>();

    public static AccessibilityWindowHelper getInstance() {
        if (instance == null) {
            instance = new AccessibilityWindowHelper();
        }
        return instance;
    }

    private AccessibilityWindowHelper() {
        FooAccessibilityService.addListener(this);
    }

    /**
     * Rebuilds, resets and repositions the service views for the new context, in that order, and
     * swallows any exception. Toasts fall back to the application context when ctx is null.
     */
    private void updateContext(Context ctx) {
        try{
            LogUtil.logError("AccessibilityWindowType", "resetContext " + ctx);
            context = ctx;
            if (GalnoNoService.getInstance() != null) {
                GalnoNoService.getInstance().rebuildViews(ctx);
                GalnoNoService.getInstance().resetViews();
                GalnoNoService.getInstance().refreshIconPosition();
            }
            ToastUtils.setContext(ctx==null?FooApp.context:ctx);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void clearContext() {
        context = null;
    }

    public synchronized void setAccessibilityEnabled(boolean enable) {
        try {
            // Does nothing below API 22, when the state is unchanged, or before the service is
            // connected. In those cases enabled keeps its old value.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP_MR1 || enable == enabled || !connected) {
                return;
            }

            LogUtil.logError("AccessibilityWindowType", "#######enable " + enable + ", connect " + connected);
            enabled = enable;
            if (enable) {
                if (pendingItems.size() == 0) {
                    Context service = FooAccessibilityService.getInstance();
                    if (service != null) pendingItems.add(service);
                }
                if (pendingItems.size() > 0) {
                    // Switches only when the first pending context differs from the current one,
                    // which avoids a needless view rebuild.
                    if (pendingItems.get(0) != context) updateContext(pendingItems.get(0));
                }

            } else {
                if (context != null) {
                    // Disabling drops the context, so the views are rebuilt without it.
                    updateContext(null);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public Context getContext() {
        return context;
    }
}
