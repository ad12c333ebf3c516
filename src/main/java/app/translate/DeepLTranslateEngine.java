/*
 * Builds DeepL web-translator URLs of the form "baseUrl<src>/<dst>/<text>" and reads the language
 * codes back from their fragment. requestTranslation fixes the source segment to "en". The target
 * comes from the languages table, or from the "deepl_translate_to" preference when tl matches no
 * display name. parseSrcLang and parseDestLang both use parseLangFromFragment. There is no app
 * path: openInApp and isAppInstalled both return false.
 */
package app.translate;

import android.net.Uri;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import app.search3.LoadCallback;
import app.search3.LocaleValueMap;
import app.util2.LogUtil;
import app.util2.StringResources;

public class DeepLTranslateEngine extends TranslateEngine {
    private LocaleValueMap source;
    public static String baseUrl = "https://www.deepl.com/translator#";
    /**
     * Each row pairs a display name with a code. The names are loaded through FooApp.context when
     * the class is initialised, so it must be set first.
     */
    public static final String[][] languages = {new String[]{FooApp.context.getString(StringResources.ocr_language_german), "de"}, new String[]{FooApp.context.getString(StringResources.ocr_language_eng), "en"}, new String[]{FooApp.context.getString(StringResources.ocr_language_spanish), "es"}, new String[]{FooApp.context.getString(StringResources.ocr_language_french), "fr"}, new String[]{FooApp.context.getString(StringResources.ocr_language_italian), "it"}, new String[]{FooApp.context.getString(StringResources.ocr_language_lithuanian), "lt"}, new String[]{FooApp.context.getString(StringResources.ocr_language_polish), "pl"}, new String[]{FooApp.context.getString(StringResources.ocr_language_russian), "ru"}, new String[]{FooApp.context.getString(StringResources.ocr_language_japanese), "ja"}};

    /**
     * Falls back to "en" when unset; setDeeplTargetLang writes the same key.
     */
    public static String getDeeplTargetLang() {
        return AppSettings2.getInstance().getStringPref("deepl_translate_to", "en");
    }

    /**
     * A null or unmatched name returns null, which triggers the preference fallback.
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
     * Splits the fragment on "/" and needs more than two pieces. "en/de/hello" gives "en" for the
     * source and "de" for the target. "en/de/" splits into two pieces, because trailing empty
     * strings are dropped, and yields null. A missing fragment or a parse error also gives null.
     */
    private static String parseLangFromFragment(String url, boolean source) {
        String lang = null;
        try {
            Uri uri = Uri.parse(url);
            String f = uri.getFragment();
            if (f != null) {
                String[] fs = f.split("/");
                if (fs != null && fs.length > 2) {
                    if (source) {
                        lang = fs[0];
                    } else {
                        lang = fs[1];
                    }
                    return lang;
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setDeeplTargetLang(String lang) {
        AppSettings2.getInstance().setStringPref("deepl_translate_to", lang);
    }

    /**
     * A null source makes getName fall back to the fixed name "DeepL".
     */
    public DeepLTranslateEngine(LocaleValueMap source) {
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
        return "DeepL";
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

    @Override // app.translate.TranslateEngine
    public String parseSrcLang(String url) {
        String lang = parseLangFromFragment(url, true);
        LogUtil.logDebug("DeepLTranslate", "parseSrcLang url " + url + ", source lang " + lang);
        return lang;
    }

    @Override // app.search3.SearchEngine
    public int getColor() {
        return this.color;
    }

    @Override // app.translate.TranslateEngine
    public String parseDestLang(String url) {
        String lang = parseLangFromFragment(url, false);
        LogUtil.logDebug("DeepLTranslate", "parseDestLang url " + url + ", target lang " + lang);
        return lang;
    }

    @Override // app.search3.SearchEngine
    public String getRawName() {
        return "DeepLTranslate";
    }

    @Override // app.translate.TranslateEngine
    public boolean openInApp(String text, String url) {
        return false;
    }

    @Override // app.translate.TranslateEngine
    public boolean isAppInstalled() {
        return false;
    }

    @Override // app.translate.TranslateEngine
    public void requestTranslation(final String text, final String tl, final LoadCallback callback) {
        new Thread(new Runnable() { // from class: app.translate.DeepLTranslateEngine.1
            @Override // java.lang.Runnable
            public void run() {
                String url = DeepLTranslateEngine.baseUrl;
                if (text != null && text.length() > 0) {
                    String lang = DeepLTranslateEngine.this.findLangCode(tl);
                    if (lang != null) {
                        url = url + "en/" + lang + "/";
                    } else {
                        url = url + "en/" + DeepLTranslateEngine.getDeeplTargetLang() + "/";
                    }
                }
                // The text is URL-encoded and appended after the language segments.
                String url2 = text != null ? url + Uri.encode(text) : url;
                // Delivered on the worker thread; a null callback drops the URL.
                if (callback != null) {
                    callback.onResult(url2);
                }
            }
        }).start();
    }
}
