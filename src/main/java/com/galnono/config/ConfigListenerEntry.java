package com.galnono.config;

import remoteconfig.ConfigListener;

/**
 * Holds only the key and value type; the listener argument is not kept.
 */
public class ConfigListenerEntry {
    String key;
    int type;

    public ConfigListenerEntry(String key, int type, ConfigListener listener) {
        this.key = key;
        this.type = type;
    }
}
