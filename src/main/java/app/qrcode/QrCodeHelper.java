/*
 * Generates QR code bitmaps with ZXing and decodes them through QrDecodeTask. startDecode runs one
 * decode task at a time and reports the decoded text, or null, to the ResultListener given at
 * construction. generateQrCode reads the size, colors, error correction level and logo choice from
 * AppSettings2 preferences. It paints the module matrix pixel by pixel and can draw a logo in the
 * centre, with loadSquareBitmap supplying a user-chosen logo cropped to a square.
 */
package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;
import com.galnono.android.task.TaskStatusListener;

import java.util.HashMap;

import app.util2.FileLogger;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import app.model.TaskContext;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galnono.android.galnono.fvvideoplayer.R;

public class QrCodeHelper {
    private ResultListener resultListener = null;

    /**
     * The bitmap of the last started decode, compared by reference to tell a new request from a
     * repeat.
     */
    private Bitmap currentBitmap = null;
    private QrDecodeTask decodeTask = null;
    private TaskStatusListener taskListener = null;

    /**
     * Crops the centre square whose side is the shorter edge. For example, a 300x200 bitmap gives
     * w = 200 and the rect (50, 0, 250, 200). Returns null when the path is null or the decode
     * gives no bitmap.
     */
    public static Bitmap loadSquareBitmap(String path, int squareSize) {
        if (path == null) {
            return null;
        }
        Bitmap bm = ImageUtils.decodeBitmap(path, squareSize, true);
        if (bm != null) {
            int w = bm.getWidth() < bm.getHeight() ? bm.getWidth() : bm.getHeight();
            Rect rect = new Rect(bm.getWidth() / 2 - w / 2, bm.getHeight() / 2 - w / 2, bm.getWidth() / 2 + w / 2, bm.getHeight() / 2 + w / 2);
            bm = Bitmap.createBitmap(bm, rect.left, rect.top, rect.width(), rect.height());
        }
        return bm;
    }

    public interface ResultListener {
        void onResult(String result);
    }

    /**
     * With this constructor no result is reported, because resultListener stays null.
     */
    public QrCodeHelper() {
    }

    public QrCodeHelper(ResultListener listener) {
        resultListener = listener;
    }

    public void startDecode(Bitmap bm, TaskContext context){
        // A different bitmap stops the unfinished task and detaches its listener, so the stale
        // result is never delivered.
        if (bm != currentBitmap && decodeTask != null && !decodeTask.isTaskFinish()) {
            decodeTask.stop();
            decodeTask.removeTaskStatusChangeListener(taskListener);
            decodeTask = null;
        }
        // The same bitmap is ignored while its task still runs; that task will report the result.
        if (decodeTask != null && !decodeTask.isTaskFinish()) {
            return;
        }

        currentBitmap = bm;
        decodeTask = new QrDecodeTask(bm, context);
        // Start time, used only to log how long the decode took.
        final long time = System.currentTimeMillis();
        taskListener = new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int event, int status) {
                TaskResult rsvalue = null;
                String result = null;
                // Only the finished state is reported; a failure, or a result with no data, passes
                // null to the listener.
                if (task.isTaskFinish()) {
                    if (task.isSucceed()) {
                        rsvalue = task.getTaskResult();
                        LogUtil.logError("QRHandler", "QRHandler decode " + (System.currentTimeMillis() - time) + ", ret " + rsvalue.data);
                    } else {
                        LogUtil.logError("QRHandler", "QRHandler decode fail");
                    }

                    if (resultListener != null) {
                        if (rsvalue != null && rsvalue.data != null) {
                            result = (String) rsvalue.data;
                        }
                        resultListener.onResult(result);
                    }
                }
            }
        };

        decodeTask.addTaskStatusChangeListener(taskListener);
        decodeTask.start(true, false);
    }

    public Bitmap generateQrCode(String data) {
        if (data == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // The stored ordinal indexes ErrorCorrectionLevel.values(), with ErrorCorrectionLevel.M as the default. An out-of-range
            // value throws and ends in the catch below.
            ErrorCorrectionLevel correctionLevel = ErrorCorrectionLevel.values()[AppSettings2.getInstance().getIntPref("qrcode_error_correct", ErrorCorrectionLevel.M.ordinal())];
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, correctionLevel);

            int sizeDIP = AppSettings2.getInstance().getIntPref("qrcode_dip_size", 240);
            // The size is in dp, 240 by default, and is converted to pixels for both sides of the
            // square code.
            int size = ViewDimens.dpToPx(sizeDIP);

            BitMatrix matrix = new QRCodeWriter().encode(data,
                    BarcodeFormat.QR_CODE, size, size, hints);

            int foreColor = AppSettings2.getInstance().getIntPref("qrcode_fore_color", 0xff000000);
            int backColor = AppSettings2.getInstance().getIntPref("qrcode_back_color", 0xffffffff);
            // A transparent background replaces the stored back color with 0, which is fully
            // transparent black in ARGB.
            if (AppSettings2.getInstance().getBoolean("qrcode_back_transparent", false))
                backColor = 0;
            // Stored row by row at index y * size + x, matching the stride passed to setPixels.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * size + x] = foreColor;
                    } else {
                        pixels[y * size + x] = backColor;
                    }
                }
            }

            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            int logoType = AppSettings2.getInstance().getIntPref("qrcode_logo_type", 0);
            // 0 means no logo, 1 the app icon resource and 2 an image file whose path is stored in
            // preferences; any other value draws nothing.
            if (logoType != 0) {
                Canvas canvas = new Canvas(bitmap);
                Paint p = new Paint();
                p.setAntiAlias(true);

                // The logo covers 1/8 of the side, or 1/10 when the level is ErrorCorrectionLevel.L. For example, a
                // 480 px code gives a 60 px logo, or 48 px under ErrorCorrectionLevel.L.
                int logoSize = size / 8;
                if (correctionLevel == ErrorCorrectionLevel.L) {
                    logoSize = size / 10;
                }

                Bitmap b = null;
                if (logoType == 1) {
                    b = ResourceUtil.getBitmap(R.drawable.foo_icon);
                } else if (logoType == 2) {
                    // Passes logoSize as the target size for decoding the chosen file.
                    b = loadSquareBitmap(AppSettings2.getInstance().getStringPref("qrcode_logo", null), logoSize);
                }
                if (b != null) {
                    // Scales the whole logo into a square centred on the code.
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(size / 2 - logoSize / 2, size / 2 - logoSize / 2, size / 2 + logoSize / 2, size / 2 + logoSize / 2), p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
            return null;
        }
        return bitmap;
    }
}
