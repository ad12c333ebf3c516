package com.galnono;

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
}
