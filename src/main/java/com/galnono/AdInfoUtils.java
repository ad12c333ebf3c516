package com.galnono;

import org.json.JSONObject;

/**
 * Ad info message kept until an info panel is bound (AdManager2.bindAdInfo copies it in).
 */
public abstract class AdInfoUtils {
    public static JSONObject sMsg;
    public static int sType;
}
