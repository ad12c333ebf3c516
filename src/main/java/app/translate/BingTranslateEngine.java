/*
 * Builds a Bing Translator web URL from the text and the stored OCR language settings, or shares
 * the text with the package named in openInApp. requestTranslation assembles
 * "baseUrl?text=…&from=…&to=…" on a new thread. parseDestLang reads the "to" query parameter back,
 * and isEngineUrl matches on baseUrl. isAppInstalled checks the same package that openInApp
 * targets.
 */
package app.translate;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.net.URLEncoder;
import java.util.Locale;

import app.search3.LoadCallback;
import app.search3.LocaleValueMap;
import app.util2.AndroidUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public class BingTranslateEngine extends TranslateEngine {
    private LocaleValueMap source;
    /**
     * Public and mutable. isEngineUrl and requestTranslation read it at call time, so a change
     * affects both.
     */
    public static String baseUrl = "https://www.bing.com/translator/";

    public BingTranslateEngine() {
        this(null);
    }

    public BingTranslateEngine(LocaleValueMap source) {
        this.source = source;
    }

    @Override // app.search3.SearchEngine
    public boolean isDefault() {
        return false;
    }

    @Override // app.search3.SearchEngine
    public String getName() {
        if (this.source != null) {
            return this.source.getLocalizedValue();
        }
        return ResourceUtil.getString(StringResources.search_engine_bing);
    }

    @Override // app.translate.TranslateEngine
    public boolean isEngineUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith(baseUrl)) {
            return true;
        }
        return false;
    }

    @Override // app.search3.SearchEngine
    public int getColor() {
        return this.color;
    }

    @Override // app.translate.TranslateEngine
    public String parseDestLang(String url) {
        // Returns null when the URL has no "to" parameter, for example the bare baseUrl built for
        // empty text. A parse exception is printed and also gives null.
        String lang = null;
        try {
            Uri uri = Uri.parse(url);
            lang = uri.getQueryParameter("to");
            return lang;
        } catch (Exception e) {
            e.printStackTrace();
            return lang;
        }
    }

    @Override // app.search3.SearchEngine
    public String getRawName() {
        return "BingTranslate";
    }

    @Override // app.translate.TranslateEngine
    public boolean openInApp(String text, String url) {
        // Shares the text as plain text through ACTION_SEND, restricted to one package. NEW_TASK
        // lets the activity start from a context that is not an activity. True is returned without
        // checking whether the start succeeded.
        Intent it = new Intent("android.intent.action.SEND");
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setType("text/plain");
        it.putExtra("android.intent.extra.TEXT", text);
        it.setPackage("com.microsoft.translator");
        AndroidUtils.startActivitySafe(FooApp.context, it);
        return true;
    }

    @Override // app.translate.TranslateEngine
    public boolean isAppInstalled() {
        // Requires the package to be both installed and enabled.
        if (!PackageUtils.isPackageInstalled(FooApp.context, "com.microsoft.translator")) {
            return false;
        }
        ApplicationInfo appInfo = PackageUtils.getApplicationInfo(FooApp.context.getPackageManager(), "com.microsoft.translator");
        return appInfo != null && appInfo.enabled;
    }

    @Override // app.translate.TranslateEngine
    public void requestTranslation(final String text, String tl, final LoadCallback callback) {
        new Thread(new Runnable() { // from class: app.translate.BingTranslateEngine.1
            @Override // java.lang.Runnable
            public void run() {
                String url = BingTranslateEngine.baseUrl;
                // Null or empty text yields baseUrl with no parameters. The "from" pair is left
                // out when that setting is null, and the target falls back to the device locale's
                // language. So text "hi" with no settings on an English device gives
                // "…?text=hi&to=en".
                if (text != null && text.length() > 0) {
                    String ttext = URLEncoder.encode(text);
                    url = url + "?text=" + ttext;
                    String from = AppSettings2.getInstance().getOcrTranslateFrom();
                    if (from != null) {
                        url = url + "&from=" + from;
                    }
                    String to = AppSettings2.getInstance().getOcrTranslateTo();
                    if (to == null) {
                        to = Locale.getDefault().getLanguage();
                    }
                    url = url + "&to=" + to;
                }
                // Delivered on the worker thread; a null callback drops the URL.
                if (callback != null) {
                    callback.onResult(url);
                }
            }
        }).start();
    }
}
