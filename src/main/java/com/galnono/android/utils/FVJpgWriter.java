/*
 * Loads the native JPEG writing library on demand and exposes its open, write and close entry
 * points. load first tries the system library path. It then tries a copy under the app files
 * directory. Failing both, it asks the plugin interface to download that copy and loads it in a
 * callback. The static flags loaded and loading are shared by all these paths: loaded
 * short-circuits later calls, and loading stops a second download from being requested while one
 * is pending. Callers must get true from load before using the native methods; false may mean a
 * download is still under way.
 */
package com.galnono.android.utils;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.plugin.MainInterface;

import java.io.File;
import java.nio.ByteBuffer;

import app.model.TaskContext;
import app.util2.LibLoader;

public abstract class FVJpgWriter {
    /**
     * Set once any load path succeeds; reset to false when loading the file copy throws.
     */
    private static boolean loaded = false;
    /**
     * True from the runScript request until its callback runs, or again while a retry is pending.
     */
    private static boolean loading = false;
    private static final String libPath = StoragePaths.filesDirPath + "/libfvjpegturbo.so";

    private static native int getVersion();

    public static native void writeData(int handle, ByteBuffer byteBuffer, int offset, int size);

    public static native int openFile(String path, int width, int height, int quality);

    public static native void closeFile(int handle);

    public static boolean load(final TaskContext taskContext) {
        if (loaded) {
            return true;
        }
        try {
            System.loadLibrary("fvjpegturbo");
            loaded = true;
            // A value of -1 in jpeg_lib_version records that the system library was used; it is
            // written only when the stored value differs.
            if (AppSettings2.getInstance().getIntPref("jpeg_lib_version", 0) != -1) {
                AppSettings2.getInstance().setIntPref("jpeg_lib_version", -1);
            }
            return true;
        } catch (Throwable e) {
            // A download is already pending, so its callback will perform the load; this call
            // reports not ready.
            if (loading) {
                return false;
            }
            if (new File(libPath).exists()) {
                if (loaded) {
                    return true;
                }
                try {
                    // Loads the previously downloaded copy by its absolute path under the files
                    // directory.
                    LibLoader.load(libPath);
                    loaded = true;
                    try {
                        int intPref = AppSettings2.getInstance().getIntPref("jpeg_lib_version", 0);
                        // The version comes from the just-loaded copy; if getVersion throws, the
                        // pref is set to 1 instead.
                        int version = getVersion();
                        if (intPref != version) {
                            AppSettings2.getInstance().setIntPref("jpeg_lib_version", version);
                        }
                    } catch (Throwable versionError) {
                        AppSettings2.getInstance().setIntPref("jpeg_lib_version", 1);
                    }
                    return true;
                } catch (Throwable loadError) {
                    // A copy that fails to load is deleted and its jpgLib item removed, so
                    // execution falls through to request a fresh download.
                    loaded = false;
                    new File(libPath).delete();
                    if (FooApp.WebWidgetHelper != null) {
                        FooApp.WebWidgetHelper.deleteItem("jpgLib");
                    }
                }
            }
            MainInterface mainInterface = FooApp.WebWidgetHelper;
            if (mainInterface != null && !loading) {
                loading = true;
                // Download the library, then try to load it again
                mainInterface.runScript("jpgLib", new DataCallback() {
                    @Override
                    public void onData(Object retry, Object downloaded) {
                        FVJpgWriter.loading = false;
                        if (((Boolean) downloaded).booleanValue()) {
                            try {
                                LibLoader.load(FVJpgWriter.libPath);
                                FVJpgWriter.loaded = true;
                                try {
                                    int intPref2 = AppSettings2.getInstance().getIntPref("jpeg_lib_version", 0);
                                    int version2 = FVJpgWriter.getVersion();
                                    if (intPref2 != version2) {
                                        AppSettings2.getInstance().setIntPref("jpeg_lib_version", version2);
                                    }
                                } catch (Throwable versionError) {
                                    AppSettings2.getInstance().setIntPref("jpeg_lib_version", 1);
                                }
                            } catch (Throwable loadError) {
                                FVJpgWriter.loaded = false;
                                new File(FVJpgWriter.libPath).delete();
                                FooApp.WebWidgetHelper.deleteItem("jpgLib");
                                if ((retry instanceof Boolean) && ((Boolean) retry).booleanValue()) {
                                    FVJpgWriter.loading = true;
                                    FooApp.WebWidgetHelper.runScript("jpgLib", this, taskContext);
                                    return;
                                }
                                return;
                            }
                        }
                    }
                }, taskContext);
                // Returns false at once; the library becomes usable only after the callback sets
                // loaded, so callers have to call load again.
                return false;
            }
            return false;
        }
    }
}
