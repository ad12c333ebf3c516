/*
 * Shows an image that can be zoomed, dragged, rotated and flipped, and draws sharper tiles from
 * the full file on top when the shown bitmap was decoded at a reduced size. A LoadImageThread
 * resolves the path, decodes the bitmap, starts tile decoding when sampleSize is 2 or more, and
 * then passes the bitmap and sample size to updateAttacher on the main thread. Each matrix change
 * reported by the ZoomDragAttacher goes to the listener built in setTileProvider. That listener
 * maps the shown area back to image pixels in visibleRect, widens it to a tile-aligned lastRegion,
 * opens regionCondition to wake the decoding thread, and rebuilds drawMatrix and tileMatrix.
 * onDraw paints the base bitmap, then the tiles, and in edit mode an offscreen cache that the edit
 * draw listener fills. The attacher reads matrixChangedListener only when it is created, so
 * setTileProvider has to run before the first updateAttacher.
 */
package com.galnono.android.widget.imgwidget;

import app.annotation.BaseShape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.utils.GifDecoder;
import com.galnono.android.widget.ZoomDragAttacher;

import app.item.FileItem2;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import app.util2.ImageUtils;

import imagecache.BitmapCache;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import editor.CropEditor;
import editor.ImageTile;

import uk.co.senab.photoview.PhotoViewAttacher;

public class LargeZoomImageView extends ImageView {

    /**
     * Path that is actually decoded, set by resolveSourcePath; for copied document sources this is
     * the cache file rather than the requested path, and the tile thread opens it as well.
     */
    String filePath;
    private ZoomDragAttacher attacher;
    private FVImageWidget.MatrixChangeListener matrixListener;
    private PhotoViewAttacher.OnMatrixChangedListener matrixChangedListener;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private CropEditor tileProvider;
    /**
     * Base for the downsampling target in LoadImageThread, which multiplies it by 1.6.
     */
    int targetSize = 800;
    public Bitmap displayBitmap = null;
    public Bitmap sourceBitmap = null;
    public int imageWidth = 0;
    public int imageHeight = 0;
    /**
     * exifRotation and userRotation are added together in getBmpRotationDegree; sampleSize is the
     * inSampleSize of the bitmap on screen, and drawTiles skips tiles decoded at that same size.
     */
    public int exifRotation = 0;
    public int sampleSize = 1;

    public int[] unusedInts = null;

    private Paint paint = null;
    /**
     * Wakes the tile thread: it is opened when lastRegion changes or when tiles are invalidated,
     * and the thread closes it again after each wake.
     */
    private ConditionVariable regionCondition = new ConditionVariable();
    private ArrayList tiles = null;
    /**
     * Set to true to make the tile thread leave its loop the next time it wakes.
     */
    private boolean tilesInvalid = false;

    /**
     * visibleRect is the part of the image, in image pixels, that is on screen; viewRect is the
     * part of the view, in view pixels, that the image covers; lastRegion is the tile-aligned area
     * the thread decodes.
     */
    public Rect visibleRect = new Rect();
    public Rect viewRect = new Rect();
    private Rect lastRegion = new Rect();

    private Rect tileRegion = new Rect();
    boolean flipHorizontal = false;
    boolean flipVertical = false;
    int userRotation = 0;
    /**
     * onDraw builds and draws the edit cache only while this is false; it is public and this class
     * never changes it.
     */
    public boolean cacheValid = false;
    private RectF tempRect = new RectF();

    Canvas cacheCanvas = new Canvas();
    public Bitmap cacheBitmap = null;
    /**
     * When true, the edit cache also receives the base image and tiles, so cacheBitmap (read by
     * getPixelAt) holds the full picture and not only the edit layers.
     */
    public boolean drawBaseToCache = false;
    // Export state that the save flow resets; textPos is the position the caller marks text at.
    public boolean isSaving, isExporting;
    public int saveProgress;
    public int[] textPos;
    boolean textColorFlag;
    private float imageTop = 0;

    private Matrix rotationMatrix = new Matrix();
    /**
     * tileMatrix maps image pixels to view pixels; drawMatrix maps view pixels back to image
     * pixels, with rotation and flips included.
     */
    public Matrix tileMatrix = new Matrix();
    public Matrix drawMatrix = new Matrix();

    /**
     * GIF frame decoder, set by loadFromLoader and released in release().
     */
    GifDecoder imageLoadTask = null;

    public LargeZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Records the requested path for getImagePath and decodes it on a minimum-priority
     * LoadImageThread.
     */
    private void startLoad(String path, Runnable onComplete) {
        imagePath = path;
        Thread t = new LoadImageThread(this, path, onComplete);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Runs on the loader thread. It builds a 256-pixel tile grid and starts a thread that decodes
     * only the tiles near the visible area. Example: an image 600 wide gets 600/256+1 = 3 columns.
     * An image 512 wide also computes 3 columns, but the i*256 < imageWidth check drops the third
     * one, which would start at 512.
     */
    final void startTileDecoding() {
        // split the image into 256px tiles
        tiles = new ArrayList((imageWidth / 256 + 1) * (imageHeight / 256 + 1));
        for(int i = 0; i < (imageWidth / 256 + 1); i++)
        {
            for(int j = 0; j < (imageHeight / 256 + 1); j++)
            {
                if(i * 256 < imageWidth && j * 256 < imageHeight)
                {
                    ImageTile region = new ImageTile(tileProvider, i * 256, j * 256, 256, 256);
                    // Edge tiles are clipped to the image; in a 600-wide image, the third column's
                    // 512..768 becomes 512..600.
                    if(region.rect.right > imageWidth)
                        region.rect.right = imageWidth;

                    if(region.rect.bottom > imageHeight)
                        region.rect.bottom = imageHeight;

                    tiles.add(region);
                }
            }
        }

        // Clearing the flag and closing the condition makes the new thread wait for the first
        // matrix change before it decodes.
        tilesInvalid = false;
        regionCondition.close();
        Thread t = new Thread(){
            @Override
            public void run() {
                BitmapRegionDecoder decoder = null;
                try {
                    LogUtil.logError("EEE", "enter decode thread for:" + filePath);
                    BitmapFactory.Options options;
                    Rect tlast = new Rect(), tvis = new Rect();
                    long tstart, tdecodeNum;
                    ImageTile tile;
                    int tsampleSize;
                    float xScale, yScale;
                    // Each pass waits for a region change, picks a sample size for the visible
                    // area, then decodes the tiles that meet lastRegion at that size.
                    while (!tilesInvalid) {
                        if (cancelled)
                            break;
                        try {
                            // block then close consumes one signal, so the next block waits for
                            // the next open instead of returning at once.
                            synchronized (regionCondition) {
                                regionCondition.block();
                                regionCondition.close();
                            }

                            // setBitmap, reloadImage and release all set tilesInvalid or cancelled
                            // and then open the condition, so this check is where the thread exits
                            // after being woken.
                            if (tilesInvalid || cancelled)
                                break;

                            // Snapshots of the shared regions; comparing tlast with lastRegion
                            // later abandons a pass as soon as the user moves to a new region.
                            tlast.set(lastRegion);
                            tvis.set(visibleRect);
                            tsampleSize = ImageUtils.calcInSampleSize(tvis.width(), tvis.height(), MAX_TILE_AREA);
                            // How many times the visible span fits into the whole image; below 1.2
                            // on both axes means nearly the entire image is on screen, for example
                            // 4000 / 3500 ≈ 1.14.
                            xScale = (float) imageWidth / tvis.width();
                            yScale = (float) imageHeight / tvis.height();
                            LogUtil.logError("EEE", "scale:(" + xScale + "," + yScale + "), sampleSize:" + tsampleSize + "(" + sampleSize + ")");
                            // In this case tiles add nothing over the base bitmap, so every tile
                            // bitmap is dropped (unless the region changes part way through) and
                            // the thread goes back to waiting.
                            if (tsampleSize == sampleSize || (xScale < 1.2 && yScale < 1.2)) {
                                for (int i = 0; i < tiles.size(); i++) {
                                    if (!tlast.equals(lastRegion))
                                        break;

                                    tile = (ImageTile) tiles.get(i);
                                    tile.setBitmap(null, 0);
                                }

                                AndroidUtils.forceGc();
                                continue;
                            }

                            LogUtil.logError("EEE", "startDecode ");
                            tdecodeNum = 0;
                            options = new BitmapFactory.Options();
                            options.inSampleSize = tsampleSize;
                            tstart = System.currentTimeMillis();
                            // Tiles outside the region keep their bitmap only if it was decoded at
                            // the current sample size. Tiles inside the region are decoded if they
                            // have no bitmap or a stale one.
                            for (int i = 0; i < tiles.size(); i++) {
                                if (!tlast.equals(lastRegion))
                                    break;
                                if (cancelled) {
                                    break;
                                }

                                tile = (ImageTile) tiles.get(i);
                                if (!tile.intersects(tlast)) {
                                    if (tile.bitmap != null && tile.sampleSize != tsampleSize) {
                                        tile.setBitmap(null, 0);
                                    }
                                    continue;
                                }

                                if (tile.bitmap == null || tile.sampleSize != tsampleSize) {
                                    tile.setBitmap(null, 0);
                                    if (decoder == null) {
                                        // The decoder is created lazily once per thread and reused
                                        // for every pass; the finally block recycles it.
                                        decoder = BitmapRegionDecoder.newInstance(filePath, false);
                                    }
                                    Bitmap b = decoder.decodeRegion(tile.rect, options);
                                    tile.setBitmap(b, tsampleSize);
                                    tdecodeNum++;
                                    // Invalidating after each tile makes tiles appear one by one
                                    // instead of after the whole pass.
                                    postInvalidate();
                                }

                            }
                            long tdecodeTime = System.currentTimeMillis() - tstart;
                            LogUtil.logError("EEE", "decode " + tdecodeNum + " in " + tdecodeTime + " ms");
                        } catch (Throwable e) {
                        }
                        AndroidUtils.forceGc();
                    }

                } catch (Throwable e) {
                } finally {
                    if (decoder != null) {
                        try {
                            decoder.recycle();
                        } catch (Throwable t) {
                        }
                    }
                    AndroidUtils.forceGc();
                }
            }
        };
        // The thread is not started if release() has already run.
        t.setPriority(Thread.MIN_PRIORITY);
        if (!cancelled)
            t.start();

    }

    /**
     * The first call creates and configures the attacher. Later calls only refresh the scale
     * levels and the rotation. LoadImageThread calls this with the decoded sample size, and
     * setBitmap calls it with 1.
     */
    final void updateAttacher(final int sampleSize) {
        if (attacher != null) {
            updateAttacherScale(sampleSize);
            attacher.setRotationTo(getBmpRotationDegree());
            attacher.update();
            return;
        } else {
            attacher = new ZoomDragAttacher(this);
        }

        attacher.setScaleType(scaleType);
        attacher.setInterceptParent(fitWidth);
        attacher.setOnMatrixChangeListener(matrixChangedListener);
        attacher.setRotationTo(getBmpRotationDegree());
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (clickListener != null)
                    clickListener.onPointClick(view, x, y);
            }
        });
        updateAttacherScale(sampleSize);
        // Applies a fling state that setAttacherEnabled stored while no attacher existed.
        if (pendingFlingEnabled != null) {
            attacher.setFlingEnabled(pendingFlingEnabled);
            pendingFlingEnabled = null;
        }
    }

    // Fling state requested before the attacher existed, applied when it is created.
    private Boolean pendingFlingEnabled = null;

    /**
     * For sampleSize s >= 2, sets the zoom levels to 1, 0.8s and 1.6s; for s = 4 that is 1, 3.2
     * and 6.4. Otherwise, and only under CENTER_INSIDE, raises the maximum scale to the scale that
     * fits the image in the view. Example: view 1080x1920, image 200x300 gives min(5.4, 6.4) =
     * 5.4.
     */
    private void updateAttacherScale(final int sampleSize) {
        if (attacher != null) {
            if (sampleSize >= 2) {
                attacher.setScaleLevels(1, 0.8f * sampleSize, 1.6f * sampleSize);
            } else {
                if (attacher.getScaleType() == ScaleType.CENTER_INSIDE) {
                    float viewWidth = getWidth();
                    // Before layout the view has no size, so 800dp stands in for each missing
                    // side.
                    if (viewWidth == 0) {
                        LogUtil.logError("LargeZoomImageView", "updateAttacherScale view width 0");
                        viewWidth = ViewDimens.dpToPx(800);
                    }
                    float viewHeight = getHeight();
                    if (viewHeight == 0) {
                        LogUtil.logError("LargeZoomImageView", "updateAttacherScale view viewHeight 0");
                        viewHeight = ViewDimens.dpToPx(800);
                    }
                    float imageW = imageWidth;
                    float imageH = imageHeight;
                    float s0 = viewWidth / imageW;
                    float s1 = viewHeight / imageH;
                    float s = s0 <= s1 ? s0 : s1;
                    if (s > attacher.getMaximumScale()) {
                        attacher.setMaximumScale(s);
                    }
                }
            }
        }
    }


    /**
     * Allows deep zoom on large bitmaps: the longer side is divided by the display width (integer
     * division), plus one, capped at 13, and applied only above 3. Example: 5000 px on a 1080-wide
     * display gives 4 + 1 = 5.
     */
    private void updateMaximumScale(Bitmap bmp) {
        long imgWH = bmp.getHeight() > bmp.getWidth() ? bmp.getHeight() : bmp.getWidth();
        DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
        int displayWH = displayInfo.width;
        int maximunScale = (int) (imgWH / displayWH) + 1;
        if (maximunScale > 13) maximunScale = 13;
        if (maximunScale > 3) {
            LogUtil.logError("LargeZoomImageView", "updateMaximumScale " + maximunScale);
            if (attacher != null) {
                attacher.setMaximumScale(maximunScale);
            }
        }
    }

    /**
     * Set by release(); the loader thread, the tile thread and the post-load callbacks check it to
     * stop.
     */
    boolean cancelled = false;
    private boolean loaded = false;
    DataCallback gifFrameListener = null;

    private String imagePath;

    /**
     * Opens filePath as a GIF and returns false if it cannot be opened. Each frame goes to
     * setBitmap, which attaches the attacher only while none exists, i.e. on the first frame. The
     * frame index, taken from slot 1 of an int[] key, is forwarded to gifFrameListener.
     */
    final boolean loadFromLoader() {
        GifDecoder gifDecoder = GifDecoder.open(filePath, false, 0);
        imageLoadTask = gifDecoder;
        if (gifDecoder == null)
            return false;

        gifDecoder.setListener(new DataCallback() {
            @Override
            public void onData(Object key, Object value) {
                if (value != null)
                    setBitmap((Bitmap) value, attacher == null, true);

                if (gifFrameListener != null) {
                    if (key instanceof int[]) {
                        int index = ((int[])key)[1];
                        gifFrameListener.onData(index, value);
                    }
                }
            }
        });
        imageLoadTask.restart();
        return true;
    }

    /**
     * Sets filePath. Document paths that the adb client does not allow are copied into
     * BitmapCache.cacheDir under a name built from the path's hash and the source size. An
     * existing copy of the same length is reused. Returns false when the source reports size 0 or
     * its stream cannot be opened; the second case also shows a failure toast.
     */
    final boolean resolveSourcePath(String path) {
        boolean copyDocumentSource = PathUtils2.isDocumentPath(path) && !GalnoNoAdbClient.isAdbFileAllowed(path);
        long sourceSize = 0;

        FileItem2 sourceFile = null;
        if (copyDocumentSource) {
            sourceFile = FileItem2.create(path);
            sourceSize = sourceFile.getSize();
            if (sourceSize == 0)
                return false;

            filePath = BitmapCache.cacheDir + "/" + path.hashCode() + "_" + sourceSize + "." + PathUtils2.getExtension(path);
        } else {
            filePath = path;
        }

        // Content URIs are never copied; the loader opens them through the content resolver.
        if (!PathUtils2.isContentUri(filePath) && copyDocumentSource) {
            File cacheFile = new File(filePath);
            boolean cacheValid = cacheFile.exists() && cacheFile.length() == sourceSize;
            if (!cacheValid) {
                if (!copyDocumentSource)
                    return false;
                InputStream is = sourceFile.openInputStream3(null);
                if (is != null) {
                    FileUtils.copyStreamToFileRaw(is, new File(filePath));
                } else {
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                    return false;
                }

            }
        }

        return true;
    }

    /**
     * Target passed to calcInSampleSize when choosing the tile sample size.
     */
    private final int MAX_TILE_AREA = 1280;

    /**
     * Draws in the same rotated frame as the image. Only tiles that have a bitmap at a sample size
     * different from the base bitmap's, and that meet visibleRect, are drawn through tileMatrix.
     * Errors are dropped, but the canvas is always restored.
     */
    private void drawTiles(Canvas canvas) {
        canvas.save();
        try {
            applyRotation(canvas);

            if (tiles != null && visibleRect.width() > 0 && visibleRect.height() > 0) {
                for (int i = 0; i < tiles.size(); i++) {
                    ImageTile region = (ImageTile) tiles.get(i);
                    if (region.sampleSize == sampleSize || region.bitmap == null)
                        continue;

                    if (region.intersects(visibleRect))
                        region.draw(canvas, visibleRect, tileMatrix);
                }
            }
        } catch (Exception e) {
        }
        canvas.restore();

    }

    /**
     * onDraw mirrors the canvas from the flag on the next redraw; drawMatrix includes the flip
     * only once onMatrixChanged runs again.
     */
    public void flipVertical() {
        flipVertical = !flipVertical;
        setZoomable(false);
        setZoomable(true);
        postInvalidate();
    }

    /**
     * Reads the edit cache in view coordinates; returns 0 when there is no cache or the point is
     * outside it.
     */
    public int getPixelAt(int x, int y) {
        try {
            return cacheBitmap.getPixel(x, y);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setTileProvider(CropEditor tileProvider) {
        this.tileProvider = tileProvider;

        // Receives the displayed image bounds in view coordinates each time the attacher's matrix
        // changes.
        matrixChangedListener = new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                int viewW = getWidth();
                int viewH = getHeight();
                boolean changeWH = false;
                rotationMatrix.reset();
                // With a rotation, the rect is turned back about the view centre into the
                // unrotated frame. For 90 and 270 degrees the view's width and height swap in that
                // frame, and changeWH records this for drawMatrix.
                if (getBmpRotationDegree() != 0) {
                    rotationMatrix.setRotate(360 - getBmpRotationDegree(), 0, 0);
                    rect.offset(-(viewW / 2), -(viewH / 2));
                    rotationMatrix.mapRect(rect);
                    if (getBmpRotationDegree() == 90 || getBmpRotationDegree() == 270) {
                        rect.offset((viewH / 2), viewW / 2);
                        viewW = getHeight();
                        viewH = getWidth();
                        changeWH = true;
                    } else {
                        rect.offset(viewW / 2, viewH / 2);
                    }

                }

                // Kept for isScrolledPastTop.
                imageTop = rect.top;

                // If the image is narrower than the view, all of its width is visible. Otherwise
                // the view edges are mapped into image pixels. Example: rect.left -500, width
                // 4000, viewW 1000, imageWidth 8000 gives left 500/4000*8000 = 1000 and right
                // 1500/4000*8000 = 3000.
                if (rect.width() <= viewW) {
                    visibleRect.left = 0;
                    visibleRect.right = imageWidth;
                    viewRect.left = (int) rect.left;
                    viewRect.right = (int) rect.right;
                } else {
                    visibleRect.left = (int) (((0 - rect.left) / rect.width()) * imageWidth);
                    visibleRect.right = (int) (((viewW - rect.left) / rect.width()) * imageWidth);
                    viewRect.left = 0;
                    viewRect.right = viewW;
                }

                if (rect.height() <= viewH) {
                    visibleRect.top = 0;
                    visibleRect.bottom = imageHeight;
                    viewRect.top = (int) rect.top;
                    viewRect.bottom = (int) rect.bottom;
                } else {
                    visibleRect.top = (int) (((0 - rect.top) / rect.height()) * imageHeight);
                    visibleRect.bottom = (int) (((viewH - rect.top) / rect.height()) * imageHeight);
                    viewRect.top = 0;
                    viewRect.bottom = viewH;
                }

                // Widens the visible area by one tile before it and up to two tile boundaries
                // after it, so nearby tiles are ready while panning. Example: left 1000 gives
                // (3-1)*256 = 512, and right 3000 gives (11+2)*256 = 3328; both are then clamped
                // to the image.
                tileRegion.set(visibleRect);

                tileRegion.left = (tileRegion.left / 256 - 1) * 256;
                tileRegion.right = (tileRegion.right / 256 + 2) * 256;
                tileRegion.top = (tileRegion.top / 256 - 1) * 256;
                tileRegion.bottom = (tileRegion.bottom / 256 + 2) * 256;

                if (tileRegion.left < 0)
                    tileRegion.left = 0;
                if (tileRegion.top < 0)
                    tileRegion.top = 0;

                if (tileRegion.right > imageWidth)
                    tileRegion.right = imageWidth;

                if (tileRegion.bottom > imageHeight)
                    tileRegion.bottom = imageHeight;

                // The tile thread is woken only when the tile-aligned region changes, so small
                // pans inside the same tiles do not start new passes.
                if (!lastRegion.equals(tileRegion)) {
                    lastRegion.set(tileRegion);

                    synchronized (regionCondition) {
                        regionCondition.open();
                    }
                }

                if (matrixListener != null)
                    matrixListener.onMatrixChanged(rect);

                // constructs imageview matrix
                drawMatrix.reset();
                if (getBmpRotationDegree() != 0) {
                    drawMatrix.preTranslate(-getWidth() / 2, -getHeight() / 2);
                    drawMatrix.postRotate(360 - getBmpRotationDegree(), 0, 0);
                    if (changeWH) {
                        drawMatrix.postTranslate(getHeight() / 2, getWidth() / 2);
                    } else {
                        drawMatrix.postTranslate(getWidth() / 2, getHeight() / 2);
                    }
                }
                drawMatrix.postTranslate(-viewRect.left, -viewRect.top);
                float scaleX = (float) visibleRect.width() / (float) viewRect.width();
                float scaleY = (float) visibleRect.height() / (float) viewRect.height();
                drawMatrix.postScale(scaleX, scaleY);
                if (flipHorizontal || flipVertical) {
                    drawMatrix.postTranslate(-imageWidth / 2, -imageHeight / 2);
                    drawMatrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
                    drawMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
                }
                drawMatrix.postTranslate(visibleRect.left, visibleRect.top);

                // constructs tile matrix
                tileMatrix.reset();
                tileMatrix.preTranslate(-visibleRect.left, -visibleRect.top);
                tileMatrix.postScale(1 / scaleX, 1 / scaleY);
                tileMatrix.postTranslate(viewRect.left, viewRect.top);
            }
        };
    }

    private FVImageWidget.PointClickListener clickListener = null;
    boolean fitWidth = false;


    public boolean hasAttacher() {
        return attacher != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Re-reads the EXIF rotation from filePath, which overrides the 0 that setBitmap stores, and
     * turns the attacher to the combined angle.
     */
    public void updateRotation() {
        exifRotation = ImageUtils.getExifRotation(filePath);
        if (attacher != null) {
            attacher.setRotationTo(getBmpRotationDegree());
            attacher.update();
        }
    }

    /**
     * Drops the attacher, so the next updateAttacher builds a new one with the current settings.
     */
    public void cleanup() {
        tileMatrix = new Matrix();
        drawMatrix = new Matrix();
        if (attacher != null) {
            attacher.cleanup();
            attacher = null;
        }
    }


    public void applyRotation(Canvas canvas) {
        rotateCanvas(canvas, getWidth(), getHeight(), getBmpRotationDegree());
    }

    /**
     * Rotates about the view centre. For 90 and 270 degrees the last shift uses the swapped
     * half-sizes, so the rotated content starts at the top-left. Example: 1000x2000 at 90
     * translates (500, 1000), rotates, then translates (-1000, -500).
     */
    public void rotateCanvas(Canvas canvas, int width, int height, int degree) {
        boolean changeWH = false;
        if (degree == 90 || degree == 270) {
            changeWH = true;
        }

        if (degree != 0) {
            canvas.translate(width / 2, height / 2);
            canvas.rotate(degree, 0, 0);
            if (changeWH) {
                canvas.translate(-height / 2, -width / 2);
            } else {
                canvas.translate(-width / 2, -height / 2);
            }
        }
    }

    /**
     * Steps userRotation through 0, 90, 180 and 270.
     */
    public void rotate90() {
        userRotation += 90;
        if (userRotation == 360) {
            userRotation = 0;
        }

        setZoomable(false);

        updateRotation();

        setZoomable(true);
    }

    /**
     * Used for GIF frames. Shows bmp and resets rotation, flips and sampleSize to 1. It also marks
     * the tiles invalid and wakes the tile thread, so any running decode exits. When
     * attachAttacher is set, the zoom setup is refreshed, and without keepOldListener the attacher
     * stops listening for global layout.
     */
    public void setBitmap(Bitmap bmp, boolean attachAttacher, boolean keepOldListener) {
        super.setImageBitmap(bmp);

        sourceBitmap = bmp;
        exifRotation = 0;
        imageWidth = bmp.getWidth();
        imageHeight = sourceBitmap.getHeight();

        flipVertical = false;
        flipHorizontal = false;
        userRotation = 0;

        sampleSize = 1;
        cacheBitmap = null;


        tilesInvalid = true;
        regionCondition.open();
        if (tiles != null) {
            tiles.clear();
        }


        loaded = true;

        if (attachAttacher) {
            updateAttacher(1);
            updateMaximumScale(bmp);
            if (!keepOldListener && attacher != null)
                getViewTreeObserver().removeOnGlobalLayoutListener(attacher);
        }
    }

    /**
     * Stops any tile decoding and reloads from path. Unlike loadNewImage, it leaves loaded true.
     */
    public void reloadImage(String path, Runnable onComplete) {
        cacheBitmap = null;

        tilesInvalid = true;
        regionCondition.open();
        if (tiles != null) {
            tiles.clear();
        }

        LogUtil.logError("EEE", "reload img:" + path);
        loaded = true;
        startLoad(path, onComplete);
    }

    public void loadNewImage(String path, Runnable onComplete) {
        loaded = false;
        setBackgroundColor(0);
        startLoad(path, onComplete);
    }

    /**
     * Zooms without animation, anchored at the top centre or the bottom centre of the view.
     */
    public void setScale(float scale, boolean scrollToTop) {
        if (attacher != null) {
            if (scrollToTop) {
                attacher.setScale(scale, getWidth() / 2, 0, false);
            } else {
                attacher.setScale(scale, getWidth() / 2, getHeight(), false);
            }
        }
    }

    FVImageWidget.ObjectDrawListener editDrawListener = null;
    FVImageWidget.EditTouchListener editTouchListener = null;
    boolean editMode = false;
    ScaleType savedScaleType = ScaleType.FIT_CENTER;

    private float[] touchPoint = new float[2];
    /**
     * 0 means no edit target. Nonzero values come from tileProvider.hitTestHandle, and 3 is set
     * here when the touch lands on the selected object's body.
     */
    int touchState = 0;
    boolean attacherWasActive = false;
    boolean multiTouchHandled = false;

    boolean zoomable = true;

    /**
     * When not zoomable, every event is consumed and ignored. In edit mode, touchState decides
     * whether the attacher also gets the events (states 0 and 3) and how editTouchListener is
     * called. The method returns true, so this view keeps the whole gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!zoomable) {
            return true;
        }
        if (!editMode) {
            return super.dispatchTouchEvent(ev);
        }

        boolean pointerDown = (0x000000FF & ev.getAction()) == MotionEvent.ACTION_POINTER_DOWN;

        if (touchState == 0 && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (tileProvider != null) {
                touchState = 0;
                attacherWasActive = false;
                BaseShape selectedObj = tileProvider.getSelectedObject();
                if (selectedObj != null) {
                    Matrix m = tileProvider.getMatrix();
                    touchPoint[0] = ev.getX();
                    touchPoint[1] = ev.getY();
                    // The unmapped view coordinates are stored in the selected object's minDepth
                    // and maxDepth before touchPoint is mapped into editor coordinates.
                    selectedObj.minDepth = (int) touchPoint[0];
                    selectedObj.maxDepth = (int) touchPoint[1];
                    m.mapPoints(touchPoint);
                    touchState = tileProvider.hitTestHandle(selectedObj, (int) touchPoint[0], (int) touchPoint[1], getBmpRotationDegree());
                    if (touchState == 0 && selectedObj == tileProvider.findObjectAt((int) touchPoint[0], (int) touchPoint[1])) {
                        touchState = 3;
                    }
                    tileProvider.invalidateView();
                }
                // While the body of an object is being dragged, fling is turned off so the image
                // does not fling too; it is turned back on at ACTION_UP or ACTION_CANCEL.
                if (touchState == 3) {
                    if (attacher != null && attacher.getFlingEnabled()) {
                        attacherWasActive = true;
                        attacher.setFlingEnabled(false);
                    }
                }
            }
        }

        // A second finger sends one ACTION_CANCEL copy to the edit listener, unless a state 1 or 2
        // operation is running. After that the listener gets no more events until the gesture
        // ends, because the check at 724 passes only states 1 and 2.
        if (pointerDown && !multiTouchHandled) {
            if (touchState == 1
                    || touchState == 2) {
                // keep current edit operation alive
            } else {
                multiTouchHandled = true;
                if (editTouchListener != null) {
                    android.view.MotionEvent cancelEvent = android.view.MotionEvent.obtain(ev);
                    cancelEvent.setAction(android.view.MotionEvent.ACTION_CANCEL);
                    editTouchListener.onTouch(LargeZoomImageView.this, cancelEvent, touchState);
                    cancelEvent.recycle();
                }
            }
        }

        if (touchState == 0
                || touchState == 3) {
            super.dispatchTouchEvent(ev);
        }

        if (editTouchListener != null) {
            if (multiTouchHandled) {
                if (touchState == 1
                        || touchState == 2) {
                    editTouchListener.onTouch(LargeZoomImageView.this, ev, touchState);
                }
            } else {
                editTouchListener.onTouch(LargeZoomImageView.this, ev, touchState);
            }
        }

        // Compared against the full action, so ACTION_POINTER_UP does not end the gesture.
        if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            touchState = 0;
            multiTouchHandled = false;
            if (attacherWasActive && attacher != null) {
                attacher.setFlingEnabled(true);
            }
        }

        return true;
    }

    /**
     * Example: EXIF 270 plus a user rotation of 180 gives 450 % 360 = 90.
     */
    public int getBmpRotationDegree() {
        return (exifRotation + userRotation) % 360;
    }


    public String getImagePath() {
        return imagePath;
    }

    /**
     * Returns 0 while there is no attacher.
     */
    public float getScale() {
        if (attacher != null) {
            return attacher.getScale();
        }
        return 0;
    }

    /**
     * The canvas is mirrored about its centre for flips, then the base image and the tiles are
     * drawn. In edit mode the cache is rebuilt on every frame while cacheValid is false. The
     * layers go in this order: optional base, drawAbove unrotated, objects clipped to viewRect and
     * the selection in the rotated frame, then drawBelow and drawOverlay unrotated. The cache is
     * then drawn over the view. restoreToCount in finally undoes the flip even after an error.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int ssc = -1;
        try {
            if (flipHorizontal || flipVertical) {
                ssc = canvas.save();
                float sx = flipHorizontal ? -1.0f : 1.0f;
                float sy = flipVertical ? -1.0f : 1.0f;
                canvas.scale(sx, sy, canvas.getWidth() / 2, canvas.getHeight() / 2);
            }
            super.onDraw(canvas);
            drawTiles(canvas);

            if (editMode && !cacheValid) {
                // Gives a bitmap the size of the view, replacing cacheBitmap if needed, and clears
                // it to transparent before each rebuild.
                cacheBitmap = ImageUtils.ensureSize(cacheBitmap, getWidth(), getHeight(), true);
                cacheCanvas.setBitmap(cacheBitmap);
                cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

                if (drawBaseToCache) {
                    super.onDraw(cacheCanvas);
                    drawTiles(cacheCanvas);
                }
                cacheCanvas.save();

                if (editDrawListener != null) {
                    try {
                        editDrawListener.drawAbove(cacheCanvas);
                    } catch (Exception e) {
                    }
                }
                try {
                    applyRotation(cacheCanvas);
                    if (editDrawListener != null) {
                        cacheCanvas.save();
                        cacheCanvas.clipRect(viewRect);
                        try {
                            editDrawListener.drawObjects(cacheCanvas, visibleRect, tileMatrix);
                        } catch (Throwable throwable) {
                        }
                        cacheCanvas.restore();
                        editDrawListener.drawSelection(cacheCanvas, visibleRect, tileMatrix, getBmpRotationDegree());
                    }
                } catch (Exception e) {
                }
                cacheCanvas.restore();
                if (editDrawListener != null) {
                    try {
                        editDrawListener.drawBelow(cacheCanvas);
                        editDrawListener.drawOverlay(cacheCanvas, visibleRect, tileMatrix);
                    } catch (Exception e2) {
                    }
                }

                tempRect.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(cacheBitmap, null, tempRect, null);

            }
        } catch (Throwable t) {
            LogUtil.logErrorThrowable("EEE", "exception", t);
        } finally {
            if (ssc != -1)
                canvas.restoreToCount(ssc);
        }
    }


    /**
     * True when the image's top edge, in the unrotated frame, is above the view's top.
     */
    public boolean isScrolledPastTop() {
        if (imageTop < 0)
            return true;
        return false;
    }

    public void setAttacherScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        if (attacher != null) {
            attacher.setScaleType(scaleType);
        }
    }

    public void setEditOnDrawListener(FVImageWidget.ObjectDrawListener drawListener) {
        editDrawListener = drawListener;
    }

    public void setEditOnTouchListener(FVImageWidget.EditTouchListener edittouchlistener) {
        editTouchListener = edittouchlistener;
    }

    public void setGifFrameListener(DataCallback gifFrameListener) {
        this.gifFrameListener = gifFrameListener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
    }

    /**
     * Stores the listener for two routes: taps from the attacher, which carry real coordinates,
     * and plain clicks, which report (0, 0).
     */
    public void setOnClickListener(FVImageWidget.PointClickListener pointClickListener) {
        clickListener = pointClickListener;
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onPointClick(v, 0, 0);
            }
        });
    }

    public void setOnMatrixChangedListener(FVImageWidget.MatrixChangeListener matrixChangeListener) {
        matrixListener = matrixChangeListener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);
    }

    public void setTextColorFlag(boolean flag) {
        textColorFlag = flag;
        postInvalidate();
    }

    /**
     * getBmpRotationDegree takes the sum modulo 360, and rotateCanvas swaps sides only for 90 and
     * 270.
     */
    public void setUserRotationDegree(int degree) {
        userRotation = degree;
        setZoomable(false);
        updateRotation();
        setZoomable(true);
    }

    public void flipHorizontal() {
        flipHorizontal = !flipHorizontal;
        setZoomable(false);
        setZoomable(true);
        postInvalidate();
    }

    /**
     * Entering edit mode saves the attacher's scale type and switches to FIT_CENTER. Leaving turns
     * fling back on, marks the view not loaded, drops the edit cache and restores the saved scale
     * type.
     */
    public void setEditMode(boolean enabled) {
        editMode = enabled;
        if (attacher != null && !enabled) {
            attacher.setFlingEnabled(true);
        }
        if (!enabled) {
            loaded = false;
            cacheBitmap = null;
            if (attacher != null)
                attacher.setScaleType(savedScaleType);
        } else {
            if (attacher != null) {
                savedScaleType = attacher.getScaleType();
                attacher.setScaleType(ScaleType.FIT_CENTER);
            }
        }
    }

    /**
     * Without an attacher it retries once after 1000 ms. If there is still no attacher, the value
     * is kept in pendingFlingEnabled and applied when updateAttacher creates one.
     */
    public void setAttacherEnabled(final boolean enabled) {
        if (attacher != null) {
            attacher.setFlingEnabled(enabled);
        } else {
            // if attacher not ready, wait for a moment then try set again
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (attacher != null)
                        attacher.setFlingEnabled(enabled);
                    else
                        pendingFlingEnabled = enabled;
                }
            }, 1000);
        }
    }

    public void setFitWidth(boolean fitWidth) {
        this.fitWidth = fitWidth;
        if (attacher != null) {
            attacher.setInterceptParent(fitWidth);
        }
    }

    /**
     * Does nothing when the state is unchanged. While off, dispatchTouchEvent swallows every
     * touch.
     */
    public void setZoomable(boolean zoomable) {
        if (this.zoomable == zoomable)
            return;

        this.zoomable = zoomable;
        if (attacher != null)
            attacher.setZoomable(zoomable);
    }


    /**
     * cancelled stops both background threads at their next check. Setting tilesInvalid and
     * opening regionCondition wakes a waiting tile thread so that it exits. The GIF decoder and
     * the attacher are released.
     */
    public void release() {
        cancelled = true;
        setImageDrawable(null);
        displayBitmap = null;
        sourceBitmap = null;

        setEditMode(false);
        if (attacher != null) {
            attacher.cleanup();
            attacher = null;
        }
        if (imageLoadTask != null) {
            imageLoadTask.release();
            imageLoadTask = null;
        }

        tilesInvalid = true;
        regionCondition.open();
        if (tiles != null) {
            tiles.clear();
            tiles = null;
            AndroidUtils.forceGc();
        }

    }
}
