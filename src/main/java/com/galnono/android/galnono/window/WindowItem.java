/*
 * Wraps one ContentContainerUI as a row of the window list and keeps a cropped thumbnail bitmap of
 * it. getWindowThumbnail picks the source image: a render of the container, or the floating
 * window's cached image when that window is full screen. updateThumbnail crops that image below
 * the title bar to the row's aspect ratio. saveThumbnail and restoreThumbnail move the bitmap
 * through a JPEG in the temp directory named by plugin id and path hash, and restoring deletes the
 * file. bindToHolder shows the bitmap and remembers the ImageView, so releaseThumbnail can later
 * clear both.
 */
package com.galnono.android.galnono.window;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.ContentContainerUI;
import com.galnono.android.galnono.ui.FooFloatWndUI;

import java.io.File;

import app.model.FloatWindowManager;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;

public class WindowItem {
    public ContentContainerUI container;
    public Activity activity;
    public Bitmap thumbnail;

    public WindowItem(ContentContainerUI container) {
        this.container = container;
    }

    /**
     * Set by computeSizes: the smaller screen side, the row's image width (that side minus 88 dp)
     * and a fixed 100 dp height. Their ratio sets the crop in updateThumbnail.
     */
    private float screenMinSize;
    private float thumbWidth;
    private float thumbHeight;
    private ImageView thumbView;

    /**
     * Recomputed at the start of getWindowThumbnail, bindToHolder and updateThumbnail, so each
     * call uses the screen size reported at that moment. For example, on a 1080 x 1920 screen at 3
     * px per dp: min 1080, width 1080 - 264 = 816, height 300.
     */
    private void computeSizes() {
        Point point = FooApp.WebWidgetHelper.getScreenSize(false);
        screenMinSize = Math.min(point.x, point.y);
        thumbWidth = screenMinSize - ViewDimens.dpToPx(88);
        thumbHeight = ViewDimens.dpToPx(100);
    }

    /**
     * A bitmap just loaded by restoreThumbnail survives one call, because thumbRestored blocks the
     * release. The flag is then cleared, so a second call does drop it. Exceptions are printed,
     * not thrown.
     */
    public void releaseThumbnail() {
        try {
            if (thumbnail != null && !thumbRestored) {
                thumbnail = null;
                if (thumbView != null) {
                    thumbView.setImageBitmap(null);
                }
            }
            thumbRestored = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns an empty string, not null, when the container has no current plugin.
     */
    public String getPluginName() {
        if (container.getCurrPlugin() != null) {
            return container.getCurrPlugin().getItemInfo().label;
        }
        return "";
    }

    /**
     * Returns null when no floating window owns the container. A pinned window and any window that
     * is not full screen are rendered from the container view. Only a full-screen, unpinned window
     * supplies its cached thumbnail.
     */
    public Bitmap getWindowThumbnail() {
        computeSizes();
        FooFloatWndUI float_wnd = (FooFloatWndUI) FloatWindowManager.getWindowOf(container);
        if (float_wnd == null) {
            return null;
        }
        if (float_wnd.isPinned()) {
            return ImageUtils.createViewBitmap(container);
        }

        if (float_wnd.isFullScreen()) {
            return float_wnd.getCachedThumbnail();
        } else {
            return ImageUtils.createViewBitmap(container);
        }
    }

    /**
     * Used by bindToHolder to decide the row highlight.
     */
    public boolean isFloating() {
        return container.isCurrent();
    }

    /**
     * Two items are equal when they wrap the same container object, so a new WindowItem built for
     * a container matches the one already in a list.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof WindowItem)) {
            return false;
        }
        WindowItem other = (WindowItem) obj;
        return container == other.container;
    }


    /**
     * True only when a floating window exists for the container and it is pinned.
     */
    public boolean isWindowFloating() {
        FooFloatWndUI float_wnd = (FooFloatWndUI) FloatWindowManager.getWindowOf(container);
        if (float_wnd != null) {
            return float_wnd.isPinned();
        }
        return false;
    }

    /**
     * Set only by a successful restoreThumbnail and cleared by the next releaseThumbnail.
     */
    boolean thumbRestored = false;

    /**
     * Falls back to updateThumbnail when the plugin id is empty, the file is absent or anything
     * throws (such as a container with no current plugin). The file is deleted after decoding, so
     * each saved image is restored at most once.
     */
    public void restoreThumbnail() {
        boolean restored = false;
        try {
            String id = container.getCurrPlugin().getItemInfo().id;
            if (AndroidUtils.isEmpty(id)) {
                updateThumbnail();
                return;
            }

            // the saved thumbnail is keyed by plugin id and the hash of the current path
            String path = container.getCurrPlugin().getCurrentPath();
            // Built the same way as in saveThumbnail so both find the same file. A null path gives
            // a name of id + "___" with no extension.
            String thumnailPath = StoragePaths.tmpDir + "/" + id + "___" + (path == null ? "" : path.hashCode() + ".jpg");
            File file = new File(thumnailPath);
            if (file.exists()) {
                thumbnail = BitmapFactory.decodeFile(thumnailPath);
                LogUtil.logError("EEE", "restore thumbnail for:" + id + ", path:" + thumnailPath);
                file.delete();
                restored = true;
                thumbRestored = true;
            } else {
                updateThumbnail();
            }
        } catch (Exception e) {
            updateThumbnail();
        } finally {
            if (!restored) {
                LogUtil.logError("EEE", "!!!! thumnail not restored");
            }
        }
    }

    /**
     * Does nothing for an empty plugin id. If no bitmap is held yet, it first builds one with
     * updateThumbnail, then writes it as JPEG at quality 90 after creating the temp directory.
     * Exceptions are swallowed, and the finally block logs any case where nothing was written.
     */
    public void saveThumbnail() {
        String id = null;
        boolean saved = false;
        try {
            id = container.getCurrPlugin().getItemInfo().id;
            if (AndroidUtils.isEmpty(id)) {
                return;
            }

            String path = container.getCurrPlugin().getCurrentPath();
            String thumnailPath = id + "___" + (path == null ? "" : path.hashCode() + ".jpg");
            if (thumbnail == null) {
                updateThumbnail();
            }

            if (thumbnail != null) {
                new File(StoragePaths.tmpDir).mkdirs();
                ImageUtils.saveBitmap(thumbnail, StoragePaths.tmpDir + "/" + thumnailPath, Bitmap.CompressFormat.JPEG, 90);
                LogUtil.logError("EEE", "!!!!! save thumbnail for:" + id + ", path:" + thumnailPath);
                saved = true;
            }

        } catch (Exception e) {
        } finally {
            if (!saved) {
                LogUtil.logError("EEE", "!!!! thumnail not saved for:" + id + ", bitmap null?:" + (thumbnail == null));
            }
        }
    }

    /**
     * The row width becomes the smaller screen side. The image is set, or cleared when no
     * thumbnail exists so a recycled holder doesn't keep another window's picture. The fade from 0
     * to 1 over 300 ms runs only when asked and the holder is not selected. applyAnimationDuration
     * then adjusts the duration.
     */
    public void bindToHolder(WindowListAdapter.ViewHolder holder, boolean withAnimation) {
        computeSizes();
        ViewGroup.LayoutParams p = holder.contentView.getLayoutParams();
        // Compares the int width with the float size and rewrites the layout params only when they
        // differ, avoiding a needless layout pass.
        if (p.width != screenMinSize) {
            p.width = (int) (screenMinSize);
            holder.contentView.setLayoutParams(p);
        }

        if (thumbnail != null) {
            holder.windowImage.setImageBitmap(thumbnail);
        } else {
            holder.windowImage.setImageBitmap(null);
        }

        if (withAnimation && !holder.selected) {
            holder.imageLayout.clearAnimation();
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(300);
            AndroidUtils.applyAnimationDuration(animation);
            holder.imageLayout.startAnimation(animation);
        }
        // Kept so releaseThumbnail can clear the image. It refers to the holder most recently
        // bound to this item.
        thumbView = holder.windowImage;

        if (animateOnBind)
            holder.setHighlighted(isFloating());
    }

    /**
     * Defaults to true. When false, bindToHolder leaves the holder's highlight state untouched.
     * The setter returns this for chaining.
     */
    private boolean animateOnBind = true;

    public WindowItem setAnimateOnBind(boolean animate) {
        animateOnBind = animate;
        return this;
    }

    /**
     * offset[1] is the title bar's vertical offset. The crop starts 64 dp below it and spans the
     * full source width. When the source is null, the crop is empty or anything throws (the
     * Throwable is logged), the previous thumbnail is kept.
     */
    public void updateThumbnail() {
        try {
            int[] offset = container.getTitleBarOffset();
            int offsetY = offset[1];

            computeSizes();
            Bitmap src = getWindowThumbnail();
            if (src != null) {
                // crop below the title bar, keeping the thumbnail's aspect ratio
                float cropHeight = Math.min(src.getWidth() * (thumbHeight / thumbWidth), src.getHeight() - (offsetY + ViewDimens.dpToPx(64)));
                // A window shorter than the crop start gives cropHeight <= 0 and is skipped. createBitmap
                // would reject a zero or negative height.
                if (src.getWidth() > 0 && !(cropHeight <= 0)) {
                    LogUtil.logError("EEE", "!!!!! update thumnai..");
                    // For example, with src 1080 x 1920, offsetY 0 and 64 dp = 192 px, cropHeight =
                    // min(1080 * 300 / 816 ≈ 397, 1728) = 397.
                    thumbnail = Bitmap.createBitmap(src, 0, offsetY + ViewDimens.dpToPx(64), src.getWidth(), (int) cropHeight, null, false);
                }
            }
        } catch (Throwable e) {
            LogUtil.logErrorForceThrowable("WindowData", "updateThumbnail -> " + e.getMessage(), e);
        }

    }
}
