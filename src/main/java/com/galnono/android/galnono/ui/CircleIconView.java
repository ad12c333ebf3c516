/*
 * Image view that fills an oval behind its image using the Paint held by the given
 * FloatDragListener, so a colour change on that paint followed by a redraw recolours the circle.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageView;

class CircleIconView extends AppCompatImageView {
    final FloatDragListener parent;
    final RectF oval;

    CircleIconView(FloatDragListener p, Context context, RectF oval) {
        super(context);
        parent = p;
        this.oval = oval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(oval, FloatDragListener.getPaint(parent));
        super.onDraw(canvas);
    }
}
