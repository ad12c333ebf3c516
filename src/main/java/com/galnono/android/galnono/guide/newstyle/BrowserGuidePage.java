/*
 * Plays a looping, phase-driven tutorial animation on a custom view, or draws a still preview
 * while not running. The view's onDraw is a state machine in which phase, offset, alpha, scale and
 * expanding carry progress from frame to frame, and each value advances only on frames where
 * animating is set. Frames are driven by posting frameTask on the handler, which sets animating
 * and invalidates overlay. After the last phase, startTask calls pause(), which rewinds to phase 0
 * so the sequence repeats, while reset() returns to the preview. createOverlayChild must run
 * first, because it creates the handler and loads the bitmaps that the other methods use.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class BrowserGuidePage extends GuideStepOverlay {
    /**
     * Stays null until createOverlayChild runs, and reset() and pause() dereference it, so neither
     * may be called before the child view exists.
     */
    Handler handler = null;
    /**
     * Gate for state changes: onDraw advances the animation only while this is true and clears it
     * in its finally block, so redraws not triggered by frameTask, reset() or pause() repaint the
     * current frame without moving it forward.
     */
    boolean animating = false;
    /**
     * Posted after each advancing frame, with a 40 ms delay in most phases, 20 ms while the curve
     * is traced and 600 ms at phase changes, to request the next advancing frame.
     */
    private Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            animating = true;
            overlay.invalidate();
        }
    };
    /**
     * Ensures that startTask is posted only once while phase 11 holds its final frame; reset() and
     * pause() clear it.
     */
    boolean finishPending = false;
    /**
     * Restarts the sequence one second after the final frame by calling pause(), which sets phase
     * back to 0.
     */
    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };


    /**
     * Returns to the still preview: running=false makes onDraw take the preview branch, and
     * removing both callbacks stops any pending frame or restart.
     */
    @Override
    public void reset() {
        super.reset();
        running = false;
        animating = true;
        handler.removeCallbacks(startTask);
        handler.removeCallbacks(frameTask);
        finishPending = false;
        overlay.invalidate();
    }


    /**
     * Starts or restarts the animation from phase 0, not halting it; a zero phaseStartTime makes
     * the next onDraw record a fresh start time.
     */
    @Override
    public void pause() {
        super.pause();
        running = true;
        phase = 0;
        phaseStartTime = 0;
        animating = true;
        handler.removeCallbacks(startTask);
        handler.removeCallbacks(frameTask);
        finishPending = false;
        overlay.invalidate();
    }


    /**
     * false selects the still page-and-curve preview in onDraw, and true selects the animated
     * phases.
     */
    boolean running = false;
    /**
     * Phases used are 0, 1, 2, 3, 5, 6, 7, 8 and 11, and each block in onDraw may switch to the
     * next so that a later block runs in the same frame.
     */
    int phase = 0;
    /**
     * Zero means "not yet started"; onDraw replaces it with the current animation time on the
     * first running frame.
     */
    long phaseStartTime = 0;

    class GuideAnimationView extends View {
        Paint strokePaint, fillPaint;
        Rect rect = new Rect();
        Rect srcRect = new Rect();
        Bitmap iconBitmap, homeBitmap, searchBitmap, searchBitmapAlt, pageBitmap, handBitmap;
        Bitmap googleBitmap;
        Bitmap googleHalfBitmap;
        Bitmap adjustBitmap;
        /**
         * offset is reused with a different meaning in each phase: icon rise, panel slide
         * distance, hand shift, curve point count or float bar top.
         */
        int offset, alpha, step;
        int viewWidth, viewHeight;
        /**
         * X coordinates of the animated gesture curve, paired index by index with curveB; both
         * hold 62 points, and phase 6 stops when either runs out.
         */
        private int[] curveA = {634, 624, 615, 602, 584, 562, 539, 515, 494, 478,
                457, 446, 439, 436, 439, 444, 451, 460, 473, 491,
                509, 529, 550, 572, 590, 609, 626, 639, 649, 656,
                660, 662, 664, 664, 664, 664, 664, 664, 662, 660,
                657, 653, 649, 645, 638, 632, 623, 610, 596, 578,
                559, 539, 516, 490, 463, 435, 408, 382, 359, 339,
                320, 306};
        private int[] curveB = {90, 85, 81, 77, 76, 78, 85, 94, 107, 120,
                142, 163, 184, 205, 225, 241, 255, 264, 275, 284,
                289, 291, 286, 276, 261, 238, 214, 192, 168, 151,
                136, 126, 118, 111, 107, 105, 105, 105, 113, 135,
                160, 194, 232, 271, 313, 353, 393, 433, 467, 501,
                527, 549, 566, 583, 591, 592, 587, 576, 562, 546,
                526, 512};
        /**
         * X coordinates of the preview curve, paired with curveD; both hold 70 points.
         */
        private int[] curveC = {728, 726, 723, 720, 714, 707, 699, 688, 675, 654,
                610, 588, 566, 544, 521, 502, 485, 476, 469, 467,
                469, 474, 481, 502, 531, 566, 602, 634, 666, 694,
                717, 733, 744, 753, 758, 759, 758, 757, 755, 748,
                737, 720, 704, 686, 671, 656, 640, 621, 598, 578,
                557, 536, 512, 487, 460, 423, 389, 359, 338, 321,
                307, 302, 303, 307, 310, 313, 317, 322, 335, 338};
        private int[] curveD = {452, 443, 436, 428, 420, 411, 400, 392, 386, 385,
                400, 416, 438, 466, 498, 533, 571, 606, 639, 669,
                688, 702, 711, 716, 714, 697, 672, 647, 616, 588,
                556, 529, 508, 487, 470, 461, 456, 453, 454, 460,
                483, 527, 577, 630, 688, 748, 809, 871, 932, 985,
                1037, 1079, 1116, 1148, 1174, 1194, 1199, 1194, 1179, 1162,
                1129, 1097, 1059, 1030, 998, 968, 947, 929, 906, 902};

        public GuideAnimationView(Context context) {
            super(context);
        }

        /**
         * Called once from createOverlayChild before any drawing; onDraw and every draw helper
         * assume these bitmaps and paints are non-null.
         */
        private void loadBitmaps() {
            Resources r = getContext().getResources();
            iconBitmap = ResourceUtil.getBitmapFromResources(r, R.drawable.foo_icon);
            homeBitmap = ResourceUtil.getBitmapFromResources(r, R.drawable.guideline_home);
            searchBitmapAlt = ResourceUtil.getBitmapFromResources(r, R.drawable.guideline_search_2);
            searchBitmap = ResourceUtil.getBitmapFromResources(r, R.drawable.guideline_search);
            pageBitmap= ResourceUtil.getBitmapFromResources(r, R.drawable.guideline_15);
            handBitmap = ResourceUtil.getBitmapFromResources(r, R.drawable.guideline_hand_1);
            googleBitmap = ResourceUtil.getBitmapFromResources(r, R.drawable.guideline_google);
            // Keeps the top two-thirds of googleBitmap, for example 300 of 450 rows, so that phase
            // 11 can show a shortened page without squashing it.
            googleHalfBitmap = Bitmap.createBitmap(googleBitmap, 0, 0, googleBitmap.getWidth(), googleBitmap.getHeight()*2/3);
            adjustBitmap = ResourceUtil.getBitmapFromResources(r, R.drawable.float_adjust);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(Color.YELLOW);
            strokePaint.setStrokeWidth(ViewDimens.dpToPx(2));
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
        }


        int iconLeft = ViewDimens.dpToPx(0);
        /**
         * Initialized when the view is constructed, from the outer overlayTopPadding, so the hand
         * images are sized relative to the icon.
         */
        int handSize = overlayTopPadding/2;

        /**
         * In phase 1, true while the icon rises with the hand shown, and false while it drops back
         * without the hand.
         */
        boolean expanding = true;
        float scale = 0.0f;

        @Override
        protected void onDraw(Canvas canvas) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            if (!running) {
                // static preview: page image with the gesture curve below it
                drawPageImage(canvas);
                // The page image starts 10 dp down and keeps the bitmap's aspect ratio, so the
                // curve is placed under it with another 10 dp gap; for example, at viewWidth 1000
                // and a 1000x600 page, curveOffset is 20dp+600.
                int curveOffset = ViewDimens.dpToPx(10) * 2 + (int) (viewWidth * (pageBitmap.getHeight() * 1.0f / pageBitmap.getWidth()));
                // Passing length-1 draws every segment of the preview curve, and points are scaled
                // so that x=1080 meets the right edge and y=1920 meets the bottom of the space
                // left below the image.
                drawCurve(canvas,curveC.length-1, viewWidth / 1080.0f, (viewHeight-curveOffset) / 1920.0f, curveOffset, false, false);
                return;
            }

            // draw guide image
            try {
                if (animating) {
                    // Drops any frame already queued so that this advancing frame posts exactly
                    // one successor.
                    handler.removeCallbacks(frameTask);
                }
                if (phaseStartTime == 0) {
                    phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                }
                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                long time = currentTime - phaseStartTime;
                if (0 == phase) {
                    if (time < 300) {
                        drawBackground(canvas);
                        drawIconSlide(canvas, 0);
                    } else {
                        phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                        phase = 1;
                        offset = 0;
                        alpha = 0;
                        expanding = true;
                        // Resetting time lets the phase 1 block below run in this same frame with
                        // its clock at zero.
                        time = 0;
                    }
                }
                if (1 == phase) {
                    drawBackground(canvas);
                    drawIconSlide(canvas, offset);
                    if (expanding) {
                        // Shifting the 0..255 fade value into the top byte gives a color whose
                        // alpha is the fade level.
                        drawHandSlide(canvas, alpha << 24, offset);
                    }

                    if (animating) {
                        // Alpha steps 0, 32, ..., 224, then 256 is clamped to 255, so the fade
                        // takes eight advancing frames.
                        if (alpha != 255) {
                            alpha += 32;
                            if (alpha >= 240) {
                                alpha = 255;
                            }
                        } else if (time > 800) {
                            if (expanding) {
                                offset += 20;
                            }else{
                                offset -= 40;
                            }
                            // The icon rises 20 px per frame to twice overlayTopPadding, then
                            // falls 40 px per frame; going below zero hands over to the sliding
                            // panel.
                            if (offset >= overlayTopPadding * 2) {
                                expanding = false;
                            }else if (offset < 0) {
                                phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                                phase = 2;
                                step = 0;
                                alpha = 0;
                                // A panel offset equal to viewHeight means fully hidden, and
                                // drawPanel draws nothing for it.
                                offset = viewHeight;
                            }
                        }
                    }
                }
                if (2 == phase) {
                    drawBackground(canvas);
                    drawPanel(canvas, offset, false, false);
                    // Checked before stepping, so the frame that reaches zero draws the fully open
                    // panel, and the next frame switches phase.
                    if (offset == 0) {
                        phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                        phase = 3;
                        step = 0;
                        offset = 0;
                        alpha = 0;
                    } else if (animating) {
                        // For example, at viewHeight 1100 the offset falls 200 px per frame, 1100,
                        // 900, ..., 100, then is clamped from -100 to 0, so it opens in six
                        // frames.
                        offset -= (int) (viewHeight / 5.5f);
                        if (offset < 0) {
                            offset = 0;
                        }
                    }
                    drawIconSlide(canvas, 0);
                }
                if (3 == phase) {
                    drawPanel(canvas, 0, false, false);
                    // The hand starts handSize from the right edge and moves left as offset grows.
                    int left = viewWidth - handSize - offset;
                    int top = (viewHeight / 2) + ViewDimens.dpToPx(10);
                    drawHandPulse(canvas, alpha << 24, left, top);

                    if (animating) {
                        // Alpha steps 0, 24, ..., 216, then 240 is clamped to 255.
                        if (alpha != 255) {
                            alpha += 24;
                            if (alpha >= 240) {
                                alpha = 255;
                            }
                        } else if (offset < 150) {
                            offset += 20;
                        } else {
                            phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                            phase = 5;
                            step = 0;
                            offset = viewHeight;
                            alpha = 0;
                        }
                    }
                    drawIconSlide(canvas, 0);
                }
                if (5 == phase) {
                    drawBackground(canvas);
                    drawPanel(canvas, 0, false, false);
                    // The right-hand panel slides in from the right over the home panel drawn just
                    // above.
                    drawPanel(canvas, offset, true, false);
                    if (offset == 0) {
                        phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                        phase = 6;
                        step = 0;
                        offset = 0;
                        alpha = 0;
                    } else if (animating) {
                        offset -= (int) (viewHeight / 5.5f);
                        if (offset < 0) {
                            offset = 0;
                        }
                    }
                    drawIconSlide(canvas, 0);
                }
                if (6 == phase) {
                    drawPanel(canvas, 0, true, false);
                    drawIconSlide(canvas, 0);
                    // offset counts the segments drawn so far; the hand sits on the curve's latest
                    // point, which is placed 55% down the view.
                    drawCurve(canvas, offset, viewWidth / 1080.0f, viewHeight / 2000.0f, (int)(viewHeight * 0.55), true, true);
                    if (animating) {
                        offset++;
                        // Decrementing keeps offset at the last valid index, 61, because drawCurve
                        // reads xs[count] for the hand.
                        if (offset >= curveA.length || offset >= curveB.length) {
                            offset--;
                            phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                            phase = 7;
                            alpha = 0;
                            handler.postDelayed(frameTask, 600);
                        } else {
                            handler.postDelayed(frameTask, 20);
                        }
                    }
                    // the curve schedules its own frames
                    return;
                }
                if (7 == phase) {
                    drawPanel(canvas, 0, true, true);
                    drawIconSlide(canvas, 0);
                    drawHandZoom(canvas, alpha << 24);
                    // Tested before stepping, so the fully opaque hand is shown for one frame
                    // before phase 8 is scheduled 600 ms later.
                    if (alpha == 255) {
                        phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                        phase = 8;
                        alpha = 0;
                        scale = 0.0f;
                        handler.postDelayed(frameTask, 600);
                        return;
                    } else if (animating) {
                        // Alpha steps 0, 16, ..., 240, then 256 is clamped to 255.
                        alpha += 16;
                        if (alpha >= 255) {
                            alpha = 255;
                        }
                    }
                }

                // Set only in the frame where scale passes 1.0, so that frame draws the full-size
                // image before phase 11 starts.
                boolean finishStep = false;
                if (8 == phase) {
                    drawPanel(canvas, 0, true, true);
                    if (animating) {
                        // Grows by about 0.1 per advancing frame, and once it exceeds 1.0 it is
                        // clamped to 1.0.
                        scale = (float) (scale + 0.1);
                        if (scale > 1.0f) {
                            scale = 1.0f;
                            finishStep = true;
                        }
                    }
                    drawScaledIcon(canvas, scale);
                    drawIconSlide(canvas, 0);
                    if (finishStep) {
                        phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                        phase = 11;
                        expanding = true;
                        alpha = 0;
                        // The float bar starts at the bottom edge and moves up toward two-thirds
                        // of the view height.
                        offset = viewHeight;
                        handler.postDelayed(frameTask, 600);
                        return;
                    }
                }
                if (11 == phase) {
                    drawBackground(canvas);

                    // Once the bar has stopped at two-thirds, the cropped two-thirds page and its
                    // corner marker replace the full-height page.
                    drawGoogleSlide(canvas, 0, offset == viewHeight*2/3);
                    drawIconSlide(canvas, 0);
                    if (offset != viewHeight*2/3) {
                        drawFloatBar(canvas, offset, alpha << 24);
                    }

                    if (animating) {
                        if (alpha != 255) {
                            alpha += 32;
                            if (alpha >= 255) {
                                alpha = 255;
                            }
                        } else {
                            // For example, at viewHeight 1200 the bar moves up 10 px per frame
                            // from 1200 to 800 and is clamped there.
                            offset-=10;
                            if (offset <= viewHeight*2/3) {
                                offset = viewHeight*2/3;
                                // Further frames keep arriving while the restart is pending, so
                                // this flag stops a second startTask from being posted.
                                if (!finishPending) {
                                    finishPending = true;
                                    handler.postDelayed(startTask, 1000);
                                }
                            }
                        }
                    }
                }
                // The usual 40 ms cadence; phases 6, 7 and 8 return earlier after posting their
                // own delays.
                if (animating) {
                    handler.postDelayed(frameTask, 40);
                }
            } finally {
                animating = false;
            }

        }

        private void drawBackground(Canvas canvas) {
            // no background is drawn
        }

        /**
         * count is the number of segments drawn and must not exceed the array length minus one,
         * because both the loop and the hand read index count.
         */
        private void drawCurve(Canvas canvas, int count, float scaleX, float scaleY, int top, boolean drawHand, boolean firstCurve) {
            strokePaint.setColor(Color.YELLOW);
            int[] xs = firstCurve ? curveA : curveC;
            int[] ys = firstCurve ? curveB : curveD;
            for (int i = 0; i < count; i++) {
                canvas.drawLine(xs[i] * scaleX, ys[i] * scaleY + top, xs[i + 1] * scaleX, ys[i + 1] * scaleY + top, strokePaint);
            }
            if (drawHand) {
                // hand at the current end of the curve
                rect.set((int) (xs[count] * scaleX), (int) (ys[count] * scaleY) + top,
                        (int) (xs[count] * scaleX + overlayTopPadding), (int) (ys[count] * scaleY + overlayTopPadding) + top);
                drawOverlay(canvas, handBitmap, null, rect, null);
            }
        }

        /**
         * Centers googleBitmap at a fraction v of the view size; for example, v=0.5 in a 1000x2000
         * view gives a 500x1000 rect at (250,500).
         */
        private void drawScaledIcon(Canvas canvas, float v) {
            int w = (int)(viewWidth * v);
            int h = (int)(viewHeight * v);
            rect.set((viewWidth-w)/2, (viewHeight-h)/2, (viewWidth-w)/2+w, (viewHeight-h)/2+h);
            canvas.drawBitmap(googleBitmap, null, rect, null);
        }

        // draw the app icon at the left edge, raised by iconOffset
        private void drawIconSlide(Canvas canvas, int iconOffset) {
            // A square of side overlayTopPadding, centered vertically at iconLeft.
            rect.set(iconLeft, viewHeight/2-overlayTopPadding/2-iconOffset, iconLeft+overlayTopPadding, viewHeight/2+overlayTopPadding/2-iconOffset);
            canvas.drawBitmap(iconBitmap, null, rect, null);
        }

        /**
         * Draws the page from pos down to either the full height or two-thirds of it, and crops
         * the source so that only the visible fraction of the bitmap is stretched into the rect.
         */
        private void drawGoogleSlide(Canvas canvas, int pos, boolean isAlt) {
            if (pos == viewHeight) {
                return;
            }
            int end = isAlt ? pos+ viewHeight*2/3 : pos+ viewHeight;
            end = Math.min(viewHeight, end);
            rect.set(0, pos, viewWidth, end);
            Bitmap bitmap = isAlt ? googleHalfBitmap : googleBitmap;
            srcRect.set(0, 0, bitmap.getWidth(), (end-pos)* bitmap.getHeight()/(isAlt ? viewHeight*2/3 : viewHeight));
            canvas.drawBitmap(bitmap, srcRect, rect, null);
            // At pos 0 the page is outlined and the adjust bitmap is pinned to the rect's
            // bottom-right corner at its natural size.
            if (pos == 0) {
                strokePaint.setColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
                canvas.drawRect(rect, strokePaint);
                rect.set(viewWidth-adjustBitmap.getWidth(), end-adjustBitmap.getHeight(), viewWidth, end);
                canvas.drawBitmap(adjustBitmap, null, rect, null);
            }
        }

        // draw the hand icon at (left, top)
        private void drawHandPulse(Canvas canvas, int color, int left, int top) {
            // A square of side 2*handSize, which is about overlayTopPadding.
            rect.set(left, top, left+handSize*2, top+handSize*2);
            fillPaint.setColor(color);
            drawOverlay(canvas, handBitmap, null, rect, fillPaint);
        }

        /**
         * Draws the hand at the bar's top edge, extending 20 px past the right edge, and outlines
         * the region from the view's top down to that edge.
         */
        private void drawFloatBar(Canvas canvas, int top, int color) {
            rect.set(viewWidth-overlayTopPadding+20, top, viewWidth+20, top+ overlayTopPadding);
            fillPaint.setColor(color);
            drawOverlay(canvas, handBitmap, null, rect, fillPaint);

            strokePaint.setColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
            rect.set(0, 0, viewWidth, top);
            canvas.drawRect(rect, strokePaint);
        }

        /**
         * The hand sits beside the icon and moves up by the same offset, so they rise together.
         */
        private void drawHandSlide(Canvas canvas, int color, int offset) {
            rect.set(handSize, viewHeight/2-offset, handSize*3, viewHeight/2+handSize*2-offset);
            fillPaint.setColor(color);
            drawOverlay(canvas, handBitmap, null, rect, fillPaint);
        }

        /**
         * Places the hand at a fixed spot 44% across and 24% down, sized from handSize and
         * overlayTopPadding.
         */
        private void drawHandZoom(Canvas canvas, int color) {
            int left = (int)(viewWidth*0.44f);
            int top = (int)(viewHeight*0.24);
            fillPaint.setColor(color);
            rect.set(left, top, left+handSize*2, top+overlayTopPadding);
            drawOverlay(canvas, handBitmap, null, rect, fillPaint);
        }

        /**
         * Scales the page image to the full view width and keeps its aspect ratio.
         */
        private void drawPageImage(Canvas canvas) {
            int top = ViewDimens.dpToPx(10);
            int h = (int) (viewWidth * (pageBitmap.getHeight() * 1.0f / pageBitmap.getWidth()));
            rect.set(0, top, viewWidth, top+h);
            canvas.drawBitmap(pageBitmap, null, rect, null);
        }

        /**
         * panelOffset is how much of the panel is still hidden: the left panel rises from the
         * bottom, and the right panel widens from the right edge; viewHeight hides it and 0 shows
         * it fully.
         */
        private void drawPanel(Canvas canvas, int panelOffset, boolean isRight, boolean isSearch) {
            if (panelOffset == viewHeight) {
                return;
            }
            if (isRight) {
                // The visible width is proportional to the revealed fraction; for example,
                // viewWidth 1000, viewHeight 2000 and offset 1600 give a 200 px strip starting at
                // x=800.
                rect.set(viewWidth-(viewHeight-panelOffset)*viewWidth/viewHeight, 0, viewWidth, viewHeight);
            }else{
                rect.set(0, panelOffset, viewWidth, viewHeight);
            }
            // The combined search view draws searchBitmapAlt over searchBitmap in the same rect.
            if (isRight && isSearch) {
                srcRect.set(0, 0, searchBitmap.getWidth(), searchBitmap.getHeight() * (viewHeight-panelOffset)/viewHeight);
                canvas.drawBitmap(searchBitmap, srcRect, rect, null);
                srcRect.set(0, 0, searchBitmapAlt.getWidth(), searchBitmapAlt.getHeight() * (viewHeight-panelOffset)/viewHeight);
                canvas.drawBitmap(searchBitmapAlt, srcRect, rect, null);
                return;
            }

            // Reached only when isRight and isSearch are not both true, so the right panel uses
            // searchBitmap and the left panel uses homeBitmap.
            Bitmap bitmap = isRight ? isSearch ? searchBitmapAlt : searchBitmap : homeBitmap;

            if (isRight) {
                // The right panel crops the source by width and the left panel by height, matching
                // the part of each slide that is showing.
                srcRect.set(0, 0, bitmap.getWidth()* (viewHeight-panelOffset)/viewHeight, bitmap.getHeight());
            }else {
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight() * (viewHeight - panelOffset) / viewHeight);
            }

            canvas.drawBitmap(bitmap, srcRect, rect, null);
        }

    }

    @Override
    public int getOrder() {
        return 32;
    }

    @Override
    public String getTitle() {
        // Joins two string resources with a slash.
        return ResourceUtil.getString(R.string.browser) + "/" + ResourceUtil.getString(R.string.menu_float);
    }

    @Override
    String getSubTitle() {
        return ResourceUtil.getString(R.string.guide_hint_browser);
    }


    @Override
    protected View createOverlayChild(Context context) {
        // A Handler made without arguments binds to the looper of the calling thread, so frameTask
        // and startTask run on that thread.
        handler = new Handler();

        View v = new GuideAnimationView(context);
        ((GuideAnimationView) v).loadBitmaps();
        return v;
    }
}
