/*
 * Draws an icon bitmap centered in the view, over an optional filled circle that slides sideways
 * with a progress value, as a check indicator. The three paints are created on first use and then
 * reused; the two bitmap paints tint the bitmap with a color resource only when that color's alpha
 * byte is non-zero. setCheckedProgress stores checked and progress and, only at progress 0,
 * updates the selected flag that picks the tint; onDraw reads these fields together with iconSize.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.widget.ImageView;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

public class CheckIndicatorView extends ImageView {
    private Paint paint;
    private Paint filterPaint;
    private Paint selectedFilterPaint;
    Bitmap drawBitmap;

    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(ResourceUtil.getColor2(R.color.icon_indicator_bg));
        }
        return paint;
    }

    private Paint getPaint2() {
        if (filterPaint == null) {
            filterPaint = new Paint();
            filterPaint.setFilterBitmap(true);
            int color = ResourceUtil.getColor2(R.color.filter_icon_indicator);
            // A color with alpha 0 leaves the paint without a filter, so the bitmap keeps its own
            // colors; SRC_IN keeps the bitmap's alpha and replaces its color.
            if ((0xFF000000 & color) != 0) {
                filterPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
        return filterPaint;
    }

    private Paint getPaintSelected() {
        if (selectedFilterPaint == null) {
            selectedFilterPaint = new Paint();
            selectedFilterPaint.setFilterBitmap(true);
            int color = ResourceUtil.getColor2(R.color.filter_icon_indicator_selected);
            if ((0xFF000000 & color) != 0) {
                selectedFilterPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
        return selectedFilterPaint;
    }

    private Rect bitmapRect = new Rect();
    private boolean selected = false;
    private float progress = 0f;
    private boolean checked = false;

    public void setCheckedProgress(boolean checked, float progress) {
        // Skips the redraw when both values are unchanged.
        if (this.checked == checked && this.progress == progress) {
            return;
        }
        this.checked = checked;
        // selected follows checked only at progress 0, so while progress is non-zero the previous
        // tint stays until progress returns to 0.
        if (progress == 0)
            selected = checked;
        this.progress = progress;
        invalidate();
    }

    public CheckIndicatorView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        // iconSize holds the full side length and is halved here; with no size set the half-size
        // is two thirds of the smaller half-dimension, e.g. a 90x60 view gives centerX 45, centerY
        // 30 and half-size 2*30/3 = 20, so the bitmap fills (25,10)-(65,50).
        int iconSize = this.iconSize > 0 ? this.iconSize / 2 : 2 * Math.min(centerX, centerY) / 3;

        bitmapRect.set(centerX - iconSize, centerY - iconSize, centerX + iconSize, centerY + iconSize);
        if (checked || selected) {
            // The radius is always half the width, and the center moves right by progress times
            // width: on a 90-wide view, progress 0.5 moves the center from x 45 to x 90.
            canvas.drawCircle(centerX + progress * width, centerY, centerX, getPaint());
        }
        if (selected) {
            if (drawBitmap != null)
                canvas.drawBitmap(drawBitmap, null, bitmapRect, getPaintSelected());
        } else {
            if (drawBitmap != null)
                canvas.drawBitmap(drawBitmap, null, bitmapRect, getPaint2());
        }
    }

    public void setDrawBitmap(Bitmap bitmap) {
        this.drawBitmap = bitmap;
        // Before layout the width is 0, so the redraw is left to the first draw after layout.
        if (getWidth() > 0) {
            invalidate();
        }
    }


    private int iconSize;

    /**
     * Does not invalidate; the new size is used on the next draw.
     */
    public void setIconSize(int len) {
        this.iconSize = len;
    }
}
