/*
 * Decodes a QR code from a bitmap as a background BaseTask and stores the text as the task result.
 * When the OpenCV build reports version 5 or higher, four model files are copied from raw
 * resources into MODEL_DIR and the native decoder is called with their paths. Otherwise ZXing
 * decodes a copy that may be downscaled, and retries once on a binarized image if the text comes
 * back blank.
 */
package app.qrcode;

import android.graphics.Bitmap;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import com.galnono.android.utils.OpenCV;

import java.io.InputStream;
import java.nio.ByteBuffer;

import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceIds;

import app.model.TaskContext;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QrDecodeTask extends BaseTask {
    public static final String MODEL_DIR = PathUtils2.getAppDir() + "/rqmodel";
    private static final String DETECT_PROTOTXT_PATH = MODEL_DIR + "/detect_prototxt";
    private static final String DETECT_CAFFEMODEL_PATH = MODEL_DIR + "/detect_caffemodel";
    private static final String SR_PROTOTXT_PATH = MODEL_DIR + "/sr_prototxt";
    private static final String SR_CAFFEMODEL_PATH = MODEL_DIR + "/sr_caffemodel";


    private Bitmap sourceBitmap;

    /**
     * Writes the raw resource to path, using the resource size read through the app context; this
     * runs before every native decode.
     */
    private void extractModelFile(int resId, String path) {
        InputStream is = FooApp.context.getResources().openRawResource(resId);
        FileUtils.saveStream(is, path, FileUtils.getRawResourceSize(FooApp.context, resId), null);
    }


    public QrDecodeTask(Bitmap source, TaskContext context) {
        super(context);
        sourceBitmap = source;
    }

    @Override
    protected boolean task() {
        try {
            int version = OpenCV.currentVersion();
            if (version >= 0x5) {
                extractModelFile(ResourceIds.weichat_detect_prototxt, DETECT_PROTOTXT_PATH);
                extractModelFile(ResourceIds.weichat_detect_caffemodel, DETECT_CAFFEMODEL_PATH);
                extractModelFile(ResourceIds.weichat_sr_prototxt, SR_PROTOTXT_PATH);
                extractModelFile(ResourceIds.weichat_sr_caffemodel, SR_CAFFEMODEL_PATH);

                // Allocates four bytes per pixel, which fits a bitmap with 32-bit pixels such as
                // ARGB_8888.
                ByteBuffer buffer = ByteBuffer.allocateDirect(sourceBitmap.getWidth() * sourceBitmap.getHeight() *4);
                buffer.mark();
                sourceBitmap.copyPixelsToBuffer(buffer);
                LogUtil.logError("QRDecodeTask", "QRDecodeTask weichat to decode "+ version);
                Object[] r = OpenCV.decodeQR(buffer, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                        DETECT_PROTOTXT_PATH, DETECT_CAFFEMODEL_PATH, SR_PROTOTXT_PATH, SR_CAFFEMODEL_PATH);
                // Only the first returned element is stored; a null or empty result leaves the
                // task result unset.
                if (r != null && r.length > 0) {
                    setTaskResult(0, r[0]);
                }
            } else {
                LogUtil.logError("QRDecodeTask", "QRDecodeTask zxing to decode "+ version);
                DisplayUtil.DisplayInfo dinfo = DisplayUtil.getDisplayInfo(FooApp.context);
                // Halves both sides when either side is more than half the display. For example,
                // on a 1080x1920 display an 800x600 bitmap exceeds 540 in width, so it is scaled
                // to fit 400x300.
                if (sourceBitmap.getWidth() > dinfo.width/2|| sourceBitmap.getHeight() > dinfo.height/2) {
                    sourceBitmap = ImageUtils.scaleToFit(sourceBitmap, sourceBitmap.getWidth()/2, sourceBitmap.getHeight()/2);
                }

                int[] pixels = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
                sourceBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                RGBLuminanceSource source = new RGBLuminanceSource(sourceBitmap.getWidth(), sourceBitmap.getHeight(), pixels);
                BinaryBitmap tmp = new BinaryBitmap(new HybridBinarizer(source));
                QRCodeReader reader = new QRCodeReader();
                try {
                    String ret =  reader.decode(tmp).getText();
                    // The retry runs only when decoding returns blank text; a decode that throws
                    // skips it and goes to the catch.
                    if (AndroidUtils.isBlank(ret)) {
                        Bitmap bm = ImageUtils.binarize(sourceBitmap);
                        sourceBitmap = bm;
                        pixels = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
                        sourceBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        source = new RGBLuminanceSource(sourceBitmap.getWidth(), bm.getHeight(), pixels);
                        tmp = new BinaryBitmap(new HybridBinarizer(source));
                        ret =  reader.decode(tmp).getText();
                    }
                    setTaskResult(0, ret);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed ZXing decode stores code 10000 with no data.
                    setTaskResult(10000,  null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the native path or after any caught exception; the method returns true on
        // every path.
        return true;
    }
}
