/*
 * Keeps one shared registry of the floating-icon choices and the edge-line style, backed by
 * AppSettings2 preferences and by files under the app's files directory. initIcons builds an
 * ordered map of icon items keyed by id (0 to 4 built in, -200 custom picture, -300 slideshow,
 * -400 GIF), restores the saved choice into currentIcon, then calls initLineStyle to build
 * currentLine. The show...Dialog methods let the user choose; choices for the special ids go
 * through sub-dialogs whose results are written to disk, on a worker thread for slides and GIFs,
 * saved to preferences, and reported back on the main handler through IconSelectListener or
 * LineSelectListener. Slide and GIF items hold timing state that callers poll through
 * refreshSlide, tryGifUpdate and isGifDue. Each save updates both an item's fields and the
 * matching preference keys, so a later reload rebuilds the same state.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.ColorAlphaDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.utils.GifDecoder;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import app.dialogs.PictureViewPage;
import file.filter.FileFilter;
import image.IconItem;
import image.FloatLine;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindow;
import app.model.TaskContext;
import app.model.WindowContent;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ArrayUtils;
import app.util2.DateUtils;
import app.util2.DisplayUtil;
import app.util2.DisplayItem;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import app.view.ExitListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class FloatIconSettings {
    /**
     * Created lazily by getInstance and replaced by reset.
     */
    private static FloatIconSettings instance;
    /**
     * Maps Integer id to IconItem. Insertion order from initIcons is the row order of the icon
     * dialog, and keyAt and indexOfIcon depend on that order.
     */
    private LinkedHashMap icons = null;
    /**
     * Selected entry of icons. It is set by initIcons and by each save path, and isGifIcon and
     * isSlideIcon dereference it, so it must be assigned before they run; the constructor does
     * that through initIcons.
     */
    private IconItem currentIcon = null;
    /**
     * Rebuilt by initLineStyle and by the restore and confirm buttons of the color dialog, because
     * line items read their preferences only when constructed.
     */
    private FloatLine currentLine = null;

    /**
     * PNG of the custom picture, written by setCustomPic. These path fields read FooApp.context
     * when the class initialises, so the context must be set before the class is first used.
     */
    public static final String ICON_FILE = FooApp.context.getFilesDir().getPath() + "/ficon.png";
    /**
     * Written by saveLineBitmap and read once by each CustomLinePreviewItem constructor.
     */
    public static final String LINE_FILE = FooApp.context.getFilesDir().getPath() + "/fline.png";
    /**
     * Holds one PNG per slide named "<prefix><index>.png"; the names, without the extension, are
     * stored joined by '#' in float_icon_slide_pics.
     */
    public static final String SLIDE_DIR = FooApp.context.getFilesDir().getPath() + "/slide/";
    /**
     * saveGifFile empties this directory before copying a new GIF in, so after a successful save
     * it holds only the latest file.
     */
    protected static final String GIF_DIR = FooApp.context.getFilesDir().getPath() + "/gif/";

    /**
     * Fallback for the float_line_colors preference: decimal signed ints joined by '#', parsed
     * with Integer.parseInt by ColorLineItem and showLineColorDialog.
     */
    private final String defaultColors = "-278483#-16611119#-4056997";

    /**
     * Line style 2, which draws the user's picture from LINE_FILE as a vertical strip along one
     * edge.
     */
    public class CustomLinePreviewItem extends FloatLine {
        Bitmap bitmap;
        Paint paint = new Paint();

        /**
         * Decodes the file once, bounded by the longer screen edge, so a new LINE_FILE only shows
         * after a new instance is built, as saveLineBitmap does through initLineStyle.
         */
        public CustomLinePreviewItem(int type, String msg) {
            super(type, msg);
            DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
            int maxSize = Math.max(displayInfo.width, displayInfo.height);
            bitmap = decodeScaled(LINE_FILE, maxSize);
        }

        /**
         * Centre-crops the bitmap to the strip's aspect ratio baseWidth:height and stretches it
         * into the strip. Example: baseWidth 10 and height 200 give s1 = 0.05; a 100x100 bitmap
         * has s2 = 1 > s1, so width = 100 * 0.05 = 5 and src spans x 47 to 52 over the full
         * height.
         */
        @Override
        public void draw(Canvas canvas, boolean start, int size, int offset) {
            // A failed decode leaves bitmap null, and then nothing is drawn.
            if (bitmap == null) {
                return;
            }
            paint.setAlpha(alpha);
            int maxHeight = canvas.getHeight();
            // A size of zero or less means the strip fills the whole canvas height.
            int height = size > 0 ? size : maxHeight;
            Rect src = new Rect();
            float s1 = ((float) baseWidth) / height;
            float s2 = ((float) bitmap.getWidth()) / bitmap.getHeight();
            // A bitmap wider than the strip loses columns on both sides; otherwise it loses rows
            // at top and bottom, always keeping the centre.
            if (s2 > s1) {
                int width = (int) (bitmap.getHeight() * s1);
                src.left = (bitmap.getWidth() - width) / 2;
                src.right = src.left + width;
                src.top = 0;
                src.bottom = bitmap.getHeight();
            } else {
                int h = (int) (bitmap.getWidth() / s1);
                src.left = 0;
                src.right = bitmap.getWidth();
                src.top = (bitmap.getHeight() - h) / 2;
                src.bottom = src.top + h;
            }
            Rect dest = new Rect();
            // start puts the strip at the left edge; otherwise it is placed flush with the right
            // edge.
            if (start) {
                dest.left = 0;
                dest.right = baseWidth;
            } else {
                int width = canvas.getWidth();
                dest.left = width - baseWidth;
                dest.right = width;
            }
            dest.top = offset;
            dest.bottom = offset + height;
            canvas.drawBitmap(bitmap, src, dest, paint);
        }
    }

    /**
     * Line style 1, which draws the configured colors either as stacked solid bands or as one
     * vertical gradient.
     */
    public class ColorLineItem extends FloatLine {
        ArrayList colors;
        Paint paint = new Paint();
        boolean gradient = false;

        /**
         * Reads the gradient flag and colors once, so callers build a new item after changing
         * those preferences. Integer.parseInt throws NumberFormatException if any '#'-separated
         * piece is not an int.
         */
        public ColorLineItem(int type, String msg) {
            super(type, msg);
            gradient = AppSettings2.getInstance().getBoolean("float_line_color_gradient", false);
            String colors_s = AppSettings2.getInstance().getStringPref("float_line_colors", defaultColors);
            String[] sColors = colors_s.split("#");
            colors = new ArrayList<Integer>();
            for (String c : sColors) {
                colors.add(Integer.parseInt(c));
            }
        }

        /**
         * Picks gradient mode when the flag is set and there are two or more colors; otherwise it
         * draws one solid band per color.
         */
        @Override
        public void draw(Canvas canvas, boolean start, int size, int offset) {
            int width = canvas.getWidth();
            int maxHeight = canvas.getHeight();
            int count = colors.size();
            // Integer division, so leftover pixels at the bottom stay undrawn: size 100 with three
            // colors gives 33-pixel bands covering 99 pixels.
            int height = size / count;
            // LinearGradient needs at least two colors, so a single color always uses the band
            // path even with gradient on.
            if (gradient && count >= 2) {
                int[] cs = new int[count];
                for (int i = 0; i < count; i++) {
                    cs[i] = (int) colors.get(i);
                }
                // The gradient runs over the whole canvas height, not just the drawn segment, so
                // the part that shows depends on offset and size.
                Shader lg = new LinearGradient(0, 0, 0, maxHeight, cs, null, Shader.TileMode.CLAMP);
                paint.setShader(lg);
                // Alpha is set after the shader so it still scales the shaded rectangle.
                paint.setAlpha(alpha);
                if (start) {
                    canvas.drawRect(0, offset, baseWidth, offset + size, paint);
                } else {
                    canvas.drawRect(width - baseWidth, offset, width, offset + size, paint);
                }
                return;
            }
            // setColor also replaces the paint's alpha with the color's own, so setAlpha must
            // follow it for every band.
            if (start) {
                for (int i = 0; i < count; i++) {
                    paint.setColor((int) colors.get(i));
                    paint.setAlpha(alpha);
                    int top = offset + height * i;
                    canvas.drawRect(0, top, baseWidth, top + height, paint);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    paint.setColor((int) colors.get(i));
                    paint.setAlpha(alpha);
                    int top = offset + height * i;
                    canvas.drawRect(width - baseWidth, top, width, top + height, paint);
                }
            }
        }
    }

    /**
     * Entry -200; hash is the hashCode of the last saved bitmap, kept in the float_icon_custom_pic
     * preference.
     */
    public class CustomPicItem extends IconItem {
        public int hash;

        public CustomPicItem(int type, String msg, int h) {
            super(type, msg, 0);
            this.hash = h;
        }
    }

    /**
     * Entry -300, which rotates through saved slide pictures at intervalMs. The current picture
     * name is stored in preferences, not in the item.
     */
    public class SlideItem extends IconItem {
        public int intervalMs;
        public String pics;
        public long updateTime;
        /**
         * Memoised result of getSlidePath. saveSlides clears it so the next call recomputes it.
         */
        private String cachedPath = null;

        public SlideItem(int type, String msg, int interval, String pics, long updateTime) {
            super(type, msg, 0);
            this.intervalMs = interval;
            this.pics = pics;
            this.updateTime = updateTime;
        }

        /**
         * Unless forced, returns the cached path. Otherwise it reads the current picture from
         * preferences: with none it starts at the first picture and stamps the time; if the
         * interval has passed it moves to the next picture and stamps again; else it keeps the
         * current one. Each stamp writes float_icon_slide_current and float_icon_slide_utime so
         * rotation continues after a reload.
         */
        public String getSlidePath(boolean forceUpdate) {
            if (!forceUpdate && cachedPath != null)
                return cachedPath;
            if (pics == null)
                return null;
            String currentPic = AppSettings2.getInstance().getStringPref("float_icon_slide_current", null);
            // The local array shadows the field; only the split names are used below.
            String[] pics = this.pics.split("#");
            // split drops trailing empty strings, so a value made only of '#' characters yields an
            // empty array, and the guard keeps pics[0] below in range.
            if (pics.length == 0)
                return null;
            if (currentPic == null) {
                currentPic = pics[0];
                AppSettings2.getInstance().setStringPref("float_icon_slide_current", currentPic);
                updateTime = System.currentTimeMillis();
                AppSettings2.getInstance().setLongPref("float_icon_slide_utime", updateTime);
                cachedPath = SLIDE_DIR + currentPic + ".png";
                return cachedPath;
            }

            boolean changed = false;
            // Intervals of a day or more compare whole days from DateUtils.daysBetween: an
            // interval of 172800000 ms (two days) fires once daysBetween returns 2.
            if (intervalMs >= 24 * 3600 * 1000) {
                if (DateUtils.daysBetween(updateTime, System.currentTimeMillis()) * 24L * 3600L * 1000L >= intervalMs)
                    changed = true;
            } else {
                // Shorter intervals switch delta ms early, so an interval of 600000 switches after
                // 590000 ms. Math.abs makes a clock that moved backwards count as elapsed time
                // too.
                int delta = 10000; // 最后10秒
                if (intervalMs == 10000)
                    delta = 2000; // 最后2秒
                if (Math.abs(System.currentTimeMillis() - updateTime) >= intervalMs - delta)
                    changed = true;
            }

            if (changed) {
                List<String> list = new ArrayList<>();
                Collections.addAll(list, pics);
                // If the stored name is no longer in the list, indexOf gives -1 and (-1 + 1) %
                // size = 0, so rotation restarts at the first picture.
                int index = list.indexOf(currentPic);
                // Wraps around: the last of three pictures (index 2) is followed by index 0.
                index = (index + 1) % list.size();
                currentPic = list.get(index);
                AppSettings2.getInstance().setStringPref("float_icon_slide_current", currentPic);
                updateTime = System.currentTimeMillis();
                AppSettings2.getInstance().setLongPref("float_icon_slide_utime", updateTime);
                cachedPath = SLIDE_DIR + currentPic + ".png";
                return cachedPath;
            }

            // Not due: only fills the cache from the stored name, without touching timestamps.
            if (cachedPath == null) {
                cachedPath = SLIDE_DIR + currentPic + ".png";
            }
            return cachedPath;
        }
    }

    /**
     * Entry -400: a GIF that plays loopTimes times and then rests for intervalMs before it is
     * restarted.
     */
    public class GifItem extends IconItem {
        public int intervalMs;
        public String fileName;
        public long updateTime;
        public int loopTimes;  // GIF 循环播放次数
        public long duration;  // GIF 总时长

        public GifItem(int type, String msg, int interval, String fileName, long updateTime, int loopTimes, long duration) {
            super(type, msg, 0);
            this.intervalMs = interval;
            this.fileName = fileName;
            this.updateTime = updateTime;
            this.loopTimes = loopTimes;
            this.duration = duration;
        }

        /**
         * fileName is the one stored under float_icon_gif_name by saveGifFile.
         */
        public String getGifPath() {
            return GIF_DIR + fileName;
        }

        /** 返回一个完整周期（播完N次循环 + 一次间隔） */
        public long getCycleMillis() {
            // loopTimes * duration is computed as a long. Example: interval 600000, 2 loops of
            // 3000 ms give 606000 ms.
            return intervalMs + loopTimes * duration;
        }

        /** 检查 GIF 播完循环次数后是否该结束 */
        public boolean isLoopFinished() {
            // After a save resets updateTime to 0, elapsed is the full current epoch time, so this
            // is true until tickIfDue stamps a new start.
            long elapsed = Math.abs(System.currentTimeMillis() - updateTime);
            return elapsed >= loopTimes * duration;
        }

        /** 到周期后更新 updateTime，返回 true 表示该重启 */
        public boolean tickIfDue() {
            // The same early-switch rule as slides: 10 s early, or 2 s when the interval is
            // exactly 10 s.
            int delta = 10000;
            if (intervalMs == 10000)
                delta = 2000;
            long elapsed = Math.abs(System.currentTimeMillis() - updateTime);
            // Example: a 606000 ms cycle with delta 10000 restarts after 596000 ms; right after a
            // save, updateTime 0 makes the first call fire at once.
            if (elapsed >= getCycleMillis() - delta) {
                updateTime = System.currentTimeMillis();
                // Saved so the cycle start survives reload and reset.
                AppSettings2.getInstance().setLongPref("float_icon_gif_utime", updateTime);
                return true;
            }
            return false;
        }
    }

    /**
     * Private; the shared object comes from getInstance, and the map is created before initIcons
     * fills it.
     */
    private FloatIconSettings() {
        icons = new LinkedHashMap();
        initIcons();
    }

    /**
     * Rebuilds from preferences only if an object already exists; otherwise the next getInstance
     * creates one anyway. Callbacks still holding the old object keep writing to it.
     */
    public static void reset() {
        if (instance != null) {
            instance = null;
            getInstance();
        }
    }

    /**
     * Runs on a worker thread through GifSaveTask. A non-null path copies that GIF into GIF_DIR,
     * makes -400 current and stores the loop, interval, name and duration. A null path keeps the
     * existing file and only updates loop count and interval. Both branches reset the start time
     * to 0, so the next tickIfDue fires.
     */
    private void saveGifFile(int loopTimes, int interval, String localFindGif) {
        try {
            if (localFindGif != null) {
                // Clears earlier GIFs so the directory holds only the newest copy.
                File midir = new File(GIF_DIR);
                if (!midir.exists()) {
                    midir.mkdirs();
                } else {
                    FileUtils.deleteFiles(midir.listFiles());
                }

                // A time-based name gives every save a new file name.
                String fileName = System.currentTimeMillis() + ".gif";
                File f = new File(GIF_DIR + fileName);
                if (f.exists()) {
                    f.delete();
                }
                FileUtils.copyStreamToFileRaw(new FileInputStream(localFindGif), f);
                // The item and preferences change only if the copy produced a file; a thrown
                // exception is caught below and leaves the earlier selection.
                if (f.exists()) {
                    GifItem item = (GifItem) icons.get(-400);
                    currentIcon = item;
                    AppSettings2.getInstance().setIntPref("float_icon_style", -400);
                    AppSettings2.getInstance().setIntPref("float_icon_gif_loop_times", loopTimes);
                    AppSettings2.getInstance().setIntPref("float_icon_gif_interval", interval);
                    AppSettings2.getInstance().setStringPref("float_icon_gif_name", fileName);
                    AppSettings2.getInstance().setLongPref("float_icon_gif_utime", 0);
                    item.loopTimes = loopTimes;
                    item.intervalMs = interval;
                    item.fileName = fileName;
                    item.updateTime = 0;
                    // If the decoder cannot open the file, duration keeps its previous value.
                    GifDecoder decoder = GifDecoder.open(item.getGifPath(), false, 0);
                    if (decoder != null) {
                        item.duration = decoder.getDuration();
                        AppSettings2.getInstance().setLongPref("float_icon_gif_duration", item.duration);
                        decoder.release();
                    }
                }
            } else {
                // 未选新文件，只更新循环次数和间隔
                GifItem item = (GifItem) icons.get(-400);
                currentIcon = item;
                AppSettings2.getInstance().setIntPref("float_icon_style", -400);
                AppSettings2.getInstance().setIntPref("float_icon_gif_loop_times", loopTimes);
                AppSettings2.getInstance().setIntPref("float_icon_gif_interval", interval);
                AppSettings2.getInstance().setLongPref("float_icon_gif_utime", 0);
                item.loopTimes = loopTimes;
                item.intervalMs = interval;
                item.updateTime = 0;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a worker thread through SlidePicsTask. It writes each picture as a PNG under one new
     * prefix, deletes every file in SLIDE_DIR without that prefix, then makes -300 current with
     * the new name list and a fresh rotation state.
     */
    private void saveSlides(int interval, List<DisplayItem> icons) {
        try {
            File dir = new File(SLIDE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            StringBuilder sb = new StringBuilder();
            // A time-based prefix shared by this save's files lets the filter below tell them from
            // files of earlier saves.
            String prefix = System.currentTimeMillis() + "_";

            for (int i = 0; i < icons.size(); i++) {
                DisplayItem item = icons.get(i);
                Bitmap bitmap = item.bitmap;
                // Items without a ready bitmap are decoded to 100 dp and rounded; the unrounded
                // source is recycled once the round copy exists.
                if (bitmap == null) {
                    int size = ViewDimens.dpToPx(100);
                    Bitmap src = decodeScaled(item.file.getIdentifier(), size);
                    bitmap = ImageUtils.makeRoundIcon(src, null);
                    src.recycle();
                }
                String fileName = prefix + i;
                ImageUtils.saveAsPng(bitmap, SLIDE_DIR + fileName + ".png");
                // Every bitmap is recycled after saving, including those handed in on DisplayItem,
                // so callers must not use them afterwards.
                bitmap.recycle();
                if (i != 0) {
                    sb.append("#");
                }
                sb.append(fileName);
            }

            // Old slides are deleted only after all new files are written, so an exception partway
            // through leaves them in place.
            FileUtils.deleteFiles(dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.startsWith(prefix);
                }
            }));

            SlideItem item = (SlideItem) this.icons.get(-300);
            currentIcon = item;
            AppSettings2.getInstance().setIntPref("float_icon_style", -300);
            item.intervalMs = interval;
            AppSettings2.getInstance().setIntPref("float_icon_slide_interval", interval);
            AppSettings2.getInstance().setStringPref("float_icon_slide_pics", sb.toString());
            item.pics = sb.toString();
            // Clearing the cache, timestamp and current name makes the next getSlidePath start
            // again at the first new picture.
            item.cachedPath = null;
            item.updateTime = 0;
            AppSettings2.getInstance().setLongPref("float_icon_slide_utime", 0);
            AppSettings2.getInstance().setStringPref("float_icon_slide_current", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirm handler of the custom-picture picker. With exactly one picture chosen, it opens that
     * picture in a floating image widget in crop mode; when editing ends, the cropped file becomes
     * the custom icon and the listener is told.
     */
    static class CustomPicClickListener implements View.OnClickListener {
        final FloatIconSettings settings;
        final PictureViewPage pictureDialog;
        final IconSelectListener listener;

        CustomPicClickListener(FloatIconSettings settings, PictureViewPage pictureDialog, IconSelectListener listener) {
            this.settings = settings;
            this.pictureDialog = pictureDialog;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            List<FileItem2> list = pictureDialog.getItemList(true);
            // Does nothing unless exactly one item is selected, so the picker stays open.
            if (list != null && list.size() == 1) {
                final FVImageWidget img = (FVImageWidget) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget, null, false);
                img.setTag(StoragePaths.marker);
                img.initViews(true);
                img.setSaveVisible(false);
                img.setSettingVisible(false);
                // Routes back presses and destruction of the floating window into the widget;
                // handleBack returns false so the window itself handles back when the widget does
                // not consume it.
                WindowContent viewPage = new WindowContent() {
                    @Override
                    public View getView() {
                        return img;
                    }

                    @Override
                    public void onConfigurationChanged2(Configuration newConfig, boolean isInMultiWindowMode) {
                    }

                    @Override
                    public boolean handleBack() {
                        if (img.handleBack()) {
                            return true;
                        }
                        if (img.confirmExit()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onDestroy() {
                        img.onDestroy();
                    }
                };

                final FloatWindow window = FooApp.floatWindowManager.createWindow(FooApp.context);
                window.setContentView(viewPage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                window.attachToWindow();
                window.show();
                img.setEditModeExitListener(new ExitListener() {
                    @Override
                    public void onExit() {
                        // Posted to the main handler so the widget, dialogs and listener are used
                        // on the UI thread.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String path = img.getCropImagePath();
                                // No crop path: only the floating window closes and the picture
                                // picker stays open for another try.
                                if (AndroidUtils.isEmpty(path)) {
                                    img.recycle();
                                    window.dismiss();
                                    return;
                                }
                                pictureDialog.dismiss();
                                try {
                                    // Decoded to 100 dp and passed with free=false, so
                                    // setCustomPic neither rounds nor recycles it; the temp crop
                                    // file and this bitmap are released right after.
                                    Bitmap bitmap = settings.decodeScaled(path, ViewDimens.dpToPx(100));
                                    settings.setCustomPic(bitmap, false);
                                    try {
                                        new File(path).delete();
                                        bitmap.recycle();
                                    } catch (Exception e) {
                                    }
                                    if (listener != null) {
                                        listener.onIconSelected(settings.getCurrentIcon());
                                    }
                                } catch (Exception e) {
                                    LogUtil.logErrorThrowable(FloatIconSettings.class.getName(), "showCustomDialog", e);
                                }

                                img.recycle();
                                window.dismiss();
                            }
                        });
                    }
                });

                FileItem2 f0 = list.get(0);
                // Crop mode is switched on only in the load callback, once the image has been
                // loaded.
                img.loadImage(f0.getIdentifier(), new Runnable() {
                    @Override
                    public void run() {
                        img.setCropMode(true);
                    }
                });
            }
        }
    }

    /**
     * Opens the picture picker for the custom icon; its filter hides GIF files so they go through
     * the GIF option.
     */
    private void showCustomPicDialog(Context context, IconSelectListener listener, TaskContext taskContext) {
        PictureViewPage pictureDialog = new PictureViewPage(context, taskContext);
        pictureDialog.setTitle(ResourceUtil.getString(R.string.choose_picture));
        pictureDialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new CustomPicClickListener(this, pictureDialog, listener));
        pictureDialog.setFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem item) {
                // Items that are not FileItem2 always pass; file items pass unless
                // FileTypes.isGifFile matches.
                return !(item instanceof FileItem2)
                        || !FileTypes.isGifFile(((FileItem2) item).getIdentifier());
            }
        });
        pictureDialog.show();
    }

    /**
     * With free=true the bitmap is rounded first and the rounded copy is recycled afterwards,
     * while the caller's original is left alone; with free=false it is saved as given and
     * recycling stays with the caller. It saves ICON_FILE, stores the bitmap hash and style -200,
     * and makes -200 current. Exceptions are swallowed, keeping the previous selection.
     */
    public void setCustomPic(Bitmap bitmap, boolean free) {
        if (bitmap == null) {
            return;
        }
        try {
            if (free) {
                bitmap = ImageUtils.makeRoundIcon(bitmap, null);
            }
            ImageUtils.saveAsPng(bitmap, ICON_FILE);
            int hash = bitmap.hashCode();
            AppSettings2.getInstance().setIntPref("float_icon_style", -200);
            AppSettings2.getInstance().setIntPref("float_icon_custom_pic", hash);
            CustomPicItem item = (CustomPicItem) icons.get(-200);
            item.hash = hash;
            currentIcon = item;
            if (free)
                bitmap.recycle();
        } catch (Exception e) {
        }
    }

    /**
     * Receives the GIF dialog's choice and moves the copy and decode onto a new thread.
     */
    static class GifPickCallback implements IconGifSettingDialog.OnGifSelectedListener {
        final FloatIconSettings settings;
        final IconSelectListener listener;

        GifPickCallback(FloatIconSettings settings, IconSelectListener listener) {
            this.settings = settings;
            this.listener = listener;
        }

        @Override
        public void onGifSelected(int loopTimes, int interval, String path) {
            new Thread(new GifSaveTask(this, loopTimes, interval, path)).start();
        }
    }

    /**
     * Saves on the worker thread, then posts the result back to the main handler.
     */
    static class GifSaveTask implements Runnable {
        final GifPickCallback callback;
        final int loopTimes;
        final int interval;
        final String path;

        GifSaveTask(GifPickCallback callback, int loopTimes, int interval, String path) {
            this.callback = callback;
            this.loopTimes = loopTimes;
            this.interval = interval;
            this.path = path;
        }

        @Override
        public void run() {
            callback.settings.saveGifFile(loopTimes, interval, path);
            FooApp.mainHandler.post(new GifSaveDoneRunnable(this));
        }
    }

    /**
     * Reports whatever currentIcon is after the save, which is still the earlier icon if the copy
     * failed.
     */
    static class GifSaveDoneRunnable implements Runnable {
        final GifSaveTask task;

        GifSaveDoneRunnable(GifSaveTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.callback.listener.onIconSelected(task.callback.settings.getCurrentIcon());
        }
    }

    /**
     * Builds the GIF dialog pre-filled with the given loop count, interval and file path.
     */
    private void showGifDialog(Context context, IconSelectListener listener, int loopTimes, int interval, String selectedPath, TaskContext taskContext) {
        IconGifSettingDialog dlg = new IconGifSettingDialog(context, loopTimes, interval, selectedPath, taskContext);
        dlg.setOnGifSelectedListener(new GifPickCallback(this, listener));
        dlg.show();
    }

    /**
     * Slides need at least two pictures; smaller or null lists are ignored and nothing is saved or
     * reported.
     */
    static class SlidePicsCallback implements SlideSettingDialog.OnSlideConfirmListener {
        final FloatIconSettings settings;
        final IconSelectListener listener;

        SlidePicsCallback(FloatIconSettings settings, IconSelectListener listener) {
            this.settings = settings;
            this.listener = listener;
        }

        @Override
        public void onConfirm(int interval, List items) {
            if (items != null && items.size() >= 2) {
                new Thread(new SlidePicsTask(this, interval, items)).start();
            }
        }
    }

    /**
     * Writes the slides on the worker thread, then posts the result back to the main handler.
     */
    static class SlidePicsTask implements Runnable {
        final SlidePicsCallback callback;
        final int interval;
        final List<DisplayItem> items;

        SlidePicsTask(SlidePicsCallback callback, int interval, List<DisplayItem> items) {
            this.callback = callback;
            this.interval = interval;
            this.items = items;
        }

        @Override
        public void run() {
            callback.settings.saveSlides(interval, items);
            FooApp.mainHandler.post(new SlidePicsDoneRunnable(this));
        }
    }

    /**
     * Runs on the main thread and reports the current icon after saveSlides.
     */
    static class SlidePicsDoneRunnable implements Runnable {
        final SlidePicsTask task;

        SlidePicsDoneRunnable(SlidePicsTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.callback.listener.onIconSelected(task.callback.settings.getCurrentIcon());
        }
    }

    /**
     * Rebuilds the previously saved slides as file items to preload the dialog. Only files that
     * loadFromCache accepts are kept, and the list stays null when there is no saved list or none
     * load.
     */
    private void showSlideDialog(Context context, IconSelectListener listener, TaskContext taskContext) {
        String pics = AppSettings2.getInstance().getStringPref("float_icon_slide_pics", null);
        List<FileItem2> icons_2 = null;
        if (pics != null) {
            try {
                String[] strs = pics.split("#");
                for (String s : strs) {
                    FileItem2 f = FileItem2.create(SLIDE_DIR + s + ".png");

                    if (f.loadFromCache()) {
                        if (icons_2 == null) {
                            icons_2 = new ArrayList<>();
                        }
                        icons_2.add(f);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SlideItem item = (SlideItem) icons.get(-300);
        // The dialog starts with the slide item's current interval.
        SlideSettingDialog dlg = new SlideSettingDialog(context, item.intervalMs, icons_2, taskContext);
        dlg.setOnConfirmListener(new SlidePicsCallback(this, listener));
        dlg.show();
    }

    /**
     * Called with the newly current icon after a choice is applied.
     */
    public interface IconSelectListener {
        void onIconSelected(IconItem item);
    }

    /**
     * Called with the newly built currentLine after the line style changes.
     */
    public interface LineSelectListener {
        void onLineSelected(FloatLine item);
    }

    /**
     * Content URIs are first decoded through the content resolver and scaled to fit a maxSize
     * square. If that throws or scaling returns null, decoding falls through to the path as a
     * file: one pass reads only bounds to choose inSampleSize, a second decodes, and the result is
     * rotated by its EXIF orientation.
     */
    private Bitmap decodeScaled(String path, int maxSize) {
        try {
            boolean isUri = PathUtils2.isContentUri(path);
            if (isUri) {
                android.os.ParcelFileDescriptor pfd = FooApp.context.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
                try {
                    Bitmap src = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, null);
                    Bitmap dst = ImageUtils.scaleToFit(src, maxSize, maxSize);
                    if (dst != null) {
                        return dst;
                    }
                } finally {
                    pfd.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode fills outWidth and outHeight without allocating pixels, which
        // calcInSampleSize needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = ImageUtils.calcInSampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        bitmap = ImageUtils.rotateByExif(bitmap, path);
        return bitmap;
    }

    /**
     * Writes LINE_FILE and sets style 2; initLineStyle then builds a new CustomLinePreviewItem so
     * the new file is read.
     */
    private void saveLineBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        try {
            ImageUtils.saveAsPng(bitmap, LINE_FILE);
            AppSettings2.getInstance().setIntPref("float_line_style", 2);
            initLineStyle();
        } catch (Exception e) {
        }
    }

    /**
     * Picture picker for the custom line. The chosen image is decoded to the longer screen edge,
     * saved and reported; the dialog closes only when exactly one item was selected.
     */
    private void showLineCustomDialog(Context context, LineSelectListener listener, TaskContext taskContext) {
        final PictureViewPage dialog = new PictureViewPage(context, taskContext);
        dialog.setTitle(ResourceUtil.getString(R.string.choose_picture));
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<FileItem2> list = dialog.getItemList(true);
                if (list != null && list.size() == 1) {
                    try {
                        DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
                        int maxSize = Math.max(displayInfo.width, displayInfo.height);
                        Bitmap fsrc = decodeScaled(list.get(0).getIdentifier(), maxSize);
                        saveLineBitmap(fsrc);
                        try {
                            // Safe to recycle here because CustomLinePreviewItem decodes its own
                            // copy from LINE_FILE.
                            fsrc.recycle();
                        } catch (Exception e) {
                        }
                        if (listener != null) {
                            listener.onLineSelected(getCurrentLine());
                        }
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable(FloatIconSettings.class.getName(), "showLineCustomDialog", e);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * The "new" title action of the line-color dialog. It opens a color picker and appends the
     * result to the dialog's four parallel lists, at most five colors.
     */
    class ColorAddClickListener implements View.OnClickListener {
        final FloatIconSettings settings;
        final ChoiceDialog dialog;
        final TaskContext taskContext;
        final List colors;
        final List names;
        final List items;
        final List icons;
        final DialogInterface.OnClickListener removeListener;

        ColorAddClickListener(FloatIconSettings settings, ChoiceDialog dialog, TaskContext taskContext, List colors, List names, List items, List icons, DialogInterface.OnClickListener removeListener) {
            this.settings = settings;
            this.dialog = dialog;
            this.taskContext = taskContext;
            this.colors = colors;
            this.names = names;
            this.items = items;
            this.icons = icons;
            this.removeListener = removeListener;
        }

        @Override
        public void onClick(View view) {
            int count = dialog.getItemCount2();
            // Counts the dialog's current rows; at five a toast shows the limit and no picker
            // opens.
            if (count >= 5) {
                ToastUtils.show(ResourceUtil.getFormattedString(R.string.msg_max_limit, 5), Toast.LENGTH_LONG);
                return;
            }
            ColorAddCallback callback = new ColorAddCallback(this);
            // A default of 0 makes showColorPickerDialog skip setColor, so the picker keeps its
            // own initial color.
            settings.showColorPickerDialog(taskContext, 0, callback);
        }

        /**
         * Appends one row to colors, names, items and icons together; these lists stay the same
         * length because removeListener deletes the same index from all four.
         */
        class ColorAddCallback implements DataCallback {
            final ColorAddClickListener listener;

            ColorAddCallback(ColorAddClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onData(Object token, Object data) {
                int color = (int) data;
                this.listener.colors.add(color);
                this.listener.names.add("");
                ChoiceDialog.ItemIconInfo iconInfo = new ChoiceDialog.ItemIconInfo();
                iconInfo.drawable = new ColorDrawable(color);
                this.listener.items.add(iconInfo);
                this.listener.icons.add(R.drawable.toolbar_delete);
                // Delete icons show only with two or more colors, so the last color cannot be
                // removed.
                if (this.listener.colors.size() > 1) {
                    this.listener.dialog.setRightIcons(this.listener.icons, this.listener.removeListener, null, null);
                }

                this.listener.dialog.refreshItems();
            }
        }
    }

    /**
     * Shows an opaque color picker. The callback fires only if the user changed the color before
     * confirming; a defaultColor of exactly 0 means no preset.
     */
    private void showColorPickerDialog(TaskContext taskContext, int defaultColor, DataCallback callback) {
        final ColorAlphaDialog dialog = new ColorAlphaDialog(FooApp.context, null, taskContext);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isChanged()) {
                    callback.onData(null, dialog.getColor());
                }
                dialog.dismiss();
            }
        });
        dialog.setSmallBottomBtnStyle();
        // Alpha editing is off with alpha fixed at 0xFF, so picked colors are opaque.
        dialog.setAlphaMode(false, 0xFF);
        if (defaultColor != 0)
            dialog.setColor(defaultColor);
        dialog.setDemoText(ResourceUtil.getString(R.string.color));
        dialog.show();
    }

    /**
     * Edits a working copy of the line colors in a list dialog. Rows open the picker to replace a
     * color, right icons delete, the title action adds, and drag reorders. Nothing is saved until
     * Confirm; Restore default drops the colors key so defaultColors applies again.
     */
    private void showLineColorDialog(Context context, LineSelectListener listener, TaskContext taskContext) {
        String colors_s = AppSettings2.getInstance().getStringPref("float_line_colors", defaultColors);
        String[] sColors = colors_s.split("#");
        final List<Integer> colors = new ArrayList<>();
        for (String c : sColors) {
            colors.add(Integer.parseInt(c));
        }
        final List<String> names = new ArrayList<>();
        final List<ChoiceDialog.ItemIconInfo> items = new ArrayList<>();
        final List<Integer> icons = new ArrayList<>();
        final ChoiceDialog dialog = new ChoiceDialog(context, taskContext);
        dialog.setTitle(ResourceUtil.getString(R.string.color));
        DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, final int which) {
                // Opens the picker preset with the clicked row's color and writes the result back
                // at the same index.
                showColorPickerDialog(taskContext, colors.get(which), new DataCallback() {
                    @Override
                    public void onData(Object token, Object data) {
                        int color = (int) data;
                        // Remove then add at the same index replaces the value in place, keeping
                        // list order.
                        colors.remove(which);
                        colors.add(which, color);
                        ChoiceDialog.ItemIconInfo iconInfo = items.get(which);
                        iconInfo.drawable = new ColorDrawable(color);
                        dialog.refreshItems();
                    }
                });
            }
        };
        DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // Removes the same index from all four parallel lists so rows and colors stay
                // aligned.
                colors.remove(which);
                names.remove(which);
                items.remove(which);
                icons.remove(which);
                // With one color left the delete icons are hidden, so the list cannot be emptied
                // here.
                if (colors.size() <= 1) {
                    dialog.setRightIcons(null, null, null, null);
                }
                dialog.refreshItems();
            }
        };
        dialog.setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(R.string.action_new), new ColorAddClickListener(this, dialog, taskContext, colors, names, items, icons, removeListener));
        for (int c : colors) {
            names.add("");
            ChoiceDialog.ItemIconInfo iconInfo = new ChoiceDialog.ItemIconInfo();
            iconInfo.drawable = new ColorDrawable(c);
            items.add(iconInfo);
            icons.add(R.drawable.toolbar_delete);
        }
        dialog.setItemsWithSelection(0, names, items, onItemClickListener);
        // Same rule at open time: delete icons only when there are two or more colors.
        if (names.size() <= 1) {
            dialog.setRightIcons(null, null, null, null);
        } else {
            dialog.setRightIcons(icons, removeListener, null, null);
        }
        dialog.setShowRadio(false);
        dialog.setDefaultNegativeButton();

        dialog.setMiddleButton(ResourceUtil.getString(R.string.setting_restore_default), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings2.getInstance().setIntPref("float_line_style", 1);
                AppSettings2.getInstance().removeKey("float_line_colors");
                AppSettings2.getInstance().setBooleanPref("float_line_color_gradient", false);
                currentLine = new FloatIconSettings.ColorLineItem(1, ResourceUtil.getString(R.string.color));
                if (listener != null) {
                    listener.onLineSelected(getCurrentLine());
                }
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings2.getInstance().setIntPref("float_line_style", 1);
                // Joined with '#', the format ColorLineItem parses back.
                AppSettings2.getInstance().setStringPref("float_line_colors", ArrayUtils.join(colors, "#"));
                AppSettings2.getInstance().setBooleanPref("float_line_color_gradient", dialog.isCheckBoxChecked());
                // A new item is needed because ColorLineItem reads its preferences only when
                // constructed.
                currentLine = new FloatIconSettings.ColorLineItem(1, ResourceUtil.getString(R.string.color));
                if (listener != null) {
                    listener.onLineSelected(getCurrentLine());
                }
                dialog.dismiss();
            }
        });
        // Keeps colors in the dragged order, which is the order saved on Confirm.
        dialog.setItemMoveListener(new ChoiceDialog.ItemMoveListener() {
            @Override
            public void onItemMoved(int from, int to) {
                Integer move = colors.remove(from);
                colors.add(to, move);
            }
        });
        // The gradient checkbox starts from the stored flag and is read back on Confirm.
        dialog.setCheckBox(true, ResourceUtil.getString(R.string.gradient), null, null);
        dialog.setCheckBoxChecked(AppSettings2.getInstance().getBoolean("float_line_color_gradient", false));
        dialog.show();
    }

    /**
     * Lets the user choose color or customised picture for the line. The row is preselected from
     * float_line_style (2 selects the picture row), and the dialog closes before the chosen
     * sub-dialog opens.
     */
    public void showLineStyleDialog(final Context context, final LineSelectListener listener, final TaskContext taskContext) {
        final ChoiceDialog dialog = new ChoiceDialog(context, taskContext);
        List<String> msgs = new ArrayList<>();
        msgs.add(ResourceUtil.getString(R.string.color));
        msgs.add(ResourceUtil.getString(R.string.customize));
        int selected = 0;
        if (AppSettings2.getInstance().getIntPref("float_line_style", 1) == 2) {
            selected = 1;
        }
        dialog.setChoiceItems(msgs, null, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dialog.dismiss();
                if (which == 0) {
                    showLineColorDialog(context, listener, taskContext);
                } else if (which == 1) {
                    showLineCustomDialog(context, listener, taskContext);
                }
            }
        });
        dialog.show();
    }

    /**
     * Converts a dialog row into an icon id by key order, which matches showIconDialog's iteration
     * of the same map. Example: row 5 gives -200 after 0, 1, 2, 3, 4.
     */
    private int keyAt(int position) {
        return (int) icons.keySet().toArray()[position];
    }

    /**
     * Inverse of keyAt: -400 gives row 7. An id that is not a key gives row 0, the default icon.
     */
    private int indexOfIcon(int id) {
        Set<Integer> set = icons.keySet();
        int index = 0;
        for (int k : set) {
            if (k == id) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Lists every icon item's label and drawable in map order and preselects the saved style's
     * row.
     */
    public void showIconDialog(Context context, IconSelectListener listener, TaskContext taskContext) {
        ChoiceDialog dialog = new ChoiceDialog(context, taskContext);
        List<String> msgs = new ArrayList<>();
        List<Integer> resIds = new ArrayList<>();
        Collection<IconItem> icons1 = icons.values();
        for (IconItem i : icons1) {
            msgs.add(i.label);
            resIds.add(i.iconRes);
        }

        int id = AppSettings2.getInstance().getIntPref("float_icon_style", 0);
        onItemClickListener ocl = new onItemClickListener(this, context, dialog, listener, taskContext);
        dialog.setChoiceItems(msgs, resIds, indexOfIcon(id), ocl);
        dialog.show();
    }

    /**
     * Handles a row in the icon dialog. The custom, slide and GIF ids open their own dialogs and
     * leave the selection unchanged until those finish; any other id is saved and made current at
     * once.
     */
    private static class onItemClickListener implements DialogInterface.OnClickListener {
        final FloatIconSettings settings;
        final Context context;
        final ChoiceDialog dialog;
        final IconSelectListener listener;
        final TaskContext taskContext;

        onItemClickListener(FloatIconSettings settings, Context context, ChoiceDialog dialog, IconSelectListener listener, TaskContext taskContext) {
            this.settings = settings;
            this.context = context;
            this.dialog = dialog;
            this.listener = listener;
            this.taskContext = taskContext;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            this.dialog.dismiss();
            int type = settings.keyAt(which);
            if (type == -200) {
                settings.showCustomPicDialog(context, listener, taskContext);
                return;
            }
            if (type == -300) {
                settings.showSlideDialog(context, listener, taskContext);
                return;
            }
            if (type == -400) {
                GifItem item = (GifItem) settings.icons.get(-400);
                // The GIF dialog is preloaded with the stored loop count, interval and the path of
                // the currently stored GIF.
                settings.showGifDialog(context, listener, item.loopTimes, item.intervalMs, GIF_DIR + item.fileName, taskContext);
                return;
            }
            AppSettings2.getInstance().setIntPref("float_icon_style", type);
            settings.currentIcon = (IconItem) settings.icons.get(type);
            if (listener != null) {
                listener.onIconSelected(settings.getCurrentIcon());
            }
        }
    }

    /**
     * Opens the GIF dialog with defaults of one loop and a 600000 ms interval instead of the
     * stored values.
     */
    public void showGifChooser(Context context, IconSelectListener listener, String currentPath, TaskContext taskContext) {
        showGifDialog(context, listener, 1, 600000, currentPath, taskContext);
    }

    /**
     * Forces getSlidePath to re-check timing, moving to the next picture if due; its effect shows
     * in cachedPath and the preferences.
     */
    public void refreshSlide() {
        if (isSlideIcon()) {
            ((SlideItem) currentIcon).getSlidePath(true);
        }
    }

    /**
     * Returns true when the current GIF's cycle is due and has just been restarted; false for any
     * other icon.
     */
    public boolean tryGifUpdate() {
        if (isGifIcon()) {
            return ((GifItem) currentIcon).tickIfDue();
        }
        return false;
    }

    public IconItem getCurrentIcon() {
        return currentIcon;
    }

    public FloatLine getCurrentLine() {
        return currentLine;
    }

    /**
     * True when the current GIF has finished its loops for this cycle; false for any other icon.
     */
    public boolean isGifDue() {
        if (isGifIcon()) {
            return ((GifItem) currentIcon).isLoopFinished();
        }
        return false;
    }

    /**
     * Any stored style other than 2, including a missing value, falls back to the color line.
     */
    public void initLineStyle() {
        int type = AppSettings2.getInstance().getIntPref("float_line_style", 1);
        if (type == 2) {
            currentLine = new CustomLinePreviewItem(2, ResourceUtil.getString(R.string.customize));
        } else {
            currentLine = new ColorLineItem(1, ResourceUtil.getString(R.string.color));
        }
    }

    /**
     * Needs currentIcon set; initIcons always assigns it, falling back to the default entry.
     */
    public boolean isGifIcon() {
        return currentIcon.id == -400;
    }

    public boolean isSlideIcon() {
        return currentIcon.id == -300;
    }

    /**
     * Rebuilds every item from preferences, replacing in-memory timing and the currentIcon object.
     */
    public void reload() {
        initIcons();
    }

    /**
     * Clears and refills the map in the fixed order the icon dialog shows, restores the saved
     * choice, and builds the line style. A saved id that is not a key falls back to 0 and rewrites
     * the preference.
     */
    private void initIcons() {
        icons.clear();
        icons.put(0, new IconItem(0, ResourceUtil.getString(R.string.setting_default), R.drawable.foo_icon));
        icons.put(1, new IconItem(1, "1", R.drawable.foo2_icon));
        icons.put(2, new IconItem(2, "2", R.drawable.foo3_icon));
        icons.put(3, new IconItem(3, "3", R.drawable.foo4_icon));
        icons.put(4, new IconItem(4, "4", R.drawable.foo8_icon));
        // -1 is the stored hash when no custom picture has been saved yet.
        icons.put(-200, new CustomPicItem(-200, ResourceUtil.getString(R.string.customize), AppSettings2.getInstance().getIntPref("float_icon_custom_pic", -1)));
        icons.put(-300,
                new SlideItem(-300, ResourceUtil.getString(R.string.action_slide),
                        AppSettings2.getInstance().getIntPref("float_icon_slide_interval", 600000),
                        AppSettings2.getInstance().getStringPref("float_icon_slide_pics", null),
                        AppSettings2.getInstance().getLongPref("float_icon_slide_utime", 0)));
        icons.put(-400,
                new GifItem(-400, ResourceUtil.getString(R.string.image_gif),
                        AppSettings2.getInstance().getIntPref("float_icon_gif_interval", 600000),
                        AppSettings2.getInstance().getStringPref("float_icon_gif_name", null),
                        AppSettings2.getInstance().getLongPref("float_icon_gif_utime", 0),
                        AppSettings2.getInstance().getIntPref("float_icon_gif_loop_times", 1),
                        AppSettings2.getInstance().getLongPref("float_icon_gif_duration", 0)));
        int savedId = AppSettings2.getInstance().getIntPref("float_icon_style", 0);
        if (!icons.containsKey(savedId)) {
            savedId = 0;
            AppSettings2.getInstance().setIntPref("float_icon_style", savedId);
        }
        currentIcon = (IconItem) icons.get(savedId);
        // A restored slideshow resolves its path at once, moving to the next picture if the
        // interval passed while unloaded.
        if (savedId == -300) {
            ((SlideItem) currentIcon).getSlidePath(true);
        }
        initLineStyle();
    }

    /**
     * Creates the shared object on first call; later calls return it until reset replaces it.
     */
    public static FloatIconSettings getInstance() {
        if (instance == null) {
            instance = new FloatIconSettings();
        }
        return instance;
    }

}
