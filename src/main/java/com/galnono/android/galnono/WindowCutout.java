/*
 * Sets a window's display-cutout layout mode on the given params; this field exists only from
 * Android API 28.
 */
package com.galnono.android.galnono;

import android.view.WindowManager;

public abstract class WindowCutout {
    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
