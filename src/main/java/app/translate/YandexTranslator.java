/*
 * Builds a translation web-page address instead of fetching a translation. requestTranslation
 * appends the text and a from-to language pair taken from app settings to baseUrl, then passes the
 * address to the callback from a background thread. isEngineUrl recognises such addresses by their
 * prefix, and parseSrcLang and parseDestLang split the lang query value back into its two halves.
 * openInApp and isAppInstalled cover handing the text to the external translator app identified by
 * its package name.
 */
package app.translate;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.net.URLEncoder;
import java.util.Locale;

import app.search3.LoadCallback;
import app.search3.LocaleValueMap;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public class YandexTranslator extends TranslateEngine {
    /**
     * Optional source of a localized display name; when it is null, getName falls back to a string
     * resource.
     */
    private LocaleValueMap nameProvider;
    public static String baseUrl = "https://translate.yandex.com";

    public YandexTranslator() {
        this(null);
    }

    public YandexTranslator(LocaleValueMap nameProvider) {
        this.nameProvider = nameProvider;
    }

    @Override
    public String getName() {
        if (nameProvider != null)
            return nameProvider.getLocalizedValue();
        return ResourceUtil.getString(StringResources.search_engine_yandex);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public String getRawName() {
        return "YandexTranslate";
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void requestTranslation(final String text, String lang, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With null or empty text, the callback receives baseUrl alone, with no query
                // string.
                String url = baseUrl;

                if (text != null && text.length() > 0) {
                    url += "?text=" + URLEncoder.encode(text);
                    String translateFrom = AppSettings2.getInstance().getOcrTranslateFrom();
                    if(translateFrom == null) {
                        translateFrom = "auto";
                    }

                    // Example: for text "hi", with both settings unset and an English default
                    // locale, the result is baseUrl?text=hi&lang=auto-en.
                    url += "&lang=" + translateFrom + "-";

                    String translateTo = AppSettings2.getInstance().getOcrTranslateTo();
                    if (translateTo == null)
                        translateTo = Locale.getDefault().getLanguage();

                    url += translateTo;
                }

                // The callback runs on the new worker thread, not on the thread that called
                // requestTranslation.
                if (callback != null)
                    callback.onResult(url);
            }
        }).start();
    }

    @Override
    public boolean isEngineUrl(String url) {
        if (url == null)
            return false;
        if (url.startsWith(baseUrl))
            return true;

        return false;
    }

    @Override
    public String parseSrcLang(String url) {
        try {
            Uri uri = Uri.parse(url);
            // A URL without a lang parameter makes getQueryParameter return null, so split throws
            // and the catch returns null.
            String[] tmp = uri.getQueryParameter("lang").split("-");
            LogUtil.logError("YandexTranslate", "parse src lang " + tmp[0] + ", url " + url);
            return tmp[0];
        }catch (Exception ignored){
            ignored.printStackTrace();
            return  null;
        }
    }

    @Override
    public String parseDestLang(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Java's split drops trailing empty strings, so lang "auto-" gives a single element
            // and tmp[1] throws into the catch, which returns null; lang "auto-en" returns "en".
            String[] tmp = uri.getQueryParameter("lang").split("-");
            LogUtil.logError("YandexTranslate", "parse dest lang " + tmp[1] + ", url " + url);
            return tmp[1];
        }catch (Exception ignored){
            ignored.printStackTrace();
            return  null;
        }
    }

    @Override
    public boolean openInApp(String text, String langCode) {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        intent.setPackage("ru.yandex.translate");
        // Resolves the intent against the target package first, to see whether any activity there
        // accepts it.
        ActivityInfo info = intent.resolveActivityInfo(FooApp.context.getPackageManager(), 0);
        if(info != null) {
            AndroidUtils.startActivitySafe(FooApp.context, intent);
        }else {
            // The fallback still starts an intent limited to the package, and the method returns
            // true on both paths whatever the start does.
            intent.setComponent(null);
            intent.setPackage("ru.yandex.translate");
            AndroidUtils.startActivitySafe(FooApp.context, intent);
        }
        return true;
    }

    @Override
    public boolean isAppInstalled() {
        String packageName = "ru.yandex.translate";
        // The app counts as available only when the package is installed and its ApplicationInfo
        // reports it as enabled.
        if (!PackageUtils.isPackageInstalled(FooApp.context, packageName))
            return false;

        ApplicationInfo info = PackageUtils
                .getApplicationInfo(FooApp.context.getPackageManager(), packageName);
        if (info != null && info.enabled)
            return true;
        return false;
    }
}
