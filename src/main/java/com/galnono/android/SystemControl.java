package com.galnono.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.provider.Settings;

/**
 * Reads and switches the device settings that workflow steps use: Wi-Fi, Bluetooth, location,
 * ringer, rotation, volume, airplane mode, NFC and battery.
 */
public class SystemControl {

    public static boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) FooApp.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    public static void setWifiEnabled(boolean enabled) {
        WifiManager wm = (WifiManager) FooApp.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
            wm.setWifiEnabled(enabled);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null) {
                if (enabled)
                    adapter.enable();
                else
                    adapter.disable();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) FooApp.context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Needs WRITE_SECURE_SETTINGS (before API 28): high accuracy when on. */
    public static void setLocationEnabled(boolean enabled) {
        try {
            Settings.Secure.putInt(FooApp.context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    enabled ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Silent (or vibrate) ringer when mute, normal ringer otherwise. */
    public static void setMute(boolean mute, boolean vibrate) {
        AudioManager am = (AudioManager) FooApp.context.getSystemService(Context.AUDIO_SERVICE);
        try {
            am.setRingerMode(!mute ? AudioManager.RINGER_MODE_NORMAL : vibrate ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static void setAutoRotation(boolean enabled) {
        try {
            Settings.System.putInt(FooApp.context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setVolumeRange(int streamType, int volume) {
        AudioManager am = (AudioManager) FooApp.context.getSystemService(Context.AUDIO_SERVICE);
        try {
            am.setStreamVolume(streamType, volume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Fills range with the stream's lowest and highest volume; false for an unknown stream. */
    public static boolean getVolumeRange(int streamType, int[] range) {
        AudioManager am = (AudioManager) FooApp.context.getSystemService(Context.AUDIO_SERVICE);
        try {
            range[0] = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? am.getStreamMinVolume(streamType) : 0;
            range[1] = am.getStreamMaxVolume(streamType);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getVolumeLevel(int streamType) {
        AudioManager am = (AudioManager) FooApp.context.getSystemService(Context.AUDIO_SERVICE);
        try {
            return am.getStreamVolume(streamType);
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isAirplaneModeOn() {
        return Settings.Global.getInt(FooApp.context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isNfcEnabled() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(FooApp.context);
        return adapter != null && adapter.isEnabled();
    }

    /** Battery charge in percent, -1 when unknown. */
    public static int getBatteryLevel() {
        Intent battery = FooApp.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }
}
