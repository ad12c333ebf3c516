/*
 * Looks words up in an online dictionary, either as a URL under dictUrl or by handing the text to
 * one of two dictionary app packages. isAppInstalled probes both packages and records which one it
 * found in packageIndex. openInApp then targets that package, so the probe must run first for the
 * second package to be used.
 */
package app.translate;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.galnono.android.FooApp;

import app.search3.LoadCallback;
import app.search3.LocaleValueMap;
import app.util2.AndroidUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;

public class EudicDictEngine extends TranslateEngine {
    protected LocaleValueMap source;
    // 0: com.eusoft.eudic is installed, 1: com.qianyan.eudic is installed
    private int packageIndex = 0;
    /**
     * Public and mutable. isEngineUrl and requestTranslation both read it, so the prefix check
     * matches the URLs built here.
     */
    public static String dictUrl = "http://dict.eudic.net/mdicts/en/";

    public EudicDictEngine(LocaleValueMap source) {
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
        return ResourceUtil.getString(StringResources.search_engine_eudic);
    }

    @Override // app.translate.TranslateEngine
    public boolean isEngineUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith(dictUrl)) {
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
        return null;
    }

    @Override // app.search3.SearchEngine
    public String getRawName() {
        return "EudicTranslate";
    }

    @Override // app.translate.TranslateEngine
    public boolean openInApp(String text, String url) {
        String packageName;
        String className;
        // Both packages use the same activity class name; only the package differs. Without a
        // prior isAppInstalled call the index stays 0.
        if (this.packageIndex == 1) {
            packageName = "com.qianyan.eudic";
            className = "com.eusoft.dict.activity.dict.LightpeekActivity";
        } else {
            packageName = "com.eusoft.eudic";
            className = "com.eusoft.dict.activity.dict.LightpeekActivity";
        }
        // The intent comes from ShareUtils.buildTextIntent with a null second argument and is then
        // pinned to an explicit component. True is returned without checking the start.
        Intent it = ShareUtils.buildTextIntent(text, null);
        it.setClassName(packageName, className);
        AndroidUtils.startActivitySafe(FooApp.context, it);
        return true;
    }

    @Override // app.translate.TranslateEngine
    public boolean isAppInstalled() {
        // The first package wins when both are installed. When neither is installed, packageIndex
        // keeps its previous value.
        if (isPackageInstalled("com.eusoft.eudic")) {
            this.packageIndex = 0;
            return true;
        }
        if (isPackageInstalled("com.qianyan.eudic")) {
            this.packageIndex = 1;
            return true;
        }
        return false;
    }

    /**
     * A package counts only when it is both installed and enabled; a null name gives false.
     */
    private boolean isPackageInstalled(String pgk) {
        if (pgk == null) {
            return false;
        }
        if (!PackageUtils.isPackageInstalled(FooApp.context, pgk)) {
            return false;
        }
        ApplicationInfo appInfo = PackageUtils.getApplicationInfo(FooApp.context.getPackageManager(), pgk);
        return appInfo != null && appInfo.enabled;
    }

    @Override // app.translate.TranslateEngine
    public void requestTranslation(String text, String tl, LoadCallback callback) {
        // Unlike the other engines, this runs synchronously on the caller's thread, and callback
        // must not be null. The text is URL-encoded and appended to dictUrl.
        callback.onResult(dictUrl + Uri.encode(text));
    }
}
