package com.galnono.android;

import app.util2.LogUtil;

public abstract class ProductUtils {
    /**
     * Prefix match: "galnono…" becomes "galnoNo" and "fvfile…" becomes "FVFile". Any other name is
     * returned unchanged.
     */
    public static String getProductName() {
        String name = FooApp.channel;
        if (name.startsWith("galnono")) {
            name = "galnoNo";
        } else if (name.startsWith("fvfile")) {
            name = "FVFile";
        }

        LogUtil.logDebug("BuildUtils", "getProductName " + name);
        return name;
    }

    public static String getProductSuffix() {
        String name = FooApp.channel;
        if (name.startsWith("galnono")) {
            // Strips the 7-character "galnono" prefix, so "fooviewbeta" gives "beta". Other names
            // are returned whole.
            name = name.substring(7);
        }
        return name;
    }

    public static boolean isFvFileProduct() {
        return FooApp.channel.startsWith("fvfile");
    }

    public static boolean isFvLiteProduct() {
        return FooApp.channel.startsWith("fvlite");
    }

    public static boolean isFvVideoPlayerProduct() {
        return FooApp.channel.startsWith("fvvideoplayer");
    }

    public static boolean isGalnoNoProduct() {
        return FooApp.channel.startsWith("galnono");
    }

    /**
     * Brand comparisons ignore case.
     */
    public static boolean isHuaweiBuild() {
        return FooApp.storeName.equalsIgnoreCase("huawei");
    }

    public static boolean isPlayStoreBuild() {
        return FooApp.storeName.equalsIgnoreCase("play");
    }
}
