/*
 * ImageView that paints a themed background color beneath its image on every draw.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FvThemeCustomBgImageView extends ImageView {


    public FvThemeCustomBgImageView(Context context) {
        super(context);
    }

    public FvThemeCustomBgImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    int bgColor = -1;
    @Override
    protected void onDraw(Canvas canvas) {
        // -1 marks a color that is not yet resolved, so the resource is looked up on first draw. A
        // resolved value that is itself -1 (opaque white) is looked up again on every draw.
        if (bgColor == -1) {
            bgColor = ResourceUtil.getColor2(R.color.home_item_bg);
        }
        // Filling before super.onDraw puts the image on top of the color.
        canvas.drawColor(bgColor);
        super.onDraw(canvas);

    }
}
