package callback;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Receives the page events of a web widget: progress, title, icon, start and finish, downloads and saved data.
 */
public interface WebViewCallback {
    void onProgressChanged(WebView view, int progress);

    void onReceivedTitle(WebView view, String title);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url, int errorCode);

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength, String extra);

    void onReceivedIcon(WebView view, Bitmap icon);

    void onDataReceived(byte[] data);

    default void onIconUnavailable() {
    }

    default void onTap() {
    }

    default void onClose() {
    }

    /** The page's own file chooser; false lets the web view's default chooser run. */
    default boolean onShowFileChooser(String acceptType, ValueCallback<Uri> callback, ValueCallback<Uri[]> callbacks) {
        return false;
    }
}
