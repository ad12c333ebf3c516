/*
 * Keeps a floating icon and a thin edge handle on screen as two separate WindowManager windows.
 * The icon window uses iconParams and the handle window uses handleParams. The integer state
 * machine in transition() takes events from the public methods, touches and a posted task.
 * Depending on the state and the service's hide options, it shows the icon at its target x, slides
 * it off toward its side, detaches both windows, locks it or focuses it. hideToEdge and showToEdge
 * animate either the image or the window x, then run a settling task. updateWindow attaches the
 * icon lazily, adds the handle after it, and re-pushes params only when they differ from the last
 * pushed copy. init must run first, because nearly every method reads info, iconParams,
 * handleParams or handleView.
 */
package com.galnono.android.galnono.fvprocess;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.RoundedBitmapDrawable;
import com.galnono.android.galnono.FloatImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.FloatIconSettings;
import com.galnono.android.utils.GifDecoder;

import image.IconItem;

import java.util.ArrayList;
import java.util.List;

import app.accessibility.AccessServiceManager;
import app.overlay.DoodleManager;
import app.util2.AndroidUtils;
import app.util2.AndroidVersion;
import app.util2.DeviceUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.accessibility.PermissionUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class FloatIconView extends FrameLayout {
    /**
     * Static, so every instance shares one value. init overwrites it with 20% of its info.width,
     * and clampToScreen reads it as the number of pixels that must stay on screen.
     */
    private static int edgeMargin = 10;
    /**
     * Coordinates within this many pixels of either screen edge count as near the edge in
     * isNearEdge.
     */
    public static final int snapDistance = ViewDimens.dpToPx(15);
    IconActiveListener activeListener;
    private FloatImageView iconImage;
    private WindowManager.LayoutParams iconParams;
    private WindowManager.LayoutParams handleParams;
    private HandleView handleView;
    /**
     * Values used are 0 to 6, 8 and 9. State 2 never persists: it is resolved at once by
     * transition(0). isHidden reports 8 and isInFocusState reports 9.
     */
    private int state = 0;
    /**
     * True while the icon window is in the WindowManager. updateWindow sets it only after a
     * successful add, and removeIconView clears it.
     */
    private boolean added = false;
    /**
     * While false, both setVisibility overrides drop every call, so neither the icon nor the
     * handle changes visibility.
     */
    private boolean visibleAllowed = true; 
    private boolean dragging = false;
    private GalnoNoService.FloatIconState info;
    /**
     * 0 places the icon and handle on the left edge; any other value places them on the right.
     */
    private int side = 0;
    /**
     * Cached result of getHiddenOffset. The value 0 doubles as not yet computed, so a 0 result is
     * recomputed on every unforced call.
     */
    private int hiddenOffset = 0;
    private WindowManager windowManager;
    private GalnoNoService service;
    boolean touching = false;
    /**
     * Length in milliseconds of the hide and show animations, and the delay of their fallback
     * settling task.
     */
    private final long duration = 100L;
    /**
     * Identifies the image now shown (a resource id or a hash code), so setIconImageStyle can skip
     * reloading the same picture. -1 matches nothing.
     */
    private int iconKey = -1;
    /**
     * Non-null while a GIF loader has been started for the current item. While it is set,
     * setIconImageStyle returns early for GIF items instead of reopening the file.
     */
    private String iconPath = null;
    private GifDecoder iconLoader;
    private boolean handleAdded = false;
    private boolean useScreenHeight = false;

    /**
     * Posted when state 2 resolves to the delayed-hide state 4. Event 6 in state 4 moves to state
     * 5 and slides the icon off.
     */
    private Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            transition(6);
        }
    };

    
    public FloatIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pivots on the centre of the square icon, using info.width as its side or 40 dp before init.
     * Repeat count -1 makes it turn forever, one full turn every 300 ms.
     */
    private RotateAnimation createRotateAnimation() {
        int size = info == null ? ViewDimens.dpToPx(40) : info.width;
        RotateAnimation a = new RotateAnimation(0.0f, 360.0f, size / 2, size / 2);
        a.setInterpolator(new LinearInterpolator());
        a.setRepeatCount(-1);
        a.setDuration(300L);
        return a;
    }


    /**
     * Moves to the target x at info.startY. anim is passed as moveTo's force flag: true only
     * stores the params and realigns the handle, while false pushes the window.
     */
    private void resetPosition(boolean anim) {
        cancelRotateAnimation();
        setIconImageStyle(ImageStyle.DEF);
        int x = getTargetX(false);
        moveTo(x, info.startY, anim);
    }
    /**
     * Corrects one axis per call; y is only checked when x is already in range. Example:
     * screenWidth 1080, width 100, margin 20. x 1070 gives 1080-1070=10<20, so x becomes 1060. x
     * -90 is below 20-100=-80, so x becomes -80.
     */
    private void clampToScreen() {
        int sw = info.screenWidth;
        int nx = iconParams.x;
        int margin = edgeMargin;
        int w = info.width;
        if (sw - nx < margin) {
            iconParams.x = sw - margin;
        } else if (nx < margin - w) {
            iconParams.x = margin - w;
        } else {
            int ny = iconParams.y;
            if (ny < margin - w) {
                iconParams.y = margin - w;
            } else if (info.screenHeight - ny < margin) {
                iconParams.y = info.screenHeight - margin;
            }
        }
    }

    /**
     * Centres a handle of the given height on the icon's default top. Example: defaultContentTop
     * 500, offsetY 0, height 300, width 100 give 500 - (300-100)/2 = 400.
     */
    private int calcHandleY(int handleHeight) {

        return info.defaultContentTop + info.offsetY - (handleHeight - info.width) / 2;

    }


    /**
     * anchorMode is the percentage of the icon left visible. Left example: width 100, anchorMode
     * 40 give -100*60/100 = -60, leaving 40 px on screen. Right example on a 1080 px screen: 1080
     * - 40 = 1040. Results beyond a full width off screen are pulled back. The value is recomputed
     * when force is true, or when the cache is 0 and info is set. Exceptions leave the old cached
     * value.
     */
    private int getHiddenOffset(boolean force) {
        if (force || hiddenOffset == 0 && info != null) {
            try {
                if (side == 0) {
                    hiddenOffset = 0 - info.width * (100 - info.anchorMode) / 100;
                    if (hiddenOffset < 0 - Math.abs(info.width)) {
                        hiddenOffset = 0;
                    }
                } else {
                    hiddenOffset = info.screenWidth - info.width * info.anchorMode / 100;
                    if (hiddenOffset > info.screenWidth) {
                        hiddenOffset = info.screenWidth - Math.abs(info.width);
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return hiddenOffset;
    }


    /**
     * The handle is removed before the icon. removeHandleView also clears touching, even when no
     * handle was added.
     */
    private void detachViews() {
        removeHandleView();
        removeIconView();
    }

    /**
     * Slides the icon off toward its side. If info.alpha is near an edge, the image is translated
     * by its own width. Otherwise a ValueAnimator moves the window x to fully off screen (-width
     * or screenWidth). Either way, the task hides the view and clears hiding.
     */
    private void hideToEdge() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The state is read again when the task runs, so a show that arrives during the
                // animation keeps the view visible.
                if (state == 5 || state == 8) {
                    setVisibility(GONE);
                }

                hiding = false;
            }
        };
        
        // hiding stops a second hide animation from starting while one runs. It does not stop the
        // task from being posted below.
        if (getVisibility() != GONE && !hiding) {
            hiding = true;
            if (isNearEdge(info.alpha, info.screenWidth, info.width)) {
                TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, isLeftSide() ? -1 : 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                move.setDuration(duration);
                move.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The animation end runs the task directly and drops the delayed copy, so
                        // the task runs once.
                        FooApp.mainHandler.removeCallbacks(task);
                        task.run();
                    }
                });
                iconImage.startAnimation(move);
            } else {
                ValueAnimator animator = ValueAnimator.ofInt(iconParams.x, isLeftSide() ? 0 - info.width : info.screenWidth);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override

                    public void onAnimationUpdate(ValueAnimator animation) {
                        try {
                            Integer width = (Integer) animation.getAnimatedValue();
                            // In full-screen mode 1 the window stays pinned at the origin, and the
                            // image is moved by margins instead.
                            if (mode == 1) {
                                zeroFullScreenPosition();
                                return;
                            }
                            iconParams.x = width;
                            AndroidUtils.updateViewSafe(windowManager, FloatIconView.this, iconParams);

                        } catch (Exception ignored) {
                        }
                    }
                });
                animator.setDuration(duration);
                animator.start();
            }
        }
        
        // The delayed post lets the task still run after duration when no animation was started,
        // such as when the view is already GONE. Removing the callback first leaves one pending
        // copy.
        FooApp.mainHandler.removeCallbacks(task);
        FooApp.mainHandler.postDelayed(task, duration);


        // The handle becomes visible whenever the icon hides. If it already is, it redraws only
        // when shouldDraw changed since the last draw.
        if (handleView.getVisibility() != View.VISIBLE) {
            handleView.setVisibility(View.VISIBLE);
        } else {
            handleView.invalidateIfChanged();
        }

        updateWindow();
        
    }

    /**
     * Guards showToEdge's animation the same way hiding guards hideToEdge's.
     */
    private boolean showing = false;

    /**
     * Icon window width saved by enterFullScreen for mode 1, and restored by exitFullScreen.
     */
    int savedWidth;

    /**
     * Recomputes startY from the default top and startX with a forced hidden-offset recomputation,
     * then stores both in iconParams. It animates only when the view was not already visible. The
     * settling task afterwards snaps the window to the target x if it drifted.
     */
    private void showToEdge() {
        info.startY = info.defaultContentTop + info.offsetY;
        info.startX = getTargetX(true);
        setPositionXY(info.startX, info.startY);
        
        handleView.hideIfNeeded();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                showing = false;
                // Only state 1 makes the view visible here, so a hide that arrives during the show
                // is not undone.
                if (state == 1) AndroidUtils.setVisibilitySafe(FloatIconView.this, VISIBLE);

                try {

                    int nx = getTargetX(true);
                    if (iconParams.x != nx) {
                        if (mode == 1) {
                            zeroFullScreenPosition();
                            return;
                        }
                        iconParams.x = nx;
                        AndroidUtils.updateViewSafe(windowManager, FloatIconView.this, iconParams);

                    }
                } catch (Exception ignored) {
                }
            }
        };
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (!showing) {
                showing = true;
                if (isNearEdge(info.alpha, info.screenWidth, info.width)) {
                    // The image starts one own width off toward its side and slides back to its
                    // place.
                    TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, isLeftSide() ? -1 : 1,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    move.setDuration(duration);
                    move.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FooApp.mainHandler.removeCallbacks(task);
                            task.run();
                        }
                    });
                    iconImage.startAnimation(move);
                } else {
                    // Starts fully off screen (-width or screenWidth) and ends at the new startX.
                    ValueAnimator animator = ValueAnimator.ofInt(isLeftSide() ? 0 - info.width : info.screenWidth, info.startX);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override

                        public void onAnimationUpdate(ValueAnimator animation) {
                            try {
                                Integer width = (Integer) animation.getAnimatedValue();
                                if (mode == 1) {
                                    zeroFullScreenPosition();
                                    return;
                                }
                                iconParams.x = width;
                                AndroidUtils.updateViewSafe(windowManager, FloatIconView.this, iconParams);

                            } catch (Exception ignored) {
                            }
                        }
                    });
                    animator.setDuration(duration);
                    animator.start();
                }
            }
        }
        
        FooApp.mainHandler.removeCallbacks(task);
        FooApp.mainHandler.postDelayed(task, duration);
        updateWindow();
        
    }

    /**
     * True above SDK VANILLA_ICE_CREAM, or on LineageOS at exactly that SDK. It gates the
     * privateFlags bit in init and both full-screen modes.
     */
    private boolean needsPrivateFlags() {
        return AndroidVersion.getSdkInt() > Build.VERSION_CODES.VANILLA_ICE_CREAM || (DeviceUtils.isLineageOs() && AndroidVersion.getSdkInt() == Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }


    /**
     * Sets alpha first: DEF uses info.alpha2, FOCUS uses 1 and TRANSPARENT uses 0. A doodle bitmap
     * from DoodleManager takes priority over the settings icon. Every Throwable is swallowed, so a
     * failed load leaves the previous image.
     */
    public void setIconImageStyle(ImageStyle style) {
        try {
            if (style == ImageStyle.DEF) {
                if (iconImage.getAlpha() != info.alpha2) iconImage.setAlpha(info.alpha2);
            } else if (style == ImageStyle.FOCUS) {
                if (iconImage.getAlpha() != 1.0F) iconImage.setAlpha(1.0F);
            } else {
                if (iconImage.getAlpha() != 0.0F) iconImage.setAlpha(0.0F);
            }

            Bitmap db = DoodleManager.getInstance().getCurrentBitmap();
            if (db == null) {
                IconItem item = FloatIconSettings.getInstance().getCurrentIcon();
                // The built-in icon is set again on every call without an iconKey check.
                if (item.iconRes == R.drawable.foo_icon) {
                    iconImage.setImageDrawable(ResourceUtil.getDrawable(R.drawable.foo_icon));
                    iconImage.setDoodle(null);
                    iconKey = R.drawable.foo_icon;
                } else {
                    // The item.id values -200, -300 and -400 select the CustomPicItem, SlideItem
                    // and GifItem kinds that the casts below expect.
                    if (item.id == -200) {
                        FloatIconSettings.CustomPicItem ci = (FloatIconSettings.CustomPicItem) item;
                        int hashCode = ci.hash;
                        // A custom picture is decoded only when its hash differs from iconKey. A
                        // failed decode shows the default drawable but leaves iconKey, so the next
                        // call tries the file again.
                        if (iconKey != hashCode) {
                            Bitmap bitmap = BitmapFactory.decodeFile(FloatIconSettings.ICON_FILE);
                            if (bitmap != null) {
                                iconKey = hashCode;
                                iconImage.setImageBitmap(bitmap);
                                iconImage.setDoodle(bitmap);
                            } else {
                                iconImage.setImageDrawable(ResourceUtil.getDrawable(R.drawable.foo_icon));
                            }
                        }
                    } else if (item.id == -300) {
                        // Slide items are decoded on every call, with no key check. iconKey
                        // becomes the new bitmap's hash code.
                        Bitmap bitmap = BitmapFactory.decodeFile(((FloatIconSettings.SlideItem) item).getSlidePath(false));
                        if (bitmap != null) {
                            iconKey = bitmap.hashCode();
                            iconImage.setImageBitmap(bitmap);
                            iconImage.setDoodle(bitmap);
                        } else {
                            iconImage.setImageDrawable(ResourceUtil.getDrawable(R.drawable.foo_icon));
                        }
                    } else if (item.id == -400) {
                        if (iconPath == null) {
                            final int mLoopCount = ((FloatIconSettings.GifItem) item).loopTimes;
                            final int mIntervalDuration = ((FloatIconSettings.GifItem) item).intervalMs;
                            iconPath = ((FloatIconSettings.GifItem) item).getGifPath();

                            // A loader is kept only when its path matches. A loader for another
                            // GIF is released before a new one opens.
                            if (iconLoader != null && !iconLoader.getPath().equalsIgnoreCase(iconPath)) {
                                iconLoader.release();
                                iconLoader = null;
                            }
                            boolean start = false;
                            if (iconLoader == null) start = true;
                            if (start) {
                                // start marks a newly opened loader. It is restarted below, while
                                // a reused one gets start().
                                iconLoader = GifDecoder.open(iconPath, true, info.width);
                                if (iconLoader != null) {
                                    iconLoader.setListener(new DataCallback() {
                                        @Override
                                        public void onData(Object data, Object extra) {
                                            try {
                                                int[] dimens = (int[]) data;
                                                Bitmap bitmap = (Bitmap) extra;
                                                boolean canStop = false;
                                                if (bitmap != null) {
                                                    // Stops once dimens[0] reaches the item's loopTimes,
                                                    // dimens[1] is at least 1 and the item's intervalMs is
                                                    // positive.
                                                    if (dimens[0] >= mLoopCount && dimens[1] >= 1 && mIntervalDuration > 0) {
                                                        canStop = true;
                                                    }

                                                    // Frames go through ImageUtils.makeRoundIcon, and
                                                    // also become the doodle, when the image allows the
                                                    // icon or the last loop is reached. Otherwise they
                                                    // are wrapped in a RoundedBitmapDrawable and the
                                                    // doodle is cleared.
                                                    if (iconImage.canShowIcon() || canStop) {
                                                        Bitmap round = ImageUtils.makeRoundIcon(bitmap, null);
                                                        iconImage.setImageBitmap(round);
                                                        iconImage.setDoodle(round);
                                                        
                                                    } else {
                                                        RoundedBitmapDrawable d = new RoundedBitmapDrawable(bitmap, ViewDimens.dpToPx(80));
                                                        iconImage.setImageDrawable(d);
                                                        iconImage.setDoodle(null);
                                                    }
                                                }

                                                // Stops after the frame above is drawn, so that
                                                // frame stays on screen.
                                                if (canStop && iconLoader != null) {
                                                    iconLoader.stop();
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                }
                            }

                            if (iconLoader != null) {
                                if (start) iconLoader.restart();
                                else iconLoader.start();
                            } else
                                iconImage.setImageDrawable(ResourceUtil.getDrawable(R.drawable.foo_icon));
                        } else return;
                    } else if (iconKey != item.iconRes) {
                        // Other items are plain resources, loaded again only when iconRes differs
                        // from iconKey.
                        iconKey = item.iconRes;
                        Bitmap bm = ResourceUtil.getBitmap(item.iconRes);
                        iconImage.setImageBitmap(bm);
                        iconImage.setDoodle(bm);
                    }
                }
            } else if (iconKey != db.hashCode()) {
                // The doodle is keyed by its hash code, so the same bitmap object is not set
                // twice.
                iconKey = db.hashCode();
                iconImage.setImageBitmap(db);
                iconImage.setDoodle(db);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Example with snapDistance 45, screenWidth 1080 and w 100: x ≤ 45 or x ≥ 935 counts as near
     * an edge.
     */
    public static boolean isNearEdge(int x, int screenWidth, int w) {
        return x <= snapDistance || x >= (screenWidth - snapDistance - w);
    }

    enum ImageStyle {
        FOCUS, DEF, TRANSPARENT
    }

    private String getPositionText() {
        // The returned text has a trailing space.
        return (side == 0) ? "left " : "right ";
    }

    private void removeHandleView() {
        try {
            if (handleAdded) {
                
                // Any animation on the image is cleared before the handle window goes.
                iconImage.clearAnimation(); 
                AndroidUtils.removeViewImmediateSafe(windowManager, handleView);
                handleAdded = false;
            }
            touching = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void removeIconView() {
        if (added) {
            // Resetting the last pushed position makes the next updateWindow after a re-add treat
            // x and y as changed.
            lastX = 0;
            lastY = 0;
            AndroidUtils.removeViewImmediateSafe(windowManager, this);
            added = false;
        }
    }


    private int getHandlerViewHeight() {
        // Uses the configured line height for the longer screen side. With useScreenHeight, the
        // height is capped at 1.5 × thumbSizePx, and that cap also replaces a configured value ≤
        // 0. Example: thumbSizePx 200 with config 500 gives 300, and config 0 gives 300. Without
        // it, the config value is used as is, and -1 means MATCH_PARENT to the callers.
        float configHeight = AppSettings2.getInstance().getFloatLineHeight(Math.max(info.screenHeight, info.screenWidth));
        return useScreenHeight ? ((int) Math.min(AppSettings2.thumbSizePx * 1.5, configHeight > 0 ? configHeight : AppSettings2.thumbSizePx * 1.5)) : (int) configHeight;
    }

    // State machine of the icon: applies the given event to the current state.
    private synchronized void transition(int event) {
        try {
            // Event sources: 1 from setShown(true), requestRefresh, requestShowAfterDrag and
            // unlock; 3 from setShown(false); 5 from requestHide; 6 from stateTask; 7 from a touch
            // down; 9 and 10 from setFocused; 11 from requestFullFocus; 0 internally.
            int current = state;
            if (current == 0) {
                if (event == 4 || event == 1) {
                    state = 2;
                    // Entering state 2 always recurses with event 0. The state 2 branch ignores
                    // the event and routes by hide options.
                    transition(0);
                } else if (event == 3) {
                    state = 5;
                    hideToEdge();
                } else if (event == 10) {
                    state = 8;
                }
            } else if (current == 1) {
                if (event == 3) {
                    state = 5;
                    hideToEdge();
                } else if (event == 5) {
                    state = 6;
                    detachViews();
                } else if (event == 7) {
                    cancelStateTask();
                    state = 3;
                } else if (event == 1) {
                    cancelStateTask();
                    state = 2;
                    transition(0);
                } else if (event == 10) {
                    state = 8;
                } else if (event == 11) {
                    info.anchorMode = 100;
                    refreshPosition();
                    setIconImageStyle(ImageStyle.FOCUS);
                    state = 9;
                }
            } else if (current == 3) {
                // Focus is taken even during a drag. The image is not restyled here, because
                // onTouchEvent already set FOCUS on the touch down.
                if (event == 11) {
                    info.anchorMode = 100;
                    refreshPosition();
                    state = 9;
                }
                // While dragging, events 1 and 10 are ignored. endDragging(true) clears dragging
                // before sending event 1.
                if (dragging) {
                    return;
                }
                if (event == 1) {
                    resetPositionInstant();
                    state = 2;
                    transition(0);
                } else if (event == 10) {
                    state = 8;
                }
            } else if (current == 2) {
                // Options 1 and 2 hide: an attached visible icon waits for stateTask in state 4,
                // and anything else hides now. Options 0 and 4 show the icon, and 3 detaches both
                // windows. Any other value leaves the state at 2.
                int hideOptions = service.getHideOptions();
                if (hideOptions == 1 || hideOptions == 2) {
                    if (getVisibility() == VISIBLE && added) {
                        postStateRunnable();
                        state = 4;
                    } else {
                        state = 5;
                        hideToEdge();
                    }
                } else if (hideOptions == 0 || hideOptions == 4) {
                    state = 1;
                    showToEdge();
                } else if (hideOptions == 3) {
                    state = 6;
                    detachViews();
                }
            } else if (current == 4) {
                if (event == 6) {
                    state = 5;
                    hideToEdge();
                } else if (event == 7) {
                    cancelStateTask();
                    state = 3;
                } else if (event == 1) {
                    // Event 1 only re-resolves when the options now say show. Otherwise the
                    // pending stateTask still hides the icon.
                    int hideOptions = service.getHideOptions();
                    if (hideOptions == 0 || hideOptions == 4) {
                        cancelStateTask();
                        state = 2;
                        transition(0);
                    }
                } else if (event == 2) {
                    state = 1;
                    showToEdge();
                } else if (event == 5) {
                    cancelStateTask();
                    state = 6;
                    detachViews();
                } else if (event == 3) {
                    cancelStateTask();
                    state = 5;
                    hideToEdge();
                } else if (event == 10) {
                    state = 8;
                }
            } else if (current == 5) {
                if (event == 4) {
                    state = 2;
                    transition(0);
                } else if (event == 2) {
                    state = 1;
                    showToEdge();
                } else if (event == 5) {
                    state = 6;
                    detachViews();
                } else if (event == 1) {
                    state = 2;
                    transition(0);
                } else if (event == 7) {
                    if (getVisibility() != VISIBLE) {
                        setVisibility(VISIBLE);
                    }
                    state = 3;
                } else if (event == 10) {
                    state = 8;
                } else if (event == 11) {
                    info.anchorMode = 100;
                    refreshPosition();
                    setIconImageStyle(ImageStyle.FOCUS);
                    state = 9;
                    showToEdge();
                } else if (event == 3) {
                    // Already hidden: only the handle is redrawn.
                    handleView.postInvalidate();
                }
            } else if (current == 6) {
                if (event == 2) {
                    state = 1;
                    showToEdge();
                } else if (event == 1) {
                    state = 2;
                    transition(0);
                } else if (event == 10) {
                    state = 8;
                }
            } else if (current == 8) {
                // Locked state: only event 9 leaves it. Events 3, 5 and 11 act on the windows but
                // keep state 8.
                if (event == 9) {
                    state = 2;
                    transition(0);
                } else if (event == 3) {
                    hideToEdge();
                } else if (event == 5) {
                    // force is true, so the params move to the rest position without a window
                    // update just before both windows are removed.
                    resetPosition(true);
                    detachViews();
                } else if (event == 11) {
                    detachViews();
                }
            } else if (current == 9 && (event == 4 || event == 1)) {
                resetPositionInstant();
                // Event 11 set anchorMode to 100, fully visible. The configured show percentage is
                // restored here, and a change moves the icon.
                int anchorMode = AppSettings2.getInstance().getFloatIconShowPercentage();
                if (anchorMode != info.anchorMode) {
                    info.anchorMode = anchorMode;
                    refreshPosition();
                }
                state = 2;
                transition(0);
            }
        } catch (Exception e) {
            // The exception is only printed, and a state assigned before it stays.
            e.printStackTrace();
        }
    }

    public void updateHandleLayout() {
        // In mode 2 the handle window is full screen, so its geometry must not be recalculated.
        if (handleParams == null || mode == 2) return;
        int width = FloatIconSettings.getInstance().getCurrentLine().lineWidth;
        int x = side == 0 ? 0 : info.screenWidth - width;
        int y = 0;
        int height = getHandlerViewHeight();
        // A height of -1 is MATCH_PARENT, so y stays 0 and FLAG_LAYOUT_IN_SCREEN is cleared
        // instead of set.
        if (height != -1)
            y = calcHandleY(height);

        if (handleParams.x != x || handleParams.y != y || handleParams.height != height || handleParams.width != width) {
            handleParams.x = x;
            handleParams.y = y;
            handleParams.height = height;
            handleParams.width = width;
            if (height == -1)
                handleParams.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            else
                handleParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            // Params are stored even when the handle is not attached, and addHandleView uses them
            // later.
            if (handleAdded) {
                AndroidUtils.updateViewSafe(windowManager, handleView, handleParams);
            }
        }

    }

    /**
     * The edge strip window. It draws the current line and forwards its touches to the icon view,
     * shifted so the icon follows the finger.
     */
    class HandleView extends View {
        /**
         * On Q and later, a hide requested during a drag waits until the touch ends.
         */
        private boolean hidePending = false;
        /**
         * Set on touch down and added to every event of the gesture, so the icon sees the finger
         * at its own anchor point: centred horizontally, two thirds down.
         */
        int offsetY = 0;
        int offsetX = 0;
        private boolean lastDrawable = false;

        private boolean shouldDraw() {
            int handleHiddenOptions = service.getHideOptions();
            // Hide option 1 always draws the line. Otherwise it is drawn only in the locked state
            // 8, and not for options 2 or 3.
            return handleHiddenOptions == 1 || (state == 8
                    && (handleHiddenOptions != 3)
                    && (handleHiddenOptions != 2));
        }

        protected void invalidateIfChanged() {
            // lastDrawable holds the result from the last onDraw, so a redraw is only posted when
            // the answer changed.
            if (lastDrawable != shouldDraw()) {
                postInvalidate();
            }
        }

        public HandleView(Context context) {
            super(context);
        }

        public void hideIfNeeded() {
            if (getVisibility() != GONE) {
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && dragging) {
                    hidePending = true;
                } else setVisibility(GONE);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getActionIndex() == 0) {
                hidePending = false;
                dragging = true;
                touching = true;

                if (activeListener != null) activeListener.onIconActive(FloatIconView.this);

                
                // Moves startY so the icon's two-thirds point sits at the finger. Example: rawY
                // 800, width 90 give startY = 800 - 60 = 740.
                info.startY += (int) (event.getRawY() - info.startY - info.width * 2 / 3);
                // Away from an edge, the drag starts from the freshly forced hidden offset.
                if (!isNearEdge(info.alpha, info.screenWidth, info.width)) {
                    info.startX = getHiddenOffset(true);
                }
                // Example: width 90 and a touch at (5, 100) in the handle give offsetY = 60-100 =
                // -40 and offsetX = 45-5 = 40.
                offsetY = info.width * 2 / 3 - (int) event.getY(); 
                offsetX = info.width / 2 - (int) event.getX();

                // Event 7 moves states 1, 4 and 5 to the touched state 3.
                transition(7);
            } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && event.getActionIndex() == 0) {
                touching = false;
                // The vertical position returns to the configured default when the finger lifts.
                info.startY = info.defaultContentTop + info.offsetY;

                dragging = false;
                if (hidePending)
                    setVisibility(GONE);
            }
            event.offsetLocation(offsetX, offsetY);
            boolean ret = FloatIconView.this.dispatchTouchEvent(event);
            // Once not dragging, startX is set to info.alpha on the main thread after this event
            // is handled.
            if (!dragging) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        info.startX = info.alpha; 
                    }
                });
            }

            return ret;
        }

        @Override
        protected void onDraw(Canvas canvas) {

            if ((lastDrawable = shouldDraw())) {
                // In mode 2 the handle window covers the screen, so the line is drawn at the
                // handle's computed y. Otherwise it is drawn at the top of its own window.
                int handleY = (mode == 2) ? calcHandleY(getHandlerViewHeight()) : 0;
                if (side == 0) {
                    FloatIconSettings.getInstance().getCurrentLine().draw(canvas, true, getHandlerViewHeight(), handleY);
                } else {
                    FloatIconSettings.getInstance().getCurrentLine().draw(canvas, false, getHandlerViewHeight(), handleY);
                }
            }

        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                // The area excluded from system back gestures extends 50 dp past each side of the
                // strip.
                Rect rect = new Rect(left - ViewDimens.dpToPx(50), top, right + ViewDimens.dpToPx(50), bottom);
                List<Rect> ss = new ArrayList<Rect>() {{
                    add(rect);
                }};
                setSystemGestureExclusionRects(ss);
            }
        }

        @Override
        public void setVisibility(int visibility) {
            if (visibleAllowed) {
                // Any visibility other than VISIBLE ends the touching flag.
                if (visibility != VISIBLE) {
                    touching = false;
                }
                super.setVisibility(visibility);
            }
        }
    }

    private boolean hiding = false;

    /**
     * Releases the GIF loader, clears the listeners, detaches both windows and nulls the main
     * references. Any later call that reaches them throws, so this must be the last call on the
     * view.
     */
    public void destroy() {
        if (iconLoader != null) {
            iconLoader.release();
            iconLoader = null;
            resetIconLoader();
            iconPath = null;
        }
        handleView.setOnTouchListener(null);
        iconImage.setOnTouchListener(null);
        detachViews();
        iconImage = null;
        handleView = null;
        handleParams = null;
        windowManager = null;
        service = null;
        info = null;
        touchListener = null;
        LogUtil.logError("FloatIconView", "destroy clear iconWndInfo");
    }

    public void releaseIconLoader() {
        // Only acts while a GIF path is set. A loader kept after resetIconLoader cleared the path
        // is not released here.
        if (iconPath != null) {
            iconPath = null;
            if (iconLoader != null) {
                iconLoader.release();
                iconLoader = null;
            }
        }
    }

    private void cancelStateTask() {
        AndroidUtils.removeMainCallbacks(stateTask);
    }

    public void requestHide() {
        transition(5);
    }

    public boolean isHidden() {
        return 8 == state;
    }

    public void setVisibleAllowed(boolean visibleAllowed) {
        this.visibleAllowed = visibleAllowed;
    }

    private void resetPositionInstant() {
        resetPosition(false);
    }

    public void requestFullFocus() {
        exitFullScreen();
        transition(11);
    }

    public int getTargetX(boolean force) {
        // An icon away from the edge keeps its free startX. At an edge, it uses the side's partly
        // hidden offset.
        if (info != null && !isNearEdge(info.alpha, info.screenWidth, info.width)) {
            return info.startX;
        }
        return getHiddenOffset(force);
    }

    boolean isLeftSide() {
        return side == 0;
    }

    public void cancelRotateAnimation() {
        // Synchronous; must run on the UI thread. cancelRotateAsync posts the same steps.
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            iconImage.clearAnimation();
            rotateAnimation = null;
        }
    }

    private void postStateRunnable() {
        // View.post runs stateTask on the UI thread after the current work, so a state 4 icon
        // moves to 5 soon after.
        post(stateTask);
    }

    public void setShown(boolean show) {
        if (show)
            transition(1);
        else
            transition(3);
    }

    /**
     * Must be called after the layout holding R.id.float_icon is inflated and before anything
     * else. The icon window is square at info.width. It is not focusable, and
     * FLAG_LAYOUT_NO_LIMITS lets it sit partly off screen. info.isHidden chooses the
     * TYPE_SYSTEM_ERROR based overlay type, and TYPE_SYSTEM_ALERT is used otherwise.
     */
    public void init(Context context, GalnoNoService service, GalnoNoService.FloatIconState info, int side) {
        this.service = service;
        this.info = info;
        this.side = side;

        iconImage = (FloatImageView) findViewById(R.id.float_icon);
        iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconImage.setTag(info);
        iconImage.setFloatView(this);

        this.windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        iconParams = new WindowManager.LayoutParams(info.width, info.width, info.isHidden ? AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) : AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        iconParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (needsPrivateFlags()) {
            try {
                // privateFlags is not public API, so it is read and written through reflection.
                // Bit 1 << 6 is set, and any failure is ignored.
                int value = (int) iconParams.getClass().getField("privateFlags").get(iconParams);
                iconParams.getClass().getField("privateFlags").set(iconParams, value | (1 << 6));
            } catch (Exception ignored) {
            }
        }
        iconParams.x = getTargetX(false);
        iconParams.y = info.startY;

        // Example: width 100 gives a 20 px margin for clampToScreen.
        edgeMargin = info.width * 20 / 100;
        handleView = new HandleView(context);
        // The setting is inverted into alpha. Example: 30 gives 70/100 = 0.7.
        final float progress = 100 - AppSettings2.getInstance().getFloatLineAlpha();
        handleView.setAlpha(progress / 100f);

        handleParams = new WindowManager.LayoutParams(FloatIconSettings.getInstance().getCurrentLine().lineWidth, AppSettings2.getInstance().getFloatLineHeight(Math.max(info.screenHeight, info.screenWidth)), info.isHidden ? AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) : AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);


        // A configured height of -1 (MATCH_PARENT) must not be laid out in screen, matching
        // updateHandleLayout and addHandleView.
        if (handleParams.height == -1)
            handleParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        else handleParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        handleParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (needsPrivateFlags()) {
            try {
                int value = (int) handleParams.getClass().getField("privateFlags").get(handleParams);
                handleParams.getClass().getField("privateFlags").set(handleParams, value | (1 << 6));

            } catch (Exception ignored) {
            }
        }
    }


    public void invalidateHandle() {
        if (handleView != null)
            handleView.invalidate();
    }

    public boolean isHandleShowing() {
        return (handleAdded && handleView != null && handleView.getVisibility() == VISIBLE);
    }

    public boolean isInFocusState() {
        return 9 == state;
    }

    public void resetWindows() {
        // After removeIconView clears added, updateWindow takes the add path and adds the icon
        // again. refreshHandle then re-adds the handle, and event 1 re-resolves the state.
        if(added){
            removeIconView();
            updateWindow();
            refreshHandle();
        }
        requestRefresh();

    }

    public void refreshIfShown() {
        // Removes and re-adds the icon with the same params, and only while attached and visible.
        if (isShown()) {
            AndroidUtils.removeViewSafe(windowManager, this);
            AndroidUtils.addViewToWindow(windowManager, this, iconParams);
        }
    }

    public synchronized void updateWindow() {
        if (added) {
            // Mode 1 keeps the full-screen window at the origin. The image position lives in its
            // margins.
            if(mode == 1) {
                zeroFullScreenPosition();
                return;
            }
            clampToScreen();
            // When updateSize changed nothing, only the image is invalidated. Size changes are
            // pushed below as part of the params.
            if (!updateSize())
                iconImage.invalidateIfNeeded();


            boolean updated = false;
            // The window is updated only when x, y, flags, type or width differ from the last
            // pushed copy. Height is not compared, because updateSize ties it to info.width.
            if (lastX != iconParams.x ||
                    lastY != iconParams.y ||
                    lastFlags != iconParams.flags ||
                    lastType != iconParams.type ||
                    iconParams.width != lastWidth) {
                updated = true;
                lastX = iconParams.x;
                lastY = iconParams.y;
                lastFlags = iconParams.flags;
                lastType = iconParams.type;
                lastWidth = iconParams.width;
            }
            if (updated) {
                AndroidUtils.updateViewSafe(windowManager, this, iconParams);
                iconImage.invalidateIfNeeded();
            }
        } else {
            clampToScreen();
            updateSize();
            boolean ret = AndroidUtils.addViewToWindow(windowManager, this, iconParams);
            // If the add fails and WRITE_SECURE_SETTINGS is held, accessibility access is
            // refreshed off and then on 400 ms later. added stays false, so the next call tries
            // again.
            if (!ret) {
                if (PermissionUtils.hasWriteSecureSettings()) {
                    AccessServiceManager.refreshAccess(false);
                    FooApp.mainHandler.postDelayed(() -> AccessServiceManager.refreshAccess(true), 400);
                }
                return;
            }
            addHandleView();
            // Without a default height, a moveTo 50 ms later lets moveTo ask the service for the
            // icon height.
            if (info.defaultHeight == 0) {
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            moveTo(iconParams.x, iconParams.y, false);
                        } catch (Exception ignored) {
                        }
                    }
                }, 50);
            }
            added = true;
        }

        // Also reached on every attached update, so the service hears of each one, not only of the
        // first attach.
        service.onIconAttached();
    }

    public void refreshHandle() {
        if (handleAdded) {
            removeHandleView();
            addHandleView();
        }
    }

    public void moveTo(int nx, int ny, boolean force) {
        try {
            // In mode 1 the window covers the screen, so the image is moved by its margins.
            if(mode == 1){
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) iconImage.getLayoutParams();
                p.leftMargin = nx;
                p.topMargin = ny;
                iconImage.setLayoutParams(p);
                return;
            }
            if (info.defaultHeight == 0)
                service.getIconHeight();
            // Same position on an attached icon: only the handle is realigned.
            if (iconParams.x == nx && iconParams.y == ny && added) {
                updateHandleLayout();
                return;
            }
            iconParams.x = nx;
            iconParams.y = ny;
            // force true stores the position and aligns the handle without pushing the icon
            // window.
            if (!force)
                updateWindow();
            else {
                updateHandleLayout();
            }
        } catch (Exception ignored) {
        }
    }

    public void reattach() {
        // WindowManager calls must run on the main thread, so calls from other threads re-post
        // themselves.
        if (!AndroidUtils.isMainThread()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reattach();
                }
            });
            return;
        }
        try {
            if (added) {
                // Resetting the last position makes the next updateWindow push the params again.
                lastY = 0;
                lastX = 0;
                updateSize();
                AndroidUtils.removeViewImmediateSafe(windowManager, this);
                AndroidUtils.addViewToWindow(windowManager, this, iconParams);
                refreshHandle();
                requestRefresh();
            }
        } catch (Exception ignored) {
        }
    }

    public void resetIconLoader() {
        // With the path cleared, the next setIconImageStyle reuses a loader for the same GIF and
        // calls start() on it with a fresh loop count.
        iconPath = null;
        if (iconLoader != null) iconLoader.resetLoopCount();
    }

    public void enterFullScreen() {
        // Ignored in focus state, when a mode is already active, or where needsPrivateFlags is
        // false.
        if (isInFocusState() || mode != 0) return;
        if (!needsPrivateFlags()) return;

        // During a touch only the handle window expands to full screen (mode 2). The icon window
        // keeps its size.
        if(touching){
            mode = 2;
            int nx = 0;
            int ny = 0;
            handleParams.y = ny;
            handleParams.x = nx;
            handleParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            handleParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            AndroidUtils.updateViewSafe(windowManager, handleView, handleParams);
            return;
        }

        // Mode 1 example: an icon at (1040, 600) with width 100 becomes a MATCH_PARENT window at
        // 0,0. Its image gets margins 1040,600 and size 100.
        mode = 1;


        int nx = iconParams.x;
        int ny = iconParams.y;
        savedWidth = iconParams.width;

        iconParams.y = 0;
        iconParams.x = 0;
        // The last pushed position is kept at the origin, so updateWindow's comparison matches the
        // new window.
        lastX = iconParams.x;
        lastY = iconParams.y;
        iconParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        iconParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        AndroidUtils.updateViewSafe(windowManager, this, iconParams);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) iconImage.getLayoutParams();
        p.width = savedWidth;
        p.height = savedWidth;
        p.leftMargin = nx;
        p.topMargin = ny;
        iconImage.setLayoutParams(p);
    }

    public void exitFullScreen() {

        if (mode == 0) return;
        if (!needsPrivateFlags()) return;

        if(mode == 2){
            // mode is reset first because updateHandleLayout skips mode 2.
            mode = 0;
            updateHandleLayout();

            return;
        }

        mode = 0;
        
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) iconImage.getLayoutParams();
        // The image margins hold the position the icon had while in mode 1, so the window returns
        // to it with its saved size.
        iconParams.x = p.leftMargin;
        iconParams.y = p.topMargin;
        lastX = iconParams.x;
        lastY = iconParams.y;
        iconParams.width = savedWidth;
        iconParams.height = savedWidth;
        
        AndroidUtils.updateViewSafe(windowManager, this, iconParams);






        // The image goes back to filling its window 120 ms later. The null check covers a destroy
        // in between.
        FooApp.mainHandler.postDelayed(() -> {
            try {
                p.leftMargin = 0;
                p.topMargin = 0;
                p.width = WindowManager.LayoutParams.MATCH_PARENT;
                p.height = WindowManager.LayoutParams.MATCH_PARENT;
                if (iconImage != null) iconImage.setLayoutParams(p);
            } catch (Exception ignored) {
            }
        }, 120);
    }

    public View getHandleView() {
        return handleView;
    }

    public int getLayoutParamsX() {
        // In mode 1 the visible position is the image's margin, not the window's.
        if(mode == 1){
            return ((FrameLayout.LayoutParams) iconImage.getLayoutParams()).leftMargin;
        }
        return iconParams.x;
    }

    public int getLayoutParamsY() {
        if(mode == 1){
            return ((FrameLayout.LayoutParams) iconImage.getLayoutParams()).topMargin;
        }
        return iconParams.y;
    }

    public void requestRefresh() {
        transition(1);
    }

    public void setDraggingFlag(boolean b) {
        dragging = b;
    }

    public void endDragging(boolean refresh) {
        // With refresh false, dragging stays set, so event 1 is ignored in the touched state 3.
        if (refresh) dragging = false;
        requestRefresh();
    }

    @Override
    public boolean isShown() {
        return added && (getVisibility() == View.VISIBLE);
    }

    public void pauseIconLoader() {
        if (iconLoader != null) iconLoader.start();
    }

    public void setPositionXY(int x, int y) {
        // These are the int overloads below, which only write iconParams.
        setX(x);
        setY(y);
    }

    public void requestShowAfterDrag() {
        transition(1);
    }

    /**
     * Copy of the values last pushed to the WindowManager, compared by updateWindow. lastType
     * starts at 2.
     */
    int lastX = 0;
    int lastY = 0;
    int lastType = 2;
    int lastFlags = 0;
    int lastWidth = 0;
    private RotateAnimation rotateAnimation = null;

    public void startRotate() {
        // Created once and reused until cancelled. An animation that has already started is not
        // restarted.
        if (rotateAnimation == null) {
            rotateAnimation = createRotateAnimation();
        }
        if (!rotateAnimation.hasStarted()) {
            if (iconImage != null) {
                iconImage.startAnimation(rotateAnimation);
            }
        }
        // A pending stateTask is dropped, so a state 4 icon does not hide on its own while
        // rotating.
        cancelStateTask();
    }

    public void resumeIconLoader() {
        if (iconLoader != null) iconLoader.stop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
            // The whole icon is excluded from system gestures on Q and later.
            Rect rect = new Rect(left, top, right, bottom);
            List<Rect> rects = new ArrayList<>();
            rects.add(rect);
            setSystemGestureExclusionRects(rects);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In the hidden state 5, touches get only the default handling. No drag starts and the
        // touch listener is skipped.
        if (state == 5) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
            }
        } else {
            updateSize();
            setIconImageStyle(ImageStyle.FOCUS);
            dragging = true;
            // Event 7 moves states 1, 4 and 5 to the touched state 3.
            transition(7);
        }
        // The stored listener sees each event after the state handling. If it throws, the event
        // falls back to the default handling.
        if (touchListener != null) {
            try {
                return touchListener.onTouch(this, event);
            } catch (Exception ignored) {
            }
        }
        return super.onTouchEvent(event);
    }

    public void cancelRotateAsync() {
        // Posted to the main thread. The field is checked again there because it may have been
        // cleared first.
        if (rotateAnimation != null) {
            AndroidUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                            iconImage.clearAnimation();
                            rotateAnimation = null;
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * 0 is normal, 1 means the icon window covers the screen, and 2 means the handle window covers
     * it.
     */
    int mode = 0;
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // The listener is kept here and called from onTouchEvent. It is not passed to the View.
        touchListener = l;
    }

    private boolean updateSize() {
        boolean updated = false;
        int sdkInt = AndroidVersion.getSdkInt();
        // On SDK 22-25, for a window whose type equals overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR), and outside states
        // 3 and 9, the width is cut to the on-screen part. Height always equals info.width.
        if (sdkInt >= 26 || sdkInt <= 21 || iconParams.type != AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) ||
                state == 3 || state == 9) {
            if (iconParams.width != info.width) {
                iconParams.width = info.width;
                updated = true;
            }
        } else {
            // Example: targetX -60 with width 100 gives a 40 px window. On the right of a 1080 px
            // screen, targetX 1040 gives 1080-1040 = 40.
            int targetX = getTargetX(false);
            if (targetX < 0) {
                if (iconParams.width != info.width + targetX) {
                    iconParams.width = info.width + targetX;
                    updated = true;
                }
            } else if (targetX > info.screenWidth - info.width) {
                if (iconParams.width != info.screenWidth - targetX) {
                    iconParams.width = info.screenWidth - targetX;
                    updated = true;
                }
            } else if (iconParams.width != info.width) {
                iconParams.width = info.width;
                updated = true;
            }
        }
        if (iconParams.height != info.width) {
            iconParams.height = info.width;
            updated = true;
        }
        return updated;
    }


    public void setFocused(boolean focused) {
        // true sends event 9 and false sends event 10, which locks in state 8.
        transition(focused ? 9 : 10);
    }

    /**
     * Notified from HandleView on each touch down.
     */
    public void setIconActiveListener(IconActiveListener activeListener) {
        this.activeListener = activeListener;
    }

    private View.OnTouchListener touchListener = null;

    public void addHandleView() {
        if (!handleAdded) {
            
            iconImage.clearAnimation();

            // On the right, the handle sits flush with the screen edge at the current line width.
            if (side == 0) handleParams.x = 0;
            else {
                int width = FloatIconSettings.getInstance().getCurrentLine().lineWidth;
                handleParams.x = info.screenWidth - width;
            }
            // Centres the handle on the icon. Example: height 300 and width 100 give addY 100, so
            // startY 500 gives y 400.
            int addY = (handleParams.height - info.width) / 2;
            if (handleParams.height == -1) handleParams.y = 0;
            else handleParams.y = info.startY - addY;

            if (handleParams.height == -1)
                handleParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            else
                handleParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            AndroidUtils.addViewToWindow(windowManager, handleView, handleParams);
            handleAdded = true;
            touching = false;
        }
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        // FrameLayout callers get the WindowManager params of the icon window, the same object
        // passed to the WindowManager.
        return iconParams;
    } 


    public interface IconActiveListener {
        void onIconActive(FloatIconView v);
    }

    public void refreshPosition() {
        try {
            // Forces the hidden offset to be recomputed, so anchorMode changes take effect.
            setX(getTargetX(true));
            if (isShown())
                updateWindow();
            updateHandleLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUseScreenHeight(boolean b) {
        useScreenHeight = b;
        updateHandleLayout();
    }

    private void zeroFullScreenPosition() {
        // Only mode 1 pins the window. The params are pushed only when not already at the origin.
        if(mode == 1){
            if (iconParams.x == 0 && iconParams.y == 0) return;
            iconParams.y = 0;
            iconParams.x = 0;
            AndroidUtils.updateViewSafe(windowManager, this, iconParams);
        }
    }

    /**
     * Overloads View.setX(float) for int arguments and only writes iconParams. The change shows on
     * the next updateWindow.
     */
    public void setX(int x) {
        iconParams.x = x;
    }

    public void setY(int y) {
        iconParams.y = y;
    }

    @Override
    public void setVisibility(int visibility) {
        // While visibleAllowed is false, visibility changes are dropped.
        if (visibleAllowed)
            super.setVisibility(visibility);
    }

    public void setType(int type) {
        // Both windows pick up the type on their next add or update. updateWindow sees the change
        // through lastType.
        if (iconParams != null)
            iconParams.type = type;
        if (handleParams != null)
            handleParams.type = type;
    }

    /**
     * Locks the icon (event 10) and takes both windows off screen (event 5 in the locked state).
     */
    public void hideAndLock() {
        transition(10);
        transition(5);
    }

    /**
     * Leaves the locked state (event 9). An icon that is not locked is shown again (event 1).
     */
    public void unlock() {
        transition(state == 8 ? 9 : 1);
    }

    public void setHiddenState(boolean hidden) {
        // true locks and removes the windows, and false leaves the lock or refreshes the state.
        if (hidden) hideAndLock();
        else unlock();
    }

    public void hideHandle() {
        // On Q and later, a hide during a drag waits until the touch ends.
        if (handleView != null) handleView.hideIfNeeded();
    }

    /**
     * Reloads the icon image from the current settings, keeping the focus look in state 9.
     */
    public void refreshIcon() {
        setIconImageStyle(isInFocusState() ? ImageStyle.FOCUS : ImageStyle.DEF);
    }

    /**
     * Stops any rotation and shows the image with the default look.
     */
    public void restoreIcon() {
        cancelRotateAnimation();
        setIconImageStyle(ImageStyle.DEF);
    }

    /**
     * Takes a new info.width into the window params; refreshLayout pushes them.
     */
    public void updateIconSize() {
        updateSize();
    }

    public void refreshLayout() {
        // Only an attached icon is pushed. The handle params are updated either way.
        if (added) updateWindow();
        updateHandleLayout();
    }

    /**
     * Mode 0 leaves the full-screen window modes; any other value enters the one that fits.
     */
    public void setMode(int m) {
        if (m == 0) exitFullScreen();
        else enterFullScreen();
    }

    public void setExpanded(boolean expanded) {
        // Collapsing also re-applies the target x, so the icon returns to its edge position.
        if (expanded) {
            enterFullScreen();
        } else {
            exitFullScreen();
            refreshPosition();
        }
    }

    /**
     * Not touched, dragged or focused.
     */
    public boolean isIdle() {
        return state != 3 && state != 9 && !dragging && !touching;
    }

    /**
     * Whether the icon sits at a screen edge, where it docks to the hidden offset.
     */
    public boolean isDockable() {
        return info != null && isNearEdge(info.alpha, info.screenWidth, info.width);
    }
}
