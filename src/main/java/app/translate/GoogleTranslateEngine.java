/*
 * Produces Google Translate URLs and launches the Google Translate app. requestTranslation builds
 * a query-string URL on getBaseUrl on a worker thread, and buildTranslateUrl builds a
 * page-translate URL on urlPrefix. parseSrcLang and parseDestLang read "sl" and "tl" from a URL's
 * fragment through getUrlParam. The target comes from the languages table when tl matches a
 * display name, otherwise from the OCR translate settings and the device locale. isEngineUrl
 * accepts any URL starting with host.
 */
package app.translate;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import app.search3.LoadCallback;
import app.search3.LocaleValueMap;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public class GoogleTranslateEngine extends TranslateEngine {
    private LocaleValueMap source;
    public static String host = "https://translate.google";
    public static String urlPrefix = "https://translate.google.com/translate?sl=auto&";
    /**
     * Each row pairs a display name with a code, and simplified Chinese maps to "zh-CN". The names
     * are loaded through FooApp.context when the class is initialised, so it must be set first.
     */
    public static final String[][] languages = {new String[]{FooApp.context.getString(StringResources.ocr_language_german), "de"}, new String[]{FooApp.context.getString(StringResources.ocr_language_eng), "en"}, new String[]{FooApp.context.getString(StringResources.ocr_language_spanish), "es"}, new String[]{FooApp.context.getString(StringResources.ocr_language_french), "fr"}, new String[]{FooApp.context.getString(StringResources.ocr_language_italian), "it"}, new String[]{FooApp.context.getString(StringResources.ocr_language_lithuanian), "lt"}, new String[]{FooApp.context.getString(StringResources.ocr_language_polish), "pl"}, new String[]{FooApp.context.getString(StringResources.ocr_language_romanian), "ro"}, new String[]{FooApp.context.getString(StringResources.ocr_language_russian), "ru"}, new String[]{FooApp.context.getString(StringResources.ocr_language_korean), "ko"}, new String[]{FooApp.context.getString(StringResources.ocr_language_japanese), "ja"}, new String[]{FooApp.context.getString(StringResources.ocr_language_chi_sim), "zh-CN"}};

    /**
     * Returns null for null or empty text. A non-null tl is used as given: text "a b" with tl "de"
     * gives urlPrefix + "tl=de&u=a+b", since URLEncoder encodes spaces as "+". Otherwise the OCR
     * translate-to setting, or else the device language, supplies tl. An
     * UnsupportedEncodingException also yields null.
     */
    public static String buildTranslateUrl(String text, String tl) {
        try {
            String url = urlPrefix;
            if (text != null && text.length() > 0) {
                if (tl != null) {
                    return url + "tl=" + tl + "&u=" + URLEncoder.encode(text, "UTF-8");
                }
                String to = AppSettings2.getInstance().getOcrTranslateTo();
                if (to == null) {
                    to = Locale.getDefault().getLanguage();
                }
                return url + "tl=" + to + "&u=" + URLEncoder.encode(text, "UTF-8");
            }
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Built from StoragePaths.translateUrl by appending ".com" and a path that ends in "&", so
     * parameters can follow directly.
     */
    public static String getBaseUrl() {
        String base = StoragePaths.translateUrl + ".com";
        return base + "/?op=translate&";
    }

    /**
     * A null or unmatched name returns null, which makes requestTranslation use the OCR settings.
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

    /**
     * Reads the fragment, not the query string. It splits on "&", then splits each pair on "=",
     * and returns the value of the first pair with exactly two parts and a matching name. For
     * "…#view=home&sl=auto&tl=fr", name "tl" gives "fr". Pairs such as "x=a=b" are skipped, and a
     * missing fragment, no match or a parse error gives null.
     */
    public static String getUrlParam(String url, String name) {
        try {
            Uri uri = Uri.parse(url);
            String f = uri.getFragment();
            if (f != null) {
                String[] fs = f.split("&");
                for (String p : fs) {
                    String[] lang = p.split("=");
                    if (lang != null && lang.length == 2 && lang[0].equals(name)) {
                        return lang[1];
                    }
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public GoogleTranslateEngine() {
        this(null);
    }

    public GoogleTranslateEngine(LocaleValueMap source) {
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
        return ResourceUtil.getString(StringResources.search_engine_google);
    }

    @Override // app.translate.TranslateEngine
    public boolean isEngineUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith(host)) {
            return true;
        }
        return false;
    }

    @Override // app.translate.TranslateEngine
    public String parseSrcLang(String url) {
        String lang = getUrlParam(url, "sl");
        LogUtil.logDebug("GoogleTranslate", "parseSrcLang url " + url + ", source lang " + lang);
        return lang;
    }

    @Override // app.search3.SearchEngine
    public int getColor() {
        return this.color;
    }

    @Override // app.translate.TranslateEngine
    public String parseDestLang(String url) {
        String lang = getUrlParam(url, "tl");
        LogUtil.logDebug("GoogleTranslate", "parseDestLang url " + url + ", target lang " + lang);
        return lang;
    }

    @Override // app.search3.SearchEngine
    public String getRawName() {
        return "GoogleTranslate";
    }

    @Override // app.translate.TranslateEngine
    public boolean openInApp(String text, String url) {
        // Sends the text through ACTION_PROCESS_TEXT to the Google Translate package, with
        // NEW_TASK set. If no activity resolves, the component is cleared and the package set
        // again before starting. Both branches start the intent, and the method returns true.
        Intent it = new Intent("android.intent.action.PROCESS_TEXT");
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setType("text/plain");
        it.putExtra("android.intent.extra.TEXT", text);
        it.setPackage("com.google.android.apps.translate");
        if (it.resolveActivityInfo(FooApp.context.getPackageManager(), 0) != null) {
            AndroidUtils.startActivitySafe(FooApp.context, it);
        } else {
            it.setComponent(null);
            it.setPackage("com.google.android.apps.translate");
            AndroidUtils.startActivitySafe(FooApp.context, it);
        }
        return true;
    }

    @Override // app.translate.TranslateEngine
    public boolean isAppInstalled() {
        // Needs the package to be both installed and enabled.
        if (!PackageUtils.isPackageInstalled(FooApp.context, "com.google.android.apps.translate")) {
            return false;
        }
        ApplicationInfo appInfo = PackageUtils.getApplicationInfo(FooApp.context.getPackageManager(), "com.google.android.apps.translate");
        return appInfo != null && appInfo.enabled;
    }

    @Override // app.translate.TranslateEngine
    public void requestTranslation(final String text, final String tl, final LoadCallback callback) {
        new Thread(new Runnable() { // from class: app.translate.GoogleTranslateEngine.1
            @Override // java.lang.Runnable
            public void run() {
                String url = GoogleTranslateEngine.getBaseUrl();
                if (text != null && text.length() > 0) {
                    String lang = GoogleTranslateEngine.this.findLangCode(tl);
                    if (lang != null) {
                        // A matched tl forces sl=auto. Otherwise the source comes from the OCR
                        // translate-from setting, with "auto" as the fallback.
                        url = url + "sl=auto&tl=" + lang + "&";
                    } else {
                        String from = AppSettings2.getInstance().getOcrTranslateFrom();
                        if (from == null) {
                            from = "auto";
                        }
                        String to = AppSettings2.getInstance().getOcrTranslateTo();
                        if (to == null) {
                            to = Locale.getDefault().getLanguage();
                        }
                        url = url + "sl=" + from + "&tl=" + to + "&";
                    }
                }
                // The text is URL-encoded. With tl "French" and text "hi" this gives base +
                // "sl=auto&tl=fr&text=hi". Empty text gives base + "text=".
                String url2;
                try {
                    // If UTF-8 encoding is reported unsupported, the raw text is appended instead.
                    url2 = url + "text=" + URLEncoder.encode(String.valueOf(text), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    url2 = url + "text=" + text;
                }
                if (callback != null) {
                    callback.onResult(url2);
                }
            }
        }).start();
    }
}
