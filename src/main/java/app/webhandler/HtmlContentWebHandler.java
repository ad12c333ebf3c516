/*
 * Shows a fixed HTML string in the widget's WebView in place of whatever URL is requested. Every
 * shouldLoadUrl call reloads the stored html against the stored base URL and reports the URL as
 * handled. Page start and finish events are ignored, and file chooser requests are declined.
 */
package app.webhandler;

import android.graphics.Bitmap;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galnono.android.widget.FVWebWidget;

public class HtmlContentWebHandler extends WebViewHandler {
    private String html = null;
    private String baseUrl = null;
    private FVWebWidget webWidget = null;
    
    public HtmlContentWebHandler(String baseUrl, FVWebWidget webWidget, String html) {
        super(webWidget);
        this.webWidget = webWidget;
        this.html = html;
        this.baseUrl = baseUrl;
    }
    
    @Override
    public boolean shouldLoadUrl(String url) {
        // The base URL makes relative links and resources in the html resolve against it. MIME
        // type and encoding are fixed to text/html and UTF-8.
        webWidget.getWebView().loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        return true;
    }
    

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onPageStarted(WebView view, Bitmap favicon) {
        
    }

    @Override
    public boolean onFileChooser(String type, ValueCallback uploadFile, ValueCallback uploadFiles) {
        return false;
    }
}
