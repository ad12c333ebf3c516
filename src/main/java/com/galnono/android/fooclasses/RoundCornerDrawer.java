package com.galnono.android.fooclasses;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Clips a view's drawing to its bounds with rounded corners of the given radius (0: no clip).
 */
final class RoundCornerDrawer {
    private RoundCornerDrawer() {
    }

    static void applyRoundCorner(View view, Canvas canvas, float radius) {
        if (radius <= 0) {
            return;
        }
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, view.getWidth(), view.getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
    }
}
