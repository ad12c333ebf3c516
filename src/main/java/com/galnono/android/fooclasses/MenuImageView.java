/*
 * An image view for menu icons that paints extras over its image: a corner badge that is either a
 * bitmap or a text, a red dot, a small triangle mark, and a label under the icon when the
 * button-text setting is on and a label is set. onDraw shifts the canvas up by a tenth of the
 * text-area height, then draws the image, badge, dot and mark in that shifted space. It then
 * restores the canvas and draws the label. Paints are created lazily and reused across draws.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MenuImageView extends ImageView implements IconTextFilterListener {
    public MenuImageView(Context context) {
        super(context);
    }

    boolean overlayEnabled = false;

    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }

    private boolean slideStyle;

    Bitmap cornerBitmap;
    ColorFilter cornerColorFilter;
    String cornerText;
    Paint cornerPaint, cornerTextPaint;
    /**
     * onDraw reads only the TOP bit. Any other value places the badge below the centre, and
     * horizontal bits don't move it.
     */
    int cornerGravity = Gravity.BOTTOM | Gravity.RIGHT;
    private int cornerBitmapAlpha = ResourceUtil.getInteger2(R.dimen.alpha_menu_corner);
    private int cornerTextAlpha = ResourceUtil.getInteger2(R.dimen.alpha_menu_corner_text);
    private int cornerIconSize = StoragePaths.iconSize;
    private String drawText;
    private float drawTextSize = ViewDimens.dpToPx(8);
    private float drawTextX = -1000, drawTextY = -1000;
    private TextPaint drawTextPaint;
    private int drawTextColor = ResourceUtil.getColor2(R.color.text_pop_menu);
    int cornerTextColor;
    private int drawTextStrokeWidth = 3;
    int cornerResId = -1;
    /**
     * When positive and smaller than the view height, this value stands in for the view height in
     * the label's shift and placement. It also turns off placing the label under the drawable
     * bounds.
     */
    private int fakeHeightForDrawText = 0;

    public void setFakeHeightForDrawText(int fakeHeightForDrawText) {
        this.fakeHeightForDrawText = fakeHeightForDrawText;
    }

    public void clearCorner() {
        cornerText = null;
        cornerBitmap = null;
        cornerColorFilter = null;
        postInvalidate();
    }

    public void setCornerBitmap(Bitmap bitmap) {
        setCornerBitmapWithFilter(bitmap, null);
    }

    public void setCornerBitmapWithFilter(Bitmap bitmap, ColorFilter filter) {
        // The badge changes only if text was showing or the bitmap differs, so passing the same
        // bitmap again with only a new filter keeps the old filter.
        if (cornerText != null || bitmap != cornerBitmap) {
            cornerBitmap = bitmap;
            cornerColorFilter = filter;
            cornerText = null;
            postInvalidate();
        }
    }

    public void setCornerTextWithColor(String text, int textColor) {
        cornerText = text;
        cornerBitmap = null;
        cornerColorFilter = null;
        this.cornerTextColor = textColor;

        postInvalidate();
    }

    public void setCornerBitmapAlpha(int bitmapAlpha) {
        this.cornerBitmapAlpha = bitmapAlpha;
        // The paint exists only after a first draw, and until then the stored alpha is applied
        // when the paint is created.
        if (this.cornerPaint != null) {
            this.cornerPaint.setAlpha(bitmapAlpha);
        }
    }

    public void setCornerBitmapGravity(int gravity) {
        this.cornerGravity = gravity;
    }

    public void setCornerIconSize(int iconSize) {
        this.cornerIconSize = iconSize;
    }

    public void setCornerTextAlpha(int textAlpha) {
        this.cornerTextAlpha = textAlpha;
        if (this.cornerTextPaint != null) {
            this.cornerTextPaint.setAlpha(textAlpha);
        }
    }

    public void setSlideStyle(boolean slide) {
        slideStyle = slide;
    }

    public MenuImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private boolean hasDrawText() {
        return AppSettings2.getInstance().isShowButtonText() && !TextUtils.isEmpty(drawText);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FVMenuText);
        drawText = array.getString(R.styleable.FVMenuText_menuText);
        if (array.getBoolean(R.styleable.FVMenuText_topActionBar, false)) {
            setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        }
        // menuTextColor overrides the title-bar color set just above and falls back to it when
        // unset. An enabled filter then replaces the label color and tints the image with
        // filter_color, which defaults to the label color read so far.
        drawTextColor = array.getColor(R.styleable.FVMenuText_menuTextColor, drawTextColor);
        boolean enalbeFliter = array.getBoolean(R.styleable.FVMenuText_enable_color_filter, false);
        if (enalbeFliter) {
            int color = array.getColor(R.styleable.FVMenuText_filter_color, drawTextColor);
            setIconAndTextFilterColor(color);
        }
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean drawText = hasDrawText();
        int transDeltaY = 0;
        if (drawText) {
            // Example: a height of 120 with a fake height of 80 shifts everything up by 8, while
            // without a fake height the shift is 12.
            int realDrawTextHeight = fakeHeightForDrawText > 0 && fakeHeightForDrawText < getHeight() ? fakeHeightForDrawText : getHeight();
            transDeltaY = realDrawTextHeight / 10;
            canvas.save();
            canvas.translate(0, (float) -transDeltaY);
        }

        super.onDraw(canvas);

        if (cornerBitmap != null) {
            if (cornerPaint == null) {
                cornerPaint = new Paint();
                cornerPaint.setAlpha(cornerBitmapAlpha);
            }
            // The filter is reapplied on every draw, so a badge set with a null filter clears the
            // previous filter from the reused paint.
            cornerPaint.setColorFilter(cornerColorFilter);

            int bmWidth = cornerIconSize;
            int bmHeight = cornerIconSize;
            // Example with 2px per dp, width 100 and a 24px icon: x = 50 + 28 − 24 = 54, and the
            // clamp keeps the badge inside the right edge.
            int x = getWidth() / 2 + ViewDimens.dpToPx(14) - bmWidth;
            int y;
            if (x > getWidth() - bmWidth)
                x = getWidth() - bmWidth;
            // With height 100 and the same sizes, TOP gives y = 50 − 4 − 24 = 22, and the default
            // gives y = 50 + 4 + (20 − 24) = 50.
            if ((cornerGravity & Gravity.TOP) == Gravity.TOP) {
                y = getHeight() / 2 - ViewDimens.dpToPx(2) - bmHeight;
            } else
                y = getHeight() / 2 + ViewDimens.dpToPx(2) + (ViewDimens.dpToPx(10) - bmHeight);
            canvas.drawBitmap(cornerBitmap, null, new Rect(x, y, x + bmWidth, y + bmHeight), cornerPaint);
        } else if (!TextUtils.isEmpty(cornerText)) {
            if (cornerTextPaint == null) {
                cornerTextPaint = new Paint();
                // The text size comes from StoragePaths.iconSize rather than cornerIconSize, and
                // it is fixed when the paint is first made.
                cornerTextPaint.setTextSize(StoragePaths.iconSize);
                cornerTextPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            }

            cornerTextPaint.setColor(cornerTextColor);
            // setAlpha must follow setColor because setColor also replaces the paint's alpha with
            // the color's own.
            cornerTextPaint.setAlpha(cornerTextAlpha);
            Paint.FontMetricsInt fontMetrics = cornerTextPaint.getFontMetricsInt();
            int x = getWidth() / 2 + ViewDimens.dpToPx(8);
            // Subtracting top and bottom centres the text's extent on (height + iconSize)/2 + 2dp,
            // which is half an icon plus 2dp below the view centre.
            int y = (getHeight() + StoragePaths.iconSize + 2 * ViewDimens.dpToPx(2) - fontMetrics.top - fontMetrics.bottom) / 2;

            canvas.drawText(cornerText, x, y, cornerTextPaint);
        }

        if (overlayEnabled) {
            ImageUtils.drawRedDot(canvas);
        }

        if (markVisible) {
            int w = getWidth();
            int h = getHeight();
            if (markPaint == null) {
                markPaint = new Paint();
            }
            markPaint.setColor(markColor);
            markPaint.setStrokeWidth(1);
            markPaint.setStyle(Paint.Style.FILL);
            markPaint.setColorFilter(null);

            // small filled triangle near the bottom-right corner
            int x = w * 17 / 20;
            int y = h * 17 / 20;
            // For a 100 by 100 view the triangle's corners are (85,85), (85,75) and (75,85), and
            // both legs use a tenth of the width.
            Path path = new Path();
            path.reset();
            path.moveTo(x, y);
            path.lineTo(x, y - w / 10);
            path.lineTo(x - w / 10, y);
            path.close();
            canvas.drawPath(path, markPaint);
        }

        if (drawText) {
            // Restoring here leaves the badge, dot and mark in the shifted space while the label
            // uses unshifted coordinates.
            canvas.restore();
            if (drawTextPaint == null) {
                drawTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                drawTextPaint.setStrokeWidth(drawTextStrokeWidth);
                drawTextPaint.setStyle(Paint.Style.FILL);
                drawTextPaint.setTextSize(drawTextSize);
            }

            // The color is set on every draw, so setIconAndTextFilterColor, which keeps the paint,
            // still changes the label.
            drawTextPaint.setColor(drawTextColor);

            int dw = (int) drawTextPaint.measureText(this.drawText);
            String t = this.drawText;
            int x;
            if ((getWidth() - ViewDimens.dpToPx(8)) > dw) {
                x = (getWidth() - dw) / 2;
            }
            else {
                x = ViewDimens.dpToPx(4);
                t = (String) TextUtils.ellipsize(this.drawText, drawTextPaint, getWidth() - ViewDimens.dpToPx(8), TextUtils.TruncateAt.END);
            }

            int realDrawTextHeight = fakeHeightForDrawText > 0 && fakeHeightForDrawText < getHeight() ? fakeHeightForDrawText : getHeight();


            // Example: a height of 120 with a fake height of 80 gives textCenter 100 and y 90.
            int textCenter = getHeight() - (getHeight() - realDrawTextHeight) / 2;
            int y = textCenter - (realDrawTextHeight / 8);
            int imageDrawableHeight = getDrawable() != null ? getDrawable().getBounds().height() : 0;
            // Without a fake height, the baseline goes where the bottom of a vertically centred
            // drawable would be, plus the shift: a height of 120 and a drawable height of 48 give
            // (120 + 48)/2 + 12 = 96.
            if (fakeHeightForDrawText == 0 && imageDrawableHeight > 0)
                y = (getHeight() + imageDrawableHeight) / 2 + transDeltaY;
            if (drawTextX != -1000)
                x = (int) drawTextX;
            if (drawTextY != -1000)
                y = (int) drawTextY;

            canvas.drawText(t, x, y, drawTextPaint);
        }
    }

    public void setDrawText(String text) {
        if (TextUtils.equals(drawText, text))
            return;

        drawText = text;
        drawableStateChanged();
        // Unlike the other label setters, this one requests a redraw itself.
        invalidate();
    }

    public String getDrawText() {
        return drawText;
    }

    public void setDrawTextColor(int color) {
        drawTextColor = color;
        drawTextPaint = null;
        drawableStateChanged();
    }

    public void setDrawTextSize(float size) {
        drawTextSize = size;
        drawTextPaint = null;
        drawableStateChanged();
    }

    public void setDrawTextStrokeWidth(int width) {
        drawTextStrokeWidth = width;
        drawTextPaint = null;
        drawableStateChanged();
    }

    public int getMyImageResourceId() {
        return cornerResId;
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        // Only this method records an id, so getMyImageResourceId returns -1 until it runs and
        // keeps the last id after images set any other way.
        cornerResId = resId;
    }

    @Override
    public void setIconAndTextFilterColor(int filterColor) {
        drawTextColor = filterColor;
        // ImageView.setColorFilter with a color int tints the image using SRC_ATOP.
        setColorFilter(filterColor);
    }

    boolean markVisible = false;
    int markColor = 0;
    Paint markPaint;

    public void setMark(boolean visible, int color) {
        markVisible = visible;
        markColor = color;
        invalidate();
    }
}
