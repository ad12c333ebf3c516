/*
 * A relative layout that shows a menu label. When button text is on and a label is set, the
 * children are drawn raised by a tenth of the height, and the label is drawn beneath them after
 * the canvas is restored. Filter colors are ignored, and the label paint is rebuilt only after a
 * style setter drops it.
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

public class MenuRelativeLayout extends RelativeLayout implements IconTextFilterListener {
    private String drawText;
    private float textSize = ViewDimens.dpToPx(8);
    /**
     * -1000 means unset, in which case dispatchDraw keeps its computed x and y.
     */
    private float textX = -1000, textY = -1000;
    private TextPaint textPaint;
    private int textColor = ResourceUtil.getColor2(R.color.text_pop_menu);
    private int strokeWidth = 3;

    public MenuRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private boolean hasDrawText() {
        // Read on every draw, so a change to the global setting shows on the next redraw.
        return AppSettings2.getInstance().isShowButtonText() && !TextUtils.isEmpty(drawText);
    }

    /**
     * textColor is menuTextColor when set, else the title-bar color of the top-bar flag, else the
     * pop-menu default.
     * setIconAndTextFilterColor does nothing here, so the filter attribute leaves textColor as
     * read.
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
        int transDeltaY = 0;
        if (drawText) {
            canvas.save();
            // The shift is kept in transDeltaY because the baseline adds it back after the
            // restore.
            transDeltaY = getHeight() / 10;
            canvas.translate(0, (float) -transDeltaY);
        }

        super.dispatchDraw(canvas);

        if (drawText) {
            canvas.restore();

            if (textPaint == null) {
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                // The color is applied only when the paint is built, so a color change needs
                // setDrawTextColor, which drops the paint.
                textPaint.setColor(textColor);
                textPaint.setStrokeWidth(strokeWidth);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(textSize);
            }

            // this.drawText is the label, while the local boolean drawText only says whether to
            // draw it.
            final int dw = (int) textPaint.measureText(this.drawText);
            String t = this.drawText;
            int x;
            // Labels narrower than the width less 8dp are centred, while wider ones start at 4dp
            // and are ellipsized to that width.
            if ((getWidth() - ViewDimens.dpToPx(8)) > dw) {
                x = (getWidth() - dw) / 2;
            }
            else {
                x = ViewDimens.dpToPx(4);
                t = (String) TextUtils.ellipsize(this.drawText, textPaint, getWidth() - ViewDimens.dpToPx(8), TextUtils.TruncateAt.END);
            }

            // The baseline sits half of 24dp below the centre plus the shift: with 2px per dp and
            // a height of 100, (100 + 48)/2 + 10 = 84.
            int y = (getHeight() + ViewDimens.dpToPx(24)) / 2 + transDeltaY;

            if (textX != -1000)
                x = (int) textX;
            if (textY != -1000)
                y = (int) textY;

            canvas.drawText(t, x, y, textPaint);
        }
    }

    public void setDrawText(String text) {
        // Setting the same text again, including null after null, returns early without any
        // refresh.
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
        // no-op for this layout
    }
}
