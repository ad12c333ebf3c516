package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.galnono.android.FooApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Bitmap helpers: decoding with sub-sampling, drawing views, scaling, rotating, cropping, round
 * icons and saving. Methods that build a new bitmap leave their source untouched.
 */
public class ImageUtils {

    // ---------- decoding ----------

    private static InputStream open(String path) throws Exception {
        if (PathUtils2.isHttpUrl(path)) return new URL(path).openStream();
        if (PathUtils2.isContentUri(path)) return FooApp.context.getContentResolver().openInputStream(Uri.parse(path));
        return new FileInputStream(PathUtils2.removeFileScheme(path));
    }

    private static Bitmap decode(String path, BitmapFactory.Options o) {
        InputStream in = null;
        try {
            in = open(path);
            return BitmapFactory.decodeStream(in, null, o);
        } catch (Throwable e) {
            LogUtil.logError("ImageUtils", "decode " + path + ": " + e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static Bitmap decodeFile(String path) {
        return decode(path, null);
    }

    /** Width and height of the image, or null when it cannot be read. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        decode(path, o);
        return o.outWidth <= 0 || o.outHeight <= 0 ? null : new int[]{o.outWidth, o.outHeight};
    }

    public static Point getImageBounds(String path) {
        int[] s = getImageSize(path);
        return s == null ? new Point(0, 0) : new Point(s[0], s[1]);
    }

    /** The largest power of two that keeps both sides at least maxSize (1 when the image is smaller). */
    public static int calcInSampleSize(int width, int height, int maxSize) {
        int sample = 1;
        while (maxSize > 0 && width / (sample * 2) >= maxSize && height / (sample * 2) >= maxSize) sample *= 2;
        return sample;
    }

    public static int calcInSampleSize(BitmapFactory.Options bounds, int maxSize) {
        return calcInSampleSize(bounds.outWidth, bounds.outHeight, maxSize);
    }

    /** Decodes sub-sampled so neither side falls below maxSize; with exact, the result is then scaled to fit maxSize. */
    public static Bitmap decodeBitmap(String path, int maxSize, boolean exact) {
        int[] s = getImageSize(path);
        if (s == null) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = calcInSampleSize(s[0], s[1], maxSize);
        Bitmap b = rotateByExif(decode(path, o), path);
        return exact ? scaleToFit(b, maxSize, maxSize) : b;
    }

    /** Degrees the EXIF orientation of a local JPEG asks for (0, 90, 180 or 270). */
    public static int getExifRotation(String path) {
        try {
            switch (new ExifInterface(PathUtils2.removeFileScheme(path)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap rotateByExif(Bitmap b, String path) {
        int degrees = b == null || path == null ? 0 : getExifRotation(path);
        return degrees == 0 ? b : rotate(b, degrees);
    }

    /** Re-encodes as JPEG and decodes that with the given sample size. */
    public static Bitmap resampleJpeg(Bitmap b, int sampleSize) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sampleSize;
        byte[] data = bos.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length, o);
    }

    // ---------- views ----------

    public static Bitmap createViewBitmap(View v) {
        return createViewBitmap(v, Bitmap.Config.ARGB_8888);
    }

    /** Draws the laid-out view into a new bitmap; null when the view has no size yet. */
    public static Bitmap createViewBitmap(View v, Bitmap.Config config) {
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return null;
        try {
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), config);
            v.draw(new Canvas(b));
            return b;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Draws the part of the view inside rect. */
    public static Bitmap captureView(View v, Rect rect, Bitmap.Config config) {
        if (v == null || rect == null || rect.width() <= 0 || rect.height() <= 0) return null;
        Bitmap b = Bitmap.createBitmap(rect.width(), rect.height(), config);
        Canvas c = new Canvas(b);
        c.translate(-rect.left, -rect.top);
        v.draw(c);
        return b;
    }

    /** A small red badge at the top right of the canvas. */
    public static void drawRedDot(Canvas canvas) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.RED);
        float r = ViewDimens.dpToPx(3);
        Rect bounds = canvas.getClipBounds();
        canvas.drawCircle(bounds.right - r * 2, bounds.top + r * 2, r, p);
    }

    public static void setEnabledAlpha(ImageView v, boolean enabled) {
        v.setAlpha(enabled ? 1f : 0.3f);
    }

    // ---------- transforms ----------

    public static Bitmap rotate(Bitmap b, int degrees) {
        if (b == null || degrees % 360 == 0) return b;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /** direction 1 mirrors left to right, any other value top to bottom. */
    public static Bitmap flip(Bitmap b, int direction) {
        if (b == null) return null;
        Matrix m = new Matrix();
        if (direction == 1) m.preScale(-1, 1);
        else m.preScale(1, -1);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    public static Bitmap scale(Bitmap b, int width, int height) {
        return b == null ? null : Bitmap.createScaledBitmap(b, width, height, true);
    }

    /** Scales down, keeping the aspect ratio, until it fits width x height; a smaller bitmap is returned as it is. */
    public static Bitmap scaleToFit(Bitmap b, int width, int height) {
        if (b == null || (b.getWidth() <= width && b.getHeight() <= height)) return b;
        float r = Math.min(width / (float) b.getWidth(), height / (float) b.getHeight());
        return scale(b, Math.max(1, Math.round(b.getWidth() * r)), Math.max(1, Math.round(b.getHeight() * r)));
    }

    /** Returns b when it has the size, else a new blank bitmap of that size (b is recycled when recycle is set). */
    public static Bitmap ensureSize(Bitmap b, int width, int height, boolean recycle) {
        if (width <= 0 || height <= 0) return null;
        if (b != null && b.getWidth() == width && b.getHeight() == height) return b;
        if (b != null && recycle) b.recycle();
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap cropToRatio(Bitmap b, int width, int height) {
        return cropToRatioWithOffset(b, width, height, 0);
    }

    /** The largest area with the ratio width:height, starting top pixels from the top (clamped), centred across. */
    public static Bitmap cropToRatioWithOffset(Bitmap b, int width, int height, int top) {
        if (b == null || width <= 0 || height <= 0) return b;
        int w = b.getWidth(), h = b.getHeight();
        if (w * (long) height > h * (long) width) w = (int) (h * (long) width / height);
        else h = (int) (w * (long) height / width);
        int y = Math.max(0, Math.min(top, b.getHeight() - h));
        return Bitmap.createBitmap(b, (b.getWidth() - w) / 2, y, w, h);
    }

    /** Joins a and b side by side, or one above the other when vertical; null when memory runs out. */
    public static Bitmap concat(Bitmap a, Bitmap b, boolean vertical, Bitmap.Config config) {
        try {
            int w = vertical ? Math.max(a.getWidth(), b.getWidth()) : a.getWidth() + b.getWidth();
            int h = vertical ? a.getHeight() + b.getHeight() : Math.max(a.getHeight(), b.getHeight());
            Bitmap r = Bitmap.createBitmap(w, h, config == null ? Bitmap.Config.ARGB_8888 : config);
            Canvas c = new Canvas(r);
            c.drawBitmap(a, 0, 0, null);
            c.drawBitmap(b, vertical ? 0 : a.getWidth(), vertical ? a.getHeight() : 0, null);
            return r;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Paints everything outside path with color; the bitmap must be mutable and is also returned. */
    public static Bitmap clipByPath(Bitmap b, Path path, int color) {
        if (b == null || path == null) return b;
        Path outside = new Path();
        outside.addRect(0, 0, b.getWidth(), b.getHeight(), Path.Direction.CW);
        outside.op(path, Path.Op.DIFFERENCE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(b).drawPath(outside, p);
        return b;
    }

    /** Replaces transparent pixels of a mutable bitmap with color. */
    public static void fillTransparent(Bitmap b, int color) {
        new Canvas(b).drawColor(color, PorterDuff.Mode.DST_OVER);
    }

    /** Black and white by luminance against the mean luminance. */
    public static Bitmap binarize(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        long sum = 0;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            sum += px[i];
        }
        long mean = px.length == 0 ? 0 : sum / px.length;
        for (int i = 0; i < px.length; i++) px[i] = px[i] < mean ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Box blur of the given radius (three passes) on a copy scaled down by 4. */
    public static Bitmap blur(Bitmap src, int radius, boolean recycleSource) {
        Bitmap b = scale(src, Math.max(1, src.getWidth() / 4), Math.max(1, src.getHeight() / 4));
        if (recycleSource && b != src) src.recycle();
        int w = b.getWidth(), h = b.getHeight(), r = Math.max(1, radius / 4);
        int[] px = new int[w * h], tmp = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(px, tmp, w, h, r, true);
            boxBlur(tmp, px, w, h, r, false);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, rr = 0, g = 0, bb = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = in[horizontal ? line * w + k : k * w + line];
                    a += c >>> 24; rr += (c >> 16) & 0xff; g += (c >> 8) & 0xff; bb += c & 0xff; n++;
                }
                out[horizontal ? line * w + i : i * w + line] = Color.argb(a / n, rr / n, g / n, bb / n);
            }
        }
    }

    // ---------- icons ----------

    /** A filled circle of bgColor, ringed with ringColor, with centerColor inside the ring. */
    public static Bitmap createRingIcon(int size, int bgColor, int centerColor, int ringColor, int ringWidth) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float half = size / 2f;
        p.setColor(bgColor);
        c.drawCircle(half, half, half, p);
        p.setColor(centerColor);
        c.drawCircle(half, half, half - ringWidth, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(ringWidth);
        p.setColor(ringColor);
        c.drawCircle(half, half, half - ringWidth / 2f, p);
        return b;
    }

    /** Draws text centred on a copy of b. */
    public static Bitmap drawText(Bitmap b, String text, int textSize, int color) {
        Bitmap r = b.copy(Bitmap.Config.ARGB_8888, true);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSize);
        p.setColor(color);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        new Canvas(r).drawText(text, r.getWidth() / 2f, r.getHeight() / 2f - (fm.ascent + fm.descent) / 2, p);
        return r;
    }

    /** bmp cut to a circle of width x height over a circle of bgColor; filter, if any, tints bmp. */
    public static Bitmap circleCrop(Bitmap bmp, int width, int height, int bgColor, ColorFilter filter) {
        Bitmap r = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(r);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(bgColor);
        c.drawOval(new RectF(0, 0, width, height), p);
        if (bmp != null) {
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            p.setColorFilter(filter);
            c.drawBitmap(bmp, null, new Rect(0, 0, width, height), p);
        }
        return r;
    }

    public static Bitmap makeRoundIcon(Bitmap bmp, ColorFilter filter) {
        int size = Math.min(bmp.getWidth(), bmp.getHeight());
        return circleCrop(cropToRatio(bmp, 1, 1), size, size, Color.WHITE, filter);
    }

    public static Bitmap createCircleIcon(int iconRes, int width, int height, int bgColor) {
        return createCircleIcon(iconRes, width, height, bgColor, null);
    }

    /** The drawable iconRes at half size in the middle of a circle of bgColor; filter, if any, tints the icon. */
    public static Bitmap createCircleIcon(int iconRes, int width, int height, int bgColor, ColorFilter filter) {
        Bitmap r = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(r);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(bgColor);
        c.drawOval(new RectF(0, 0, width, height), p);
        Drawable d = ResourceUtil.getDrawable(iconRes).mutate();
        d.setColorFilter(filter);
        d.setBounds(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
        d.draw(c);
        return r;
    }

    // ---------- saving and encoding ----------

    public static boolean saveBitmap(Bitmap b, String path, Bitmap.CompressFormat format, int quality) {
        if (b == null || path == null) return false;
        OutputStream out = null;
        try {
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            out = new FileOutputStream(f);
            return b.compress(format, quality, out);
        } catch (Exception e) {
            LogUtil.logError("ImageUtils", "saveBitmap " + path + ": " + e);
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean saveAsPng(Bitmap b, String path) {
        return saveBitmap(b, path, Bitmap.CompressFormat.PNG, 100);
    }

    public static long getCompressedSize(Bitmap b, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(format, quality, bos);
        return bos.size();
    }

    public static InputStream toJpegStream(Bitmap b) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /** JPEG bytes as Base64 without line breaks. */
    public static String toBase64(Bitmap b) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
