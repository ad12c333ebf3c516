/*
 * Drives a request to make this app the default browser and reports when the request comes back.
 * The constructor registers a result listener with ShadowActivity. requestSetDefault records the
 * time and launches MainUIShadowActivity with request code 27 or 28. When a 27 or 28 result
 * arrives, the listener either relaunches once with 28 or calls onFinished. The listener stays
 * registered until unregister is called. The static methods check which package answers an http
 * view intent.
 */
package app.util2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.galnono.android.FooApp;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;

public class DefaultBrowserHelper {
    private Callback listener;
    /**
     * Set once the single retry with request 28 has been launched, so a second fast result ends
     * the flow instead of retrying again.
     */
    private boolean waitingForResult = false;
    private String packageName = null;
    private ShadowActivity.ActivityResultListener resultHandler;
    /**
     * Set by requestSetDefault; the listener measures the elapsed milliseconds from it.
     */
    private long requestTime;

    public interface Callback {
        void onFinished();
    }

    public DefaultBrowserHelper(Callback callback) {
        this.listener = callback;
        final DefaultBrowserHelper self = this;
        resultHandler = (requestCode, resultCode, data) -> {
            // Results with any other request code are ignored.
            if (requestCode == 27 || requestCode == 28) {
                LogUtil.logError("DefaultBrowserSettingHelper","set browser request time " + (System.currentTimeMillis() - requestTime));
                // 请求后 200 毫秒内就返回时，改用请求 28 再打开一次（只重试一次）
                if (waitingForResult || System.currentTimeMillis() - requestTime >= 200) {
                    // Finishing path: the callback runs only when one is set, and the widget is
                    // put into loading state either way.
                    if (self.listener != null) self.listener.onFinished();
                    FooApp.WebWidgetHelper.setLoading(true);
                } else {
                    waitingForResult = true;
                    FooApp.mainHandler.post(() -> {
                        Intent intent = new Intent(FooApp.context, MainUIShadowActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("start_activity_request", 28);
                        ShadowActivity.startShadowActivity(intent, false);
                    });
                }
            }
        };
        ShadowActivity.addResultListener(resultHandler);
    }

    public static ResolveInfo resolveDefaultBrowser() {
        try {
            PackageManager pm = FooApp.context.getPackageManager();
            final Intent emptyWebIntent = new Intent(Intent.ACTION_VIEW);
            emptyWebIntent.setData(Uri.parse("http://www.google.com"));
            // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category;
            // any exception during the lookup yields null.
            return pm.resolveActivity(emptyWebIntent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isGalnonoDefaultBrowser() {
        ResolveInfo info = resolveDefaultBrowser();
        if (info == null)
            return false;

        // A null resolution gives false; otherwise the resolved activity's package is compared,
        // ignoring case, with the fixed package name.
        return "com.galnono.android.galnono".equalsIgnoreCase(info.activityInfo.packageName);
    }

    public void unregister() {
        // Detaches the listener added in the constructor; without this call it keeps receiving
        // results.
        ShadowActivity.removeResultListener(resultHandler);
    }

    public void requestSetDefault() {
        Intent intent = new Intent(FooApp.context, MainUIShadowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_activity_request", 27);
        requestTime = System.currentTimeMillis();
        // Clearing the flag gives each new request its own single retry.
        waitingForResult = false;
        if (FooApp.context.getPackageName().equals(packageName)) {
            intent.putExtra("start_activity_request", 28);
        }
        ShadowActivity.startShadowActivity(intent, false);
        FooApp.WebWidgetHelper.setAnimated(true, true);
    }
}
