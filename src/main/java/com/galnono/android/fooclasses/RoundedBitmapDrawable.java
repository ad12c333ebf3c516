package com.galnono.android.fooclasses;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
    /**
     * Clients who depend on this class directly can access these variables
     * to alter the rendering.
     */
    protected final RectF srcRect;
    protected final float radius;
    protected final BitmapShader shader;
    protected final RectF viewBounds = new RectF();
    protected final Paint paint;

    /**
     * Draws the centered square part of the bitmap with rounded corners.
     *
     * @param bitmap the bitmap to draw
     * @param radius the corner radius
     */
    public RoundedBitmapDrawable(Bitmap bitmap, int radius) {
        this.radius = radius;
        // CLAMP repeats the edge pixels if the mapped square does not fully cover viewBounds.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Crops the centered square of the bitmap; a 400x300 bitmap gives offset (400-300)/2 = 50
        // and srcRect (50, 0, 350, 300).
        if (bitmap.getWidth() > bitmap.getHeight()) {
            int offset = (bitmap.getWidth() - bitmap.getHeight()) / 2;
            srcRect = new RectF(offset, 0, offset + bitmap.getHeight(), bitmap.getHeight());
        } else {
            int offset = (bitmap.getHeight() - bitmap.getWidth()) / 2;
            srcRect = new RectF(0, offset, bitmap.getWidth(), offset + bitmap.getWidth());
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(viewBounds, radius, radius, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        viewBounds.set(0, 0, bounds.width(), bounds.height());
        // Resize the original bitmap to fit the new bound
        Matrix shaderMatrix = new Matrix();
        // FILL maps the square onto the whole bounds, so non-square bounds stretch the image
        // instead of cropping it further.
        shaderMatrix.setRectToRect(srcRect, viewBounds, android.graphics.Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
