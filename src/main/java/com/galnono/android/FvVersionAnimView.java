/*
 * Draws a hypotrochoid curve point by point on a black background while a version label fades in.
 * The first onDraw with a non-zero size calls restart, which picks random radii and posts
 * frameTask. Each 50 ms tick adds sampled points under the pointsX lock and asks for a redraw, and
 * onDraw repaints every stored point with colours stepped through the shared rgb state. Touches
 * restart the curve a limited number of times and then unlock the float window that holds the
 * view.
 */
package com.galnono.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.Random;

import app.util2.ViewDimens;
import app.model.FloatWindow;
import app.model.FloatWindowManager;

public class FvVersionAnimView extends FrameLayout {
    Handler handler = new Handler();

    double baseRadius;
    double spanRadius;
    int pointsPerFrame;
    double angle;
    double orbitRadius;
    double maxAngle;
    boolean running = false;
    static int colorStep = 1;
    int centerX;
    int centerY;
    int[] rgb = new int[3];
    int channelIndex;
    int fadePhase = 0;
    Random random = new Random();
    boolean prepared = false;
    int runCount = 0;
    TextView versionText;

    ArrayList pointsX = new ArrayList();
    ArrayList pointsY = new ArrayList();

    /**
     * Reposts itself until angle reaches maxAngle, so the curve stops growing once it has closed;
     * stop or a touch removes the pending post.
     */
    Runnable frameTask = new Runnable() {

        @Override
        public void run() {
            stepFrame(FvVersionAnimView.this);
            invalidate();

            if (angle < maxAngle)
                handler.postDelayed(frameTask, 50);
        }
    };

    static void stepFrame(FvVersionAnimView view) {
        view.computePoints();
    }

    public FvVersionAnimView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    // adds the next points of the hypotrochoid curve that lie inside the view
    private void computePoints() {
        if (angle >= maxAngle)
            return;

        getColor();
        double a;

        synchronized (pointsX) {
            // Samples every 0.1 degree across pointsPerFrame degrees, about 180 points per frame
            // with the value 18; points that fall outside the view are dropped.
            for (double i = 0; i < pointsPerFrame; i += 0.1) {
                a = angle + i;

                // Hypotrochoid with fixed radius spanRadius, rolling radius baseRadius and pen
                // distance orbitRadius, with degrees converted to radians; its farthest point from
                // the centre is (spanRadius - baseRadius) + orbitRadius.
                int x = (int) ((spanRadius - baseRadius) *
                        Math.cos(a * Math.PI / 180) + +orbitRadius
                        * Math.cos((spanRadius - baseRadius) / baseRadius
                        * a * Math.PI / 180)) + centerX;
                int y = (int) ((spanRadius - baseRadius) *
                        Math.sin(a * Math.PI / 180) - orbitRadius
                        * Math.sin((spanRadius - baseRadius) / baseRadius
                        * a * Math.PI / 180)) + centerY;
                if (x >= 0 && x < getWidth() && y >= 0 && y < getHeight()) {
                    pointsX.add(x);
                    pointsY.add(y);
                }
            }
        }

        angle += pointsPerFrame;
    }

    /**
     * Runs once from onDraw unless a touch forces it. Only the first run hides the version text
     * and schedules its fade-in: the text is shown after 3 s and its alpha goes from 0 to 1 over 5
     * s.
     */
    private void restart(boolean force) {
        if (prepared && !force)
            return;

        prepared = true;
        versionText = (TextView) findViewById(R.id.version);

        int minR = Math.min(getWidth(), getHeight())/2;
        pointsX.clear();
        pointsY.clear();
        // Retries until the value is at least 40, or half of minR when the view is smaller,
        // so that the loop can always end.
        int minBase = Math.min(40, minR / 2);
        do {
            baseRadius = random.nextDouble() * minR;
        } while (baseRadius < minBase);

        do {
            orbitRadius = random.nextDouble() * baseRadius;
        } while (orbitRadius < minBase / 2);

        // Chosen so that (spanRadius - baseRadius) + orbitRadius equals minR, which keeps the
        // curve within half the shorter side. For example, minR 200, base 80 and orbit 50 give
        // span 230 and an extent of 150 + 50 = 200.
        spanRadius = minR + (baseRadius - orbitRadius);
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        angle = 0;
        // The curve closes after base/gcd(span, base) turns of the truncated radii. For example,
        // span 150 and base 60 have gcd 30, so maxAngle is 720, reached after 40 frames of 18
        // degrees, about 2 s.
        maxAngle = 360.0 * baseRadius / gcd((int) spanRadius, (int) baseRadius);
        pointsPerFrame = 18;
        handler.post(frameTask);
        if (!running) {
            running = true;
            versionText.setVisibility(View.INVISIBLE);
            handler.postDelayed(()-> {
                versionText.setVisibility(View.VISIBLE);
                ValueAnimator va = ValueAnimator.ofFloat(0, 1);
                va.setDuration(5000);
                va.addUpdateListener(animation -> versionText.setAlpha((Float) va.getAnimatedValue()));
                va.start();

            }, 3000);
        }
        rgb[2] = rgb[1] = rgb[0] = 0;
        channelIndex = 0;
        fadePhase = 0;
        // colorStep is static, so this changes the step for every instance. A draw of 0 becomes 1
        // so the channels always move, which gives a step from 1 to 9.
        colorStep = random.nextInt(10);
        if (colorStep == 0)
            colorStep = 1;
        // Counts the automatic first start plus each forced restart; onTouchEvent uses it to allow
        // four restarts by touch.
        runCount++;
    }

    /**
     * Euclid's algorithm, for example gcd(150, 60) -> gcd(60, 30) -> gcd(30, 0) = 30.
     */
    public int gcd(int a, int b) {
        if (b == 0)
            return a;
        return gcd(b, a % b);
    }

    public void stop() {
        handler.removeCallbacks(frameTask);
    }

    /**
     * Advances the colour by one step per call. In phase 0, red, then green, then blue rise by
     * colorStep to 255; in phase 1 they fall in the same order to 0, and then phase 0 starts
     * again. A call that finds the current channel at its limit only moves on to the next channel.
     * Clamping makes the exact 255 or 0 check reachable; with step 7, for example, a channel goes
     * 252 -> 255.
     */
    int getColor() {
        int cur;
        cur = rgb[channelIndex];
        if (fadePhase == 0) {
            if (cur == 255) {
                if (channelIndex == 2) {
                    channelIndex = 0;
                    fadePhase = 1;
                } else {
                    channelIndex++;
                }
            } else {
                rgb[channelIndex] += colorStep;
                if (rgb[channelIndex] > 255)
                    rgb[channelIndex] = 255;
            }
        } else {
            if (cur == 0) {
                if (channelIndex == 2) {
                    channelIndex = 0;
                    fadePhase = 0;
                } else {
                    channelIndex++;
                }
            } else {
                rgb[channelIndex] -= colorStep;
                if (rgb[channelIndex] < 0)
                    rgb[channelIndex] = 0;
            }
        }

        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    Paint paint = null;

    @Override
    protected void onDraw(Canvas canvas) {
        // With a zero size, restart would compute zero radii, so setup and drawing wait until
        // layout has given the view a size.
        canvas.drawColor(Color.BLACK);
        if (getWidth() == 0 || getHeight() == 0) return;

        restart(false);

        if (paint == null) {
            paint = new Paint();
            // Created once; the stroke width sets the size of each point, and the yellow is
            // replaced by the colour set for each point.
            paint.setStrokeWidth(ViewDimens.dpToPx(6));
            paint.setColor(Color.YELLOW);
        }

        synchronized (pointsX) {
            // Colours are recomputed from the shared state on every draw, so the stored points
            // change colour from frame to frame instead of keeping one.
            getColor();
            for (int i = 0; i < pointsX.size(); i++) {
                paint.setColor(getColor());
                canvas.drawPoint((Integer) pointsX.get(i),
                        (Integer) pointsY.get(i), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN cancels the pending frame. runCount is 1 after the automatic
        // start, so touches restart the curve while it is below 5; from the fifth touch on, the
        // window is unlocked and the curve stays frozen.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(frameTask);
            if (runCount < 5)
                restart(true);
            else {
                FloatWindow w = FloatWindowManager.getWindowOf(this);
                if (w != null)
                    w.setLocked(false);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
