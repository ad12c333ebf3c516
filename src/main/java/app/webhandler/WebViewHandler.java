/*
 * Base for handlers that a web widget consults about navigation, page lifecycle events and file
 * chooser requests. Subclasses must implement shouldLoadUrl, the page start and finish callbacks
 * and onFileChooser, while onSetup and onPageCommitVisible default to doing nothing.
 */
package app.webhandler;

import android.graphics.Bitmap;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galnono.android.widget.FVWebWidget;

public abstract class WebViewHandler {
    /**
     * Private, so subclasses that need the widget keep their own reference, as the handlers in
     * this package do.
     */
    private FVWebWidget widget = null;    
    public WebViewHandler(FVWebWidget w) {
        widget = w;     
    }
    public abstract boolean shouldLoadUrl(String url);
    public abstract void onPageFinished(WebView view, String url);
    public abstract void onPageStarted(WebView view, Bitmap favicon);
    public void onSetup(String image, String key, String userAgent, String htmlFromWebView) {}
    public void onPageCommitVisible(WebView view, String url) {}
    public abstract boolean onFileChooser(String type, ValueCallback uploadFile, ValueCallback uploadFiles);
}
