/*
 * Wraps the native image library "fvimg". loadLibrary first tries the system library, then a copy
 * in the app's files directory. Failing both, and only on request, it starts a download through
 * the "imgLib" script and loads the file in the download callback. The static loaded flag gates
 * stylize, and the library's reported version is kept in libVersion and in the "img_lib_version"
 * preference. stylize derives the filter parameters from the image's longer side before calling
 * the matching native method.
 */
package com.galnono.android.utils;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.nio.ByteBuffer;

import app.model.TaskContext;
import app.util2.GraphicsUtils;
import app.util2.LibLoader;
import app.util2.LogUtil;

public abstract class OpenCV {
    /**
     * Once true, loadLibrary returns immediately without touching the file or the network.
     */
    private static boolean loaded = false;
    private static final String libPath = StoragePaths.filesDirPath + "/libfvimg.so";
    /**
     * Stays 2 until a load reads getVersion. stylize compares it before applying style 6.
     */
    public static int libVersion = 2;

    /**
     * Set while a download is in flight. It blocks a second download and makes a failed load
     * return false early.
     */
    public static boolean downloading = false;
    public static native int[] textDetect(ByteBuffer buffer, int w, int h, int backgroundType);
    public static native Object[] decodeQR(ByteBuffer buffer, int w, int h, String d, String b, String s, String t);
    private static native int applySketchStyle(ByteBuffer buffer, int width, int height, int level);
    private static native int applyOilPaintStyle(ByteBuffer buffer, int width, int height, int cropStartX, int cropStartY, int cropW, int cropH, int widgetId, int radius, float dynRatio);
    private static native int applySharpStyle(ByteBuffer buffer, int width, int height, int cropStartX, int cropStartY, int cropW, int cropH, int widgetId, int amount);
    private static native int applySmoothStyle(ByteBuffer buffer, int width, int height, int cropStartX, int cropStartY, int cropW, int cropH, int widgetId, int radius, int repeats, float strength);

    /**
     * Does nothing until the library is loaded. The native return values are ignored and any
     * Throwable is swallowed, so the caller cannot tell whether a style was applied.
     */
    public static void stylize(ByteBuffer buffer, int w, int h, int startX, int startY, int cropW, int cropH, int fvStyle, int wId) {
        if (!loaded) {
            return;
        }
        try {
            if (fvStyle == 5) {
                int r = 15;
                int n = 3;
                float s = 15 * 2.5f;

                // The parameters grow with the longer side minus 500. A 1400x900 image gives 900,
                // so r = 15 + 9 = 24 in integer math, s = 37.5 + 22.5 = 60 and n = 5. A longer
                // side of 500 or less keeps 15, 3 and 37.5, and one above 2000 uses 30, 7 and 75.
                int hvmarker = Math.max(w, h) - 500;
                if (hvmarker > 1500) {
                    r = 30;
                    s = 30 * 2.5f;
                    n = 7;
                } else if (hvmarker > 0) {
                    r = 15 + hvmarker * 15 / 1500;
                    s = 15 * 2.5f + hvmarker * 15 * 2.5f / 1500;
                    n = 5;
                }

                applySmoothStyle(buffer, w, h, startX, startY, cropW, cropH, wId, r, n, s);
            } else if (fvStyle == 4) {
                // The radius steps up with the longer side: above 2000 it is 8, above 1500 it is
                // 7, above 1000 it is 5, and otherwise 3. A 1200x800 image gives 5.
                int hvmarker = Math.max(w, h) - 500;
                int r = 3;
                if (hvmarker > 1500) {
                    r = 8;
                } else if (hvmarker > 1000) {
                    r = 7;
                } else if (hvmarker > 500) {
                    r = 5;
                }
                float dynRatio = 40;
                applyOilPaintStyle(buffer, w, h, startX, startY, cropW, cropH, wId, r, dynRatio);
            } else if (fvStyle == 3) {
                // Style 3 ignores the crop region.
                applySketchStyle(buffer, w, h, wId);
            } else if (fvStyle == 6) {
                // Style 6 is applied only when the loaded library's version reaches the value
                // GraphicsUtils gives for this style; otherwise nothing happens.
                if (libVersion >= GraphicsUtils.getStyleValue(fvStyle)) {
                    applySharpStyle(buffer, w, h, startX, startY, cropW, cropH, wId, 11);
                }
            }

        } catch (Throwable ignore) {
        }
    }

    public static boolean canDownload() {
        // False only when a channel is set and contains "google".
        boolean canDownload = !(FooApp.channel != null && FooApp.channel.contains("google"));
        LogUtil.logError("OpenCV", "OpenVC canDownload : " + canDownload);
        return canDownload;
    }

    private static native int getVersion();

    /**
     * Never downloads; returns 0 when no library can be loaded.
     */
    public static int currentVersion() {
        if (loadLibrary(false, false, null, null)) {
            return getVersion();
        }
        return 0;
    }


    public static boolean isAvailable() {
        return loadLibrary(false, false, null, null);
    }

    public static boolean loadLibrary(boolean withDownload, boolean jumpQueue, final Runnable runAfterDownload, final TaskContext taskContext) {
        if (loaded)
            return true;

        try {
            System.loadLibrary("fvimg");
            loaded = true;
            // Writes the preference only when the stored version differs.
            int oldVersion = AppSettings2.getInstance().getIntPref("img_lib_version", 0);
            int version = getVersion();
            if (oldVersion != version) {
                AppSettings2.getInstance().setIntPref("img_lib_version", version);
            }
            libVersion = version;
            return true;
        } catch (Throwable e) {
            if (downloading)
                return false;

            File lib = new File(libPath);
            // a library file that fails to load is removed and the download below is tried
            libCheck:
            if (lib.exists()) {
                // loaded can already be true here when System.loadLibrary succeeded but getVersion
                // threw. In that case the existing file just leads to returning true.
                if (!loaded) {
                    try {
                        LibLoader.load(libPath);
                        loaded = true;
                    } catch (Throwable ez) {
                        loaded = false;
                        new File(libPath).delete();
                        if (FooApp.WebWidgetHelper != null) {
                            FooApp.WebWidgetHelper.deleteItem("imgLib");
                        }
                        // Leaves the block after the bad file is deleted, so control falls through
                        // to the download attempt.
                        break libCheck;
                    }
                    try {
                        int oldVersion = AppSettings2.getInstance().getIntPref("img_lib_version", 0);
                        int version = getVersion();
                        if (oldVersion != version) {
                            AppSettings2.getInstance().setIntPref("img_lib_version", version);
                        }
                        libVersion = version;
                    } catch (Throwable ignore) {
                    }
                }
                return true;
            }
            // Downloads only when the caller asks, the helper exists and no download is running.
            if (withDownload && FooApp.WebWidgetHelper != null && !downloading) {
                downloading = true;

                DataCallback callback = new DataCallback() {
                    @Override
                    public void onData(Object source, Object result) {
                        // Cleared first so a failed download allows a new attempt.
                        downloading = false;
                        // result must be a non-null Boolean; unboxing happens here.
                        boolean suc = (Boolean) result;
                        if (!suc) {
                            return;
                        }
                        try {
                            LibLoader.load(libPath);
                            loaded = true;

                            try {
                                int oldVersion = AppSettings2.getInstance().getIntPref("img_lib_version", 0);
                                int version = getVersion();
                                if (oldVersion != version) {
                                    AppSettings2.getInstance().setIntPref("img_lib_version", version);
                                }
                                libVersion = version;
                            } catch (Throwable ignore) {
                            }

                            if (runAfterDownload != null) {
                                runAfterDownload.run();
                            }
                        } catch (Throwable e) {
                            loaded = false;
                            new File(libPath).delete();
                            FooApp.WebWidgetHelper.deleteItem("imgLib");
                            // Passing this hands the same callback to the new download. The retry
                            // happens only when source is Boolean true, and downloading is set
                            // again before it starts.
                            if (source instanceof Boolean && (boolean) source == true) {
                                downloading = true;
                                if (jumpQueue) {
                                    FooApp.WebWidgetHelper.runScript("imgLib", this, taskContext);
                                } else {
                                    FooApp.WebWidgetHelper.runScript("imgLib", this, taskContext);
                                }
                            }
                        }
                    }
                };
                if (jumpQueue) {
                    FooApp.WebWidgetHelper.runScript("imgLib", callback, taskContext);
                } else {
                    FooApp.WebWidgetHelper.runScript("imgLib", callback, taskContext);
                }
            }

            // Returns false even after starting a download. Success is signalled only through
            // runAfterDownload.
            return false;
        }
    }
}
