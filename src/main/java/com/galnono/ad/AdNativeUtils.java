package com.galnono.ad;

import android.content.Context;

public abstract class AdNativeUtils {
    private native static void init(Context context);
    private native static void setInfo(Context context, String json);

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("fvads");
            loaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        libraryLoaded = loaded;
    }

    /**
     * Must keep no initializer: one here would run after the static block and overwrite its
     * result.
     */
    private static boolean libraryLoaded;

    public static void initIfLoaded(Context context) {
        if (libraryLoaded) {
            init(context);
        }
    }

    public static void setInfoIfLoaded(Context context, String json) {
        if (libraryLoaded) {
            setInfo(context, json);
        }
    }

}
