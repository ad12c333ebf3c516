// Stand-in for the tess-two API that runs on tess4j: one engine handle of the system libtesseract, driven
// through JNA by tess4j's TessAPI (whose calls bind one by one, so an older libtesseract 5 serves). The
// "native library" counts as loaded when that library can be bound.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.Pixa;
import com.googlecode.leptonica.android.ReadFile;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class TessBaseAPI {
    /** True once libtesseract is bound in this process. */
    public static boolean nativeLibsLoaded;
    static TessAPI api;

    static {
        loadLibrary();
    }

    public static synchronized boolean loadLibrary() {
        if (!nativeLibsLoaded) {
            try {
                api = TessAPI.INSTANCE;
                nativeLibsLoaded = api.TessVersion() != null;
            } catch (Throwable e) {
                nativeLibsLoaded = false;
            }
        }
        return nativeLibsLoaded;
    }

    public static boolean isLibraryLoaded() {
        return nativeLibsLoaded;
    }

    public static final class PageSegMode {
        public static final int PSM_SINGLE_CHAR = 10;
    }

    public static final class PageIteratorLevel {
        public static final int RIL_SYMBOL = 4;
    }

    public interface ProgressNotifier {
        void onProgressValues(ProgressValues progressValues);
    }

    public static class ProgressValues {
        private final int percent;

        ProgressValues(int percent) {
            this.percent = percent;
        }

        public int getPercent() {
            return percent;
        }
    }

    private ITessAPI.TessBaseAPI handle;
    private final ProgressNotifier notifier;
    private volatile boolean stopRequested;
    private boolean recognized;
    private ITessAPI.ETEXT_DESC monitor;
    /** Asked by the engine between words: reports the progress and answers whether to stop. */
    private final ITessAPI.TessCancelFunc cancel = new ITessAPI.TessCancelFunc() {
        @Override
        public boolean apply(Pointer cancelThis, int words) {
            if (notifier != null)
                notifier.onProgressValues(new ProgressValues(api.TessMonitorGetProgress(monitor)));
            return stopRequested;
        }
    };

    public TessBaseAPI(ProgressNotifier notifier) {
        this.notifier = notifier;
        handle = api.TessBaseAPICreate();
    }

    /** datapath is the tessdata folder itself (libtesseract 4+); lang may join several with '+'. */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        return api.TessBaseAPIInit2(handle, datapath, language, ocrEngineMode) == 0;
    }

    public void setPageSegMode(int mode) {
        api.TessBaseAPISetPageSegMode(handle, mode);
    }

    public boolean setVariable(String name, String value) {
        return api.TessBaseAPISetVariable(handle, name, value) != 0;
    }

    /** Read from the configs/ folder of the tessdata folder given to init. */
    public void readConfigFile(String filename) {
        api.TessBaseAPIReadConfigFile(handle, filename, 0);
    }

    public void setImage(Bitmap bitmap) {
        setImage(ReadFile.readBitmap(bitmap));
    }

    /** The pixels go to the engine as 24-bit RGB (the engine keeps its own copy). */
    public void setImage(Pix pix) {
        int w = pix.getWidth(), h = pix.getHeight();
        int[] argb = pix.getPixels();
        ByteBuffer rgb = ByteBuffer.allocateDirect(w * h * 3);
        for (int c : argb)
            rgb.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
        rgb.flip();
        api.TessBaseAPISetImage(handle, rgb, w, h, 3, w * 3);
        stopRequested = false;
        recognized = false;
    }

    /** Runs recognition once per image; the notifier hears the progress and stop() cancels it. */
    private boolean recognize() {
        if (!recognized && !stopRequested) {
            monitor = api.TessMonitorCreate();
            api.TessMonitorSetCancelFunc(monitor, cancel);
            recognized = api.TessBaseAPIRecognize(handle, monitor) == 0 && !stopRequested;
            api.TessMonitorDelete(monitor);
        }
        return recognized;
    }

    static String takeText(Pointer p) {
        if (p == null)
            return null;
        String s = p.getString(0, "UTF-8");
        api.TessDeleteText(p);
        return s;
    }

    /** Null when there is no image or the pass was stopped. */
    public String getUTF8Text() {
        return recognize() ? takeText(api.TessBaseAPIGetUTF8Text(handle)) : null;
    }

    public String getHOCRText(int page) {
        return recognize() ? takeText(api.TessBaseAPIGetHOCRText(handle, page)) : null;
    }

    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator it = recognize() ? api.TessBaseAPIGetIterator(handle) : null;
        return it == null ? null : new ResultIterator(it);
    }

    /** The boxes of the recognised text lines, in image coordinates. */
    public Pixa getTextlines() {
        ITessAPI.TessResultIterator it = recognize() ? api.TessBaseAPIGetIterator(handle) : null;
        if (it == null)
            return null;
        ArrayList<Rect> boxes = new ArrayList<>();
        ITessAPI.TessPageIterator page = api.TessResultIteratorGetPageIterator(it);
        IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
        int level = ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE;
        do {
            if (api.TessPageIteratorBoundingBox(page, level, l, t, r, b) != 0)
                boxes.add(new Rect(l.get(0), t.get(0), r.get(0), b.get(0)));
        } while (api.TessPageIteratorNext(page, level) != 0);
        api.TessResultIteratorDelete(it);
        return new Pixa(boxes);
    }

    /** Asks a running (or the next) recognition pass to stop; a new image clears the request. */
    public void stop() {
        stopRequested = true;
    }

    public void clear() {
        if (handle != null)
            api.TessBaseAPIClear(handle);
        recognized = false;
    }

    public void end() {
        if (handle != null) {
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
            handle = null;
        }
    }
}
