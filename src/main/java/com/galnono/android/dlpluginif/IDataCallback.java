package com.galnono.android.dlpluginif;

/**
 * Callback that a download plugin calls back into the app with, e.g. to hand a client back to
 * the app's pool under its key.
 */
public interface IDataCallback {
    void onData(Object key, Object value);
}
