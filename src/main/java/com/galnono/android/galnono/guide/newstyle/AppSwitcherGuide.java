/*
 * Animates a looping guide inside an overlay. An icon is shown, a hand image fades in over it and
 * the icon pulses. Then a ring of up to five icons appears while the icon slides upward across it,
 * and finally a full-view chrome bitmap zooms in before the loop restarts. The outer class owns
 * the loop state (running, phase, phaseStartTime, needsRedraw) and the Handler, and the inner view
 * reads and advances that state from onDraw. Only draws flagged by needsRedraw count as ticks that
 * advance counters and post the next frame. pause starts the loop and reset stops it into a static
 * frame; both need createOverlayChild to have run first, because that is where the Handler is
 * created.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class AppSwitcherGuide extends GuideStepOverlay {
    /**
     * Assigned only in createOverlayChild, where new Handler() binds it to the calling thread's
     * Looper, so every posted runnable runs on that thread.
     */
    Handler handler = null;
    /**
     * Marks the current draw as a tick; onDraw advances animation counters and schedules the next
     * frame only while it is true, and clears it in its finally block.
     */
    boolean needsRedraw = false;
    /**
     * When false, onDraw draws one static frame and posts nothing.
     */
    boolean running = false;
    int phase = 0; // 0 wait, 1 press, 2 app ring and swipe, 3 chrome zoom in, 5 chrome zoom out
    /**
     * Time base for the timed phases, taken from AnimationUtils.currentAnimationTimeMillis; onDraw
     * fills it in if it is still zero.
     */
    long phaseStartTime = 0L;
    private Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            needsRedraw = true;
            overlay.invalidate();
        }
    };
    boolean hideScheduled = false;
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            hideScheduled = false;
            pause();
        }
    };


    @Override
    public void pause() {
        running = true;
        phase = 0;
        phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
        needsRedraw = true;
        handler.removeCallbacks(stopRunnable);
        handler.removeCallbacks(redrawRunnable);
        hideScheduled = false;
        overlay.invalidate();
        super.pause();
    }

    @Override
    public int getOrder() {
        return 16;
    }

    @Override
    public void reset() {
        running = false;
        needsRedraw = true;
        handler.removeCallbacks(stopRunnable);
        handler.removeCallbacks(redrawRunnable);
        hideScheduled = false;
        overlay.invalidate();
        super.reset();
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(R.string.circle_long_press);
    }

    @Override
    String getSubTitle() {
        return ResourceUtil.getString(R.string.guide_hint_app_switcher);
    }

    @Override
    View createOverlayChild(Context context) {
        AppSwitcherView view = new AppSwitcherView(context);
        handler = new Handler();
        view.initResources();
        return view;
    }

    class AppSwitcherView extends View {

        int viewWidth;
        int viewHeight;
        /**
         * Left edge of the icon square; drawCircleIcon also shrinks each ring image inward by half
         * of this value.
         */
        int originX = ViewDimens.dpToPx(0);
        /**
         * Half of overlayTopPadding; serves as the radius of each ring circle and as the
         * half-height of the icon square.
         */
        int radius = overlayTopPadding / 2;
        Paint circlePaint;
        Paint rectPaint;
        Bitmap iconBitmap;
        Bitmap handBitmap;
        Bitmap chromeBitmap;
        Rect rect = new Rect();
        /**
         * Extra pixels added on every side of the pulsing icon, moved 2 px per call in the
         * direction given by growing.
         */
        int pulse;
        boolean growing = false;
        float scale = 1.0f;
        int alpha;
        int phaseTick;
        /**
         * Swipe progress in phase 2, raised 8 px per tick; the icon is drawn offset*scale*2.5 px
         * above its rest position.
         */
        int offset;
        boolean ready = true;
        private Runnable frameRunnable = new Runnable() {
            // The per-frame tick; onDraw removes any pending copy on each tick before posting a
            // new one, so only one is queued at a time.
            @Override
            public void run() {
                needsRedraw = true;
                overlay.invalidate();
            }
        };
        private final int maxIcons = 4;
        int color = ResourceUtil.getColor2(R.color.white_b2);

        /**
         * Holds Bitmaps: index 0 is the chrome guideline icon, followed by up to four installed
         * app icons, so it has between one and five entries.
         */
        private List appIcons;


        public AppSwitcherView(final Context context) {
            super(context);
        }

        private double toRadians(int degree) {
            return degree * Math.PI / 180.0;
        }

        private void drawRectColor(Canvas canvas, int color) {
            // Fills whatever bounds rect last received, since every draw helper shares and
            // overwrites that one Rect.
            rectPaint.setColor(color);
            canvas.drawRect(rect, rectPaint);
        }

        private void drawPulsingIcon(Canvas canvas) {
            // The step is 2 px: pulse runs 0, 2, 4… until it reaches dpToPx(4), then shrinks back
            // to -2 before growing again.
            if (growing) {
                pulse += 2;
            } else {
                pulse -= 2;
            }
            if (pulse >= ViewDimens.dpToPx(4)) {
                growing = false;
            } else {
                if (pulse < 0) {
                    growing = true;
                }
            }
            // Square of side overlayTopPadding, vertically centred at originX, enlarged by pulse
            // on all four sides.
            rect.set(originX - pulse, viewHeight / 2 - overlayTopPadding / 2 - pulse, originX + overlayTopPadding + pulse, viewHeight / 2 + overlayTopPadding / 2 + pulse);
            canvas.drawBitmap(iconBitmap, null, rect, null);
        }

        private void drawCircleIcon(Canvas canvas, Bitmap bitmap, int color, int radius, int cx, int cy) {
            circlePaint.setColor(color);
            canvas.drawCircle((float) cx, (float) cy, (float) radius, circlePaint);
            // Inner image half-size is radius minus originX/2, so the bitmap sits inside the
            // filled circle.
            int ir = radius - originX / 2;
            rect.set(cx - ir, cy - ir, cx + ir, cy + ir);
            canvas.drawBitmap(bitmap, null, rect, null);
        }

        private void drawBackdrop(Canvas canvas, float f) {
        }

        /**
         * Places icons on an arc of radius 1.5*overlayTopPadding around the icon centre. Screen y
         * grows downward, so subtracting the sine moves a slot up. For example, with
         * overlayTopPadding 100 and originX 0, radius is 50 and r is 150. Slot 2 then lands at x =
         * 50+150+50 = 250 on the centre line. Slot 0 (100°) lands near x = 73 and about 198 px
         * above the centre.
         */
        private void drawAppRing(Canvas canvas) {
            rect.set(originX, viewHeight / 2 - radius, originX + overlayTopPadding, viewHeight / 2 + radius);

            int centerX = originX + radius;
            int centerY = viewHeight / 2;
            int r = (int) (overlayTopPadding * 1.5);

            // The cap of five matches the largest size appIcons can reach.
            for (int i = 0; i < 5 && i < appIcons.size(); i++) {
                int x;
                int y;

                if (i == 0) {
                    x = (int) (centerX + r * Math.cos(toRadians(100)) + radius);
                    y = (int) (centerY - r * Math.sin(toRadians(100)) - radius);
                } else if (i == 1) {
                    x = (int) (centerX + r * Math.cos(toRadians(45)) + radius);
                    y = (int) (centerY - r * Math.sin(toRadians(35)) - radius);
                } else if (i == 2) {
                    x = (int) (centerX + r * Math.cos(toRadians(0)) + radius);
                    // Only this middle slot gets no ±radius shift in y, keeping it on the vertical
                    // centre line.
                    y = (int) (centerY + r * Math.sin(toRadians(0)));
                } else if (i == 3) {
                    x = (int) (centerX + r * Math.cos(toRadians(45)) + radius);
                    y = (int) (centerY + r * Math.sin(toRadians(35)) + radius);
                } else {
                    x = (int) (centerX + r * Math.cos(toRadians(100)) + radius);
                    y = (int) (centerY + r * Math.sin(toRadians(100)) + radius);
                }

                drawCircleIcon(canvas, (Bitmap) appIcons.get(i), color, radius, x, y);
            }
        }

        private void drawScaledChrome(Canvas canvas, float scale) {
            // Scales the full view size and centres it; e.g. scale 0.5 on a 1080×1920 view gives
            // 540×960 drawn at left 270, top 480.
            int w = (int) (viewWidth * scale);
            int h = (int) (viewHeight * scale);
            rect.set((viewWidth - w) / 2, (viewHeight - h) / 2, (viewWidth - w) / 2 + w, (viewHeight - h) / 2 + h);
            canvas.drawBitmap(chromeBitmap, null, rect, null);
        }

        private void drawHand(Canvas canvas, int offsetX, int offsetY) {
            // Draws iconBitmap, not handBitmap, in the same square as the resting icon; a positive
            // offsetY moves it up.
            rect.set(originX + offsetX, viewHeight / 2 - overlayTopPadding / 2 - offsetY, originX + overlayTopPadding + offsetX, viewHeight / 2 + overlayTopPadding / 2 - offsetY);
            canvas.drawBitmap(iconBitmap, null, rect, null);
        }

        private void drawHandTint(Canvas canvas, int color, int offsetX, int offsetY) {
            // Box 2*radius wide, starting at x = radius, with its top on the vertical centre, so
            // the image hangs below the icon's centre. It moves up with offsetY like the icon
            // does. rectPaint's colour is set before drawOverlayFrame is called.
            rect.set(radius + offsetX, viewHeight / 2 - offsetY, radius * 3 + offsetX, viewHeight / 2 + radius * 2 - offsetY);
            rectPaint.setColor(color);
            drawOverlayFrame(canvas, handBitmap, null, rect, rectPaint);
        }

        private void initResources() {
            iconBitmap = ResourceUtil.getBitmapFromResources(getContext().getResources(), R.drawable.foo_icon);
            handBitmap = ResourceUtil.getBitmapFromResources(getContext().getResources(), R.drawable.guideline_hand_2);
            chromeBitmap = ResourceUtil.getBitmapFromResources(getContext().getResources(), R.drawable.guideline_chrome);
            circlePaint = new Paint();
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setAntiAlias(true);
            rectPaint = new Paint();
            rectPaint.setStyle(Paint.Style.FILL);

            // Lists launcher activities, then picks at most four apps in two passes. Own package
            // and the chrome package are excluded in both passes. Entries are not deduplicated, so
            // a package with several launcher activities can be picked more than once.
            PackageManager pm = FooApp.context.getPackageManager();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            List<ApplicationInfo> selected = new ArrayList();

            // Prefer user-installed or updated system apps, then fill up with other system apps
            int count = 0;
            for (int i = 0; i < apps.size() && count < 4; i++) {
                ApplicationInfo app = apps.get(i).activityInfo.applicationInfo;
                // ApplicationInfo flag 128 is FLAG_UPDATED_SYSTEM_APP and 1 is FLAG_SYSTEM: this
                // pass takes updated system apps or non-system apps.
                if (((app.flags & 128) != 0 || (app.flags & 1) == 0)
                        && !app.packageName.equalsIgnoreCase(FooApp.context.getPackageName())
                        && !"com.android.chrome".equals(app.packageName)) {
                    selected.add(app);
                    count++;
                }
            }
            if (count < 4) {
                // Runs only if fewer than four were found; it tops up with system apps that were
                // never updated.
                for (int i = 0; i < apps.size() && count < 4; i++) {
                    ApplicationInfo app = apps.get(i).activityInfo.applicationInfo;
                    if ((app.flags & 1) > 0 && (app.flags & 128) == 0
                            && !app.packageName.equalsIgnoreCase(FooApp.context.getPackageName())
                            && !"com.android.chrome".equals(app.packageName)) {
                        selected.add(app);
                        count++;
                    }
                }
            }

            appIcons = new ArrayList();
            // Apps whose icon lookup throws NameNotFoundException are skipped, so appIcons can end
            // up shorter than selected.
            for (ApplicationInfo info : selected) {
                try {
                    Drawable icon = FooApp.context.getPackageManager().getApplicationIcon(info.packageName);
                    if (icon != null) {
                        appIcons.add(AndroidUtils.drawableToBitmap(icon));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Inserted at index 0, so the chrome guideline icon takes ring slot 0, the upper 100°
            // position.
            appIcons.add(0, ResourceUtil.getBitmapFromResources(getContext().getResources(), R.drawable.guideline_icon_chrome));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            // Static preview: a translucent black fill (Integer.MIN_VALUE as ARGB is 0x80000000),
            // the icon at rest, and the full ring.
            if (!running) {
                drawBackdrop(canvas, 1.0f);
                drawRectColor(canvas, Integer.MIN_VALUE);
                drawHand(canvas, 0, 0);
                drawAppRing(canvas);
                return;
            }

            try {
                if (needsRedraw) {
                    // This draw is a tick, so any still-queued frame is dropped before the next
                    // one is posted at the end.
                    handler.removeCallbacks(frameRunnable);
                }
                if (phaseStartTime == 0L) {
                    phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                }
                long now = AnimationUtils.currentAnimationTimeMillis();
                long phaseElapsed = now - phaseStartTime;

                if (phase == 0) {
                    // Shows the resting icon for 300 ms; after that the state is reset for phase
                    // 1, which runs in this same frame.
                    if (phaseElapsed < 300) {
                        drawBackdrop(canvas, 1.0f);
                        drawHand(canvas, 0, 0);
                    } else {
                        phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                        phase = 1;
                        pulse = 0;
                        growing = true;
                        alpha = 0;
                    }
                }

                if (phase == 1) {
                    drawBackdrop(canvas, 1.0f);
                    drawHand(canvas, 0, 0);
                    drawHandTint(canvas, alpha << 24, 0, 0);
                    if (needsRedraw) {
                        // Tint alpha climbs 0, 32 … 224, then 256 reaches 240 and is clamped to
                        // 255, which is eight ticks. The timer restarts at that point, so the
                        // one-second pulse window counts from full opacity.
                        if (alpha != 255) {
                            alpha += 32;
                            if (alpha >= 240) {
                                alpha = 255;
                                phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                            }
                        } else if (phaseElapsed < 1000) {
                            drawPulsingIcon(canvas);
                            phaseTick = 0;
                        } else {
                            phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                            phase = 2;
                            phaseTick = 0;
                            alpha = 0;
                            offset = 0;
                            // Ratio of the ring's vertical reach to the swipe distance at 10°.
                            // With overlayTopPadding 100: (150*sin10° + 50)/(150*cos10° + 50) ≈
                            // 76/198 ≈ 0.385.
                            scale = (float) ((overlayTopPadding * 1.5 * Math.sin(toRadians(10)) + ((double) radius)) / (overlayTopPadding * 1.5 * Math.cos(toRadians(10)) + ((double) radius)));
                        }
                    }
                }

                if (phase == 2) {
                    drawBackdrop(canvas, 1.0f);
                    if (needsRedraw) {
                        // Adds 2^28 per tick: after eight ticks the sum overflows to
                        // Integer.MIN_VALUE and turns negative. The clamp keeps it negative, so
                        // the swipe starts after an eight-tick delay.
                        phaseTick += 268435456;
                        if (phaseTick < 0) {
                            phaseTick = Integer.MIN_VALUE;
                        }
                    }
                    drawAppRing(canvas);
                    drawHand(canvas, 0, (int) (offset * scale * 2.5f));
                    drawHandTint(canvas, -16777216, 0, (int) (offset * scale * 2.5f));
                    if (phaseTick < 0 && needsRedraw) {
                        offset += 8;
                        // Stops once offset reaches the swipe distance, about 198 px in the
                        // example above, which takes 25 ticks of 8 px. The icon then sits roughly
                        // 200*0.385*2.5 ≈ 192 px up.
                        if (offset >= overlayTopPadding * 1.5 * Math.cos(toRadians(10)) + ((double) radius)) {
                            phase = 3;
                            // Returning skips the 40 ms post, so the zoom starts after a 600 ms
                            // hold.
                            handler.postDelayed(frameRunnable, 600L);
                            scale = 0.0f;
                            return;
                        }
                    }
                }

                if (phase == 3) {
                    drawBackdrop(canvas, 1.0f);
                    boolean stepDone = false;
                    if (needsRedraw) {
                        // Grows by 0.1 per tick from zero, reaching the 1.0 clamp after about ten
                        // ticks.
                        scale = (float) ((double) scale + 0.1d);
                        if (scale > 1.0f) {
                            scale = 1.0f;
                            stepDone = true;
                        }
                    }
                    drawScaledChrome(canvas, scale);
                    drawHand(canvas, 0, 0);
                    if (stepDone) {
                        phaseStartTime = AnimationUtils.currentAnimationTimeMillis();
                        // Loops back to phase 0. The 1600 ms delay already exceeds the 300 ms
                        // wait, so the next tick moves straight into phase 1.
                        phase = 0;
                        offset = 0;
                        alpha = 0;
                        handler.postDelayed(frameRunnable, 1600L);
                        return;
                    }
                }

                if (phase == 5) {
                    drawBackdrop(canvas, 1.0f);
                    if (needsRedraw) {
                        scale = (float) ((double) scale - 0.1d);
                    }
                    if (scale < 0.0f) {
                        scale = 0.0f;
                        if (!hideScheduled) {
                            hideScheduled = true;
                            handler.postDelayed(stopRunnable, 1000L);
                        }
                    } else {
                        drawScaledChrome(canvas, scale);
                    }
                    drawHand(canvas, 0, 0);
                }

                if (needsRedraw) {
                    // Schedules the next tick about 40 ms later, giving roughly 25 frames per
                    // second while animating.
                    handler.postDelayed(frameRunnable, 40L);
                }
            } finally {
                // Cleared even if drawing throws, so later invalidations from elsewhere never
                // advance the animation.
                needsRedraw = false;
            }
        }
    }
}
