/*
 * A FrameLayout that serves as the title bar of a floating window and moves that window by the
 * raw-pointer delta from where a drag started, once title drag is enabled. Drags come either
 * through onInterceptTouchEvent and onTouchEvent on the bar itself, or through the move mark's own
 * touch listener. A short tap on the mark instead shows an overlay menu with alpha, minimize,
 * maximize and close actions, filtered by menuFlags bits. A window listener registered in
 * setEnableTitleDragMove shifts the mark to keep it on screen as the window moves or resizes, and
 * is removed on detach. The touch-down point, the window's start position and the dragging flag
 * are shared by all these paths and by the runnable that adjustWindowPosition posts.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import callback.SeekBarListener;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.SeekBarDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.plugin.PluginBase;

import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;
import app.view.ExitListener;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVBaseActionBarWidget extends FrameLayout {

    /**
     * Set by hideMark. Once true, setEnableTitleDragMove keeps the mark GONE even when drag is
     * enabled, and nothing in this class sets it back to false.
     */
    boolean markHidden = false;

    /**
     * When false, the intercept, touch and mark listeners all fall back to default handling, so
     * the bar does not move the window.
     */
    protected boolean titleDragEnabled = false;
    /**
     * Raw screen point that drag deltas are measured from. It is reset to the current point when
     * the touch slop is crossed, so the window starts moving from there instead of jumping by the
     * slop distance.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    /**
     * Latest raw pointer position, which the runnable posted by adjustWindowPosition uses to
     * rebase an ongoing drag.
     */
    private float lastRawX = 0;
    private float lastRawY = 0;
    private boolean dragging;
    protected ImageView moveMark;
    /**
     * The window's params x and y when the drag reference was taken; moveTo always targets this
     * position plus the pointer delta.
     */
    private int startWinX;
    private int startWinY;
    /**
     * 65535 sets the low 16 bits, so the four menu bits 1, 2, 4 and 8 all start enabled.
     */
    int menuFlags = 65535;
    protected FloatWindow floatWindow;
    /**
     * Copied from isPinned on each down. A pinned window is dragged only when the touch starts on
     * the mark; otherwise the bar may take over the gesture from anywhere on it.
     */
    protected boolean windowMovable = true;

    private boolean touchOnMark = false;
    private int[] markScreenPos = new int[2];
    ExitListener exitListener;

    private long downTime;
    /**
     * The window the listener was added to, kept so onDetachedFromWindow removes it from that same
     * window.
     */
    private FloatWindow listenedWindow;
    FloatWindow.WndListener windowListener = new FloatWindow.WndListener() {
        @Override
        public void onRectChanged(final int x, final int y, final int w, final int h) {
            adjustWindowPosition(x, y, w, h);
        }

        @Override
        public void onPositionChanged(final int x, final int y, final boolean moveFinish) {
            // The callback supplies only x and y, so width and height are read from the window's
            // current params. Full-screen windows are not adjusted.
            final FloatWindow wnd = FloatWindowManager.getWindowOf(FVBaseActionBarWidget.this);
            if (wnd == null || wnd.isFullScreen())
                return;
            final WindowManager.LayoutParams params = wnd.getWndParams();
            if (params == null)
                return;
            adjustWindowPosition(x, y, params.width, params.height);
        }

        @Override
        public void onGravityChanged(final int newGravity) {
        }

        @Override
        public void onVisibilityChanged(final boolean visibility) {
            updateMarkIcon(visibility);
        }
    };

    public FVBaseActionBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateMarkIcon(final boolean visibility) {
        moveMark.setImageResource(visibility ? R.drawable.float_move_click : R.drawable.float_move);
    }

    /**
     * Counts how many of bits 1, 2, 4 and 8 are set and ignores higher bits, giving 0 to 4. For
     * example, menuFlags 0b1011 gives 3.
     */
    int getMenuNumber() {
        int number = 0;
        if ((menuFlags & 1) != 0) {
            number++;
        }
        if ((menuFlags & 2) != 0) {
            number++;
        }
        if ((menuFlags & 4) != 0) {
            number++;
        }
        if ((menuFlags & 8) != 0) {
            number++;
        }
        return number;
    }

    /**
     * Builds a full-screen, translucent overlay with the menu row placed at the mark's screen
     * position. Every button first removes the overlay, and a touch on the overlay outside the
     * buttons removes it too.
     */
    private void showOpBar() {

        final FrameLayout bar = (FrameLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.float_wnd_op_bar, null);
        final LinearLayout layout = (LinearLayout) bar.findViewById(R.id.window_op_bar);
        // Each visible item gets a quarter of 184dp. For example, if dpToPx(184) is 460, each slot
        // is 115 px and 3 items give 345 px. The integer division happens before the multiply.
        int w = ((ViewDimens.dpToPx(184)) / 4) * getMenuNumber();
        final WindowManager windowManager = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);
        // MATCH_PARENT lets the bar's touch listener catch taps anywhere on screen and dismiss the
        // menu.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        int[] markLocation = new int[2];
        moveMark.getLocationOnScreen(markLocation);

        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        lParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Centers the row under the mark and pulls it left if its right end comes within touch
        // slop of the screen edge. For example, with screen 1080, slop 24, w 345, mark x 900 and
        // mark width 60, leftM is 900+30-172=758. Since 758+345=1103 is at least 1056, leftM
        // becomes 1080-345-24=711.
        int leftM = markLocation[0] + moveMark.getWidth() / 2 - w / 2;
        Point point = FooApp.WebWidgetHelper.getScreenSize(false);
        if (leftM + w >= point.x - ViewDimens.getTouchSlop()) {
            leftM = point.x - w - ViewDimens.getTouchSlop();
        }
        lParams.leftMargin = leftM;
        lParams.topMargin = markLocation[1];
        lParams.width = w;
        layout.setLayoutParams(lParams);

        final FloatWindow window = FloatWindowManager.getWindowOf(moveMark);
        // Windows whose plugin id is "fvvideoplayer" use a separate preference key with default 0,
        // while other windows default to 20.
        boolean videoPlayer = window != null && window.getCurrentWindowPlugin() != null && "fvvideoplayer".equals(window.getCurrentWindowPlugin().getItemInfo().id);
        final String alphaKey = videoPlayer ? "video_window_alpha" : "float_window_alpha";
        int alphaDefault = videoPlayer ? 0 : 20;

        MenuImageView alpha = (MenuImageView) layout.findViewById(R.id.window_op_alpha);
        final int finalAlphaDefault = alphaDefault;
        alpha.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AndroidUtils.removeViewSafe(windowManager, bar);
                // The stored value is a transparency percentage, and the window alpha is (100 -
                // progress)/100. For example, 30 gives 0.7. With the maximum at 70, the window
                // alpha never drops below 0.3 through this dialog.
                final int currentAlpha = AppSettings2.getInstance().getIntPref(alphaKey, finalAlphaDefault);
                final SeekBarDialog dialog = new SeekBarDialog(FooApp.context, ResourceUtil.getString(StringResources.setting_set_icon_alpha), FooApp.uiCreator);
                dialog.setMax2(70);
                dialog.setProgress(currentAlpha);
                dialog.setShownString(currentAlpha + "%");
                dialog.setProgressListener(new SeekBarListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress) {
                        // The window alpha is previewed live as the slider moves, before anything
                        // is saved.
                        dialog.setShownString(progress + "%");
                        if (window != null) {
                            window.setWindowAlpha(((float) (100 - progress)) / 100);
                        }
                    }
                });
                // Cancel writes back the value read when the dialog opened and reapplies it,
                // undoing the live preview.
                dialog.setNegativeButton(StringResources.button_cancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        AppSettings2.getInstance().setIntPref(alphaKey, currentAlpha);
                        FooApp.WebWidgetHelper.applyWindowAlpha();
                    }
                });

                // Confirm saves the slider's final progress and reapplies alpha from the stored
                // settings.
                dialog.setPositiveButton(StringResources.button_confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        int alphaValue = dialog.getProgress();
                        AppSettings2.getInstance().setIntPref(alphaKey, alphaValue);
                        FooApp.WebWidgetHelper.applyWindowAlpha();
                    }
                });

                // Applies the stored level before showing the dialog, so the preview starts from
                // the current setting.
                if (window != null) {
                    window.setWindowAlpha(((float) (100 - currentAlpha)) / 100);
                }
                dialog.show();
            }
        });
        // Hidden items are GONE so they take no space; the row width above counts the same bits
        // through getMenuNumber.
        if (!isMenuEnabled(1)) {
            alpha.setVisibility(View.GONE);
        }

        MenuImageView ico = (MenuImageView) layout.findViewById(R.id.window_op_minimum);
        ico.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AndroidUtils.removeViewSafe(windowManager, bar);
                // A pinned window calls setAnimated(true, false), while any other window calls
                // updateLayout.
                if (window != null) {
                    if (window.isPinned()) {
                        FooApp.WebWidgetHelper.setAnimated(true, false);
                    } else {
                        window.updateLayout();
                    }
                }
            }
        });
        if (!isMenuEnabled(2)) {
            ico.setVisibility(View.GONE);
        }

        MenuImageView pre = (MenuImageView) layout.findViewById(R.id.window_op_maximum);
        pre.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AndroidUtils.removeViewSafe(windowManager, bar);
                if (window == null) {
                    return;
                }
                // A pinned window calls setDarkMode(true), while any other window calls
                // notifyResumed.
                if (window.isPinned()) {
                    FooApp.WebWidgetHelper.setDarkMode(true);
                } else {
                    window.notifyResumed();
                }
            }
        });
        if (!isMenuEnabled(4)) {
            pre.setVisibility(View.GONE);
        }

        MenuImageView close = (MenuImageView) layout.findViewById(R.id.window_op_close);
        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AndroidUtils.removeViewSafe(windowManager, bar);
                // Uses the floatWindow field, which the last touch down set, rather than the local
                // window. A plugin whose id is "HOME" calls setAnimated(false, false) and returns
                // before any exit listener runs. Otherwise the plugin's exit listener runs first,
                // then this widget's own listener.
                if (floatWindow != null) {
                    PluginBase plugin = floatWindow.getCurrentWindowPlugin();
                    if (plugin != null && "HOME".equals(plugin.getItemInfo().id)) {
                        FooApp.WebWidgetHelper.setAnimated(false, false);
                        return;
                    }

                    if (plugin != null && plugin.getExitListener() != null) {
                        plugin.getExitListener().onExit();
                    }
                }

                if (exitListener != null) {
                    exitListener.onExit();
                }
            }
        });
        if (!isMenuEnabled(8)) {
            close.setVisibility(View.GONE);
        }

        bar.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Returning true consumes the touch, so a tap outside the buttons only closes the
                // menu.
                AndroidUtils.removeViewSafe(windowManager, bar);
                return true;
            }
        });

        AndroidUtils.addViewToWindow(windowManager, bar, params);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the field after removal stops a later detach from removing the listener again.
        if (listenedWindow != null) {
            listenedWindow.removeWndListener(windowListener);
            listenedWindow = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The mark lookup needs the inflated children. The layout must contain a view with id
        // v_mark_move, because its listener is set on the lookup result directly.
        initMarkTouch();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!titleDragEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getAction()) {
            // Each down clears drag state and takes the window's start position. For a pinned
            // window, touchOnMark records whether the down landed inside the mark's on-screen
            // bounds. With no window found, windowMovable is true and touchOnMark stays false, so
            // later events get default handling.
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getRawX();
                touchDownY = ev.getRawY();
                dragging = false;
                touchOnMark = false;
                floatWindow = FloatWindowManager.getWindowOf(this);
                if (floatWindow != null) {
                    windowMovable = floatWindow.isPinned();
                    WindowManager.LayoutParams lpos = floatWindow.getWndParams();
                    startWinX = lpos.x;
                    startWinY = lpos.y;

                    if (windowMovable && moveMark != null && moveMark.isShown()) {
                        moveMark.getLocationOnScreen(markScreenPos);
                        touchOnMark = touchDownX >= markScreenPos[0] && touchDownX <= markScreenPos[0] + moveMark.getWidth() && touchDownY >= markScreenPos[1] && touchDownY <= markScreenPos[1] + moveMark.getHeight();
                    }
                } else {
                    windowMovable = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // take over the gesture once it moves beyond the touch slop
                if (!windowMovable || touchOnMark) {
                    if (Math.abs(ev.getRawX() - touchDownX) > ViewDimens.getTouchSlop() || Math.abs(ev.getRawY() - touchDownY) > ViewDimens.getTouchSlop()) {
                        touchDownX = ev.getRawX();
                        touchDownY = ev.getRawY();
                        dragging = true;
                        return true;
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!titleDragEnabled) {
            return super.onTouchEvent(event);
        }
        // Mirrors the intercept condition: a pinned window touched away from the mark gets default
        // handling.
        if (windowMovable && !touchOnMark) {
            return super.onTouchEvent(event);
        }

        if (dragging) {
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();

            if (event.getAction() == MotionEvent.ACTION_MOVE
                    || event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                // Every MOVE, UP or CANCEL moves the window, but only UP passes true as the
                // finishing flag. Both UP and CANCEL end the drag and redraw the root UI.
                int mx = (int) (event.getRawX() - touchDownX);
                int my = (int) (event.getRawY() - touchDownY);
                floatWindow.moveTo(startWinX + mx, startWinY + my,
                        event.getAction() == MotionEvent.ACTION_UP);

                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    floatWindow.getRootUI().invalidate();
                    dragging = false;
                    touchOnMark = false;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Reached when no child consumed the down. Dragging starts only after the slop is
            // crossed, and the reference point is reset there.
            if (Math.abs(event.getRawX() - touchDownX) > ViewDimens.getTouchSlop() || Math.abs(event.getRawY() - touchDownY) > ViewDimens.getTouchSlop()) {
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                dragging = true;
            }
        }

        // Consuming every event keeps the rest of the gesture coming to this view after the down.
        return true;
    }

    // keeps the move mark on screen when the window reaches past a screen edge
    void adjustWindowPosition(int x, int y, int w, int h) {
        Point display = FooApp.WebWidgetHelper.getScreenSize(false);
        FrameLayout.LayoutParams moveMarkLParams = (FrameLayout.LayoutParams) moveMark.getLayoutParams();
        // Non-positive sizes, such as MATCH_PARENT's -1 in the params, fall back to the screen
        // size.
        int width = w <= 0 ? display.x : w;
        int height = h <= 0 ? display.y : h;

        // originMx is the centered left margin, and checkRight is the mark's right edge on screen.
        // For example, with width 600 and mark 60, originMx is 270. At x=-400, -130 is below 0, so
        // leftMargin becomes 400 and the mark sits at screen x 0. At x=800 on a 1080 screen,
        // checkRight is 1130, so leftMargin becomes 270-50=220.
        int originMx = (width - moveMark.getWidth()) / 2;
        int checkRight = (width + moveMark.getWidth()) / 2 + x;
        boolean notifyMove = false;
        // newVal is true only when a centered mark becomes left-clamped, and notifyMove only when
        // it becomes right-clamped. Either one posts the runnable, which calls setMovable with
        // newVal.
        boolean newVal = false;
        boolean invalidate = false;
        if ((x + originMx) < 0) {
            newVal = moveMarkLParams.leftMargin == originMx;
            moveMarkLParams.gravity = Gravity.LEFT | Gravity.TOP;
            moveMarkLParams.leftMargin = 0 - x;
            invalidate = true;
        } else if (checkRight > display.x) {
            notifyMove = moveMarkLParams.leftMargin == originMx;
            moveMarkLParams.gravity = Gravity.LEFT | Gravity.TOP;
            moveMarkLParams.leftMargin = originMx - (checkRight - display.x);
            invalidate = true;
        } else if (moveMarkLParams.leftMargin != originMx) {
            moveMarkLParams.gravity = Gravity.LEFT | Gravity.TOP;
            moveMarkLParams.leftMargin = originMx;
            invalidate = true;
        }

        if (invalidate) {
            moveMark.setLayoutParams(moveMarkLParams);
            if (newVal || notifyMove) {
                final boolean notify = newVal;
                // While a drag is in progress, the runnable rebases the start position and touch
                // point to the window's current params and the last pointer position, so the next
                // move continues without a jump.
                FooApp.mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        FloatWindow wnd = FloatWindowManager.getWindowOf(moveMark);
                        if (wnd != null) {
                            wnd.setMovable(notify);
                            if (dragging) {
                                WindowManager.LayoutParams lpos = wnd.getWndParams();
                                startWinX = lpos.x;
                                startWinY = lpos.y;
                                touchDownX = lastRawX;
                                touchDownY = lastRawY;
                            }
                        }
                    }
                });
            }
        }
    }

    public void setEnableTitleDragMove(boolean enable) {
        titleDragEnabled = enable;
        // Disabling re-allows parent interception and returns early, leaving any registered window
        // listener in place until detach.
        moveMark.setVisibility(enable && !markHidden ? View.VISIBLE : View.GONE);
        if (!enable) {
            this.requestDisallowInterceptTouchEvent(false);
            return;
        }
        // Nothing is registered if the widget is not yet inside a float window. The 100 ms delayed
        // adjust reads the window params when it runs, not at call time.
        final FloatWindow window = FloatWindowManager.getWindowOf(this);
        if (window != null) {
            window.addWndListener(windowListener);
            listenedWindow = window;
            updateMarkIcon(window.isModal());
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adjustWindowPosition(window.getWndParams().x, window.getWndParams().y, window.getWndParams().width, window.getWndParams().height);
                }
            }, 100);
        }
    }

    public void setOnExitListener(ExitListener listener) {
        exitListener = listener;
    }

    public void hideMark() {
        markHidden = true;
        if (moveMark != null) {
            // INVISIBLE keeps the mark's space in the layout, unlike the GONE used by
            // setEnableTitleDragMove.
            moveMark.setVisibility(View.INVISIBLE);
        }
    }

    protected void initMarkTouch() {
        moveMark = (ImageView) findViewById(R.id.v_mark_move);
        // Dragging the mark moves the window directly. On down it asks the parent not to
        // intercept, so this view's intercept logic does not also handle the gesture. An exception
        // from any step, such as no window being found on down, is printed, and the event is still
        // consumed.
        moveMark.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!titleDragEnabled) {
                    return false;
                }
                try {
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        requestDisallowInterceptTouchEvent(true);
                        floatWindow = FloatWindowManager.getWindowOf(FVBaseActionBarWidget.this);
                        WindowManager.LayoutParams lpos = floatWindow.getWndParams();
                        touchDownX = (int) event.getRawX();
                        touchDownY = (int) event.getRawY();
                        startWinX = lpos.x;
                        startWinY = lpos.y;
                        downTime = System.currentTimeMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE
                            || event.getAction() == MotionEvent.ACTION_CANCEL
                            || event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // a short tap on the mark opens the window menu
                            long holdTime = System.currentTimeMillis() - downTime;
                            // Only hold time is checked, not distance, so an UP within 150 ms
                            // opens the menu instead of finishing the move.
                            if (holdTime <= 150) {
                                dragging = false;
                                showOpBar();
                                return true;
                            }
                        }

                        // Stays true only while moving, so adjustWindowPosition's runnable rebases
                        // only during an active mark drag.
                        dragging = event.getAction() == MotionEvent.ACTION_MOVE;
                        int mx = (int) (event.getRawX() - touchDownX);
                        int my = (int) (event.getRawY() - touchDownY);
                        floatWindow.moveTo(startWinX + mx, startWinY + my, event.getAction() == MotionEvent.ACTION_UP);

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            floatWindow.getRootUI().invalidate();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    boolean isMenuEnabled(int flag) {
        // A mask with several bits is enabled if any of them is set.
        return (flag & menuFlags) != 0;
    }

    public void setMenuFlag(int menuFlag, boolean enable) {
        // Sets or clears the given bits; masks that combine several bits are allowed.
        if (enable)
            menuFlags |= menuFlag;
        else
            menuFlags &= ~menuFlag;
    }
}
