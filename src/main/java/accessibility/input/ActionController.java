package accessibility.input;

import android.view.accessibility.AccessibilityNodeInfo;

import callback.DataCallback;
import callback.ResultListener;

/**
 * Device-side operations the actions run against. Screen width and height feed
 * NodeBounds.normalize.
 */
public interface ActionController {
    int getScreenHeight();

    int getScreenWidth();

    boolean isConnected();

    void takeScreenshot(ResultListener rl);

    String getAppName();

    String getCurrentPackage();

    String getCurrentActivity();

    /**
     * A return of -1 lets StartAppAction continue its own polling. Any other value is passed to
     * scheduleRetry.
     */
    int startActivity(String src, String dummyActivity);

    void showLaunchingHint();

    void scheduleRetry(int time);

    /**
     * DelayAction passes the delay in whole seconds plus 5.
     */
    void setTimeout(int time);

    boolean isServiceRunning();

    void collectNodes(ResultListener rl);

    AccessibilityNodeInfo findNode(String targetDesc, NodeBounds bounds);

    void dispatchGesture(int[] clicks, long duration, boolean gestureCancelable, final DataCallback result);

    boolean performBack();

    boolean performRecents();

    boolean performHome();

    void performGlobalAction(int action, final DataCallback result);
}
