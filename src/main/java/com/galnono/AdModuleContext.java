package com.galnono;

import android.content.Context;

/**
 * Application context of the ad module, set by AdManager2.init.
 */
public abstract class AdModuleContext {
    public static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }
}
