/*
 * Removes three named JavaScript interfaces from a WebView on API levels 17 and 18 only.
 */
package app.util2;

import android.os.Build;
import android.webkit.WebView;

public abstract class WebViewUtils {

    public static boolean removeJavascriptInterfaces(WebView webView) {
        // Returns false below API 17 and true from 17 on, including the levels where nothing is
        // removed.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return false;

        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT) {
            try {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
        return true;
    }
}
