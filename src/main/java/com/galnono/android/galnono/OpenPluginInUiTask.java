package com.galnono.android.galnono;

import com.galnono.android.FooApp;

import app.util2.TypedMap;

class OpenPluginInUiTask implements Runnable {
    final String pluginKey;
    final TypedMap params;
    final MainUiCallback callback;

    OpenPluginInUiTask(MainUiCallback ownerRef, TypedMap params, String pluginKey) {
        this.callback = ownerRef;
        this.params = params;
        this.pluginKey = pluginKey;
    }

    public void run() {
        TypedMap params;
        MainUiCallback ownerRef;
        try {
            // Opens in the current UI when already inside a float window, or when the params ask
            // for a new float window or a container.
            if (FooApp.inFloatWindow || ((params = this.params) != null && (params.getBooleanOr("open_in_new_float_window", false) || this.params.get("open_in_container") != null))) {
                ownerRef = this.callback;
                ownerRef.owner.openPlugin(this.pluginKey, this.params);
            } else {
                params = this.params;
                if (params == null) {
                    params = new TypedMap();
                }
                // When the caller passed a map, this writes into that same map.
                params.putValue("pluginKey", this.pluginKey);
                FVMainUIService.getInstance().switchToMain(false, true, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
