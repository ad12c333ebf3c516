package app.translate2;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.translate.GoogleTranslateEngine;

/** Translates through Google's web translate service (no account needed). */
public class GoogleTranslator extends TranslateEngine {
    private static GoogleTranslator instance;

    public static synchronized GoogleTranslator getInstance() {
        if (instance == null) {
            instance = new GoogleTranslator();
        }
        return instance;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    protected String[][] getLanguages() {
        return GoogleTranslateEngine.languages;
    }

    @Override
    public boolean translate(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TranslateListener l = listener;
                try {
                    URL url = new URL("https://translate.googleapis.com/translate_a/single?client=gtx&dt=t&sl=auto&tl="
                            + URLEncoder.encode(getTargetCode(), "UTF-8") + "&q=" + URLEncoder.encode(text, "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    if (conn.getResponseCode() == 429) {
                        if (l != null) {
                            l.onError(0);
                        }
                        return;
                    }
                    JSONArray parts = new JSONArray(read(conn.getInputStream())).getJSONArray(0);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < parts.length(); i++) {
                        sb.append(parts.getJSONArray(i).optString(0));
                    }
                    if (l != null) {
                        l.onResult(sb.toString(), false);
                    }
                } catch (IOException e) {
                    if (l != null) {
                        l.onError(2);
                    }
                } catch (Exception e) {
                    if (l != null) {
                        l.onError(1);
                    }
                }
            }
        }).start();
        return true;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
