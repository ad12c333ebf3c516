/*
 * Draws a gesture trace as a red, 6dp, round-joined polyline. setPoints builds the path from a
 * flat x,y array and uses postInvalidate, so it can be called from a non-UI thread.
 */
package com.galnono.android.galnono.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.util2.ViewDimens;

public class GuideGestureView extends View {
    Path gesturePath;
    Paint paint = null;

    public GuideGestureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * points holds x,y pairs and size counts floats, not points. For example, size 6 gives
     * moveTo(p0,p1) then lineTo(p2,p3) and lineTo(p4,p5). size must be even and no larger than the
     * array.
     */
    public void setPoints(float[] points, int size) {
        Path path = new Path();
        path.moveTo(points[0],points[1]);

        for (int i = 2; i < size; i += 2) {
            path.lineTo(points[i],points[i+1]);
        }
        gesturePath = path;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is created on the first draw and reused after that.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ViewDimens.dpToPx(6));
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        if (gesturePath != null) {
            canvas.drawPath(gesturePath, paint);
        }
    }
}
