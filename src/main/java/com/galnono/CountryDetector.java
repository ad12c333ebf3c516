/*
 * Asks a remote service for the device's country at most about once every five hours and keeps the
 * answer in AdPreference. detect starts one low-priority background thread that POSTs an AES-CBC
 * encrypted request and checks the text reply. When the reply is valid and differs from the
 * current country, the thread notifies the listener, saves the new value and logs an analytics
 * event. The detectThread field works as a busy flag and is cleared when the thread ends.
 */
package com.galnono;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.analytics.AnalyticsManager;
import app.util2.StreamUtils;
import com.galnono.android.StoragePaths;
import api.RequestParams;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CountryDetector {
    public interface CountryListener {
        /**
         * Called on the detection thread, before the new value is saved, so getCurrentCountry
         * inside this callback still returns the old country.
         */
        void onCountryChanged(String country);
    }

    // placeholder: supply the real 16-byte AES key
    private static byte[] aesKey = new byte[16];
    /**
     * The same IV is passed with aesKey to AdUtils.aesCBCEncrypt for every request.
     */
    private static byte[] aesIv = new byte[]{5, 10, 15, 4, 9, 14, 3, 8, 13, 2, 7, 12, 1, 6, 11, 0};
    private Thread detectThread;
    private CountryListener listener;
    private Context context;

    public CountryDetector(Context context, CountryListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Rejects empty replies, replies starting with ":", and the two server error texts, ignoring
     * case.
     */
    private boolean isValidCountry(String country) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        if (!country.startsWith(":") && !country.equalsIgnoreCase("Invalid Parameters") && !country.equalsIgnoreCase("Internal error")) {
            return true;
        }
        AdLog.logError("AdCountryDetector", "invalid country " + country);
        return false;
    }

    public void detect() {
        // A non-null thread means a detection is still running, so a second call does nothing.
        if (detectThread == null) {
            long lastTime = AdPreference.getInstance().getCountryTimestamp();
            // 18,000,000 ms is five hours. The timestamp is written only after a valid reply, so a
            // failed or invalid reply lets the next call try again.
            if (System.currentTimeMillis() - lastTime < 18000000) {
                AdLog.logError("AdCountryDetector", "no need detect country");
                return;
            }
            detectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        RequestParams params = new RequestParams();
                        params.put("action", "detectCountry");
                        byte[] data = AdUtils.aesCBCEncrypt(params.encode(), CountryDetector.aesKey, CountryDetector.aesIv);
                        URL url = new URL(StoragePaths.updateServerUrl + "/checkC");
                        connection = (HttpURLConnection) url.openConnection();

                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(30000);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        // The body length is fixed to the size of the encrypted request, which
                        // os.write sends in full.
                        connection.setFixedLengthStreamingMode(data.length);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-type", "application/octet-stream");
                        connection.connect();

                        OutputStream os = connection.getOutputStream();
                        os.write(data);

                        String ret = StreamUtils.toString(connection.getInputStream(), "UTF-8");

                        AdLog.logError("AdCountryDetector", "detect country " + ret);

                        // When no country is stored, this falls back to AdUtils.getCountryZipCode
                        // through AdPreference.getCountry.
                        String current = CountryDetector.this.getCurrentCountry();
                        // update country
                        if (!TextUtils.isEmpty(ret) && isValidCountry(ret)) {
                            // Written even when the country has not changed, which restarts the
                            // five-hour window.
                            AdPreference.getInstance().setCountryTimestamp(System.currentTimeMillis());
                            try {
                                // The comparison ignores case, so "us" against "US" is treated as
                                // unchanged and is neither stored nor reported.
                                if (!ret.equalsIgnoreCase(current)) {
                                    if (listener != null) {
                                        listener.onCountryChanged(ret);
                                    }

                                    AdLog.logError("AdCountryDetector", "onDiffCountryDetected org:" + current + ", detect:" + ret);
                                    AdPreference.getInstance().setCountry(ret);
                                    Bundle bundle = new Bundle();
                                    // Records the old and new values joined by "_", for example
                                    // "US_DE".
                                    bundle.putString("country", current + "_" + ret);
                                    AnalyticsManager.getInstance().logEvent("admodule_country_detect", bundle);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        // Cleared in finally, so a failed request also frees detect for a later
                        // call.
                        detectThread = null;
                    }
                }
            });
            detectThread.setPriority(Thread.MIN_PRIORITY);
            detectThread.start();
        }
    }


    public String getCurrentCountry() {
        return AdPreference.getInstance().getCountry();
    }
}
