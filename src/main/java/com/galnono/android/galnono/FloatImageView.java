/*
 * Draws a floating icon that can sit partly off the screen's left or right edge, showing only the
 * on-screen slice of either a square icon or a user doodle scaled to the same size. The
 * FloatIconState comes from the view tag on first use, and the FloatIconView's layout x decides
 * which slice is drawn. onDraw builds the scaled icon lazily and rebuilds it, together with the
 * doodle, whenever the state's width changes. When the icon should not be shown, or it sits fully
 * on screen, drawing falls back to plain ImageView drawing.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.galnono.android.galnono.fvprocess.FloatIconView;
import com.galnono.android.galnono.fvprocess.GalnoNoService.FloatIconState;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.PathUtils2;
import app.util2.ResourceUtil;

public class FloatImageView extends ImageView {
    /**
     * Icon resource scaled to a square of doodleSize; stays null until the first draw that takes
     * the custom branch.
     */
    Bitmap iconBitmap = null;
    Bitmap doodleBitmap = null;
    /**
     * Width the cached bitmaps were scaled to; a mismatch with viewInfo.width makes onDraw rebuild
     * them.
     */
    int doodleSize = 0;
    /**
     * Unscaled doodle, kept so it can be rescaled after a size change; when present, its scaled
     * copy doodleBitmap is drawn instead of iconBitmap.
     */
    Bitmap doodle = null;
    Paint paint = new Paint();
    FloatIconState viewInfo = null;
    FloatIconView floatView;

    /**
     * True only when the state is known, marked hidden, the platform is KitKat or newer and
     * anchorMode is below 100; otherwise onDraw takes the plain ImageView path.
     */
    public boolean canShowIcon() {
        return viewInfo != null && viewInfo.isHidden && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT && viewInfo.anchorMode < 100;
    }

    /**
     * Set when the last draw was an edge slice, so invalidateIfNeeded still redraws once after the
     * view moves back fully on screen and the full image must return.
     */
    private boolean clipped = false;

    public void invalidateIfNeeded() {
        if (floatView != null && viewInfo != null) {
            int x = floatView.getLayoutParams().x;
            // Redraws only near an edge: when x is at or left of 0, when x is beyond screenWidth
            // minus width, or when a previous clipped draw must be undone; moves that stay fully
            // on screen skip the redraw.
            if (clipped || x <= 0 || x > viewInfo.screenWidth - viewInfo.width) {
                postInvalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The state is read lazily from the tag because it may be attached after construction.
        if (viewInfo == null)
            viewInfo = (FloatIconState) getTag();

        // This branch needs setFloatView to have been called, since it reads the float view's
        // layout x.
        if (canShowIcon()) {
            int width = getWidth();
            int x = floatView.getLayoutParams().x;
            int size = viewInfo.width;
            int maxWidth = viewInfo.screenWidth;
            // Rebuilds when nothing is cached or the size changed; the doodle is rescaled from its
            // kept original through setDoodle so that both bitmaps match the new size.
            if (iconBitmap == null || size != doodleSize) {
                iconBitmap = null;
                doodleSize = size;
                Bitmap b = ResourceUtil.getBitmap(R.drawable.foo_icon);
                float scaleWidth = ((float) size) / b.getWidth();
                float scaleHeight = ((float) size) / b.getHeight();
                Matrix m = new Matrix();
                m.postScale(scaleWidth, scaleHeight);
                iconBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

                paint = new Paint();
                doodleBitmap = null;
                if (doodle != null)
                    setDoodle(doodle);
            }
            Bitmap b = doodleBitmap != null ? doodleBitmap : iconBitmap;
            try {
                // Off the left edge: with size 100 and x of -30, source (30,0,100,100) lands on
                // destination (0,0,70,100), so the right 70 pixels show at the view's left.
                if (x <= 0) {
                    clipped = true;
                    canvas.drawBitmap(b, new Rect(Math.abs(x), 0, size, size), new Rect(0, 0, x + size, size), paint);
                    return;
                } else if (x > maxWidth - size) {
                    clipped = true;
                    Rect sRect = new Rect(0, 0, width == viewInfo.width ? size : viewInfo.screenWidth - x, size);
                    Rect dRect = new Rect(0, 0, width == viewInfo.width ? size : viewInfo.screenWidth - x, size);
                    canvas.drawBitmap(b, sRect, dRect, paint);
                    return;
                }
            } catch (Exception e) {
            }
        }

        // Reached in the non-edge case, when the icon is not shown, or after a failed slice draw,
        // so the clipped flag is cleared.
        clipped = false;
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
        }
    }

    public FloatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @Deprecated
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
    }

    /**
     * Scales the doodle to a square of viewInfo.width and keeps the original so onDraw can rescale
     * it. Null drops both the scaled copy and the original.
     */
    public void setDoodle(Bitmap b) {
        if (b != null) {
            // Falls back to the tag, as onDraw does, because the doodle may be set before the
            // first draw.
            if (viewInfo == null)
                viewInfo = (FloatIconState) getTag();
            float scaleWidth = ((float)viewInfo.width) / b.getWidth();
            float scaleHeight = ((float)viewInfo.width) / b.getHeight();
            Matrix m = new Matrix();
            m.postScale(scaleWidth, scaleHeight);
            doodle = b;
            doodleBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            // Records the size the doodle was scaled to, so onDraw's size check treats the cache
            // as current.
            doodleSize = viewInfo.width;
        } else {
            doodle = null;
            doodleBitmap = null;
        }
    }

    /**
     * Supplies the window whose layout x drives edge clipping; it must be set before a shown icon
     * is drawn.
     */
    public void setFloatView(FloatIconView floatIconView) {
        floatView = floatIconView;
    }


}
