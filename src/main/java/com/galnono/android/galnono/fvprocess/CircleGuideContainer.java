/*
 * Shows the floating icon's gesture guides as overlay windows, and the flag passed to show decides
 * which. Flag 1 shows a hint bar, flag 6 a screenshot guide, and flags 3, 4 and 5 a full-screen
 * hand animation. In that full-screen guide the user drags a bitmap copy of the icon, and a
 * matching gesture or long press sets bits in a preference. show stores the window manager and the
 * guide type, which dispatchDraw, markGuideDone and onLayoutChanged read later. Three "added"
 * flags record which windows are attached; dismiss removes those, drops the hand view and bitmap,
 * then calls the dismiss listener.
 */
package com.galnono.android.galnono.fvprocess;

import com.galnono.android.AppSettings2;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.galnono.MainActivity;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.CircleGuideScreenShot;
import com.galnono.android.FooApp;

import app.util2.LocaleUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import app.util2.ImageUtils;
import app.util2.AndroidUtils;

/**
 * Built from a layout, as the AttributeSet constructor and onFinishInflate show. That layout must
 * contain the tv_hint_msg and tv_hint_msg_2 labels, the two arrow views and the two arrow-name
 * labels; the v_close button may be absent.
 */
public class CircleGuideContainer extends FrameLayout {

    /**
     * Hand image for guide types 3, 4 and 5. It is null before the first showHandGuide and again
     * after dismiss, and a null value makes showHandGuide build its views and touch listener
     * again.
     */
    private ImageView handView;
    /**
     * Half-transparent pulsing icon image; it is created only for type 5.
     */
    private ImageView screenShotView;
    private View arrowView;
    private FrameLayout hintView;
    /**
     * Each of the three "added" flags is true while its view is attached to the window manager.
     * They keep a view from being added twice, and dismiss removes only the views whose flag is
     * set.
     */
    private boolean hintAdded = false;
    private boolean viewAdded = false;
    private boolean screenShotAdded = false;
    private WindowManager windowManager;
    private WindowManager.LayoutParams guideParams = null;
    private WindowManager.LayoutParams hintParams = null;
    /**
     * These sizes are converted from dp to pixels once, when the object is constructed.
     */
    private final int handMarginTop = ViewDimens.dpToPx(20);
    private final int handMarginSide = ViewDimens.dpToPx(20);
    private final int handWidth = ViewDimens.dpToPx(43);
    private final int handHeight = ViewDimens.dpToPx(50);
    /**
     * Stays 3 until show overwrites it with the caller's flag.
     */
    private int guideType = 3;
    /**
     * Inflated on the first screenshot guide and reused on later calls.
     */
    CircleGuideScreenShot screenShotView2;

    public CircleGuideContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Top-left point where dispatchDraw paints the icon bitmap. It moves with the finger during a
     * drag and snaps back to state.startX/startY on release.
     */
    private int touchX2;
    private int touchY2;
    /**
     * Shared by the touch listeners and dispatchDraw: it decides whether the icon copy is drawn
     * under or over the children.
     */
    private boolean dragging = false;
    /**
     * Captured on the first draw of a hand guide and set to null by dismiss, so the next guide
     * captures the icon again.
     */
    private Bitmap screenBitmap;
    /**
     * Set on ACTION_DOWN by the type 3/4 listener and read by isInsideHand on release.
     */
    private long lastTouchTime = 0;

    /**
     * Creates the full-screen window parameters once. While handView is null it also installs the
     * touch listener for the type and adds the hand view, plus the icon image for type 5. It then
     * starts that type's looping animation, attaches the window and places the arrow. Any type
     * other than 3, 4 or 5 returns before the window is attached.
     */
    private void showHandGuide(final GalnoNoService.FloatIconState state, boolean left, int type) {
        touchX2 = state.startX;
        touchY2 = state.startY;
        // Built once and reused. Without FLAG_NOT_FOCUSABLE the window can take focus, so the back
        // key reaches dispatchKeyEvent.
        if (guideParams == null) {
            int t = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            guideParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    t,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSLUCENT);
            guideParams.gravity = Gravity.TOP | Gravity.LEFT;
            guideParams.x = 0;
            guideParams.y = 0;
        }
        if (handView == null) {

            if (type == 3 || type == 4) {
                setOnTouchListener(new OnTouchListener() {

                    int lastX, lastY;

                    // Accepts presses in a square reaching two icon widths either side of the
                    // icon's centre. Example: touchX2 = 100 and width = 40 give an x range of 40
                    // to 200, and y works the same way.
                    private boolean isInsideGuideZone(int x, int y) {

                        if (x >= touchX2 - state.width * 1.5 && x <= touchX2 + state.width * 2.5
                                && y >= touchY2 - state.width * 1.5 && y <= touchY2 + state.width * 2.5) {
                            return true;
                        }
                        return false;
                    }

                    // Whether the icon was dragged far enough in the expected direction within the time limit
                    private boolean isInsideHand(int x2, int y2) {
                        // The limit is 3200 ms from the press: the 800 ms animation delay plus
                        // 2400 ms.
                        if (System.currentTimeMillis() - lastTouchTime < 800 + 2400) {
                            // The dominant axis of the total move decides. For type 4 a horizontal
                            // move of more than half the icon width must point away from the
                            // icon's side. Example: width 40, startX 300, release at 270 gives 30
                            // > 20, a leftward move, which succeeds only when left is false.
                            if (Math.abs(state.startX - x2) > Math.abs(state.startY - y2)) {
                                if (type == 4) {
                                    if (state.startX - x2 > state.width * 0.5f)
                                        return !left;
                                    if (x2 - state.startX > state.width * 0.5f)
                                        return left;
                                }
                            } else if (state.startY - y2 > state.width * 0.5f) {
                                if (type == 3)
                                    return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            lastX = (int) event.getX();
                            lastY = (int) event.getY();

                            lastTouchTime = System.currentTimeMillis();
                            // A drag begins only if the press lands in the zone around the icon's
                            // current drawn position.
                            dragging = isInsideGuideZone(lastX, lastY);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (dragging) {
                                // The bitmap moves by the finger's delta since the last event, and
                                // invalidate repaints it through dispatchDraw.
                                touchX2 += (int) event.getX() - lastX;
                                touchY2 += (int) event.getY() - lastY;
                                lastX = (int) event.getX();
                                lastY = (int) event.getY();
                                invalidate();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (dragging) {
                                // The test uses the drawn icon position, not the raw finger
                                // position.
                                if (isInsideHand(touchX2, touchY2)) {
                                    if (type == 3) {
                                        // Read-modify-write: bit 16 is ORed into the stored flags,
                                        // so bits set by other guides are kept.
                                        int flag = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
                                        flag = flag | (1 << 16);
                                        AppSettings2.getInstance().setIntPref("guide_anim_played_flag", flag);
                                        AppSettings2.getInstance().setBooleanPref("gg_up", true);
                                        GalnoNoService.getInstance().dispatchKeyCode(1);
                                    } else if (type == 4) {
                                        int flag = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
                                        flag = flag | (1 << 19);
                                        AppSettings2.getInstance().setIntPref("guide_anim_played_flag", flag);
                                        GalnoNoService.getInstance().dispatchKeyCode(5);
                                    }

                                    // dismiss runs first, and the reset below still clears this
                                    // instance's drag state afterwards.
                                    dismiss();
                                }

                                // Every release snaps the icon copy back to its start, whether or
                                // not the gesture matched.
                                touchX2 = state.startX;
                                touchY2 = state.startY;
                                dragging = false;
                                invalidate();
                            }
                        }
                        return false;
                    }
                });
            } else if (type == 5) {
                final GalnoNoService.FloatIconState fs = state;
                setOnTouchListener(new OnTouchListener() {

                    int downX, downY;
                    int lastX, lastY;
                    // Fires 300 ms after a press on the icon unless a release or a swipe cancels
                    // it. It runs the service's deferred show, focuses the real icon, sets bit 21
                    // and clears the background so the screen behind shows through.
                    Runnable longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            GalnoNoService.getInstance().deferredShowRunnable.run();
                            GalnoNoService.getInstance().getCurrentIcon().setIconImageStyle(FloatIconView.ImageStyle.FOCUS);
                            int flag = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
                            flag = flag | (1 << 21);
                            AppSettings2.getInstance().setIntPref("guide_anim_played_flag", flag);
                            setBackgroundColor(ResourceUtil.getColor2(R.color.transparent));
                            invalidate();
                        }
                    };

                    // Narrower than the type 3/4 zone: it reaches 1.5 icon widths either side of
                    // the centre. Example: touchX2 = 100 and width = 40 give 60 to 180.
                    private boolean isInsideIcon(int x, int y) {

                        if (x >= touchX2 - fs.width && x <= touchX2 + fs.width + fs.width
                                && y >= touchY2 - fs.width && y <= touchY2 + fs.width + fs.width) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // While the icon is hidden by the user, every event is forwarded to the
                        // real icon and consumed, and the guide closes on release.
                        if (GalnoNoService.getInstance().hiddenByUser) {
                            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                dismiss();
                            }
                            GalnoNoService.getInstance().getCurrentIcon().onTouchEvent(event);
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // downX/downY stay fixed for swipe detection, while lastX/lastY follow
                            // each move for the delta.
                            downX = lastX = (int) event.getX();
                            downY = lastY = (int) event.getY();

                            dragging = isInsideIcon(lastX, lastY);
                            if (dragging) {
                                FooApp.mainHandler.postDelayed(longPressRunnable, 300);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (dragging) {
                                touchX2 += (int) event.getX() - lastX;
                                touchY2 += (int) event.getY() - lastY;
                                // Once getSwipeDirection reports a nonzero value from the press
                                // point, the pending long press is dropped, so the press cannot
                                // also count as a long press.
                                if (GalnoNoService.getInstance().getSwipeDirection(downX, downY, event.getX(), event.getY(), true) != 0) {
                                    FooApp.mainHandler.removeCallbacks(longPressRunnable);
                                }
                                lastX = (int) event.getX();
                                lastY = (int) event.getY();
                                invalidate();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (dragging) {
                                // A release within 300 ms removes the pending runnable, so the
                                // long press never fires.
                                FooApp.mainHandler.removeCallbacks(longPressRunnable);
                                touchX2 = fs.startX;
                                touchY2 = fs.startY;
                                dragging = false;
                                invalidate();
                            }
                        }
                        // Unlike the type 3/4 listener, this one consumes every event.
                        return true;
                    }
                });
            }

            handView = new ImageView(getContext());
            handView.setImageResource(left ? R.drawable.guideline_hand : R.drawable.guideline_hand_l);
            handView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(handWidth, handHeight);
            lp.gravity = (left ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
            // The side margin is handMarginSide minus (100 - anchorMode) percent of the icon
            // width, clamped at zero. Example: margin 60 px, width 120, anchorMode 80 gives 60 -
            // 24 = 36; with anchorMode 0 it gives 60 - 120, clamped to 0.
            int m = Math.max(0, (handMarginSide - (int) (state.width * ((100 - state.anchorMode) / 100f))));
            if (left) {
                // Puts the hand handMarginTop below the icon's top edge.
                lp.setMargins(m, handMarginTop + state.startY, 0, 0);
            } else {
                lp.setMargins(0, handMarginTop + state.startY, m, 0);
            }

            handView.setLayoutParams(lp);
            addView(handView);

            if (type == 5) {
                // add image view
                screenShotView = new ImageView(getContext());
                screenShotView.setImageResource(R.drawable.foo_icon);
                screenShotView.setAlpha(0.5f);
                FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(state.width, state.width);
                lps.gravity = (left ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
                // A negative margin pushes the image past the screen edge by (100 - anchorMode)
                // percent of its width. Example: width 120, anchorMode 80 gives -120 * 20 / 100 =
                // -24.
                int d = -state.width * (100 - state.anchorMode) / 100;
                if (left) {
                    lps.setMargins(d, state.startY, 0, 0);
                } else {
                    lps.setMargins(0, state.startY, d, 0);
                }
                screenShotView.setLayoutParams(lps);
                addView(screenShotView);
            }
        }
        // Each side has its own label view in the inflated layout.
        TextView tv;
        if (left)
            tv = (TextView) findViewById(R.id.tv_arrow_name);
        else
            tv = (TextView) findViewById(R.id.tv_arrow_name_2);
        if (type == 3 || type == 4) {
            ObjectAnimator moveAnim;
            int dur;
            if (type == 3) {
                tv.setText(ResourceUtil.getString(R.string.gesture_up) + " -> " + ResourceUtil.getString(R.string.gesture_open_app));
                // Type 3 slides the hand 110 dp up over 400 ms. Type 4 slides it 90 dp away from
                // the icon's edge over 250 ms: rightward when left is true, leftward otherwise.
                moveAnim = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y, new float[]{0, -ViewDimens.dpToPx(110)});
                dur = 400;
            } else {
                tv.setText(ResourceUtil.getString(R.string.gesture_side_short) + " -> " + ResourceUtil.getString(R.string.action_back));
                moveAnim = ObjectAnimator.ofFloat(handView, View.TRANSLATION_X, new float[]{0, ViewDimens.dpToPx(90) * (left ? 1 : -1)});
                dur = 250;
            }
            handView.clearAnimation();
            // The hand starts invisible and only appears through showAnim.
            handView.setAlpha(0f);
            final ObjectAnimator showAnim = ObjectAnimator.ofFloat(handView, View.ALPHA, new float[]{0f, 1f}).setDuration(300);
            final ObjectAnimator hideAnim = ObjectAnimator.ofFloat(handView, View.ALPHA, new float[]{1f, 0f}).setDuration(300);
            // Resetting the translation at each fade-in makes every loop start from the hand's
            // resting place.
            showAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (handView != null) {
                        handView.setTranslationX(0);
                        handView.setTranslationY(0);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Timeline of one pass: fade-in from 800 to 1100 ms, then the move starts at 1100 ms,
            // right after the hand is fully visible.
            showAnim.setStartDelay(800);

            moveAnim.setStartDelay(800 + 300);
            moveAnim.setDuration(dur);
            moveAnim.setInterpolator(new DecelerateInterpolator());
            moveAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the move ends the hand fades out at once, while show and move restart
                    // with their 800 ms and 1100 ms delays. For type 3 one loop is: fade out
                    // 0–300, hidden until 800, fade in 800–1100, move 1100–1500. The null check
                    // ends the loop after dismiss.
                    if (handView != null) {
                        hideAnim.start();
                        showAnim.start();
                        moveAnim.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            moveAnim.start();
            showAnim.start();
        } else if (type == 5) {
            tv.setText(ResourceUtil.getString(R.string.circle_long_press));
            screenShotView.clearAnimation();
            // Both scales pivot on the image centre and last 1200 ms. Each one's end listener
            // starts the other, so the pulse repeats until clearAnimation.
            final ScaleAnimation enlarge = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            enlarge.setDuration(800 + 400);
            final ScaleAnimation shrink = new ScaleAnimation(1.5f, 1, 1.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            shrink.setDuration(800 + 400);
            shrink.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    screenShotView.startAnimation(enlarge);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            enlarge.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    screenShotView.startAnimation(shrink);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            screenShotView.startAnimation(shrink);
        } else {
            // Types without an animation leave the window unattached and the arrow unplaced.
            return;
        }
        // Attaches the window only once per show/dismiss cycle, even if showHandGuide is called
        // again.
        if (!viewAdded) {
            guideParams.windowAnimations = R.style.anim_view;
            AndroidUtils.addViewToWindow(windowManager, this, guideParams);
            viewAdded = true;
        }

        updateArrow(state, left);
    }

    /**
     * Builds the hint bar once and reuses it later. It sits at the icon's height on the icon's
     * side. A tap outside it closes the guide; a tap on it closes the guide and opens MainActivity
     * with FORCE_GUIDE.
     */
    private void showHintBar(GalnoNoService.FloatIconState state, boolean left) {
        if (hintView == null) {
            hintView = new FrameLayout(getContext()) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH in hintParams.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        dismiss();
                        return true;
                    }
                    return super.onTouchEvent(event);
                }
            };
            LinearLayout hintProcess = new LinearLayout(getContext());
            hintProcess.setOrientation(LinearLayout.HORIZONTAL);
            hintProcess.setBackgroundResource(R.drawable.guideline_18_1);
            hintProcess.setGravity(Gravity.CENTER_VERTICAL);
            // Paddings are mirrored for right-to-left locales, so the wider 12 dp gap stays on the
            // closing end.
            if (!LocaleUtils.isRtl)
                hintProcess.setPadding(ViewDimens.dpToPx(10), 0, ViewDimens.dpToPx(12), 0);
            else
                hintProcess.setPadding(ViewDimens.dpToPx(12), 0, ViewDimens.dpToPx(10), 0);
            ImageView test = new ImageView(getContext());
            test.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            test.setImageResource(R.drawable.home_guideline);
            TextView plugTv = new TextView(getContext());
            plugTv.setTextColor(ResourceUtil.getColor2(R.color.white));
            plugTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            plugTv.setText(ResourceUtil.getString(R.string.guideline_plugin_name));
            if (!LocaleUtils.isRtl)
                plugTv.setPadding(ViewDimens.dpToPx(12), 0, 0, 0);
            else
                plugTv.setPadding(0, 0, ViewDimens.dpToPx(12), 0);
            hintProcess.addView(test, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            hintProcess.addView(plugTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            hintView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    hintAdded = false;
                    // The service action is sent only when the service reports ready; the activity
                    // starts either way.
                    if (GalnoNoService.getInstance().isReady()) {
                        GalnoNoService.getInstance().actionHandler.sendTwoFlags(false, true);
                    }

                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.putExtra("FORCE_GUIDE", true);
                    AndroidUtils.startActivitySafe(getContext(), intent);
                }
            });

            int t = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            // The bar is exactly as tall as the icon is wide. FLAG_NOT_FOCUSABLE keeps key events
            // going to other windows.
            hintParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, state.width,
                    t,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            hintView.addView(hintProcess, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, state.width));

            if (left) {
                hintParams.gravity = Gravity.LEFT | Gravity.TOP;
                // The content starts anchorMode percent of the icon width plus 12 dp in from the
                // edge. Example: width 120, anchorMode 80 gives 96 px plus 12 dp.
                hintView.setPadding(state.anchorMode * state.width / 100 + ViewDimens.dpToPx(12), 0, 0, 0);
            } else {
                hintView.setPadding(0, 0, state.anchorMode * state.width / 100 + ViewDimens.dpToPx(12), 0);
                hintParams.gravity = Gravity.RIGHT | Gravity.TOP;
            }
            // Aligns the bar's top with the icon's top.
            hintParams.y = state.startY;

        }
        if (!hintAdded) {
            AndroidUtils.addViewToWindow(windowManager, hintView, hintParams);
            hintAdded = true;
        }
    }

    /**
     * Shared with the screenshot view, whose exit control closes the whole guide.
     */
    private View.OnClickListener exitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Inflates the screenshot guide and builds its window parameters only on the first call. Later
     * calls re-add the same view, passing null instead of parameters. In both paths the real icon
     * is switched to FOCUS before the view is attached.
     */
    private void showScreenShotGuide(GalnoNoService.FloatIconState state, boolean left) {

        if (screenShotView2 == null) {
            screenShotView2 = (CircleGuideScreenShot) LayoutInflater.from(FooApp.context).inflate(R.layout.circle_guide_screen_shot, null);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            // This must follow the inflation, because positionScreenShot reads screenShotView2.
            positionScreenShot(false);
            screenShotView2.setExitClickListener(exitClickListener);


            if (!screenShotAdded) {
                GalnoNoService.getInstance().getCurrentIcon().setIconImageStyle(FloatIconView.ImageStyle.FOCUS);
                AndroidUtils.addViewToWindow(windowManager, screenShotView2, lp);
                screenShotAdded = true;
            }
        } else {
            if (!screenShotAdded) {
                GalnoNoService.getInstance().getCurrentIcon().setIconImageStyle(FloatIconView.ImageStyle.FOCUS);
                AndroidUtils.addViewToWindow(windowManager, screenShotView2, null);
                screenShotAdded = true;
            }
        }

    }

    /**
     * Records that the guide was finished: type 3 sets bit 18, type 4 bit 20 and type 5 bit 22,
     * each with its own boolean preference. Type 3 also opens the service's guide dialog. Every
     * type, including ones not listed, ends in dismiss.
     */
    private void markGuideDone() {

        if (guideType == 3) {
            int flag = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
            flag = flag | (1 << 18);
            AppSettings2.getInstance().setIntPref("guide_anim_played_flag", flag);
            AppSettings2.getInstance().setBooleanPref("gg_up", true);
            GalnoNoService.showGuideDialog(GalnoNoService.getInstance());
        } else if (guideType == 4) {
            int flag = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
            flag = flag | (1 << 20);
            AppSettings2.getInstance().setIntPref("guide_anim_played_flag", flag);
            AppSettings2.getInstance().setBooleanPref("gg_back", true);
        } else if (guideType == 5) {
            int flag = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
            flag = flag | (1 << 22);
            AppSettings2.getInstance().setIntPref("guide_anim_played_flag", flag);
            AppSettings2.getInstance().setBooleanPref("gg_long_p", true);
        }
        dismiss();
    }

    /**
     * Shows the arrow for the icon's side and hides the other one. It then centres the arrow
     * vertically on the icon: top = startY - arrowHeight/2 + width/2, clamped at 0. Example:
     * startY 300, height 60, width 120 gives 330; startY 0, height 200, width 40 gives -80, so 0.
     */
    private void updateArrow(GalnoNoService.FloatIconState state, boolean left) {
        if (left) {
            arrowView = findViewById(R.id.v_guide_arrow);
            arrowView.setVisibility(View.VISIBLE);
            findViewById(R.id.v_guide_arrow_right).setVisibility(View.GONE);
        } else {
            findViewById(R.id.v_guide_arrow).setVisibility(View.GONE);
            arrowView = findViewById(R.id.v_guide_arrow_right);
            arrowView.setVisibility(View.VISIBLE);
        }
        LayoutParams arrowLp = (LayoutParams) arrowView.getLayoutParams();
        int marginTop = state.startY - arrowLp.height / 2 + state.width / 2;
        if (marginTop < 0)
            marginTop = 0;
        if (arrowLp.topMargin != marginTop)
            arrowLp.topMargin = marginTop;

        // Re-applies the layout params so a changed top margin takes effect.
        updateViewLayout(arrowView, arrowLp);
    }

    /**
     * Skipped entirely while the icon is hidden by the user. For hand guides it captures the icon
     * once, first in FOCUS style, then switches the real icon to TRANSPARENT so only the copy
     * painted here shows. A failed capture closes the guide through a posted call, outside the
     * current draw pass.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            if (GalnoNoService.getInstance().hiddenByUser) {
                return;
            }
            if (guideType == 4 || guideType == 3 || guideType == 5) {
                if (screenBitmap == null) {
                    GalnoNoService.getInstance().getCurrentIcon().setIconImageStyle(FloatIconView.ImageStyle.FOCUS);
                    screenBitmap = ImageUtils.createViewBitmap(GalnoNoService.getInstance().getCurrentIcon(), Bitmap.Config.ARGB_8888);
                    if (screenBitmap == null) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                        return;
                    }
                    GalnoNoService.getInstance().getCurrentIcon().setIconImageStyle(FloatIconView.ImageStyle.TRANSPARENT);
                }

                // the dragged icon is drawn above the children, otherwise below them
                if (!dragging) {
                    canvas.drawBitmap(screenBitmap, touchX2, touchY2, null);
                }

                super.dispatchDraw(canvas);

                if (dragging) {
                    canvas.drawBitmap(screenBitmap, touchX2, touchY2, null);
                }

            } else
                super.dispatchDraw(canvas);
        } catch (Throwable throwable) {
            // A failed draw closes the guide through a posted call, as a failed capture does.
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the down event of the back key is handled. It counts as finishing the guide, and
        // the key is consumed.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
            markGuideDone();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the flag from the last show call, or 3 before any show.
     */
    public int getCurrentViewFlag() {
        return guideType;
    }

    interface DismissListener {
        void onDismiss();
    }

    DismissListener dismissListener;

    /**
     * Removes each attached window and clears its flag, so a second call removes nothing. If
     * handView is already null, the exception is caught and the listener still runs. Clearing
     * handView and screenBitmap makes the next hand guide rebuild its views and capture the icon
     * again.
     */
    public void dismiss() {
        if (hintAdded) {
            AndroidUtils.removeViewImmediateSafe(windowManager, hintView);
            hintAdded = false;
        }
        if (screenShotAdded) {
            AndroidUtils.removeViewImmediateSafe(windowManager, screenShotView2);
            screenShotAdded = false;
        }

        if (viewAdded) {
            if (screenShotView != null)
                screenShotView.clearAnimation();
            AndroidUtils.removeViewImmediateSafe(windowManager, this);
            viewAdded = false;
        }
        try {
            handView.setImageBitmap(null);
            handView = null;
            Runtime.getRuntime().gc();
            System.runFinalization();
        } catch (Exception e) {
        }

        if (screenBitmap != null) {
            screenBitmap = null;
        }

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * True while any of the three windows is attached.
     */
    public boolean isShowing() {
        return hintAdded || viewAdded || screenShotAdded;
    }

    /**
     * Passes the real icon's current window x/y and the reset flag to the screenshot view.
     * screenShotView2 must already exist.
     */
    public void positionScreenShot(boolean reset) {
        screenShotView2.updateHint(GalnoNoService.getInstance().getCurrentIcon().getLayoutParams().x, GalnoNoService.getInstance().getCurrentIcon().getLayoutParams().y, reset);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The close button is optional, but both hint labels must be in the layout, since their
        // lookups are not null-checked.
        View closeBtn = findViewById(R.id.v_close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    markGuideDone();
                }
            });
        }
        String hintStr = "(" + ResourceUtil.getString(R.string.guide_hint_follow) + ")";
        ((TextView) findViewById(R.id.tv_hint_msg)).setText(hintStr);
        ((TextView) findViewById(R.id.tv_hint_msg_2)).setText(hintStr);
    }

    /**
     * Only the screenshot guide follows layout changes; the other types ignore them.
     */
    public void onLayoutChanged() {
        if (guideType == 6) {
            positionScreenShot(false);
        }
    }

    /**
     * Entry point; it has to run before dismiss or onLayoutChanged have anything to act on. It
     * stores the window manager and type, then shows the chosen guide. Types 6, 3, 4 and 5 OR bits
     * 10, 11, 12 and 13 into the guide_pms_flag preference.
     */
    public void show(WindowManager wm, GalnoNoService.FloatIconState state, boolean left, int viewFlag) {
        windowManager = wm;
        guideType = viewFlag;
        int guideFlag = 0;
        if (viewFlag == 1) {
            showHintBar(state, left);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else if (viewFlag == 6) {
            showScreenShotGuide(state, left);
            guideFlag = 1 << 10;
            GalnoNoService.getInstance().onScreenShotGuideShown();
        } else {
            showHandGuide(state, left, viewFlag);

            if (viewFlag == 3) {
                guideFlag = 1 << 11;
            } else if (viewFlag == 4) {
                guideFlag = 1 << 12;
            } else if (viewFlag == 5) {
                guideFlag = 1 << 13;
            }
        }
        // Types with no bit, such as 1, leave the preference untouched.
        if (guideFlag > 0) {
            int flags = AppSettings2.getInstance().getIntPref("guide_pms_flag", 0);
            flags |= guideFlag;
            AppSettings2.getInstance().setIntPref("guide_pms_flag", flags);
        }

    }

    /**
     * Holds one listener, and a new one replaces the old. It is called at the end of every
     * dismiss.
     */
    public void setOnDismissListener(DismissListener dl) {
        dismissListener = dl;
    }

    /**
     * While a circle selection exists the hand and the pulsing icon of the circle guide step
     * aside.
     */
    public void updateHighlight(boolean selected) {
        // INVISIBLE keeps the views' layout space, so they reappear in the same place.
        int visibility = selected ? INVISIBLE : VISIBLE;
        if (handView != null) handView.setVisibility(visibility);
        if (screenShotView != null) screenShotView.setVisibility(visibility);
    }

    /**
     * Same as updateHighlight.
     */
    public void showGuide(boolean selected) {
        updateHighlight(selected);
    }

    /**
     * A confirmed circle selection over the circle guide (type 5) finishes it.
     */
    public void onTouchEnd() {
        // Other guide types ignore the call.
        if (guideType == 5) markGuideDone();
    }

    /**
     * Repaints through dispatchDraw at the current drag position.
     */
    public void refresh() {
        invalidate();
    }
}
