package app.translate;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.net.URLEncoder;

import app.search3.LoadCallback;
import app.search3.LocaleValueMap;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public class BaiduTranslateEngine extends TranslateEngine {
    private LocaleValueMap source;
    /**
     * Each row holds a display name and two codes; findLangCode compares tl with column 0 and
     * returns column 1. The display names are read through FooApp.context when the class is
     * initialised, so that context must be set before the class is first used.
     */
    public static final String[][] languages = {new String[]{FooApp.context.getString(StringResources.ocr_language_eng), "en", "en"}, new String[]{FooApp.context.getString(StringResources.ocr_language_arabic), "ara", "ar"}, new String[]{FooApp.context.getString(StringResources.ocr_language_polish), "pl", "pl"}, new String[]{FooApp.context.getString(StringResources.ocr_language_german), "de", "de"}, new String[]{FooApp.context.getString(StringResources.ocr_language_russian), "ru", "ru"}, new String[]{FooApp.context.getString(StringResources.ocr_language_french), "fra", "fr"}, new String[]{FooApp.context.getString(StringResources.ocr_language_korean), "kor", "ko"}, new String[]{FooApp.context.getString(StringResources.ocr_language_romanian), "rom", "ro"}, new String[]{FooApp.context.getString(StringResources.ocr_language_portuguese), "pt", "pt"}, new String[]{FooApp.context.getString(StringResources.ocr_language_japanese), "jp", "ja"}, new String[]{FooApp.context.getString(StringResources.ocr_language_thai), "th", "th"}, new String[]{FooApp.context.getString(StringResources.ocr_language_spanish), "spa", "es"}, new String[]{FooApp.context.getString(StringResources.ocr_language_italian), "it", "it"}, new String[]{FooApp.context.getString(StringResources.ocr_language_vietnam), "vie", "vi"}, new String[]{FooApp.context.getString(StringResources.ocr_language_chi_tra), "cht", "zh-TW"}, new String[]{FooApp.context.getString(StringResources.ocr_language_chi_sim), "zh", "zh"}};

    /**
     * Falls back to "en" when the preference was never set.
     */
    public static String getBaiduTargetLang() {
        return AppSettings2.getInstance().getStringPref("baidu_translate_to", "en");
    }

    /**
     * Returns null for a null or unmatched name, which makes requestTranslation fall back to the
     * stored preference.
     */
    private String findLangCode(String fullName) {
        if (fullName == null) {
            return null;
        }
        for (String[] l : languages) {
            if (fullName.equals(l[0])) {
                return l[1];
            }
        }
        return null;
    }

    public static void setBaiduTargetLang(String lang) {
        AppSettings2.getInstance().setStringPref("baidu_translate_to", lang);
    }

    public BaiduTranslateEngine() {
        this(null);
    }

    public BaiduTranslateEngine(LocaleValueMap source) {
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
        return ResourceUtil.getString(StringResources.search_engine_baidu);
    }

    @Override // app.translate.TranslateEngine
    public boolean isEngineUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith("http://fanyi.baidu.com")) {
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
        if (url != null && url.startsWith("http://fanyi.baidu.com/#")) {
            // the target language is the path segment that follows the source language
            int start;
            int p = url.indexOf(47, "http://fanyi.baidu.com/#".length());
            if (p >= 0 && (start = p + 1) < url.length() - 1) {
                int p2 = url.indexOf(47, start);
                if (p2 < 0) {
                    return url.substring(start);
                }
                return url.substring(start, p2);
            }
            return null;
        }
        return null;
    }

    @Override // app.search3.SearchEngine
    public String getRawName() {
        return "BaiduTranslate";
    }

    @Override // app.translate.TranslateEngine
    public boolean openInApp(String text, String url) {
        // Sends the text with "from" set to "auto" and "to" read from the same preference as
        // getBaiduTargetLang. The result of startActivitySafe is not checked, and true is
        // returned.
        Intent it = new Intent("com.baidu.baidutranslate.action.TranslateAction");
        it.putExtra("query", text);
        it.putExtra("tab", 0);
        it.putExtra("from", "auto");
        it.putExtra("to", AppSettings2.getInstance().getStringPref("baidu_translate_to", "en"));
        it.resolveActivityInfo(FooApp.context.getPackageManager(), 0);
        it.setPackage("com.baidu.baidutranslate");
        AndroidUtils.startActivitySafe(FooApp.context, it);
        return true;
    }

    @Override // app.translate.TranslateEngine
    public boolean isAppInstalled() {
        // Being installed is not enough: the package must also be enabled.
        if (!PackageUtils.isPackageInstalled(FooApp.context, "com.baidu.baidutranslate")) {
            return false;
        }
        ApplicationInfo appInfo = PackageUtils.getApplicationInfo(FooApp.context.getPackageManager(), "com.baidu.baidutranslate");
        return appInfo != null && appInfo.enabled;
    }

    @Override // app.translate.TranslateEngine
    public void requestTranslation(final String text, final String tl, final LoadCallback callback) {
        new Thread(new Runnable() { // from class: app.translate.BaiduTranslateEngine.1
            @Override // java.lang.Runnable
            public void run() {
                String baiduUrl = "http://fanyi.baidu.com/#auto/";
                if (text != null && text.length() > 0) {
                    String lang = BaiduTranslateEngine.this.findLangCode(tl);
                    if (lang != null) {
                        baiduUrl = "http://fanyi.baidu.com/#auto/" + lang + "/";
                    } else {
                        baiduUrl = "http://fanyi.baidu.com/#auto/" + BaiduTranslateEngine.getBaiduTargetLang() + "/";
                    }
                }
                String url = baiduUrl + URLEncoder.encode(text == null ? "" : text).replaceAll("\\+", "%20");
                LogUtil.logError("EEE", "baidu translate url:" + url);
                // The callback runs on the worker thread, not the caller's; a null callback
                // discards the URL.
                if (callback != null) {
                    callback.onResult(url);
                }
            }
        }).start();
    }
}
