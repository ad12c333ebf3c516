package com.galnono.config;

import remoteconfig.ConfigListener;

/**
 * A listener for one remote config key and value type.
 */
public class ConfigListenerEntry {
    String key;
    int type;
    ConfigListener listener;

    public ConfigListenerEntry(String key, int type, ConfigListener listener) {
        this.key = key;
        this.type = type;
        this.listener = listener;
    }

    public void onConfigUpdated() {
        if (listener != null) {
            listener.onConfigUpdated();
        }
    }
}
