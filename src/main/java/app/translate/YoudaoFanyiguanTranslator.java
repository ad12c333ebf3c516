/*
 * Fetches a translation by posting the text as a URL-encoded form to the mobile translate
 * endpoint, and hands the raw response body to the callback. requestTranslation rejects a call
 * while the busy flag is set, stores the user-agent preference, marks busy and runs
 * fetchTranslation on a new thread. fetchTranslation builds the body with encodeForm, reads the
 * reply with readResponse and clears busy in its finally block, which lets the next request
 * through. openInApp and isAppInstalled target an external translator app by its package and
 * activity class.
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

public class YoudaoFanyiguanTranslator extends TranslateEngine {
    /**
     * Optional localized display name; when it is null, getName returns the fixed literal instead.
     */
    protected LocaleValueMap nameProvider;
    public static String baseUrl = "https://m.youdao.com/translate";

    public YoudaoFanyiguanTranslator() {
        this(null);
    }

    public YoudaoFanyiguanTranslator(LocaleValueMap nameProvider) {
        this.nameProvider = nameProvider;
    }

    @Override
    public String getName() {
        if (nameProvider != null)
            return nameProvider.getLocalizedValue();
        return "有道翻译官";
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public String getRawName() {
        return "YoudaofanyiguanTranslate";
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void requestTranslation(final String text, final String lang, final LoadCallback callback) {
        // Only one request may run at a time
        if (busy) {
            // A request turned away while another is running gets onComplete instead of onResult,
            // so its caller receives no text.
            if (callback != null)
                callback.onComplete();
            return;
        }

        // Stored in a field before the worker starts, so fetchTranslation reads this request's
        // value from the worker thread.
        userAgent = AppSettings2.getInstance().getStringPref("defaultWebUA", "Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");

        // Set on the calling thread before the thread starts, so a second call arriving meanwhile
        // is rejected. Only fetchTranslation's finally block resets it.
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = fetchTranslation(text, lang);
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
        // No destination language can be recovered from this engine's addresses, so this always
        // returns null.
        return null;
    }

    @Override
    public boolean openInApp(String text, String langCode) {
        // Uri.encode percent-encodes the text for the custom-scheme query; for example, "a b"
        // becomes a%20b.
        String url = "ydtranslator://www.youdao.com/trans?text=" + Uri.encode(text);
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An explicit component naming one activity; the text is also supplied as an extra
        // alongside the URI.
        it.setClassName("com.youdao.translator", "com.youdao.translator.activity.proxy.SchemeProxyActivity");
        it.putExtra("text", text);

        ActivityInfo info = it.resolveActivityInfo(FooApp.context.getPackageManager(), 0);
        if (info != null) {
            AndroidUtils.startActivitySafe(FooApp.context, it);
        } else {
            // If that activity does not resolve, the component is cleared so any activity in the
            // same package that handles this VIEW intent can take it.
            it.setComponent(null);
            it.setPackage("com.youdao.translator");
            AndroidUtils.startActivitySafe(FooApp.context, it);
        }
        return true;
    }

    @Override
    public boolean isAppInstalled() {
        String packageName = "com.youdao.translator";
        if (!PackageUtils.isPackageInstalled(FooApp.context, packageName))
            return false;

        ApplicationInfo info = PackageUtils
                .getApplicationInfo(FooApp.context.getPackageManager(), packageName);
        if (info != null && info.enabled)
            return true;
        return false;
    }

    /**
     * readResponse appends this after each line it reads, so the returned body always uses CRLF
     * line breaks whatever the server sent.
     */
    private String lineEnd = "\r\n";
    private String userAgent;
    /**
     * Shared by the caller thread and the worker thread: requestTranslation sets it and
     * fetchTranslation clears it.
     */
    private boolean busy = false;

    private byte[] encodeForm(Map<String, String> param) throws UnsupportedEncodingException {
        StringBuilder entity = new StringBuilder();
        boolean notFirst = false;
        // HashMap iteration order is unspecified, so the field order may vary; for example,
        // type=AUTO and inputtext "a b" give type=AUTO&inputtext=a+b or the reverse.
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
        // A reply with zero lines yields an empty string and is treated as failure, while a single
        // blank line yields "\r\n" and is returned.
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
            // 60000 ms, which limits each blocking read to 60 seconds.
            urlConnection.setReadTimeout(60000);
            urlConnection.connect();

            // The form body is written after connect and flushed before the input stream is
            // requested, and that request is where the reply is awaited.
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
            // Runs on success and on failure, so busy never stays set once a fetch has started.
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

        // Reached only after an exception was caught above; requestTranslation forwards this null
        // to onResult.
        return null;
    }
}
