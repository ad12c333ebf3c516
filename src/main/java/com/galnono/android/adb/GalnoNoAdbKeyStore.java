/*
 * Stores the ADB key in app settings as a Base64 string without line breaks, so put and get
 * round-trip the same bytes. get returns null while no key is stored.
 */
package com.galnono.android.adb;

import android.util.Base64;

import com.galnono.android.AppSettings2;

import app.util2.AndroidUtils;

import moe.shizuku.manager.adb.AdbKeyStore;

public class GalnoNoAdbKeyStore implements AdbKeyStore {
    @Override
    public byte[] get() {
        String sKey = AppSettings2.getInstance().getStringPref("adbkey", "");
        if (AndroidUtils.isEmpty(sKey)) {
            return null;
        }

        return Base64.decode(sKey, Base64.NO_WRAP);
    }

    @Override
    public void put(byte[] bytes) {
        String encoded = new String(Base64.encode(bytes, Base64.NO_WRAP));
        AppSettings2.getInstance().setStringPref("adbkey", encoded);
    }
}
