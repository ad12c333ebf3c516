package com.galnono;

import android.app.Activity;
import android.content.Context;

public abstract class AdInitializer {
    private static Context appContext;
    public static boolean toastEnabled;

    /**
     * AdPreference.init must run first. The toast flag is read once here, so later changes to it
     * are not seen.
     */
    public static void init(Context context) {
        appContext = context;
        toastEnabled = AdPreference.getInstance().isToastEnabled();
    }

    private static final AdInitializer instance = new AdInitializer() {
    };
    /** The ad settings and the activity the ads show over, as the ad manager hands them on. */
    private String extraConfig;
    private Activity activity;

    public static AdInitializer getInstance() {
        return instance;
    }

    public void setExtraConfig(String extraConfig) {
        this.extraConfig = extraConfig;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
