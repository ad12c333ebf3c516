/*
 * Draws a short text label under the children of a relative layout when the app's button-text
 * setting is on and a label is set. While the label shows, the children are drawn shifted up by a
 * tenth of the height. The label is drawn after the canvas is restored, either centred or
 * ellipsized to fit. The label paint is built lazily and dropped by each style setter, so it is
 * rebuilt with the new values on the next draw.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galnono.android.AppSettings2;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MenuFrameLayout extends RelativeLayout implements IconTextFilterListener {
    private String drawText;
    private float textSize = ViewDimens.dpToPx(8);
    /**
     * -1000 marks a coordinate as unset, and dispatchDraw then uses its computed position.
     */
    private float textX = -1000, textY = -1000;
    private TextPaint textPaint;
    private int textColor = ResourceUtil.getColor2(R.color.text_pop_menu);
    private int strokeWidth = 3;

    public MenuFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private boolean hasDrawText() {
        // Checked on every draw, so turning the setting off removes both the label and the shift
        // on the next redraw.
        return AppSettings2.getInstance().isShowButtonText() && !TextUtils.isEmpty(drawText);
    }

    /**
     * textColor ends up as menuTextColor, or, when that is unset, the title-bar color of the
     * top-bar flag or the pop-menu default. An enabled filter color then overrides it.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FVMenuText);
        drawText = array.getString(R.styleable.FVMenuText_menuText);
        if (array.getBoolean(R.styleable.FVMenuText_topActionBar, false)) {
            setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        }
        textColor = array.getColor(R.styleable.FVMenuText_menuTextColor, textColor);
        boolean enalbeFliter = array.getBoolean(R.styleable.FVMenuText_enable_color_filter, false);
        if (enalbeFliter) {
            int color = array.getColor(R.styleable.FVMenuText_filter_color, textColor);
            setIconAndTextFilterColor(color);
        }
        array.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean drawText = hasDrawText();
        if (drawText) {
            canvas.save();
            // The shift uses integer division, so a height of 85 moves the children up by 8
            // pixels.
            canvas.translate(0, (float) -(getHeight() / 10));
        }

        super.dispatchDraw(canvas);

        if (drawText) {
            // Restoring first puts the label in unshifted coordinates, below the raised children.
            canvas.restore();

            if (textPaint == null) {
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(textColor);
                textPaint.setStrokeWidth(strokeWidth);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(textSize);
            }

            // this.drawText is the label, while the local boolean of the same name only records
            // whether to draw it.
            int dw = (int) textPaint.measureText(this.drawText);
            String t = this.drawText;
            int x;
            // Example with 8dp as 16px on a 100px width: a 70px label is centred at x 15, while a
            // 90px label is cut with an ellipsis to 84px and starts at 4dp.
            if ((getWidth() - ViewDimens.dpToPx(8)) > dw) {
                x = (getWidth() - dw) / 2;
            }
            else {
                x = ViewDimens.dpToPx(4);
                t = (String) TextUtils.ellipsize(this.drawText, textPaint, getWidth() - ViewDimens.dpToPx(8), TextUtils.TruncateAt.END);
            }

            if (textX != -1000)
                x = (int) textX;
            // The default baseline sits an eighth of the height above the bottom, which is 70 for
            // a height of 80.
            int y;
            if (textY != -1000)
                y = (int) textY;
            else
                y = getHeight() - (getHeight() / 8);

            canvas.drawText(t, x, y, textPaint);
        }
    }

    public void setDrawText(String text) {
        if (TextUtils.equals(drawText, text))
            return;

        drawText = text;
        drawableStateChanged();
    }

    public void setDrawTextColor(int color) {
        textColor = color;
        textPaint = null;
        drawableStateChanged();
    }

    public void setDrawTextSize(float size) {
        textSize = size;
        textPaint = null;
        drawableStateChanged();
    }

    public void setDrawTextStrokeWidth(int width) {
        strokeWidth = width;
        textPaint = null;
        drawableStateChanged();
    }

    @Override
    public void setIconAndTextFilterColor(int filterColor) {
        // The new color reaches the screen through the rebuilt paint on the next draw.
        textColor = filterColor;
        textPaint = null;
    }

}
