/*
 * Draws a four-bar "music playing" animation. onMeasure sizes the bars from the view's measured
 * spec, and the handler loop redraws them every 200 ms with random heights. startAnimation begins
 * the loop and stopAnimation ends it; nothing shown starts it on creation.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MusicWaveView extends View {
    private Paint paint;
    private RectF rect1;
    private RectF rect2;
    private RectF rect3;
    private RectF rect4;

    /**
     * Each value is a quarter of a bar's top offset; a larger value draws a shorter bar.
     */
    private int bar1Height;
    private int bar2Height;
    private int bar3Height;
    private int bar4Height;

    private int viewWidth;
    private int viewHeight;
    private int barCount = 4;
    private int maxBarHeight;

    private double barWidth;

    private Random random;

    public MusicWaveView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, -1);
    }

    private void initDrawing() {
        random = new Random();
        paint = new Paint();
        paint.setColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
        paint.setStyle(Paint.Style.FILL);
        rect1 = new RectF();
        rect2 = new RectF();
        rect3 = new RectF();
        rect4 = new RectF();
    }

    /**
     * Starts true but has no effect until startAnimation posts the first message.
     */
    private boolean animating = true;

    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Checking the flag here stops a loop whose message was already being delivered when
            // stopAnimation ran.
            if (animating && msg.what == 1) {
                // nextInt needs a positive bound; a view under 4 px high gives 0, so heights are
                // kept unchanged then.
                if (maxBarHeight > 0) {
                    bar1Height = random.nextInt(maxBarHeight);
                    bar2Height = random.nextInt(maxBarHeight);
                    bar3Height = random.nextInt(maxBarHeight);
                    bar4Height = random.nextInt(maxBarHeight);
                }

                invalidate();
                // Clearing before re-posting keeps exactly one pending tick, even after repeated
                // startAnimation calls.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 200);
            }
        }
    };

    public void startAnimation() {
        animating = true;
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    public void stopAnimation() {
        animating = false;
        handler.removeMessages(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars are 2 units wide with 1-unit gaps (0-2, 3-5, 6-8, 9-11) and share a bottom at 90%
        // of the height. Example: 110 x 100 gives unit 10 and maxBarHeight 25; bar1Height 7 draws
        // (0, 28, 20, 90).
        rect1.set(0, bar1Height * 4, (float) (barWidth * 2.0), (float) (viewHeight * 0.9));
        rect2.set((float) (barWidth * 3.0), bar2Height * 4, (float) (barWidth * 5.0), (float) (viewHeight * 0.9));
        rect3.set((float) (barWidth * 6.0), bar3Height * 4, (float) (barWidth * 8.0), (float) (viewHeight * 0.9));
        rect4.set((float) (barWidth * 9.0), bar4Height * 4, (float) (barWidth * 11.0), (float) (viewHeight * 0.9));
        canvas.drawRect(rect1, paint);
        canvas.drawRect(rect2, paint);
        canvas.drawRect(rect3, paint);
        canvas.drawRect(rect4, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Four bars with gaps need 11 units. The integer division runs before the cast, so a width
        // of 115 still gives 10.
        barWidth = (double) (viewWidth / ((barCount * 3) - 1));
        maxBarHeight = viewHeight / 4;
        // Every measure pass resets the heights to these fixed fractions: 25 gives 7, 17, 10 and
        // 5.
        bar1Height = (int) ((double) maxBarHeight * 0.3d);
        bar2Height = (int) ((double) maxBarHeight * 0.7d);
        bar3Height = (int) ((double) maxBarHeight * 0.4d);
        bar4Height = (int) ((double) maxBarHeight * 0.2d);
    }

    public MusicWaveView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        initDrawing();
    }
}
