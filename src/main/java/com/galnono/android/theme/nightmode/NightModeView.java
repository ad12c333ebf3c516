/*
 * Abstract rounded-corner frame that paints a night tint over its drawn children. Subclasses
 * supply the color, where 0 means no tint, and choose between filling the whole canvas or only a
 * clip path. onLayout rebuilds that path from marked descendant containers.
 */
package com.galnono.android.theme.nightmode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.galnono.android.fooclasses.RoundCornerFrameBase;

public abstract class NightModeView extends RoundCornerFrameBase {

    private Path clipPath = new Path();
    private Paint overlayPaint;


    public NightModeView(Context context) {
        super(context);
    }

    public NightModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The subclass hook runs after the children, so the tint also covers whatever it draws.
        drawContent(canvas);
        int nightModeColor = getCurrentNightModeColor();
        if(nightModeColor != 0){
            if(isDirectColorMode()){
                canvas.drawColor(nightModeColor);
            } else {
                // The paint is created on first use and recolored only when the color changes.
                if(overlayPaint == null){
                    overlayPaint = new Paint();
                    overlayPaint.setColor(nightModeColor);
                }else{
                    if(nightModeColor != overlayPaint.getColor()){
                        overlayPaint.setColor(nightModeColor);
                    }
                }
                NightModeHelper.drawPath(canvas, overlayPaint, clipPath);
            }
        }
    }

    protected void drawContent(Canvas canvas){

    }

    protected abstract boolean isDirectColorMode();

    protected abstract int getCurrentNightModeColor();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
            // The path is rebuilt only while clip mode has a nonzero color. Until such a layout
            // happens, the path stays empty and nothing is tinted.
            if (!isDirectColorMode() && getCurrentNightModeColor() != 0) {
                clipPath = NightModeHelper.buildClipPath(this);
            }
        }catch (Exception e){
            // Exceptions from layout or path building are printed and not rethrown.
            e.printStackTrace();
        }

    }
}
