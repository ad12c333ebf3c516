/*
 * Loads the native PNG writing library on demand and exposes its open, write and close entry
 * points. load tries the system library first. If that fails and the OCR library files are
 * missing, it starts a CircleService download and returns false; otherwise it loads the copy in
 * the OCR library directory. Only the static loaded flag is kept, so every false result means the
 * next call tries again.
 */
package com.galnono.android.utils;

import android.content.Intent;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.service.ocrservice.CircleService;

import java.io.File;
import java.nio.ByteBuffer;

import app.model.TaskContext;
import app.ocr2.TessOcr;
import app.util2.LibLoader;

public abstract class FVPngWriter {
    private static boolean loaded = false;
    private static final String libPath = TessOcr.libDir + "/libpngt.so";

    public static native void closeFile(int handle);

    public static native int getVersion();

    public static native int openFile(String path, int width, int height);

    public static native void writeData(int handle, ByteBuffer byteBuffer, int offset, int size);

    public static boolean load(TaskContext taskContext) {
        if (loaded) {
            return true;
        }
        try {
            System.loadLibrary("pngt");
            loaded = true;
            // A value of -1 in png_lib_version records that the system library was used.
            if (AppSettings2.getInstance().getIntPref("png_lib_version", 0) != -1) {
                AppSettings2.getInstance().setIntPref("png_lib_version", -1);
            }
            return true;
        } catch (Throwable th) {
            // Unless downloads are skipped, the download intent is sent and false returned, so the
            // caller must call load again later.
            if (!TessOcr.checkLibsExist()) {
                if (FooApp.skipLibDownload) {
                    return false;
                }
                try {
                    Intent intent = new Intent(FooApp.context, CircleService.class);
                    intent.setAction("com.galnono.android.intent.DOWNLOAD_CIRCLE_LIB");
                    FooApp.context.startService(intent);
                    return false;
                } catch (Exception ignored) {
                    return false;
                }
            }
            try {
                LibLoader.load(libPath);
                loaded = true;
                try {
                    int intPref = AppSettings2.getInstance().getIntPref("png_lib_version", 0);
                    int version = getVersion();
                    if (intPref != version) {
                        AppSettings2.getInstance().setIntPref("png_lib_version", version);
                    }
                } catch (Throwable versionError) {
                    // A value of 1 is stored when getVersion throws on the loaded copy.
                    AppSettings2.getInstance().setIntPref("png_lib_version", 1);
                }
                return true;
            } catch (Throwable loadError) {
                // A copy that fails to load is deleted and its pngLib item removed, so a later
                // download can replace it.
                loaded = false;
                new File(libPath).delete();
                if (FooApp.WebWidgetHelper != null) {
                    FooApp.WebWidgetHelper.deleteItem("pngLib");
                }
                return false;
            }
        }
    }
}
