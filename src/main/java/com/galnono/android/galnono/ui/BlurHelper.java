/*
 * Makes a blurred, shrunken snapshot of a view and paints it back at full size. captureView draws
 * the target view into a bitmap one fifth its size through scaleMatrix. blur then runs a
 * RenderScript intrinsic blur over that bitmap in place, and draw paints it through the inverse
 * matrix, stretching it back fivefold. setView has to come before captureView, and blur and draw
 * do nothing until a capture has made the bitmap.
 */
package com.galnono.android.galnono.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewTreeObserver;

import com.galnono.android.FooApp;

public class BlurHelper {
    private View targetView;
    private Bitmap blurBitmap;
    private Canvas canvas;

    private RenderScript renderScript;
    private ScriptIntrinsicBlur blurScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;

    private static float DEFAULT_BLUR_RADIUS = 5f;
    private float blurRadius = DEFAULT_BLUR_RADIUS;
    private float downscale = 0.2f;
    private Matrix scaleMatrix;
    private Matrix invertMatrix;
    private int targetWidth, targetHeight;
    private boolean drawn = true;
    private Rect visibleRect;
    float scale = 1;

    /**
     * Captures the view just before each frame is drawn; returning true lets that frame go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            captureView();
            return true;
        }
    };

    public BlurHelper() {
        renderScript = RenderScript.create(FooApp.context);
        canvas = new Canvas();
        visibleRect = new Rect();

        scaleMatrix = new Matrix();
        invertMatrix = new Matrix();
        // scaleMatrix shrinks by downscale and invertMatrix undoes it, so 0.2 becomes 5; both
        // matrices are fixed here at construction.
        float factor = downscale;
        scaleMatrix.setScale(factor, factor);
        scaleMatrix.invert(invertMatrix);
    }

    public void blur() {
        if (blurBitmap == null) {
            return;
        }
        // Input and output allocations share the bitmap's type, and the result is copied back into
        // blurBitmap, so the blur replaces the captured pixels.
        inputAllocation = Allocation.createFromBitmap(renderScript, blurBitmap);
        outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blurScript.setRadius(blurRadius);
        // input的分配将用作脚本的输入。
        blurScript.setInput(inputAllocation);

        // 要将输出放入相关的分配中
        blurScript.forEach(outputAllocation);

        // 将模糊后的图片复制回blurBitmap
        outputAllocation.copyTo(blurBitmap);
    }

    public void draw(Canvas canvas) {
        if (blurBitmap != null) {
            canvas.drawBitmap(blurBitmap, invertMatrix, null);
            drawn = true;
        }
    }

    public float getScale() {
        return scale;
    }

    public void captureView() {
        targetView.getGlobalVisibleRect(visibleRect);
        targetHeight = targetView.getHeight();
        targetWidth = targetView.getWidth();

        // A 1080 by 1920 view gives a 216 by 384 bitmap, which is recreated only when this size
        // changes.
        int width = Math.round(targetWidth * downscale);
        int height = Math.round(targetHeight * downscale);

        if (blurBitmap == null || blurBitmap.getWidth() != width || blurBitmap.getHeight() != height) {
            try {
                blurBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (Exception ignored) {
            }
        }
        // Unwinds state saved by an earlier capture before pointing the canvas at the bitmap and
        // the shrink matrix; the save below gives the next capture a level to unwind to.
        canvas.restoreToCount(1);
        canvas.setBitmap(blurBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.save();

        drawn = false;
        targetView.draw(canvas);
    }

    public View getView() {
        return targetView;
    }

    public void setScale(float newScale) {
        scale = newScale;
        // A scale of 2 gives a radius of 10; the intrinsic blur accepts radii above 0 up to 25.
        setBlurRadius(DEFAULT_BLUR_RADIUS * newScale + 0);
    }

    public void setBlurRadius(float radius) {
        if (blurRadius != radius) {
            blurRadius = radius;
        }
    }

    public void setView(View view) {
        targetView = view;
    }
}
