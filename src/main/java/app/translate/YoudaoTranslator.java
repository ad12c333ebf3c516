/*
 * Posts the text as a URL-encoded form to the mobile translate endpoint and passes the raw reply
 * body to the callback. requestTranslation admits one request at a time through the busy flag,
 * then starts a thread running fetchTranslation. That method uses encodeForm for the request body
 * and readResponse for the reply, and it releases busy in its finally block. openInApp hands the
 * text to an external dictionary app's text-processing activity, and isAppInstalled checks that
 * this package exists and is enabled.
 */
package app.translate;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.search3.LoadCallback;
import app.search3.LocaleValueMap;
import app.util2.AndroidUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public class YoudaoTranslator extends TranslateEngine {
    /**
     * Optional localized display name; when it is null, getName falls back to a string resource.
     */
    protected LocaleValueMap nameProvider;
    public static String baseUrl = "https://m.youdao.com/translate";

    public YoudaoTranslator() {
        this(null);
    }

    public YoudaoTranslator(LocaleValueMap nameProvider) {
        this.nameProvider = nameProvider;
    }

    @Override
    public String getName() {
        if (nameProvider != null)
            return nameProvider.getLocalizedValue();
        return ResourceUtil.getString(StringResources.search_engine_youdao);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public String getRawName() {
        return "YoudaoTranslate";
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void requestTranslation(final String text, final String lang, final LoadCallback callback) {
        // Only one request may run at a time
        if (busy) {
            // A concurrent request ends with onComplete and no result; the running request is left
            // untouched.
            callback.onComplete();
            return;
        }
        // Marked before the worker starts, so a call that arrives while the user agent is read or
        // the thread is spawned is already rejected.
        busy = true;
        // Kept in a field that fetchTranslation reads later on the worker thread.
        userAgent = AppSettings2.getInstance().getStringPref("defaultWebUA", "Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = fetchTranslation(text, lang);
                // The callback is invoked on the worker thread, and the result is null when the
                // fetch failed.
                if (callback != null)
                    callback.onResult(result);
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
    public String parseDestLang(String url) {
        // This engine's addresses carry no destination language, so this always returns null.
        return null;
    }

    @Override
    public boolean openInApp(String text, String langCode) {
        // The query is percent-encoded by Uri.encode; for example, "a b" becomes a%20b.
        String url = "yddict://dict/query?q=" + Uri.encode(text);
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Aims at a specific activity by class name and also passes the text as
        // EXTRA_PROCESS_TEXT, besides the query in the URI.
        it.setClassName("com.youdao.dict", "com.youdao.dict.activity.ProcessTextActivity");
        it.putExtra(Intent.EXTRA_PROCESS_TEXT, text);

        ActivityInfo info = it.resolveActivityInfo(FooApp.context.getPackageManager(), 0);
        if (info != null) {
            AndroidUtils.startActivitySafe(FooApp.context, it);
        } else {
            // If that class does not resolve, the explicit component is dropped and the intent is
            // limited to the package, so any activity there that matches the VIEW data can handle
            // it.
            it.setComponent(null);
            it.setPackage("com.youdao.dict");
            AndroidUtils.startActivitySafe(FooApp.context, it);
        }
        return true;
    }

    @Override
    public boolean isAppInstalled() {
        String packageName = "com.youdao.dict";
        if (!PackageUtils.isPackageInstalled(FooApp.context, packageName))
            return false;

        ApplicationInfo info = PackageUtils
                .getApplicationInfo(FooApp.context.getPackageManager(), packageName);
        if (info != null && info.enabled)
            return true;
        return false;
    }

    /**
     * Added after every line that readResponse reads, so the returned body uses CRLF line breaks.
     */
    private String lineEnd = "\r\n";
    private String userAgent;
    /**
     * Set by requestTranslation on the caller thread and cleared by fetchTranslation on the worker
     * thread.
     */
    private boolean busy = false;

    private byte[] encodeForm(Map<String, String> param) throws UnsupportedEncodingException {
        StringBuilder entity = new StringBuilder();
        boolean notFirst = false;
        // The separator goes before every field except the first. HashMap order is not fixed, so
        // {type=AUTO, inputtext="x y"} may encode as type=AUTO&inputtext=x+y or the reverse.
        for (Map.Entry<String, String> entry : param.entrySet()) {
            if (!notFirst) {
                notFirst = true;
            } else {
                entity.append("&");
            }

            entity.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            entity.append("=");
            entity.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return entity.toString().getBytes("UTF-8");
    }

    private String readResponse(BufferedReader in) throws IOException {
        StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
            response.append(lineEnd);
        }
        String ret = response.toString();
        // An empty reply (no lines at all) becomes an IOException, which fetchTranslation catches
        // and turns into a null result.
        if (ret.equals(""))
            throw new IOException();
        return ret;
    }

    private String fetchTranslation(String text, String lang) {
        DataOutputStream out = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("https://m.youdao.com/translate");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setInstanceFollowRedirects(true);
            // A 60000 ms limit, which is 60 seconds for each blocking read of the reply.
            urlConnection.setReadTimeout(60000);
            urlConnection.connect();

            // The body can only be written after connect with doOutput enabled, and it is flushed
            // before getInputStream waits for the reply.
            out = new DataOutputStream(urlConnection.getOutputStream());
            Map<String, String> map = new HashMap<>();
            map.put("type", "AUTO");
            map.put("inputtext", text);

            out.write(encodeForm(map));
            out.flush();


            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String response = readResponse(in);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether the fetch returned or threw, so the next requestTranslation call is
            // admitted.
            busy = false;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Reached only when an exception was caught, and the caller passes this null to onResult.
        return null;
    }
}
