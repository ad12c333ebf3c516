/*
 * Automates uploading one file through a web page. When the configured page is showing, it clicks
 * the element with the configured id through injected JavaScript. When the page then opens a file
 * chooser, it answers with the stored file URI instead of showing a picker. The handled flag links
 * these steps: shouldLoadUrl clears it, handing over the file sets it, and while set it blocks
 * further clicks and chooser answers. Clicks come from onPageFinished when host and path match,
 * and from a runnable posted 500 ms after each page start.
 */
package app.webhandler;

import app.util2.UriUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galnono.android.FooApp;
import com.galnono.android.widget.FVWebWidget;

import app.util2.LogUtil;
import app.util2.PathUtils2;

public abstract class UploadButtonWebHandler extends WebViewHandler {
    private boolean handled = false;
    private String fileUri = null;
    private FVWebWidget widget2 = null;
    private String pageUrl = null;
    private String uploadButtonId = null;

    public UploadButtonWebHandler(FVWebWidget w, String filePath, String pageUrl, String buttonId) {
        super(w);
        widget2 = w;
        this.fileUri = filePath;
        this.pageUrl = pageUrl;
        this.uploadButtonId = buttonId;
    }
    
    private String normalizeHost(String h) {
        h = PathUtils2.getHost(h);        
        if (h != null && h.startsWith("www.")) {
            h = h.substring(4);
        }
        return h == null ? "" : h;
    }
    
    /**
     * Injects script only once the WebView has an original URL, that is, once something has
     * loaded. A javascript: URL runs in the current page, and a missing element is skipped.
     */
    private void clickUploadButton() {
        try {
            WebView web = widget2.getWebView();
            if (web.getOriginalUrl() != null) {
                String js = "javascript: var bt = document.getElementById('" + uploadButtonId + "');";
                js += " if (bt !== undefined && bt != null) {";
                js += " bt.click(); ";
                js += " }";
                web.loadUrl(js);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }
    
    // Clicks the upload button once the upload page is showing and no file was handed over yet
    private Runnable clickUploadRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlike onPageFinished, this check needs the whole normalized current URL to equal
            // pageUrl, not just host and path.
            if (!handled && pageUrl.equals(UriUtils.normalizeUrl(widget2.getCurrentUrl()))) {
                LogUtil.logDebug("FakeTouchBaseHandler", "onReceiveIcon upload");
                clickUploadButton();
            }
        }
    };
    
    /**
     * A new navigation clears handled, so the next click and file chooser on the upload page act
     * again.
     */
    @Override
    public boolean shouldLoadUrl(String url) {
        handled = false;
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            if (!handled && (url != null && normalizeHost(pageUrl).equalsIgnoreCase(normalizeHost(url)))
                    && PathUtils2.getRelativePath(pageUrl).equalsIgnoreCase(PathUtils2.getRelativePath(url))) {
                this.clickUploadButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // History is cleared after every finished page, whether or not a click happened.
        view.clearHistory();
    }

    @Override
    public void onPageStarted(WebView view, Bitmap favicon) {
        // Removing before posting keeps at most one pending click; each new page start restarts
        // the 500 ms delay.
        FooApp.mainHandler.removeCallbacks(clickUploadRunnable);
        FooApp.mainHandler.postDelayed(clickUploadRunnable, 500);
    }

    @Override
    public boolean onFileChooser(String type, ValueCallback uploadFile, ValueCallback uploadFiles) {
        // With no file URI, chooser requests are never answered here and false is returned.
        if (!handled && fileUri != null) {
            Uri uri = Uri.parse(fileUri);
            // The single-file callback wins when both are given; the multi-file callback gets a
            // one-element array.
            if (uploadFile != null) {
                uploadFile.onReceiveValue(uri);
            } else if (uploadFiles != null) {
                uploadFiles.onReceiveValue(uri == null ? null : new Uri[] { uri });
            }
            // Set even when both callbacks are null, which stops any further clicks on this page.
            handled = true;
            return true;
        }

        return false;
    }
}
