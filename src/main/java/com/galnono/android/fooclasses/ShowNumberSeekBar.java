/*
 * Seek bar whose thumb is a bitmap that is redrawn on each setShownString call as an outer ring, a
 * filled inner circle and centered text. The thumb size, text size and background color come from
 * XML in the two-argument constructor or from configure. The thumb bitmap is created on the first
 * setShownString and keeps that size afterward. setEnabled swaps the text color and alpha and then
 * repaints the current string.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.galnono.android.FooApp;

import app.theme.ThemeManager2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ShowNumberSeekBar extends SeekBar {
    Bitmap thumbBitmap = null;
    /**
     * A single Canvas, pointed at thumbBitmap on every repaint.
     */
    Canvas canvas = new Canvas();
    int thumbWidth;
    int thumbHeight;
    int thumbTextSize;
    int thumbBgColor = ResourceUtil.getColor2(R.color.seekbar_thumb_bg);
    int thumbTextBgColor = ResourceUtil.getColor2(R.color.seekbar_text_thumb_bg);
    Paint paint = new Paint();
    Rect textBounds = new Rect();
    int textColor = ResourceUtil.getColor2(R.color.seekbar_text_color);
    String shownString = null;

    public ShowNumberSeekBar(Context context) {
        super(context);
    }

    /**
     * The background color attribute is also read as a resource id. When it refers to a resource,
     * the themed color for that id replaces the raw value.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShowNumberSeekBarThumbStyle);
        // getDimension returns fractional pixels, which the cast truncates. The defaults are a
        // 32x40dp thumb with 14dp text.
        thumbWidth = (int) a.getDimension(R.styleable.ShowNumberSeekBarThumbStyle_thumbWidth, ViewDimens.dpToPx(32));
        thumbHeight = (int) a.getDimension(R.styleable.ShowNumberSeekBarThumbStyle_thumbHeight, ViewDimens.dpToPx(40));
        thumbTextSize = (int) a.getDimension(R.styleable.ShowNumberSeekBarThumbStyle_thumbTextSize, ViewDimens.dpToPx(14));
        thumbTextBgColor = a.getColor(R.styleable.ShowNumberSeekBarThumbStyle_thumbBkColor, thumbTextBgColor);
        int bgcolorId = a.getResourceId(R.styleable.ShowNumberSeekBarThumbStyle_thumbBkColor, 0);
        if (bgcolorId != 0)
            thumbTextBgColor = ThemeManager2.getInstance().getThemedColor(bgcolorId);
        a.recycle();
    }

    /**
     * The layout params are changed only when they are FrameLayout params, and no new layout is
     * requested here. The new thumb sizes take effect only if thumbBitmap has not been created
     * yet, because it is never reallocated.
     */
    public void configure(int layoutWidth, int layoutHeight, int sidePadding, int thumbWidth, int thumbHeight, int textSize, int textBgColoor) {
        setProgressDrawable(ResourceUtil.getDrawable(R.drawable.seekbar_bg));
        setProgress(0);
        this.thumbHeight = thumbHeight;
        this.thumbWidth = thumbWidth;
        this.thumbTextSize = textSize;
        thumbTextBgColor = textBgColoor;
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.gravity = Gravity.CENTER;
            lp.rightMargin = sidePadding;
            lp.leftMargin = sidePadding;
            lp.width = layoutWidth;
            lp.height = layoutHeight;
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // The text color is chosen before the repaint below so the thumb picks it up.
        if (enable) {
            textColor = ResourceUtil.getColor2(R.color.seekbar_text_color);
        } else {
            textColor = ResourceUtil.getColor2(R.color.seekbar_text_color_disable);
        }
        // The repaint happens only if a string was shown before, because the thumb bitmap does not
        // exist until then.
        if (shownString != null)
            setShownString(shownString);

        if (enable) {
            setAlpha(1f);
        } else {
            setAlpha(0.5f);
        }
        super.setEnabled(enable);
    }

    /**
     * For example, 42 is shown as "42".
     */
    public void setShownNumber(int number) {
        setShownString(number + "");
    }

    public void setShownString(String text) {
        shownString = text;
        // The bitmap size and text size are fixed by the first call. ARGB_4444 keeps the thumb
        // small at the cost of reduced color depth.
        if (thumbBitmap == null) {
            thumbBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_4444);
            paint.setTextSize(thumbTextSize);
            thumbBgColor = ResourceUtil.getColor2(R.color.seekbar_thumb_bg);
            paint.setAntiAlias(true);
        }

        canvas.setBitmap(thumbBitmap);
        // Clears the bitmap to transparent so the previous number and circles do not show through.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(thumbBgColor);
        paint.setStrokeWidth(2);
        // The 2-pixel ring is inset by 1 so its stroke stays inside the bitmap. The fill circle is
        // 1dp plus 1px smaller; for example, with width 64 and 1dp = 2, the ring covers radii 30
        // to 32 and the fill ends at 29, leaving a 1px gap.
        canvas.drawCircle(thumbWidth / 2, thumbHeight / 2, thumbWidth / 2 - 1, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(thumbTextBgColor);
        paint.setStrokeWidth(1);
        canvas.drawCircle(thumbWidth / 2, thumbHeight / 2, thumbWidth / 2 - ViewDimens.dpToPx(1) - 1, paint);

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Placing the baseline at half of the height plus the text height centers the text. For
        // example, 80 and 20 give 50.
        canvas.drawText(text, thumbWidth / 2, (thumbHeight + textBounds.height()) / 2, paint);
        setThumb(new BitmapDrawable(FooApp.context.getResources(), thumbBitmap));
        // An offset of half the thumb width lets the thumb extend that far past each end of the
        // track.
        setThumbOffset(thumbWidth / 2);

    }

    public ShowNumberSeekBar(Context context, AttributeSet attrs) {
        // Only this constructor reads XML attributes. The one-argument constructor leaves the
        // thumb sizes at 0 until configure sets them.
        super(context, attrs);
        readAttributes(context, attrs);
    }
}
