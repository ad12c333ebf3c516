/*
 * Draws an animated demo of the screenshot and recorder feature inside the overlay, using a custom
 * View. When not recording, it shows a dimmed chrome bitmap with the frame icon and three coloured
 * icon circles. pause() turns recording on and restarts a four-phase timeline in onDraw: the frame
 * icon appears, a hand fades in and the icon pulses, the screen dims while the icons and a
 * pressing hand appear, and the screenshot shrinks while a guideline image fades in. onDraw keeps
 * the loop going by posting redrawTask every 40 ms through handler. At the end it posts startTask
 * once, which calls pause() to begin again; reset() turns recording off and cancels both tasks.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class ScreenshotRecorderGuide extends GuideStepOverlay {
    /**
     * Created in createOverlayChild, so it is null until the overlay child exists; pause and reset
     * check for that.
     */
    Handler handler = null;
    /**
     * Gates the per-frame increments and the reposting of redrawTask in onDraw. It is set by
     * pause, reset and redrawTask, and cleared only when onDraw throws, which stops the loop.
     */
    boolean needsRedraw = false;
    boolean recording = false;
    /**
     * Current step of the timeline, from 0 to 3, reset to 0 by pause.
     */
    int phase = 0;
    /**
     * Time on the AnimationUtils clock when the current phase began; elapsed times are measured
     * from it.
     */
    long phaseStart = 0;
    private Runnable redrawTask =
            new Runnable() {
                @Override
                public void run() {
                    needsRedraw = true;
                    overlay.invalidate();
                }
            };
    /**
     * Ensures that startTask is posted only once per pass of the timeline.
     */
    boolean finishScheduled = false;
    private Runnable startTask =
            new Runnable() {
                @Override
                public void run() {
                    // pause() is the entry point that restarts the timeline from phase 0.
                    pause();
                }
            };

    static Runnable getRedrawTask(ScreenshotRecorderGuide guide) {
        return guide.redrawTask;
    }

    static Runnable getStartTask(ScreenshotRecorderGuide guide) {
        return guide.startTask;
    }

    @Override
    public void pause() {
        // Setting recording makes onDraw run the timeline instead of drawing the static frame.
        recording = true;
        phase = 0;
        phaseStart = AnimationUtils.currentAnimationTimeMillis();
        if (handler != null) {
            // Removing both tasks first leaves at most one redraw chain and no pending restart
            // from an earlier pass.
            handler.removeCallbacks(startTask);
            handler.removeCallbacks(redrawTask);
        }
        finishScheduled = false;
        needsRedraw = true;
        if (overlay != null) overlay.invalidate();
        super.pause();
    }

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public void reset() {
        // With recording false, onDraw draws the static frame and does not repost redrawTask, so
        // the loop ends.
        recording = false;
        if (handler != null) {
            handler.removeCallbacks(startTask);
            handler.removeCallbacks(redrawTask);
        }
        finishScheduled = false;
        if (overlay != null) overlay.invalidate();
        needsRedraw = true;
        super.reset();
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(R.string.long_screenshot)
                + "/"
                + ResourceUtil.getString(R.string.screenrecorder);
    }

    @Override
    String getSubTitle() {
        return ResourceUtil.getString(R.string.guide_hint_recorder);
    }

    @Override
    View createOverlayChild(Context context) {
        GuideAnimView guideAnimView = new GuideAnimView(context);
        // The no-argument Handler binds to the calling thread's Looper, which here is the thread
        // creating the view.
        handler = new Handler();
        // Bitmaps and paints must be loaded before the first onDraw, since every draw helper uses
        // them.
        GuideAnimView.init(guideAnimView);
        return guideAnimView;
    }

    class GuideAnimView extends View {
        Bitmap chromeBitmap,
                iconBitmap,
                screenshotBitmap,
                screenshot2Bitmap,
                recorderBitmap,
                hand1Bitmap,
                hand2Bitmap,
                guidelineBitmap;
        Paint rectPaint;
        Paint fillPaint;
        Paint circlePaint;
        /**
         * scrollOffset and scrollDown drive the icon pulse, alpha is a 0 to 255 fade level and
         * fadeColor is the ARGB dim colour.
         */
        int scrollOffset, alpha, fadeColor;
        float scale = 1.0f;
        boolean scrollDown;
        int viewHeight, baseY, viewWidth;
        int gap = ViewDimens.dpToPx(10);
        int margin = ViewDimens.dpToPx(0);
        /**
         * Icon circles and the hand are sized from half of overlayTopPadding.
         */
        int radius = overlayTopPadding / 2;
        Rect rect = new Rect();
        int color1 = 0xFF0288D1;
        int color2 = 0xFFFBC02D;
        int color3 = 0xFF689F38;

        public GuideAnimView(Context context) {
            super(context);
        }

        private void drawRect(Canvas canvas, int fadeColor) {
            rectPaint.setColor(fadeColor);
            canvas.drawRect(rect, rectPaint);
        }

        /**
         * Grows or shrinks the frame icon by scrollOffset on every side. For example, if 4dp is
         * 8px, the offset runs 2, 4, 6, 8, then 6, 4, 2, 0, -2, and then climbs again.
         */
        private void drawScroll(Canvas canvas) {
            if (scrollDown) scrollOffset += 2;
            else scrollOffset -= 2;
            if (scrollOffset >= ViewDimens.dpToPx(4)) scrollDown = false;
            else if (scrollOffset < 0) scrollDown = true;
            rect.set(
                    margin - scrollOffset,
                    viewHeight / 2 - overlayTopPadding / 2 - scrollOffset,
                    margin + overlayTopPadding + scrollOffset,
                    viewHeight / 2 + overlayTopPadding / 2 + scrollOffset);
            canvas.drawBitmap(iconBitmap, null, rect, null);
        }

        private void drawCircleIcon(
                Canvas canvas, Bitmap bmp, int color, int margin, int x, int y) {
            circlePaint.setColor(color);
            canvas.drawCircle(x, y, radius, circlePaint);
            // Insets the icon 2dp inside the coloured circle. The margin parameter is not read.
            int marginRadius = radius - ViewDimens.dpToPx(4) / 2;
            rect.set(
                    x - marginRadius,
                    y - marginRadius,
                    x + marginRadius,
                    y + marginRadius);
            canvas.drawBitmap(bmp, null, rect, null);
        }

        /**
         * Centres the chrome bitmap horizontally at the given scale. Below a scale of 1, it is
         * moved down by 10% of the height lost. For example, a height of 1000 at 0.7 gives a
         * height of 700 with a top of 30.
         */
        private void drawScreenshot(Canvas canvas, float scale) {
            int w = (int) (viewWidth * scale);
            int yMargin = 0;
            if (scale < 1) yMargin = (int) (viewHeight * (1.0f - scale) * 0.1);
            int h = (int) (viewHeight * scale);
            int xMargin = (viewWidth - w) / 2;
            rect.set(xMargin, yMargin, xMargin + w, yMargin + h);
            canvas.drawBitmap(chromeBitmap, null, rect, null);
        }

        private void drawIcons(Canvas canvas) {
            int margin = radius;
            int x = (int) (radius * 1.5);
            int y = getIconY(0);
            drawCircleIcon(canvas, screenshotBitmap, color1, margin, x, y);
            x = (int) (radius * 4.2);
            y = getIconY(1);
            drawCircleIcon(canvas, screenshot2Bitmap, color2, margin, x, y);
            x = (int) (radius * 5.2);
            y = getIconY(2);
            drawCircleIcon(canvas, recorderBitmap, color3, margin, x, y);
        }

        private void drawScreenshotFrame(Canvas canvas) {
            rect.set(
                    margin,
                    viewHeight / 2 - overlayTopPadding / 2,
                    margin + overlayTopPadding,
                    viewHeight / 2 + overlayTopPadding / 2);
            canvas.drawBitmap(iconBitmap, null, rect, null);
        }

        private void drawHand(Canvas canvas, int alpha) {
            rect.set(radius, viewHeight / 2, radius * 3, viewHeight / 2 + radius * 2);
            // Only the alpha bits are set. A paint's alpha applies to a bitmap drawn with it, so
            // this fades the hand.
            fillPaint.setColor(alpha);
            drawOverlayFrame(canvas, hand2Bitmap, null, rect, fillPaint);
        }

        private void drawGuideline(Canvas canvas, int alpha) {
            // Keeps the bitmap's aspect ratio across the width less 4dp on each side.
            float ratio = guidelineBitmap.getHeight() * 1.0f / guidelineBitmap.getWidth();
            int w = viewWidth - ViewDimens.dpToPx(4) * 2;
            int h = (int) (w * ratio);
            // Centres the image vertically in the bottom 30% of the view. For example, a view
            // height of 1000 and an image height of 200 give a top of 750.
            int top = (int) (viewHeight * 0.7f + (viewHeight * 0.3f - h) / 2f);
            rect.set(ViewDimens.dpToPx(4), top, viewWidth - ViewDimens.dpToPx(4), top + h);
            rectPaint.setColor(alpha);
            canvas.drawBitmap(guidelineBitmap, null, rect, rectPaint);
        }

        private void drawHandPress(Canvas canvas, int alpha) {
            int margin = radius;
            int x = (int) (radius * 1.6);
            int y = getIconY(0);
            rect.set(x, y, x + margin * 2, y + margin * 2);
            rectPaint.setColor(alpha);
            drawOverlay(canvas, hand1Bitmap, null, rect, rectPaint);
        }

        /**
         * Spreads the three icons downward from baseY with slightly different spacing. For
         * example, with radius 40 and gap 20, the offsets are 0, 40 and 136.
         */
        private int getIconY(int index) {
            if (index == 0) return baseY;
            if (index == 1) return baseY + index * ((int) (radius * 1.5) + gap) - radius;
            if (index == 2) return baseY + index * ((int) (radius * 1.7) + gap) - radius;
            return baseY + index * ((int) (radius * 1.8) + gap) - radius;
        }

        private void loadBitmaps() {
            Resources res = getContext().getResources();
            chromeBitmap = ResourceUtil.getBitmapFromResources(res, R.drawable.guideline_chrome);
            iconBitmap = ResourceUtil.getBitmapFromResources(res, R.drawable.foo_icon);
            screenshotBitmap =
                    ResourceUtil.getBitmapFromResources(res, R.drawable.foo_screenshot);
            screenshot2Bitmap =
                    ResourceUtil.getBitmapFromResources(res, R.drawable.foo_screenshot_02);
            recorderBitmap =
                    ResourceUtil.getBitmapFromResources(res, R.drawable.foo_screenrecorder);
            hand1Bitmap = ResourceUtil.getBitmapFromResources(res, R.drawable.guideline_hand_1);
            hand2Bitmap = ResourceUtil.getBitmapFromResources(res, R.drawable.guideline_hand_2);
            guidelineBitmap = ResourceUtil.getBitmapFromResources(res, R.drawable.guideline_07);
            circlePaint = new Paint();
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setAntiAlias(true);
            rectPaint = new Paint();
            rectPaint.setStyle(Paint.Style.FILL);
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
        }

        static void init(GuideAnimView v) {
            v.loadBitmaps();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            try {
                viewWidth = getWidth();
                viewHeight = getHeight();
                // Centres a column of height radius * 6 plus two gaps vertically.
                baseY = viewHeight / 2 - (radius * 6 + gap * 2) / 2;
                // When not recording, the static frame is drawn and nothing is reposted, so there
                // is no redraw loop.
                if (!recording) {
                    drawScreenshot(canvas, 1.0f);
                    drawRect(canvas, 0x80000000);
                    drawScreenshotFrame(canvas);
                    drawIcons(canvas);
                    return;
                }
                // Cancels any queued redraw before reposting at the end of this pass. This keeps a
                // single 40 ms chain even when the view is invalidated from elsewhere.
                if (needsRedraw) handler.removeCallbacks(getRedrawTask(ScreenshotRecorderGuide.this));
                long elapseTime;
                // Falls back to the current time if no phase start was recorded.
                if (phaseStart == 0) phaseStart = AnimationUtils.currentAnimationTimeMillis();
                long now = AnimationUtils.currentAnimationTimeMillis();
                elapseTime = now - phaseStart;
                if (phase == 0) {
                    if (elapseTime < 300) {
                        drawScreenshot(canvas, 1.0f);
                        drawScreenshotFrame(canvas);
                    } else {
                        // Because the phase checks are separate ifs rather than else-ifs, phase 1
                        // is drawn in this same pass with an elapsed time of 0.
                        phaseStart = AnimationUtils.currentAnimationTimeMillis();
                        phase = 1;
                        elapseTime = 0;
                        scrollOffset = 0;
                        alpha = 0;
                        scrollDown = true;
                    }
                }
                if (phase == 1) {
                    if (elapseTime < 1600) {
                        drawScreenshot(canvas, 1.0f);
                        drawScreenshotFrame(canvas);
                        drawHand(canvas, alpha << 24);
                        if (needsRedraw) {
                            // The alpha goes 0, 32, and so on up to 224, then 256 is capped at
                            // 255, where it stays.
                            alpha += 32;
                            if (alpha >= 240) alpha = 255;
                        }
                        // The icon pulse starts halfway through this 1600 ms phase.
                        if (elapseTime > 800) {
                            drawScroll(canvas);
                        }
                    } else {
                        phaseStart = AnimationUtils.currentAnimationTimeMillis();
                        phase = 2;
                        elapseTime = 0;
                        alpha = 0;
                        fadeColor = 0;
                    }
                }
                if (phase == 2) {
                    drawScreenshot(canvas, 1.0f);
                    drawRect(canvas, fadeColor);
                    if (needsRedraw) {
                        // Adds one sixteenth of alpha per frame. Past 0x70000000 the int becomes
                        // negative, so it is held at 0x80000000, which is half-transparent black.
                        fadeColor += 0x10000000;
                        if (fadeColor < 0) fadeColor = 0x80000000;
                    }
                    drawScreenshotFrame(canvas);
                    drawHand(canvas, 0xff000000);
                    drawIcons(canvas);
                    // The pressing hand appears after 1000 ms, and phase 3 starts after 2000 ms.
                    if (elapseTime > 1000) {
                        drawHandPress(canvas, alpha << 24);
                        if (needsRedraw) {
                            alpha += 32;
                            if (alpha >= 240) alpha = 255;
                        }
                    }
                    if (elapseTime > 2000) {
                        phaseStart = AnimationUtils.currentAnimationTimeMillis();
                        phase = 3;
                        scale = 1.0f;
                        alpha = 0;
                        fadeColor = 0;
                    }
                }
                if (phase == 3) {
                    drawScreenshot(canvas, scale);
                    if (needsRedraw) {
                        // Shrinks the screenshot by 0.05 per frame until it is clamped at 0.7.
                        // After that, each frame clamps it again, so the guideline is drawn on
                        // every later frame.
                        scale -= 0.05;
                        if (scale < 0.7f) {
                            scale = 0.7f;
                            drawGuideline(canvas, alpha << 24);
                            alpha += 32;
                            if (alpha >= 240) {
                                alpha = 255;
                                if (!finishScheduled) {
                                    finishScheduled = true;
                                    // Restarts the whole demo 1600 ms after the guideline is fully
                                    // shown, while redrawTask keeps repainting until then.
                                    handler.postDelayed(getStartTask(ScreenshotRecorderGuide.this), 1600);
                                }
                            }
                        }
                    }
                }
                // About 25 frames per second. This is the only place the redraw chain continues.
                if (needsRedraw) handler.postDelayed(getRedrawTask(ScreenshotRecorderGuide.this), 40);
            } catch (Exception e) {
                // Any failure, such as missing bitmaps or a null handler, clears needsRedraw, so
                // later draws do not repost and the loop stops.
                needsRedraw = false;
            }
        }
    }
}
