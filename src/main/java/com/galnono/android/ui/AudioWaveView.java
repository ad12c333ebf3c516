/*
 * Equalizer-style animated bar view. onMeasure fills a list of 19 bar heights as fractions of the
 * view height. A handler then rotates that list every 100 ms and invalidates, and onDraw paints
 * each bar centred vertically. start and stop drive the handler loop, and detaching pauses the
 * loop so reattaching can resume it.
 */
package com.galnono.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AudioWaveView extends View {
    private Paint barPaint;
    private int viewWidth, viewHeight;

    private List barHeights = new ArrayList();
    private int barCount = 4;
    private int barWidth;

    public AudioWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    private void initPaint() {
        barPaint = new Paint();
        barPaint.setColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
        barPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Starts as true, but no frames run until start posts the first message.
     */
    private boolean running = true;

    public void start() {
        running = true;
        // Removing pending messages first keeps a single loop even when start is called several
        // times in a row.
        animHandler.removeMessages(1);
        animHandler.sendEmptyMessage(1);
    }

    public void stop() {
        running = false;
        animHandler.removeMessages(1);
    }

    private boolean pausedByDetach = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pausedByDetach) {
            pausedByDetach = false;
            if (running) start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Records whether the loop was pending, so onAttachedToWindow restarts it only in that
        // case.
        pausedByDetach = animHandler.hasMessages(1);
        animHandler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    private final Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!running) return;
            if (msg.what == 1) {
                // Moving the first height to the end scrolls the pattern one bar to the left on
                // each tick.
                if (barHeights.size() > 0) {
                    Integer tmpHeight = (Integer) barHeights.remove(0);
                    barHeights.add(tmpHeight);
                    invalidate();
                }
                animHandler.removeMessages(1);
                // This gives about ten frames per second.
                animHandler.sendEmptyMessageDelayed(1, 100);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        for (int i = 0; i < barHeights.size(); i++) {
            // Centres the bar vertically: with a height of 100 and a bar of 30, top is 35 and
            // bottom is 65.
            int top = (viewHeight - (Integer) barHeights.get(i)) / 2;
            int bottom = top + (Integer) barHeights.get(i);
            // Bar i spans units 3i to 3i+1, so each bar is one barWidth wide and is followed by a
            // two-unit gap.
            rect.set(i * 3 * barWidth, top, (i * 3 + 1) * barWidth, bottom);
            canvas.drawRect(rect, barPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        barHeights.clear();

        barHeights.add((int) (viewHeight * 0.1)); // 10%
        barHeights.add((int) (viewHeight * 0.2)); // 20%
        barHeights.add((int) (viewHeight * 0.3)); // 30%
        barHeights.add((int) (viewHeight * 0.2)); // 20%
        barHeights.add((int) (viewHeight * 0.25)); // 25%
        barHeights.add((int) (viewHeight * 0.35)); // 35%
        barHeights.add((int) (viewHeight * 0.75)); // 75%
        barHeights.add((int) (viewHeight * 0.9)); // 90%
        barHeights.add((int) (viewHeight * 0.55)); // 55%
        barHeights.add((int) (viewHeight * 0.2)); // 20%
        barHeights.add((int) (viewHeight * 0.3)); // 30%
        barHeights.add((int) (viewHeight * 0.2)); // 20%
        barHeights.add((int) (viewHeight * 0.1)); // 10%
        barHeights.add((int) (viewHeight * 0.3)); // 30%
        barHeights.add((int) (viewHeight * 0.5)); // 50%
        barHeights.add((int) (viewHeight * 0.2)); // 20%
        barHeights.add((int) (viewHeight * 0.3)); // 30%
        barHeights.add((int) (viewHeight * 0.65)); // 65%
        barHeights.add((int) (viewHeight * 0.3)); // 30%
        barCount = barHeights.size();

        // 19 bars need 19*3-2 = 55 units, because the last bar has no gap after it. A width of 550
        // gives a barWidth of 10, and any remainder from the integer division stays empty at the
        // right.
        barWidth = viewWidth / (barCount * 3 - 2);
    }

    public AudioWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }
}
