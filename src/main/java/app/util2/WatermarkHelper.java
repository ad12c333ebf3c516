/*
 * Singleton that draws a watermark, an optional icon followed by a line of text, in the
 * bottom-right corner of a rectangle, and keeps its choices in AppSettings2. Settings and caches
 * are kept per type: 0 image, 1 video, 2 video edit, and 3 a source whose icon and name may come
 * from a WatermarkSource. Icon bitmaps, texts and WatermarkPaint objects are cached and rebuilt
 * lazily after clearCache or a setter drops them. drawWatermark paints directly, while
 * buildDrawInfo computes the same layout into a WatermarkDrawInfo that drawWatermarkInfo paints
 * later. The string "!@#$" is stored for a deliberately empty text or URL and reads back as "".
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import image.IconItem;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WatermarkHelper {

    /**
     * Built when the class initializes, so FooApp.context must be set before this class is first
     * used.
     */
    public static final String imageIconPath = FooApp.context.getFilesDir().getPath() + "/watermarkImageIcon.png";
    public static final String videoIconPath = FooApp.context.getFilesDir().getPath() + "/watermarkVideoIcon.png";
    public static final String videoEditIconPath = FooApp.context.getFilesDir().getPath() + "/watermarkVideoEditIcon.png";

    /**
     * Floors in pixels: if the short side is below minShortSide nothing is drawn, and the base,
     * icon and font sizes are raised to the other three.
     */
    private static final int minShortSide = ViewDimens.dpToPx(100);
    private static final int minBaseSize = ViewDimens.dpToPx(250);
    private static final int minIconSize = ViewDimens.dpToPx(12);
    private static final int minFontSize = ViewDimens.dpToPx(8);
    private static WatermarkHelper instance = null;
    /**
     * Icon choices in display order; ids 0 and 5 carry a label instead of a drawable, and id 5
     * stands for the custom icon file of the type.
     */
    private ArrayList iconItems = null;
    private Bitmap imageIconBitmap = null;
    private Bitmap videoIconBitmap;
    private Bitmap videoEditIconBitmap;
    private String imageText = null;
    private String videoText = null;
    private String videoEditText = null;
    private WatermarkPaint imagePaint;
    private WatermarkPaint videoPaint;
    private WatermarkPaint videoEditPaint;
    private WatermarkSource watermarkSource;
    /**
     * Longer display side in pixels; the shadow and stroke formulas scale against it.
     */
    private float screenMaxSize = 0;

    private WatermarkHelper() {
        iconItems = new ArrayList();
        iconItems.add(new IconItem(0, ResourceUtil.getString(StringResources.action_none), 0));
        iconItems.add(new IconItem(1, null, R.drawable.foo_icon));
        iconItems.add(new IconItem(2, null, R.drawable.foo2_icon));
        iconItems.add(new IconItem(3, null, R.drawable.foo3_icon));
        iconItems.add(new IconItem(4, null, R.drawable.foo4_icon));
        iconItems.add(new IconItem(105, null, R.drawable.foo5_icon));
        iconItems.add(new IconItem(106, null, R.drawable.foo6_icon));
        iconItems.add(new IconItem(107, null, R.drawable.foo7_icon));
        iconItems.add(new IconItem(5, ResourceUtil.getString(StringResources.customize), 0));

        DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
        int maxS = Math.max(displayInfo.width, displayInfo.height);
        screenMaxSize = maxS;
    }

    public static boolean isImageShareEnabled() {
        return AppSettings2.getInstance().getBoolean("watermark_image_share", true);
    }

    public static boolean isTextWatermarkEnabled() {
        return AppSettings2.getInstance().getBoolean("watermark_text", true);
    }

    public static boolean isVideoWatermarkEnabled() {
        return AppSettings2.getInstance().getBoolean("watermark_video", true);
    }

    /**
     * Reads the same key as isVideoWatermarkEnabled.
     */
    public static boolean isVideoWatermarkOn() {
        return AppSettings2.getInstance().getBoolean("watermark_video", true);
    }

    /**
     * Does nothing when no instance exists yet; otherwise it replaces the instance, which drops
     * every cache and the WatermarkSource.
     */
    public static void resetInstance() {
        if (instance != null) {
            instance = null;
            getInstance();
        }
    }

    /**
     * Type 1 writes the video file, type 2 the video-edit file and any other type the image file.
     * Exceptions from rounding or saving are swallowed, but the cache is still cleared so the next
     * draw rereads the file. A null icon returns before either step.
     */
    private void saveIcon(Bitmap icon, int type) {
        if (icon == null) {
            return;
        }

        try {
            String path = imageIconPath;
            if (type == 1) {
                path = videoIconPath;
            } else if (type == 2) {
                path = videoEditIconPath;
            }
            Bitmap bitmap = ImageUtils.makeRoundIcon(icon, null);
            ImageUtils.saveAsPng(bitmap, path);
        } catch (Exception e) {
        }
        clearCache();
    }

    public static void setTextWatermark(String text) {
        AppSettings2.getInstance().setStringPref("watermark_text_txt", text);
    }

    /**
     * An empty URL is stored as the sentinel so getTextUrl can tell a cleared URL, which yields
     * "", from one never set, which falls back to getShareUrlTemplate.
     */
    public static void setTextWatermarkUrl(String url) {
        if (AndroidUtils.isEmpty(url)) {
            url = "!@#$";
        }
        AppSettings2.getInstance().setStringPref("watermark_text_url", url);
    }

    public static void setImageGifEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_image_gif", enabled);
    }

    public static void setImageEditEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_image_edit", enabled);
    }

    public static void setImagePreviewEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_image_preview", enabled);
    }

    public static void setImageSaveEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_image_save", enabled);
    }

    public static void setImageSearchEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_image_search", enabled);
    }

    public static void setImageShareEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_image_share", enabled);
    }

    public static void setTextWatermarkEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_text", enabled);
    }

    public static void setVideoWatermarkEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_video", enabled);
    }

    public static void setVideoWatermarkOn(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("watermark_video", enabled);
    }

    /**
     * Returns 0 when the short side is below minShortSide, which callers treat as too small to
     * draw. Otherwise it returns the long side capped at 16/9 of the short side: 1080x1920 gives
     * 1920, 1080x1080 gives 1080.
     */
    private float computeBaseSize(RectF bounds) {
        float w = bounds.width();
        float h = bounds.height();
        if (w > h) {
            w = bounds.height();
            h = bounds.width();
        }

        if (w < minShortSide * 1.0f) {
            return 0;
        }

        float baseSize = w * 16 / 9;
        if (h < baseSize) {
            baseSize = h;
        }
        return baseSize;
    }

    /**
     * Grows linearly from 0.001 at minBaseSize to 0.101 at screenMaxSize. The radius below goes
     * from 0.01 to 2.01 the same way, and the stroke width reaches 3 when baseSize equals
     * screenMaxSize.
     */
    private float shadowOffset(float baseSize) {
        return 0.001f + 0.1f * (baseSize - minBaseSize) / (screenMaxSize - minBaseSize);
    }

    private float scaledShadowRadius(float baseSize) {
        return 0.01f + 2 * (baseSize - minBaseSize) / (screenMaxSize - minBaseSize);
    }

    private float normalizeStroke(float baseSize) {
        return baseSize * 3 / screenMaxSize;
    }

    /**
     * Uses the same type-to-path mapping as saveIcon. BitmapFactory.decodeFile returns null when
     * the file is missing or cannot be decoded.
     */
    private Bitmap loadIconFromFile(int type) {
        try {
            String path = imageIconPath;
            if (type == 1) {
                path = videoIconPath;
            } else if (type == 2) {
                path = videoEditIconPath;
            }
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the text from the last '[' up to, but not including, the last ']' and appends ":
     * ####]". For example, "Visit [Link]" becomes "[Link: ####]". Returns null if either bracket
     * is missing.
     */
    public static String getShareUrlTemplate() {
        String s = ResourceUtil.getString(StringResources.share_url_format);
        int index1 = s.lastIndexOf('[');
        int index2 = s.lastIndexOf("]");
        if (index1 >= 0 && index2 >= 0) {
            s = s.substring(index1, index2) + ": ####]";
            return s;
        }
        return null;
    }

    public static WatermarkHelper getInstance() {
        if (instance == null) {
            instance = new WatermarkHelper();
        }
        return instance;
    }

    /**
     * Types 0, 1 and video edit reuse one cached paint each. Type 3 builds a new paint on every
     * call, so it reads the current WatermarkSource text each time.
     */
    private WatermarkPaint getPaint(int type) {
        if (type == 0) {
            // image
            if (imagePaint == null) {
                imagePaint = new WatermarkPaint(type);
            }
            return imagePaint;
        } else if (type == 1) {
            // video
            if (videoPaint == null) {
                videoPaint = new WatermarkPaint(type);
            }
            return videoPaint;
        } else if (type == 3) {
            return new WatermarkPaint(type);
        } else {
            // video edit
            if (videoEditPaint == null) {
                videoEditPaint = new WatermarkPaint(type);
            }
            return videoEditPaint;
        }
    }

    public static String getTextContent() {
        return AppSettings2.getInstance().getStringPref("watermark_text_txt", "");
    }

    public static String getTextUrl() {
        String s = AppSettings2.getInstance().getStringPref("watermark_text_url", null);
        if (AndroidUtils.isEmpty(s)) {
            s = getShareUrlTemplate();
        } else if ("!@#$".equalsIgnoreCase(s)) {
            s = "";
        }
        return s;
    }

    /**
     * True when any of the share, preview, save or search flags is on; the gif and edit flags are
     * not consulted.
     */
    public static boolean isWatermarkEnabled() {
        System.currentTimeMillis();
        return isImageShareEnabled() || isImagePreviewEnabled() || isImageSaveEnabled() || isImageSearchEnabled();
    }

    public static boolean isImageGifEnabled() {
        return AppSettings2.getInstance().getBoolean("watermark_image_gif", false);
    }

    public static boolean isImageEditEnabled() {
        return AppSettings2.getInstance().getBoolean("watermark_image_edit", false);
    }

    public static boolean isImagePreviewEnabled() {
        return AppSettings2.getInstance().getBoolean("watermark_image_preview", true);
    }

    public static boolean isImageSaveEnabled() {
        return AppSettings2.getInstance().getBoolean("watermark_image_save", false);
    }

    public static boolean isImageSearchEnabled() {
        return AppSettings2.getInstance().getBoolean("watermark_image_search", false);
    }

    /**
     * Drops cached bitmaps, texts and paints so the next draw reloads them from settings and
     * files; iconItems and watermarkSource are kept.
     */
    public void clearCache() {
        if (imageIconBitmap != null) {
            imageIconBitmap = null;
        }
        if (videoIconBitmap != null) {
            videoIconBitmap = null;
        }

        if (videoEditIconBitmap != null) {
            videoEditIconBitmap = null;
        }

        imageText = null;
        videoText = null;
        videoEditText = null;
        imagePaint = null;
        videoPaint = null;
        videoEditPaint = null;
    }

    /**
     * Saves the bitmap from ImageUtils.decodeBitmap as the custom icon of the type; a null result
     * leaves files and caches unchanged.
     */
    public void saveTextIcon(String text, int type) {
        Bitmap bm = ImageUtils.decodeBitmap(text, ViewDimens.dpToPx(40), false);
        saveIcon(bm, type);
    }

    public void setWatermarkSource(WatermarkSource watermarkSource) {
        this.watermarkSource = watermarkSource;
    }

    /**
     * Stores the chosen IconItem id and drops only that type's cached bitmap, so the next
     * getIconBitmap reloads it. Any type other than 0 or 1 writes the video-edit key.
     */
    public void setIconType(int type, int id) {
        String key;

        if (type == 0) {
            imageIconBitmap = null;
            key = "watermark_image_icon";
        } else if (type == 1) {
            videoIconBitmap = null;
            key = "watermark_video_icon";
        } else {
            videoEditIconBitmap = null;
            key = "watermark_video_edit_icon";
        }
        AppSettings2.getInstance().setIntPref(key, id);
    }

    /**
     * text must not be null, because text.equals would throw. Only the cached string is dropped; a
     * WatermarkPaint already built for the type keeps the text it read until clearCache runs.
     */
    public void setWatermarkText(int type, String text) {
        String key;

        if (type == 0) {
            key = "watermark_image_text";
            imageText = null;
        } else if (type == 1) {
            key = "watermark_video_text";
            videoText = null;
        } else {
            key = "watermark_video_edit_text";
            videoEditText = null;
        }

        if (text.equals("")) {
            text = "!@#$";
        }

        AppSettings2.getInstance().setStringPref(key, text);
    }

    /**
     * Draws on a mutable copy, so bm itself is left unchanged; type 3 selects the source icon and
     * text.
     */
    public Bitmap addSourceWatermark(Bitmap bm) {
        Bitmap resultBm = bm.copy(bm.getConfig(), true);
        Canvas canvas = new Canvas(resultBm);
        drawWatermark(canvas, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), 3);

        return resultBm;
    }

    public Bitmap addImageWatermark(Bitmap bm) {
        Bitmap resultBm = bm.copy(bm.getConfig(), true);
        Canvas canvas = new Canvas(resultBm);
        drawWatermark(canvas, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), 0);

        return resultBm;
    }

    /**
     * Lays everything out from one base size: icon base/24, text base/40, outer margin base/36 and
     * icon-to-text gap base/96. Icon and text sizes are raised to their floors. For base 1920 that
     * gives icon 80, text 48, margin 53.3 and gap 20.
     */
    public void drawWatermark(Canvas canvas, RectF bounds, int type) {
        float baseSz = computeBaseSize(bounds);
        if (baseSz == 0) {
            return;
        }

        LogUtil.logError("WatermarkHelper","baseSize "+ baseSz);
        if (baseSz < minBaseSize) {
            baseSz = minBaseSize;
        }

        float iconSz = baseSz / 24;
        LogUtil.logError("WatermarkHelper","iconSize "+ iconSz+",minIconSiz "+minIconSize);
        if (iconSz < minIconSize) {
            iconSz = minIconSize;
        }

        float textSz = baseSz / 40;
        LogUtil.logError("WatermarkHelper","fontSize "+ textSz+",minFontSiz "+minFontSize);
        if (textSz < minFontSize) {
            textSz = minFontSize;
        }

        float marginRight = baseSz / 36;
        float textMargin = baseSz / 96;

        WatermarkPaint paint = getPaint(type);
        String mText = paint.getText();

        float txtX = 0;
        if (AndroidUtils.isBlank(mText)) {

        } else {

            // Must come before getTextWidth and getFontMetrics, because a size change clears their
            // caches and the shadow flag.
            paint.setTextSize(textSz);

            float sd = shadowOffset(baseSz);
            paint.setShadow(scaledShadowRadius(baseSz), sd, sd, Color.BLACK);
            paint.setStrokeWidth(normalizeStroke(baseSz));
            float txtWidth = paint.getTextWidth();
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            LogUtil.logError("WatermarkHelper","text width "+txtWidth+", text : "+mText);
            txtX = bounds.right - marginRight - txtWidth;
            if (txtX < bounds.left) {
                txtX = bounds.left;
            }
            // Puts the baseline so the text is roughly centred on the icon's centre line,
            // bounds.bottom - margin - iconSz/2.
            float txtY = bounds.bottom - marginRight - (iconSz / 2f) +
                    ((fontMetrics.bottom - fontMetrics.top) / 2f - fontMetrics.descent);
            // The stroke paint, which carries the shadow, is drawn first so the white fill lies on
            // top.
            canvas.drawText(mText, txtX, txtY, paint.getStrokePaint());
            canvas.drawText(mText, txtX, txtY, paint.getFillPaint());
        }

        Bitmap input = getIconBitmap(type);

        if (input != null) {
            float iconLeft = bounds.right - marginRight - iconSz;
            // txtX stays 0 when there is no text, which puts the icon at the right margin. Text
            // clamped to a left edge of 0 also takes that branch, since only txtX > 0 moves the
            // icon left of the text.
            if (txtX > 0) {
                iconLeft = txtX - textMargin - iconSz;
            }
            float iconTop = bounds.bottom - marginRight - iconSz;

            canvas.drawBitmap(input, null, new RectF(iconLeft, iconTop, iconLeft + iconSz, iconTop + iconSz), paint.getBitmapPaint());
        }
    }

    /**
     * Paints a layout from buildDrawInfo; textBounds.top holds the text baseline.
     */
    public void drawWatermarkInfo(Canvas canvas, WatermarkDrawInfo info) {
        if (info == null) {
            return;
        }
        if (info.bitmap != null) {
            canvas.drawBitmap(info.bitmap, null, info.bitmapBounds, info.paint.getBitmapPaint());
        }

        if (info.text != null) {
            canvas.drawText(info.text, info.textBounds.left, info.textBounds.top, info.paint.getStrokePaint());
            canvas.drawText(info.text, info.textBounds.left, info.textBounds.top, info.paint.getFillPaint());
        }
    }

    /**
     * Ids 1 to 4 and 105 to 107 load their drawable, and id 5 reads the type's custom icon file.
     * Id 0, unknown ids, a null item and any exception all give null.
     */
    public Bitmap loadIcon(IconItem item, int type) {
        try {
            if (item.id == 1) {
                return AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(item.iconRes));
            } else if (item.id == 2) {
                return AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(item.iconRes));
            } else if (item.id == 3) {
                return AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(item.iconRes));
            } else if (item.id == 4) {
                return AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(item.iconRes));
            } else if (item.id == 5) {
                return loadIconFromFile(type);
            } else if (item.id == 105) {
                return AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(item.iconRes));
            } else if (item.id == 106) {
                return AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(item.iconRes));
            } else if (item.id == 107) {
                return AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(item.iconRes));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List getIconItems() {
        return iconItems;
    }

    /**
     * Types 0, 1 and video edit cache the bitmap, so a null result is retried on every call. Type
     * 3 is never cached. With a source set, it passes the first and optional second
     * comma-separated parts of getSource() to PackageUtils.getAppIcon; otherwise it uses the icon
     * selected for the image key. Any exception yields null.
     */
    public Bitmap getIconBitmap(int type) {
        try {
            if (type == 0) {
                if (imageIconBitmap == null) {
                    imageIconBitmap = loadIcon(getSelectedIcon(type), type);
                }
                return imageIconBitmap;
            } else if (type == 1) {
                if (videoIconBitmap == null) {
                    videoIconBitmap = loadIcon(getSelectedIcon(type), type);
                }
                return videoIconBitmap;
            } else if (type == 3) {
                if (watermarkSource == null || watermarkSource.getSource() == null) {
                    return loadIcon(getSelectedIcon(type), type);
                } else {
                    String[] src = watermarkSource.getSource().split(",");
                    return AndroidUtils.drawableToBitmap(PackageUtils.getAppIcon(FooApp.context, src[0], src.length > 1 ? src[1] : null));
                }
            } else {
                // video edit
                if (videoEditIconBitmap == null) {
                    videoEditIconBitmap = loadIcon(getSelectedIcon(type), type);
                }
                return videoEditIconBitmap;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Types 1 and 2 have their own keys, and any other type uses the image key. An unset key
     * selects id 1, and a stored id missing from iconItems gives null.
     */
    public IconItem getSelectedIcon(int type) {
        String key;
        if (type == 1) {
            key = "watermark_video_icon";
        } else if (type == 2) {
            key = "watermark_video_edit_icon";
        } else {
            key = "watermark_image_icon";
        }

        int iconType = AppSettings2.getInstance().getIntPref(key, 1);
        for (IconItem iconItem : (ArrayList<IconItem>) iconItems) {
            if (iconItem.id == iconType) {
                return iconItem;
            }
        }
        return null;
    }

    /**
     * Texts default to "galnoNo", and the stored sentinel reads back as "". Type 3 is read fresh
     * on each call: the image text when no source is set, otherwise the app name of the first
     * comma-separated part of getSource().
     */
    public String getText(int type) {
        if (type == 0) {
            if (imageText == null) {
                imageText = AppSettings2.getInstance().getStringPref("watermark_image_text", "galnoNo");
                if (imageText.equals("!@#$")) {
                    imageText = "";
                }
            }
            return imageText;
        } else if (type == 1) {
            if (videoText == null) {
                videoText = AppSettings2.getInstance().getStringPref("watermark_video_text", "galnoNo");
                if (videoText.equals("!@#$")) {
                    videoText = "";
                }
            }
            return videoText;
        } else if (type == 3) {
            if (watermarkSource == null || watermarkSource.getSource() == null) {
                String s = AppSettings2.getInstance().getStringPref("watermark_image_text", "galnoNo");
                return s.equals("!@#$") ? "" : s;
            } else {
                String[] src = watermarkSource.getSource().split(",");
                return PackageUtils.getAppName(src[0]);
            }
        } else {
            if (videoEditText == null) {
                videoEditText = AppSettings2.getInstance().getStringPref("watermark_video_edit_text", "galnoNo");
                if (videoEditText.equals("!@#$")) {
                    videoEditText = "";
                }
            }
            return videoEditText;
        }
    }

    /**
     * Same layout as drawWatermark, without drawing; returns null when the bounds are too small.
     * textBounds has top equal to bottom, both at the baseline. paint is set whenever text or an
     * icon is present, and all fields stay null when neither is.
     */
    public WatermarkDrawInfo buildDrawInfo(RectF bounds, int type) {
        float baseSz = computeBaseSize(bounds);
        if (baseSz == 0) {
            return null;
        }
        if (baseSz < minBaseSize) {
            baseSz = minBaseSize;
        }

        float iconSz = baseSz / 24;
        if (iconSz < minIconSize) {
            iconSz = minIconSize;
        }

        float textSz = baseSz / 40;
        if (textSz < minFontSize) {
            textSz = minFontSize;
        }

        float marginRight = baseSz / 36;
        float textMargin = baseSz / 96;

        WatermarkDrawInfo info = new WatermarkDrawInfo();

        WatermarkPaint paint = getPaint(type);
        String mText = paint.getText();

        float txtX = 0;
        if (AndroidUtils.isBlank(mText)) {

        } else {

            paint.setTextSize(textSz);

            float sd = shadowOffset(baseSz);
            paint.setShadow(scaledShadowRadius(baseSz), sd, sd, Color.BLACK);
            paint.setStrokeWidth(normalizeStroke(baseSz));
            float txtWidth = paint.getTextWidth();
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            LogUtil.logError("WatermarkHelper","text width "+txtWidth+", text : "+mText);
            txtX = bounds.right - marginRight - txtWidth;
            if (txtX < bounds.left) {
                txtX = bounds.left;
            }
            float txtY = bounds.bottom - marginRight - (iconSz / 2f) +
                    ((fontMetrics.bottom - fontMetrics.top) / 2f - fontMetrics.descent);

            info.text = mText;
            info.paint = paint;
            info.textBounds = new RectF(txtX, txtY, txtX + txtWidth, txtY);
        }

        Bitmap input = getIconBitmap(type);

        if (input != null) {
            float iconLeft = bounds.right - marginRight - iconSz;
            if (txtX > 0) {
                iconLeft = txtX - textMargin - iconSz;
            }
            float iconTop = bounds.bottom - marginRight - iconSz;

            RectF r = new RectF(iconLeft, iconTop, iconLeft + iconSz, iconTop + iconSz);
            info.bitmap = input;
            info.bitmapBounds = r;
            // the bitmap paint is needed even when no text is drawn
            info.paint = paint;
        }
        return info;
    }

    /**
     * getSource returns a comma-separated string; null makes type 3 fall back to the image
     * settings.
     */
    public interface WatermarkSource {
        String getSource();
    }

    /**
     * Inner, non-static class, so each instance belongs to a WatermarkHelper.
     */
    public class WatermarkDrawInfo {
        public WatermarkPaint paint;

        public String text;
        public RectF textBounds;

        public Bitmap bitmap;
        public RectF bitmapBounds;

    }

    /**
     * Holds the type's text, read once from getText when constructed, with a white bold fill
     * paint, a stroke paint that also carries the shadow, and a filtered paint for the icon. Width
     * and font metrics stay cached until the text size changes.
     */
    class WatermarkPaint {
        private String text;
        private Paint strokePaint;
        private boolean shadowSet = false;
        private Paint.FontMetrics fontMetrics;
        private Paint fillPaint = new Paint();
        private Paint bitmapPaint;
        private float textWidth;
        private float textSize;

        WatermarkPaint(int type) {
            fillPaint.setColor(Color.WHITE);
            fillPaint.setAntiAlias(true);
            fillPaint.setFilterBitmap(true);
            fillPaint.setFakeBoldText(true);
            fillPaint.setDither(true);

            strokePaint = new Paint();
            strokePaint.setColor(ResourceUtil.getColor2(R.color.black_b2));
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setAntiAlias(true);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);

            text = WatermarkHelper.this.getText(type);
        }

        public Paint getStrokePaint() {
            return strokePaint;
        }

        public Paint getBitmapPaint() {
            return bitmapPaint;
        }

        public Paint.FontMetrics getFontMetrics() {
            if (fontMetrics == null) {
                fontMetrics = fillPaint.getFontMetrics();
            }
            return fontMetrics;
        }

        public Paint getFillPaint() {
            return fillPaint;
        }

        public String getText() {
            return text;
        }

        public float getTextWidth() {
            // 0 marks an unmeasured width, so empty text is measured again on each call.
            if (textWidth == 0) {
                textWidth = fillPaint.measureText(text);
            }
            return textWidth;
        }

        /**
         * Applied once per text size; setTextSize clears shadowSet on a size change so the next
         * call rebuilds the shadow.
         */
        public void setShadow(float radius, float dx, float dy, int colorValue) {
            if (shadowSet) {
                return;
            }
            strokePaint.setShadowLayer(radius, dx, dy, colorValue);
            fillPaint.setColor(Color.WHITE);
            shadowSet = true;
        }

        public void setStrokeWidth(float value) {
            strokePaint.setStrokeWidth(value);
        }

        public void setTextSize(float textSize) {
            if (this.textSize != textSize) {
                fontMetrics = null;
                textWidth = 0;
                shadowSet = false;
            }
            this.textSize = textSize;
            fillPaint.setTextSize(this.textSize);
            strokePaint.setTextSize(this.textSize);
        }

    }
}
