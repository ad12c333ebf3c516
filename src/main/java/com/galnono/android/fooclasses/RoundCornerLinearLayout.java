/*
 * Abstract linear layout that draws its children inside a rounded rectangle filled with a solid
 * color. readAttributes sets the corner radii and fill color from XML, defaulting to 15dp corners
 * and a theme black. Each dispatchDraw resizes the cached bounds, rebuilds the path, clips to it,
 * fills it, draws the children and then restores the canvas.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.galnono.android.FooApp;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class RoundCornerLinearLayout extends LinearLayout {
    private int cornerX = 15;
    private int cornerY = 15;
    private int fillColor = 0;


    Path path;
    Paint paint;
    RectF bounds = null;

    public RoundCornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerStyle);
        // getDimensionPixelSize gives whole pixels. The fallback is 15 converted to pixels by
        // ViewDimens.
        cornerX = a.getDimensionPixelSize(R.styleable.RoundCornerStyle_cornerX, ViewDimens.toPixels(FooApp.context, 15));
        cornerY = a.getDimensionPixelSize(R.styleable.RoundCornerStyle_cornerY, ViewDimens.toPixels(FooApp.context, 15));
        fillColor = a.getColor(R.styleable.RoundCornerStyle_fillColor, ResourceUtil.getColor2(R.color.black_b2));
        a.recycle();
    }

    protected void dispatchDraw(Canvas canvas) {
        // The bounds, paint and path are created once. Every draw after that refreshes the right
        // and bottom edges from the current size.
        if (bounds == null) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            path = new Path();
        }
        bounds.right = getWidth();
        bounds.bottom = getHeight();
        // addRoundRect appends to the path, so without this reset the contours from earlier draws
        // would pile up.
        path.reset();
        path.addRoundRect(bounds, cornerX, cornerY, Path.Direction.CCW);
        paint.setColor(fillColor);
        canvas.save();
        canvas.clipPath(path);
        // The fill is drawn before super.dispatchDraw so the children appear on top of it, all
        // inside the clip.
        canvas.drawRect(bounds, paint);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public void setFillColor(int color) {
        fillColor = color;
    }
}
