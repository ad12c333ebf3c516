/*
 * Shows a captured candidate image in a full-screen overlay window, with a separate title-bar
 * overlay and a floating edit button, all attached and removed through the WindowManager.
 * recognizeText posts textDetectTask to the work handler, which captures the image widget's
 * bitmap, runs OpenCV text detection twice and reports rectangles in window coordinates to a
 * DataCallback. showSelection later crops that same captured bitmap on the main handler and passes
 * the crop to an OcrClient, whose listener posts clearTask to publish the crop and the recognized
 * text. Compose mode splits the item's bitmap into strips for an image list, and the back button
 * stitches the edited strips into a new bitmap. The bitmap and selectionRect shared by the two
 * threads are guarded by this instance's lock, and showSelection does nothing until a detection
 * run has captured a bitmap.
 */
package ocr.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import callback.BackHandler;
import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gif.image.ImageListWidget;
import com.galnono.android.galnono.gif.image.MediaItemAdapter;
import com.galnono.android.galnono.service.ocrservice.OcrClient;
import com.galnono.android.galnono.ui.FooDlgContainer;
import com.galnono.android.galnono.ui.FooUiCreator;
import com.galnono.android.gesture.circleReco.ImageZoomContainer;
import com.galnono.android.utils.OpenCV;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayItem;
import app.util2.LogUtil;
import app.util2.ScreenUtils;
import app.util2.PluginLibManager;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

public class OCRImageZoomView {
    private Context context;
    /**
     * Candidate being shown; its bitmap, highlights and ranges drive compose mode, and both saving
     * and composing write their results back into it.
     */
    private CandidateData item = null;
    private WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;
    /**
     * Root full-screen view, added with zoomLayoutParams; it holds the image widget, the dialog
     * container, the image list and the compose and back buttons.
     */
    private ImageZoomContainer zoomContainer;
    private WindowManager.LayoutParams zoomLayoutParams = null;
    private FVImageWidget imageWidget;
    private ImageView imageContent;
    private WindowManager.LayoutParams titleLayoutParams = null;
    /**
     * Set true in showInternal and false in hide; the re-show methods do nothing while it is
     * false.
     */
    private boolean showing = false;
    /**
     * Drawing helper built over the image widget and the item's bitmap; saveResult reads its clip
     * result, path, paint and clip path.
     */
    private Sketchpad zoomHelper = null;
    private Handler handler = null;
    /**
     * Active edit mode; cropMode and composeMode below cache the two mode instances so setMode
     * creates each at most once.
     */
    private EditMode currentMode = null;
    private EditMode cropMode = null;
    private EditMode composeMode = null;
    private LinearLayout titleBar;
    private WindowManager.LayoutParams floatLayoutParams;
    private FooUiCreator dialogManager = null;
    private ImageListWidget imageListWidget;
    private ImageView composeButton;
    private ImageView backButton;
    /**
     * Tracks whether floatEditButton is attached, so it is never added or removed twice, and keeps
     * the compose button hidden while the float button is shown.
     */
    private boolean floatShown = false;
    private boolean visible = false;
    private Animation zoomInAnimation = null;
    private Animation zoomOutAnimation = null;
    /**
     * Set by the image list's data-change listener and cleared on every show; applyComposeResult
     * rebuilds the bitmap only when it is true.
     */
    private boolean pendingCompose = false;
    private OnComposeListener composeListener = null;
    /**
     * Float button position, set to the bottom-right corner of the screen in initFloatButton.
     */
    private int floatX;
    private int floatY;
    private int floatSize;
    /**
     * Detection modes passed to OpenCV.textDetect in the first and second passes of
     * textDetectTask.
     */
    private static int detectModeFirst = 2;
    private static int detectModeSecond = 4;
    /**
     * Padding of 20dp, in pixels, passed to AndroidUtils.buildRects for each detected text area.
     */
    private static final int textPadding = ViewDimens.dpToPx(20);
    private ImageView floatEditButton;
    View.OnClickListener clickListener = null;
    DataCallback dataCallback = null;
    /**
     * Last bitmap captured by textDetectTask; it is written under the instance lock because
     * cropTask reads it on the main thread.
     */
    Bitmap bitmap = null;
    /**
     * Passed to captureBitmap; its two values then shift rectangles between bitmap coordinates and
     * window coordinates, added in textDetectTask and cropTask and subtracted in showSelection.
     */
    int[] windowOffset = new int[2];

    /**
     * Direct buffer reused across detection runs and reallocated only when too small; a 1080x1920
     * capture needs 1080*1920*4 = 8,294,400 bytes.
     */
    ByteBuffer pixelBuffer = null;
    /**
     * Runs on the work handler and always ends with exactly one dataCallback.onData call, with
     * null when detection cannot run.
     */
    Runnable textDetectTask = new Runnable() {
        @Override
        public void run() {
            // Capturing under the lock keeps cropTask from reading a half-replaced bitmap; with no
            // widget the previous capture is reused.
            if (imageWidget != null) {
                synchronized (OCRImageZoomView.this) {
                    bitmap = imageWidget.captureBitmap(windowOffset);
                }
            }
            if (bitmap == null) {
                dataCallback.onData(null, null);
                return;
            }
            List<Rect> result = null;
            // OpenCV below version 3 cannot detect; if it also cannot be downloaded, the run
            // reports null at once.
            int ret = OpenCV.currentVersion();
            if (ret < 3 && !OpenCV.canDownload()) {
                dataCallback.onData(null, null);
                return;
            }
            if (ret < 3) {
                // The shared downloading flag keeps concurrent runs from starting a second
                // download; it is reset only on failure so a later run can retry, and on success
                // it stays set.
                if (!OpenCV.downloading) {
                    OpenCV.downloading = true;
                    PluginLibManager.downloadLib("imgLib", true, true, new DataCallback() {

                        @Override
                        public void onData(Object sender, Object result) {
                            if (!((Boolean) result)) {
                                OpenCV.downloading = false;
                            }
                        }
                    }, null);
                }
                // This run reports null even while the library downloads, so the caller has to
                // call recognizeText again later.
                dataCallback.onData(null, null);
                return;
            }
            // Four bytes per pixel; a smaller buffer is replaced, a larger one is kept.
            if (pixelBuffer == null || pixelBuffer.capacity() < bitmap.getWidth() * bitmap.getHeight() * 4) {
                pixelBuffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);
                // Marking position 0 right after allocation means a mark always exists, so reset()
                // below rewinds to the start before each copy instead of writing after the
                // previous copy.
                pixelBuffer.mark();
            }
            pixelBuffer.reset();
            bitmap.copyPixelsToBuffer(pixelBuffer);
            // detect text twice with different modes and combine the found areas
            int[] textAreas = OpenCV.textDetect(pixelBuffer, bitmap.getWidth(), bitmap.getHeight(), getDetectModeFirst());
            // First-pass rectangles are merged; second-pass rectangles are appended unmerged, so
            // the result can hold overlapping areas from the two passes.
            List<Rect> rects = AndroidUtils.buildRects(textAreas, getTextPadding());
            result = AndroidUtils.mergeRects(rects);
            textAreas = OpenCV.textDetect(pixelBuffer, bitmap.getWidth(), bitmap.getHeight(), getDetectModeSecond());
            rects = AndroidUtils.buildRects(textAreas, getTextPadding());
            if (rects != null && rects.size() > 0) {
                // mergeRects may yield null when the first pass finds nothing, so a list is
                // created before the second pass's rectangles are added.
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.addAll(rects);
            }
            if (result != null && result.size() > 0) {
                // Shifts each rectangle from bitmap coordinates to window coordinates before it is
                // reported.
                for (Rect r : result) {
                    r.offset(windowOffset[0], windowOffset[1]);
                }
            }
            // Called on the work-handler thread, not the main thread.
            dataCallback.onData(null, result);
        }
    };

    /**
     * Removing the pending task first keeps at most one detection queued; the newest callback
     * replaces the previous one, including for a run already in progress.
     */
    public void recognizeText(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
        FooApp.workHandler.removeCallbacks(textDetectTask);
        FooApp.workHandler.post(textDetectTask);
    }

    /**
     * Set by showSelection in window coordinates and shifted into bitmap coordinates there, before
     * cropTask reads it.
     */
    Rect selectionRect;
    /**
     * Posted to the main handler by showSelection; crops the captured bitmap to the selection and
     * shows it, starting OCR when possible.
     */
    Runnable cropTask = new Runnable() {
        @Override
        public void run() {
            synchronized (OCRImageZoomView.this) {
            // Selections no wider and no taller than the touch slop are ignored as taps.
            if (selectionRect.width() > ViewDimens.getTouchSlop() && selectionRect.height() > ViewDimens.getTouchSlop()) {
                // enlarge selection rect by 5 pixels on each side, clamped to the bitmap
                selectionRect.left -= 5;
                if (selectionRect.left < 0) selectionRect.left = 0;
                selectionRect.top -= 5;
                if (selectionRect.top < 0) selectionRect.top = 0;
                selectionRect.right += 5;
                if (selectionRect.right > bitmap.getWidth()) selectionRect.right = bitmap.getWidth();
                selectionRect.bottom += 5;
                if (selectionRect.bottom > bitmap.getHeight()) selectionRect.bottom = bitmap.getHeight();
                Bitmap cropped = Bitmap.createBitmap(selectionRect.width(), selectionRect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(cropped);
                // The white fill shows through wherever the source region has transparent pixels.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, selectionRect, new Rect(0, 0, selectionRect.width(), selectionRect.height()), null);
                List<CandidateData> items = new ArrayList<>();
                ImageCandidate candidate = new ImageCandidate(cropped, null);
                items.add(candidate);
                try {
                    // The loading entry and pendingItem are set only when the crop is large enough
                    // and recognition started; the entry is sticky and disabled and goes first in
                    // the list.
                    if (ocrHelper.isBitmapLargeEnough(cropped) && ocrHelper.recognize(cropped)) {
                        CandidateData candidateProgress = new CandidateData(FooApp.context.getString(R.string.loading));
                        candidateProgress.sticky = true;
                        candidateProgress.enabled = false;
                        items.add(0, candidateProgress);
                        pendingItem = candidate;
                        if (pendingItem.bounds == null) pendingItem.bounds = new Rect();
                        // Bounds are stored in window coordinates, undoing the shift applied in
                        // showSelection.
                        pendingItem.bounds.set(selectionRect);
                        pendingItem.bounds.offset(windowOffset[0], windowOffset[1]);
                    }
                } catch (Exception ignored) {
                }
                FooApp.WebWidgetHelper.runAsync(items, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        try {
                            ocrHelper.cancelRecognition();
                        } catch (Exception ignored) {
                        }
                        pendingItem = null;
                    }
                }, true);
            }
            }
        }
    };
    /**
     * Stays null if OcrClient construction throws; every use sits inside a try block.
     */
    private OcrClient ocrHelper = null;
    /**
     * Crop waiting for OCR, set by cropTask; pendingResultItem holds the recognized text once it
     * arrives.
     */
    ImageCandidate pendingItem = null;
    CandidateData pendingResultItem = null;
    /**
     * Runs on the main handler after OCR finishes, passes whichever of the crop and text entries
     * exist to setFavorites, then clears both.
     */
    private Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            List<CandidateData> items = new ArrayList<>();
            if (pendingItem != null) items.add(pendingItem);
            if (pendingResultItem != null) items.add(pendingResultItem);
            FooApp.WebWidgetHelper.setFavorites(items);
            pendingItem = null;
            pendingResultItem = null;
        }
    };


    /**
     * Only an ImageCandidate is updated; for other items nothing is saved and the view stays open.
     */
    private void saveResult() {
        if (item instanceof ImageCandidate) {
            ((ImageCandidate)item).updateBitmap(zoomHelper.applyClip(), zoomHelper.getPath(), zoomHelper.getPaint(), zoomHelper.getClipPath(), false);
            close();
            // Requests collection because applyClip can leave large bitmaps behind.
            System.gc();
            ToastUtils.show(R.string.task_success, Toast.LENGTH_LONG);
        }
    }

    /**
     * Entering compose mode hides the image widget and fills the list with strips of the item's
     * bitmap; leaving restores the widget. Any failure, such as a strip outside the bitmap, shows
     * task_fail.
     */
    private void switchComposeMode(boolean toCompose) {
        try {
            if (toCompose) {
                imageListWidget.setVisibility(View.VISIBLE);
                imageWidget.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                composeButton.setVisibility(View.GONE);
                List<DisplayItem> allItems = new ArrayList<>();
                // Highlights (strip heights) win over ranges (strip widths); each needs at least
                // two entries, otherwise the list is filled with no items.
                int[] clipHeights = item.highlights;
                if (clipHeights != null && clipHeights.length > 1) {
                    int totalHeight = 0;
                    for(int h : clipHeights) totalHeight += h;
                    Bitmap itemBitmap = item.bitmap;
                    // ImageCandidate supplies getOriginalBitmap in place of the plain bitmap
                    // field.
                    if (item instanceof ImageCandidate) itemBitmap = ((ImageCandidate) item).getOriginalBitmap();
                    // Highlights are scaled to the bitmap height: highlights {100, 300} on an
                    // 800-pixel-high bitmap give scale 2.0, strips of 200 and 600 rows starting at
                    // 0 and 200.
                    float scale = (float)itemBitmap.getHeight() / totalHeight;
                    int top = 0;
                    for(int h : item.highlights) {
                        Bitmap part = null;
                        LogUtil.logError("OCRImageZoomView", "##########height " + itemBitmap.getHeight() + " offset " + top + " height " + h + ", scale " + scale);
                        // The int cast truncates, so the last rows can be left out of every strip.
                        h = (int)(h*scale);
                        part = Bitmap.createBitmap(itemBitmap, 0, top, itemBitmap.getWidth(), h);
                        DisplayItem fileItem = new DisplayItem(part);
                        // Clip type 1 marks row strips and 2 marks column strips.
                        fileItem.putExtra("ClipImageView_clip_type", 1);
                        allItems.add(fileItem);
                        top = top + h;
                    }
                } else {
                    int[] clipWidths = item.ranges;
                    if (clipWidths != null && clipWidths.length > 1) {
                        int totalWidth = 0;
                        for(int w : clipWidths) totalWidth += w;
                        Bitmap itemBitmap = item.bitmap;
                        if (item instanceof ImageCandidate) itemBitmap = ((ImageCandidate) item).getOriginalBitmap();
                        // Same scaling across the width: ranges {50, 150} on a 400-pixel-wide
                        // bitmap give strips of 100 and 300 columns.
                        float scale = (float)itemBitmap.getWidth() / totalWidth;
                        int start = 0;
                        for(int w : item.ranges) {
                            Bitmap part = null;
                            LogUtil.logError("OCRImageZoomView", "##########width " + w + " offset " + start + " height " + itemBitmap.getHeight() + ", scale " + scale);
                            w = (int)(w*scale);
                            part = Bitmap.createBitmap(itemBitmap, start, 0, w, itemBitmap.getHeight());
                            DisplayItem fileItem = new DisplayItem(part);
                            fileItem.putExtra("ClipImageView_clip_type", 2);
                            allItems.add(fileItem);
                            start = start + w;
                        }
                    }
                }

                imageListWidget.setData(allItems);
            } else {
                backButton.setVisibility(View.GONE);
                imageListWidget.setVisibility(View.GONE);
                imageWidget.setVisibility(View.VISIBLE);
                updateComposeButton();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows the compose button only while the float button is hidden and the item has at least two
     * highlights or ranges.
     */
    private void updateComposeButton() {
        if (!floatShown && 
                ((item.ranges != null && item.ranges.length > 1) || (item.highlights != null && item.highlights.length > 1))) {
            composeButton.setVisibility(View.VISIBLE);
        } else {
            composeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stitches the list's strips into one bitmap only when the list changed; otherwise just leaves
     * compose mode. With no list data it returns and stays in compose mode.
     */
    private void applyComposeResult() {
        if (imageListWidget.getData() == null) return;
        if (pendingCompose) {
            int w = 0;
            int h = 0;
            int count = imageListWidget.getData().size();
            boolean isHighlights = item.highlights != null && item.highlights.length > 1;
            int[] clips = new int[count];
            for (int i = 0; i < count; i++) {
                DisplayItem it = imageListWidget.getData().get(i);
                // Applies each strip's crop before its size is measured, so the recorded clip
                // sizes match the edited strips.
                applyClipRect(it);
                if (isHighlights) {
                    clips[i] = it.thumbnail.getHeight();
                    h += clips[i];
                } else {
                    clips[i] = it.thumbnail.getWidth();
                    w += clips[i];
                }
            }

            Bitmap bm = imageListWidget.getData().get(0).thumbnail;
            Bitmap result = null;
            if (isHighlights) {
                // Output takes its width or height and config from the first strip; two strips of
                // heights 200 and 590 at width 500 give a 500x790 bitmap.
                result = Bitmap.createBitmap(bm.getWidth(), h, bm.getConfig());
            } else {
                result = Bitmap.createBitmap(w, bm.getHeight(), bm.getConfig());
            }
            Canvas canvas = new Canvas(result);
            int offset = 0;
            for (int i = 0; i < count; i++) {
                Bitmap itemBitmap = imageListWidget.getData().get(i).thumbnail;
                if (isHighlights) {
                    // Strips are drawn in list order, each starting where the previous one ended.
                    canvas.drawBitmap(itemBitmap, 0, offset, null);
                    offset += itemBitmap.getHeight();
                } else {
                    canvas.drawBitmap(itemBitmap, offset, 0, null);
                    offset += itemBitmap.getWidth();
                }
            }
            if (item instanceof ImageCandidate) {
                ((ImageCandidate)item).updateBitmap(result, null, null, null, true);
            }
            item.checked = true;
            if (isHighlights) {
                // Writes the new strip sizes back, so the next split uses them.
                item.highlights = clips;
            } else {
                item.ranges = clips;
            }
            imageWidget.setBitmap(result);
            if (composeListener != null) composeListener.onCompose(item);
        }
        switchComposeMode(false);
    }

    /**
     * Replaces the thumbnail with the region stored under the ClipImageView_rect extra, truncating
     * its float bounds to ints; on failure the thumbnail is kept.
     */
    private void applyClipRect(DisplayItem it) {
        try {
            Object object = it.getExtra("ClipImageView_rect");
            if (object != null) {
                RectF rect = (RectF) object;
                it.thumbnail = Bitmap.createBitmap(it.thumbnail, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
                LogUtil.logDebug("OCRImageZoomView", "update item " + rect);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds every window and view up front but attaches none; show adds them.
     */
    public OCRImageZoomView(Context context, WindowManager windowManager, CandidateData item) {
        this.item = item;
        this.context = context;
        handler = new Handler();
        this.windowManager = windowManager;
        Point p = new Point();
        windowManager.getDefaultDisplay().getSize(p);
        screenWidth = p.x;
        screenHeight = p.y;
        // Uses the phone overlay type unless the keyguard is locked and the setting allows showing
        // on the lock screen.
        int type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        if (ScreenUtils.isKeyguardLocked()) {
            if (AppSettings2.getInstance().isShownOnLockScreen())
                type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
        zoomLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSPARENT);
        zoomContainer = (ImageZoomContainer)ThemeLayoutInflater.from(context).inflate(R.layout.ocr_image_zoom_view, null);
        // Back press closes the view, animated if a zoom-out animation is set.
        zoomContainer.setBackPressInterface(new BackHandler() {
            @Override
            public boolean isBackHandled() {
                close();
                return false;
            }
        });
        imageWidget = zoomContainer.findViewById(R.id.image_widget);
        imageContent = imageWidget.findViewById(R.id.foo_widget_image_content);
        imageWidget.initViews(false);
        imageWidget.setBackgroundResource(R.color.black_80);
        imageWidget.setPictureClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });

        // initImageList hands the dialog manager to the list, so initDialog must run before it,
        // and the Sketchpad needs the image widget found above.
        initTitleBar();
        initDialog();
        initFloatButton();
        initImageList();
        zoomHelper = new Sketchpad(imageWidget, item.getBitmap());
        setMode(FOCUS_MODE);
        try {
            ocrHelper = new OcrClient();
            ocrHelper.setListener(new OcrClient.OcrResultListener() {
                @Override
                public void onResult(String result) {
                    // Stores the text as a sticky candidate and hands publishing to the main
                    // handler, only while a crop is waiting.
                    pendingResultItem = new CandidateData(result);
                    pendingResultItem.sticky = true;
                    if (pendingItem != null)
                        FooApp.mainHandler.post(clearTask);
                }

                @Override
                public void onEmpty() {
                    if (pendingItem != null)
                        FooApp.mainHandler.post(clearTask);
                }

                @Override
                public void onError() {
                    if (pendingItem != null)
                        FooApp.mainHandler.post(clearTask);
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void initDialog() {
        FooDlgContainer dialog = zoomContainer.findViewById(R.id.dialog_container);
        dialogManager = new FooUiCreator(dialog, null);
    }

    private void initFloatButton() {
        // An 80dp square; on a 1080x1920 screen where 80dp is 240px the button sits at (840,
        // 1680).
        floatSize = ViewDimens.dpToPx(80);
        floatEditButton = new ImageView(context);
        floatEditButton.setImageResource(R.drawable.float_edit);
        floatEditButton.setBackgroundResource(R.drawable.web_floating_action_bg);
        // Not focusable, so key input keeps going to the windows beneath it.
        floatLayoutParams = new WindowManager.LayoutParams(floatSize, floatSize, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR),
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        floatLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        floatX = screenWidth - floatSize;
        floatY = screenHeight - floatSize;
        floatLayoutParams.x = floatX;
        floatLayoutParams.y = floatY;
    }

    private void initImageList() {
        imageListWidget = zoomContainer.findViewById(R.id.image_list_layout);
        zoomContainer.setBackgroundResource(R.color.black_80);
        imageListWidget.setup(dialogManager, false);

        imageListWidget.setOnDataChangeListener(new MediaItemAdapter.DataChangeListener() {

            @Override
            public void onDataChanged() {
                LogUtil.logError("OCRImageZoomView", "##########imageList changed ");
                pendingCompose = true;
            }
        });
        composeButton = zoomContainer.findViewById(R.id.image_compose);
        // Visible here when either array exists at all; on show updateComposeButton applies the
        // stricter two-entry rule.
        if (item.highlights != null || item.ranges != null) {
            composeButton.setVisibility(View.VISIBLE);
        }
        composeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Enters compose mode when the list is hidden; otherwise leaves it without
                // stitching the strips.
                switchComposeMode(imageListWidget.getVisibility() == View.GONE);
            }
        });
        backButton = zoomContainer.findViewById(R.id.image_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back stitches the edited strips, if any changed, and leaves compose mode.
                applyComposeResult();
            }
        });
    }

    /**
     * A 56dp title window at the top; not touch-modal, so touches outside it reach the windows
     * below.
     */
    private void initTitleBar() {
        int type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        int height = ViewDimens.dpToPx(56);
        titleLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);

        titleLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        titleBar = (LinearLayout) ThemeLayoutInflater.from(context).inflate(R.layout.ocr_image_zoom_title, null);
        ImageView closeButton = titleBar.findViewById(R.id.title_back);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });
        ImageView saveButton = titleBar.findViewById(R.id.title_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title is hidden after saving, whether or not anything was saved.
                saveResult();
                setTitleVisible(false);
            }
        });
    }

    protected boolean canScrollUp(float delta) {
        // True only while the title is attached and the distance fits within its height.
        return isTitleAttached() && (delta <= titleBar.getHeight());
    }

    protected boolean isTitleAttached() {
        return (titleBar.getParent() != null);
    }

    /**
     * Re-adds the zoom window with the phone overlay type; removing and adding it again is needed
     * because a window's type cannot change while it is attached.
     */
    public void showWithOcrType() {
        if (!isShowing())
            return;

        int type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        if (zoomLayoutParams.type != type)
            zoomLayoutParams.type = type;
        // hide also removes the title and float button; show brings back the float button and
        // replays the zoom-in animation.
        hide();
        show(null);
    }

    /**
     * Same as showWithOcrType but with the system-error overlay type.
     */
    public void showWithFloatType() {
        if (!isShowing())
            return;

        int type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        if (zoomLayoutParams.type != type)
            zoomLayoutParams.type = type;
        hide();
        show(null);
    }

    public void showIfVisible() {
        if (isShowing()) {
            hide();
            show(null);
        }
    }

    /**
     * The zoom-out listener hides the view when the animation ends, which is what lets close
     * animate first; a supplied zoom-in animation is used as given, without the default service
     * notification.
     */
    public void setAnimations(Animation zoomInAni, Animation zoomOutAni) {
        this.zoomInAnimation = zoomInAni;
        this.zoomOutAnimation = zoomOutAni;
        if (zoomOutAnimation != null) {
            zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hide();
                }
            });
        }
    }

    public void setComposeListener(OnComposeListener listener) {
        this.composeListener = listener;
    }

    public void show(View.OnClickListener cb) {
        showInternal(true, true, cb);
    }

    /**
     * Each show starts with no pending composition; the click listener is replaced only by a
     * non-null one.
     */
    public void showInternal(boolean animation, boolean showFloat, View.OnClickListener cb) {
        pendingCompose = false;
        if (cb != null) clickListener = cb;
        imageWidget.setBackgroundResource(R.color.black_80);
        AndroidUtils.addViewInternal(windowManager, zoomContainer, zoomLayoutParams, true, true);
        if (animation) {
            if (zoomInAnimation == null) {
                // Default zoom-in is built once: scale from half to full size around the center
                // over 200ms, then notify the main UI service that the view is shown.
                zoomInAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoomInAnimation.setDuration(200);
                zoomInAnimation.setInterpolator(new AccelerateInterpolator());
                zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            FVMainUIService fv = FVMainUIService.getInstance();
                            if (fv != null)
                                fv.getRemoteService().onZoomViewShown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Posting starts the animation after the container has been attached.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    imageContent.startAnimation(zoomInAnimation);
                }
            });
        }

        showing = true;
        if (showFloat) showFloatButton();
        updateComposeButton();
    }

    /**
     * Mutates the caller's Rect into bitmap coordinates under the lock, then crops only if a
     * detection run has captured a bitmap.
     */
    public void showSelection(Rect selection) {
        this.selectionRect = selection;
        synchronized (this) {
            this.selectionRect.offset(-windowOffset[0], -windowOffset[1]);
        }
        if (bitmap == null) return;
        FooApp.mainHandler.post(cropTask);
    }

    protected void showFloatButton() {
        // The global float-widget switch suppresses the button entirely.
        if (!floatShown && !FooApp.floatWidgetsDisabled) {
            AndroidUtils.addViewInternal(windowManager, floatEditButton, floatLayoutParams, true, true);
            floatShown = true;
        }
    }

    protected void setTitleVisible(boolean visible) {
        // No-op when the title is already in the requested state, so it is never added or removed
        // twice.
        if (visible == isTitleAttached())
            return;

        if (visible) {
            AndroidUtils.addViewInternal(windowManager, titleBar, titleLayoutParams, true, true);
        } else {
            AndroidUtils.removeViewImmediateInternal(windowManager, titleBar, true);
        }
    }

    /**
     * Keeps the current mode when the id matches; otherwise detaches it and attaches the cached,
     * lazily created mode for the id.
     */
    public void setMode(int mode) {
        if (currentMode != null && currentMode.getModeId() == mode) {
            return;
        }
        if (currentMode != null) currentMode.detach();
        if (mode == FOCUS_MODE) {
            if (cropMode == null) {
                cropMode = new FocusMode(this, windowManager);
            }
            currentMode = cropMode;
        } else if (mode == FLOATING_BUTTON_MODE) {
            if (composeMode == null) {
                composeMode = new FloatingButtonMode(this);
            }
            currentMode = composeMode;
        }
        currentMode.attach();
    }

    /**
     * Removes all three windows, clears the showing flag and forces a collection.
     */
    public void hide() {
        hideFloatButton();
        setTitleVisible(false);
        AndroidUtils.removeViewImmediateInternal(windowManager, zoomContainer, true);
        showing = false;
        AndroidUtils.forceGc();
    }

    protected ImageView getFloatButton() {
        return floatEditButton;
    }

    protected Sketchpad getZoomHelper() {
        return zoomHelper;
    }

    protected ImageZoomContainer getZoomContainer() {
        return zoomContainer;
    }

    /**
     * With a zoom-out animation, the background goes transparent and hiding is left to the
     * animation's end listener; otherwise it hides at once.
     */
    public void close() {
        if (zoomOutAnimation != null) {
            imageWidget.setBackgroundResource(R.color.transparent);
            imageContent.startAnimation(zoomOutAnimation);
            return;
        }
        hide();
    }

    private static final int FOCUS_MODE = 0;
    private static final int FLOATING_BUTTON_MODE = 1;

    protected void hideFloatButton() {
        if (floatShown) {
            AndroidUtils.removeViewImmediateInternal(windowManager, floatEditButton, true);
            floatShown = false;
        }
    }

    /**
     * Reports whether the given area lies inside the image content; false when there is no widget.
     */
    public boolean dispatchTouch(int x, int y, int w, int h) {
        if (imageWidget != null)
            return imageWidget.isInsideContent(x, y, w, h);
        return false;
    }

    public boolean isShowing() {
        return showing;
    }

    static int getDetectModeSecond() {
        return detectModeSecond;
    }

    static int getDetectModeFirst() {
        return detectModeFirst;
    }

    static int getTextPadding() {
        return textPadding;
    }

    /**
     * Receives the item after applyComposeResult has replaced its bitmap and strip sizes.
     */
    public interface OnComposeListener {
        void onCompose(CandidateData item);
    }
}
