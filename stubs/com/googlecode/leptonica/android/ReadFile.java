// Stand-in for the tess-two API that runs on tess4j: reads an Android Bitmap into a Pix.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public class ReadFile {
    public static Pix readBitmap(Bitmap bmp) {
        if (bmp == null)
            return null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return new Pix(px, w, h, bmp.getConfig() == Bitmap.Config.ALPHA_8 ? 8 : 32);
    }
}
