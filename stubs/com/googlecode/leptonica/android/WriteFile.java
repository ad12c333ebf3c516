// Stand-in for the tess-two API that runs on tess4j: writes a Pix to a file in the format its name implies.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteFile {
    /** .jpg/.jpeg as JPEG, .webp as WebP, anything else as PNG. */
    public static boolean writeImpliedFormat(Pix pix, File file) {
        String name = file.getName().toLowerCase();
        Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg") ? Bitmap.CompressFormat.JPEG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG;
        Bitmap bmp = Bitmap.createBitmap(pix.getPixels(), pix.getWidth(), pix.getHeight(), Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bmp.compress(format, 95, out);
        } catch (IOException e) {
            return false;
        } finally {
            bmp.recycle();
        }
    }
}
