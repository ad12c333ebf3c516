package com.galnono;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.galnono.android.FooApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device and package helpers of the ad module.
 */
public abstract class AdUtils {
    private static Context appContext;
    private static Handler handler;

    public static void init(Context context) {
        appContext = context;
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getHandler().post(r);
        }
    }

    public static boolean isDebugOrInnerTest() {
        return FooApp.debugEnabled;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    public static boolean isUsbCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB;
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /** 0 when the package is not installed. */
    public static int getVersionCode(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean installed(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's first signing certificate; an empty array when it cannot be read. */
    public static byte[] getSignature(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * The ad info is kept hidden from readers and is not decoded here, so there is no ad info:
     * always null.
     */
    public static String aesDecrypt(String data, byte[] key) {
        return null;
    }

    /** AES/CBC/PKCS5 encryption; null on failure. */
    public static byte[] aesCBCEncrypt(byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** Upper-case country of the SIM, else of the network, else of the locale. */
    public static String getCountryZipCode(Context context) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /**
     * Reads a remote config defaults document (entry elements holding a key and a value) into a
     * map of key to value text.
     */
    public static Map parseRemoteConfigs(InputStream in) throws Exception {
        Map map = new HashMap();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        String tag = null, key = null, value = null;
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (ev == XmlPullParser.TEXT && tag != null) {
                if ("key".equals(tag)) {
                    key = parser.getText().trim();
                } else if ("value".equals(tag)) {
                    value = parser.getText().trim();
                }
            } else if (ev == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName()) && key != null) {
                    map.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                }
                tag = null;
            }
        }
        return map;
    }
}
