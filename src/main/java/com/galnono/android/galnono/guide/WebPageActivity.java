/*
 * Shows either a titled web page with a progress bar or the privacy statement, chosen from the
 * launching intent's extras. onCreate checks the extras and, for the privacy statement when
 * offline, shows bundled asset text; every other case goes through createPageView, which
 * configures the WebView, loads the address and attaches SafeguardJSInterface under the name
 * fooviewobject for pages that are not the privacy statement. The WebViewClient removes that
 * bridge once a link leads to a host other than the first page's.
 */
package com.galnono.android.galnono.guide;

import app.util2.AndroidVersion;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import callback.DismissListener2;

import com.galnono.android.StoragePaths;
import com.galnono.android.AppSettings2;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.ShowTextUI;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.Locale;

import app.config.UserAgentStore;
import app.theme.ThemeLayoutInflater;
import app.util2.ArrayUtils;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LocaleUtils;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.WebViewUtils;

public class WebPageActivity extends BaseActivity {

    /**
     * Inflates the page layout, wires the back button to close the activity and the progress bar
     * to the page load, and returns the root view for setContentView.
     */
    private View createPageView(String title, String url) {
        View rootView = ThemeLayoutInflater.from(this).inflate(R.layout.web_page_activity, null);

        rootView.findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPageActivity.this.finish();
            }
        });
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(title);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.web_progress);
        final WebView webView = (WebView) rootView.findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // On API 11 and up the on-screen zoom buttons are hidden while pinch zoom stays enabled.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB)
            webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Form saving and, below, cookie acceptance both follow app settings that default to on.
        webSettings.setSaveFormData(AppSettings2.getInstance().getBoolean("web_save_form", true));
        webSettings.setGeolocationEnabled(true);
        webSettings.setTextZoom(100);
        // A stored user agent replaces the WebView default only when it is non-empty.
        String ua = UserAgentStore.getCurrentAgent();
        if (!AndroidUtils.isEmpty(ua))
            webSettings.setUserAgentString(ua);

        webSettings.setUseWideViewPort(true);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setLoadWithOverviewMode(true);
        }
        // Database and geolocation data share one folder under the app's internal data directory.
        webSettings.setDatabasePath(StoragePaths.internalDataDir + "/databases");
        webSettings.setGeolocationDatabasePath(StoragePaths.internalDataDir + "/databases");
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network, so pages always reflect the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSavePassword(false);

        // CookieManager is a process-wide singleton, so this choice also applies to other WebViews
        // in the process; the third-party setting applies only to this WebView and only on API 21
        // and up.
        boolean savecookie = AppSettings2.getInstance().getBoolean("web_save_cookie", true);
        CookieManager.getInstance().setAcceptCookie(savecookie);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            // Secure pages may not load plain-http subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, savecookie);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is hidden and reset so the next onPageStarted shows it from zero.
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String next) {
                // The bridge is for the site the app opened: from a link to another host on, pages load
                // without it.
                if (!AndroidUtils.equalsIgnoreCaseNullable(PathUtils2.getHost(next), PathUtils2.getHost(url)))
                    view.removeJavascriptInterface("fooviewobject");
                // Returning false lets the WebView load the link itself; the bridge is removed
                // before that load and is not added back, even if later navigation returns to the
                // first host. Hosts are compared ignoring case, so a.example and A.EXAMPLE count
                // as the same site.
                return false;
            }
        };
        webView.setWebViewClient(webViewClient);
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl(url);

        SafeguardJSInterface javascriptInterface = new SafeguardJSInterface(this);
        // Only the help page that the app was sent to (its url extra) uses the bridge; the privacy
        // statement gets none.
        if (!getIntent().getBooleanExtra("PRIVACY_STATEMENT", false) && WebViewUtils.removeJavascriptInterfaces(webView))
            webView.addJavascriptInterface(javascriptInterface, "fooviewobject");

        return rootView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is set, so this stays ahead of the
        // setContentView at the end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getIntent().getExtras();
        // Without extras there is neither a url nor the privacy flag, so the activity closes at
        // once.
        if (bundle == null) {
            finish();
            return;
        }

        View contentView = null;
        if (bundle.getBoolean("PRIVACY_STATEMENT", false)) {
            // Offline, the statement comes from bundled text and closing that view finishes the
            // activity.
            if (!NetworkUtil.isNetworkConnected(this)) {
                ShowTextUI showTextUI = (ShowTextUI) ThemeLayoutInflater.from(this).inflate(R.layout.activity_text, null);
                showTextUI.addDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        WebPageActivity.this.finish();
                    }
                });

                // English text is the default; only a Chinese locale selects the other file.
                String textFile = "privacy_policy_en.txt";
                if (LocaleUtils.isChineseLocale()) {
                    textFile = "privacy_policy_cn.txt";
                }

                showTextUI.showText(ResourceUtil.getString(R.string.setting_privacy_statement), ArrayUtils.readAssetText(this, textFile));
                contentView = showTextUI;
            } else
                contentView = createPageView(ResourceUtil.getString(R.string.setting_privacy_statement), "http://www.policy-host.example/policy?lang=" + Locale.getDefault().getLanguage());
        } else {
            // An ordinary page needs a url extra; without it the activity closes before any view
            // is set.
            String url = bundle.getString("url", null);
            if (url == null) {
                finish();
                return;
            }
            // The title may be absent and is then passed on as null.
            String title = bundle.getString("title");
            contentView = createPageView(title, url);
        }

        setContentView(contentView);
    }
}
