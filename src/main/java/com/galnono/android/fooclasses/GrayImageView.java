package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util2.AndroidUtils;

/**
 * Draws the top grayRate fraction of its image desaturated and leaves the rows below in their
 * original colors.
 */
public class GrayImageView extends ImageView {

    /**
     * Once positive, it cannot go back to zero or below, because setGrayRate ignores non-positive
     * values.
     */
    private float grayRate = -1; //<=0 not use gray filter
    private Paint grayPaint = null;
    private Bitmap grayBitmap = null;
    private Bitmap originalBitmap = null;

    public GrayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Built on first use and reused. Saturation 0 maps every color to gray.
     */
    private Paint getGrayPaint() {
        if (grayPaint == null) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            grayPaint = new Paint();
            grayPaint.setColorFilter(f);
        }
        return grayPaint;
    }

    /**
     * Returns a new bitmap of the same size with rows [0, h) gray and rows [h, height) copied as
     * is. For height 200 and rate 0.25, h is 50, so rows 0 to 49 are gray. A null input is
     * returned unchanged. The copy uses ARGB_4444.
     */
    public Bitmap createGrayBitmap(Bitmap bm, float grayRate) {
        if (bm != null) {
            int height = bm.getHeight();
            int width = bm.getWidth();

            Bitmap.Config config = Bitmap.Config.ARGB_4444;
            Bitmap bmpGrayScale = Bitmap.createBitmap(width, height, config);
            int h = (int)(height * grayRate);

            // Lower part keeps its colors, upper part up to h is drawn in gray
            Canvas c = new Canvas(bmpGrayScale);
            c.drawBitmap(bm,
                    new Rect(0, h, width, height),
                    new Rect(0, h, width, height), null);

            c.drawBitmap(bm,
                    new Rect(0, 0, width, h),
                    new Rect(0, 0, width, h),
                    getGrayPaint());

            return bmpGrayScale;
        }
        return bm;
    }

    @Override
    public void onDraw(Canvas canvas) {

        try {
            if (grayRate <= 0) {
                super.onDraw(canvas);
                return;
            }
            Bitmap bm = AndroidUtils.drawableToBitmap(getDrawable());
            // While the cached gray copy is still the drawable, the default drawing shows it. A
            // newly set image is grayed afresh below.
            if (grayBitmap != null && bm == grayBitmap) {
                super.onDraw(canvas);
                return;
            }

            int height = bm.getHeight();
            int width = bm.getWidth();

            // When the view and bitmap sizes match, it draws the split straight onto the canvas
            // every frame. Otherwise the gray copy becomes the drawable, and later frames take the
            // branch above.
            if (getWidth() == width && getHeight() == height) {
                int h = (int)(height * grayRate);
                canvas.drawBitmap(bm,
                        new Rect(0, h, width, height),
                        new Rect(0, h, width, height), null);

                canvas.drawBitmap(bm,
                        new Rect(0, 0, width, h),
                        new Rect(0, 0, width, h),
                        getGrayPaint());

            } else {
                originalBitmap = bm;
                grayBitmap = createGrayBitmap(bm, grayRate);
                setImageBitmap(grayBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Values of zero or less are ignored and values above 1 are clamped to 1. A changed rate drops
     * the cached gray bitmap, putting the original back while the gray copy is still shown, so the
     * next draw rebuilds it from the original.
     */
    public void setGrayRate(float gLevel) {
        if (gLevel <= 0)
            return;

        if (gLevel > 1)
            gLevel = 1;

        if (gLevel != grayRate) {
            if (grayBitmap != null) {
                if (AndroidUtils.drawableToBitmap(getDrawable()) == grayBitmap)
                    setImageBitmap(originalBitmap);
                grayBitmap = null;
            }

            grayRate = gLevel;
        }
    }


}
