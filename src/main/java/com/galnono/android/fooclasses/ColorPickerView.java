/*
 * Shows a colour wheel: a thick ring painted with a sweep gradient through red, magenta, blue,
 * cyan, green, yellow and back to red, with a scaled resource bitmap inside it. A touch on the
 * ring maps its angle to a colour interpolated from the same gradient array. A touch in the inner
 * disc picks white, black or a grey. Each pick is stored in currentColor and sent to the listener.
 * onMeasure sets the centre that both onDraw and onTouchEvent measure from, so touch mapping
 * depends on layout having run.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ColorPickerView extends View {

    /**
     * Static, so setScale on any instance changes the value seen by all of them.
     */
    public static float scale = 1;
    private static final int defaultSize = ViewDimens.dpToPx(92);

    private Paint ringPaint;//圆环画笔
    /**
     * The last entry repeats the first, so the gradient closes seamlessly at angle zero.
     */
    private final int gradientColors[] = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};


    private int currentColor;//当前值

    private OnColorChangeListener colorChangeListener;//颜色变更监听器
    private RectF ovalBounds = new RectF();
    private Rect bitmapSrcRect = new Rect();
    Bitmap colorBitmap = null;
    /**
     * Turns on anti-aliasing and bitmap filtering for the canvas, so the ring edges and the scaled
     * bitmap are smoothed.
     */
    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    /**
     * Integer linear interpolation: progress 0 gives from, and 1 gives to.
     */
    private int lerp(int from, int to, float progress) {
        return from + Math.round(progress * (to - from));
    }

    //初始化资源
    private void initResources() {
        //绘制圆环所需要的渐变色列表
        Shader rgbShader = new SweepGradient(0, 0, gradientColors, null);
        //用于绘制圆环的画笔实例
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //设置画笔的着色器为渐变器
        ringPaint.setShader(rgbShader);
        //画笔风格
        ringPaint.setStyle(Paint.Style.STROKE);

        colorBitmap = ResourceUtil.getBitmap(R.drawable.color_chromatogram);
        // Source rectangle covering the whole bitmap, so onDraw scales all of it into the inner
        // circle.
        bitmapSrcRect.set(0,0, colorBitmap.getWidth(), colorBitmap.getHeight());
    }

    /**
     * Splits 0..1 into equal segments between neighbouring colours and blends each channel. For
     * 0.25 with seven colours, p is 1.5, so it blends magenta and blue halfway; red becomes
     * lerp(255, 0, 0.5) = 128, giving 0xFF8000FF.
     */
    private int colorAtPosition(int[] colors, float value) {
        if (value <= 0) return colors[0];
        if (value >= 1) return colors[colors.length - 1];
        float p = value * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];

        int a = lerp(Color.alpha(c0), Color.alpha(c1), p);
        int r = lerp(Color.red(c0), Color.red(c1), p);
        int g = lerp(Color.green(c0), Color.green(c1), p);
        int b = lerp(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    //获取当前选中颜色

    public int getCurrentColor() {
        return currentColor;
    }

    private int centerX = -1;
    private int centerY = -1;
    private int innerRadius = -1;

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // The stroke width is 40% of the half-size and is centred on longerRadius, so the ring's
        // outer edge meets the view edge. With centerX 100 the stroke is 40 and the ring's centre
        // line sits at 80.
        ringPaint.setStrokeWidth(centerX *0.4f);
        float longerRadius = centerX - ringPaint.getStrokeWidth() * 0.5f;

        // All later drawing is relative to the view centre, matching the SweepGradient centred at
        // the origin.
        canvas.translate(centerX, centerY);

        ovalBounds.set(-longerRadius, -longerRadius, longerRadius, longerRadius);
        canvas.drawOval(ovalBounds, ringPaint);

        int gap = ViewDimens.dpToPx(16);
        // The bitmap disc sits inside the ring with a 16dp gap. With centerX 100 and 16dp as 48px,
        // its radius is 100 - 40 - 48 = 12.
        longerRadius = centerX - ringPaint.getStrokeWidth() - gap;
        ovalBounds.set(-longerRadius, -longerRadius, longerRadius, longerRadius);
        canvas.drawBitmap(colorBitmap, bitmapSrcRect, ovalBounds, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int min = Math.min(w, h);
        centerX = centerY = min / 2;
        innerRadius = (int) (min / 2 * 0.3);
        // Halving then doubling makes the size even, so 301x400 becomes 300x300 with the centre at
        // 150.
        setMeasuredDimension(min / 2 * 2, min / 2 * 2);
    }

    boolean outsideTouch = false;
    float wheelInnerRadius = 0;

    //触摸控件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch point relative to the centre, in the same orientation as the canvas after
        // translate.
        float x = event.getX() - centerX, y = event.getY() - centerY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                outsideTouch = false;
                // With centerX 100 and stroke 40 this is 120, so only touches farther out, in the
                // corners, are ignored. wheelInnerRadius uses the same geometry onDraw uses for
                // the bitmap.
                float outsideRadius = centerX + ringPaint.getStrokeWidth() * 0.5f;
                wheelInnerRadius = centerX - ringPaint.getStrokeWidth() - ViewDimens.dpToPx(16);
                if (x * x + y * y > outsideRadius * outsideRadius) {
                    outsideTouch = true;
                    break;
                }

            // There is no break above, so a down inside the wheel falls through and the first
            // touch also picks a colour.
            case MotionEvent.ACTION_MOVE:
                if (outsideTouch)
                    break;

                //得到颜色数组位置值
                float angle = (float) Math.atan2(y, x);

                // Inside the bitmap disc, the upper-left quarter gives white and the upper-right
                // gives black. Elsewhere the grey level follows the angle; straight down is angle
                // pi/2, giving grey 127.
                if (x * x + y * y < wheelInnerRadius* wheelInnerRadius) {
                    if (x < 0 && y < 0) {
                        currentColor = 0xFFFFFFFF;
                    } else if (x > 0 && y < 0) {
                        currentColor = 0xFF000000;
                    } else {
                        int grey = (int)(((double) angle / Math.PI) * 255) & 0xFF;
                        currentColor = (0xFF << 24) | (grey << 16) | (grey << 8) | grey;
                    }

                    if (colorChangeListener != null) {
                        colorChangeListener.onColorChanged(currentColor);
                    }
                    break;
                }


                // atan2 returns -pi..pi with y pointing down. Adding 1 to negative fractions gives
                // 0..1 clockwise from three o'clock, the same direction the SweepGradient runs.
                float unit = angle / 6.283185f;
                if (unit < 0) {
                    unit += 1;
                }

                currentColor = colorAtPosition(gradientColors, unit);
                //事件回调，设置外观颜色
                if (colorChangeListener != null) {
                    colorChangeListener.onColorChanged(currentColor);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
        }
        // Always consumes the event, so the later move events of the gesture arrive here.
        return true;
    }

    /**
     * Notifies the listener just as a touch pick does.
     */
    public void setColor(int color) {
        currentColor = color;

        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(currentColor);
        }

        invalidate();
    }

    public interface OnColorChangeListener {
        void onColorChanged(int color);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    public void setScale(float value) {
        scale = value;
    }
}
