/*
 * Shows a full-width overlay of four round buttons that fan out from an anchor point along a half
 * circle and act on recording through ScreenRecorderManager and GalnoNoService. getInstance builds
 * the one instance and runs init, which creates the animators, adds the buttons and computes the
 * gap between them. show then picks the window type, lays the buttons out around the given point,
 * adds the window and starts the expand animation. The overlay consumes its own touches: a short
 * tap clicks the button under it or collapses the menu, and onTouchHover lets a drag on another
 * view press a button on release. Collapsing animates the buttons back to the anchor, and the
 * window is removed when progress reaches zero.
 */
package com.galnono.android.galnono.screencapture;

import app.util2.AndroidVersion;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

public class FloatingRecorderMenu extends FrameLayout {
    /**
     * Created once by getInstance and never cleared here, so the same view is added on each show
     * and removed on each dismiss.
     */
    private static FloatingRecorderMenu instance;
    /**
     * Radians between neighbouring buttons; static, written by computeGapAngle during init and
     * read by layoutButtons.
     */
    private static double gapAngle;
    // 拖拽
    private static final int smallPadding = ViewDimens.dpToPx(4);
    // 容错
    private static final int touchSlop = ViewDimens.dpToPx(10);
    private static final int buttonRadius = ViewDimens.dpToPx(18);
    private static final int orbitRadius = ViewDimens.dpToPx(70);
    private static final double startAngle = toRadians(6);
    /**
     * Arc angle one button occupies: four times asin(buttonRadius / 2 / orbitRadius). With 18 dp
     * and 70 dp, asin(9 / 70) is about 0.129 rad, so each button takes about 0.516 rad, roughly
     * 29.5 degrees.
     */
    private static final double buttonAngle = Math.asin(buttonRadius * 0.5f / orbitRadius) * 4;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private float touchX, touchY, downX, downY;
    private ValueAnimator expandAnimator, collapseAnimator;
    private boolean shown = false;
    private DismissListener2 dismissListener = null;
    private long downTime = 0;
    /**
     * Kept in the order init adds them (webcam, edit, stop, pause); layoutButtons follows this
     * order along the arc and updatePauseIcon takes the last entry.
     */
    private List<ButtonHolder> buttons = new ArrayList<>();
    /**
     * Percentage of each offset currently applied; the expand overshoot can carry it above 100
     * briefly.
     */
    private int animProgress = 100;
    private boolean expandable = true;
    private int pendingIndex = 0;

    /**
     * Per-button layout: base is the anchor the button starts from, offset is its displacement at
     * full expansion, and pressed is set by onTouchHover and cleared by resetButtonScales.
     */
    private static class ButtonHolder {
        boolean pressed;
        int baseX;
        int baseY;
        int offsetX;
        int offsetY;
        ImageView view;

        public ButtonHolder(ImageView view) {
            this.view = view;
        }
    }

    public FloatingRecorderMenu(Context context) {
        super(context);
    }

    public static FloatingRecorderMenu getInstance() {
        if (instance == null) {
            instance = new FloatingRecorderMenu(FooApp.context);
            instance.init();
        }
        return instance;
    }

    private CircleImageView addButton(int iconRes, int bgColor, View.OnClickListener listener) {
        CircleImageView circleImageView = new CircleImageView(getContext());
        circleImageView.setImageResource(iconRes);
        circleImageView.setBgByTheme(true, bgColor);
        circleImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(circleImageView, new FrameLayout.LayoutParams(2 * buttonRadius, 2 * buttonRadius));
        circleImageView.setOnClickListener(listener);
        buttons.add(new ButtonHolder(circleImageView));
        return circleImageView;
    }

    private static double toRadians(int angle) {
        return Math.PI * angle / 180.0;
    }

    /**
     * Returning true for every event keeps all touches on the overlay, so the buttons fire only
     * when clickAt or onTouchHover calls callOnClick.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        float rawX = motionEvent.getRawX();
        float rawY = motionEvent.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = rawX;
                touchY = rawY;
                downX = rawX;
                downY = rawY;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = motionEvent.getRawX();
                touchY = motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is an up within 500 ms of the down, with under smallPadding (4 dp) of
                // movement on each axis. The click is resolved at the down point, not where the
                // finger lifted.
                if (System.currentTimeMillis() - downTime < 500 && Math.abs(rawX - downX) < smallPadding && Math.abs(rawY - downY) < smallPadding) {
                    clickAt(downX, downY);
                    break;
                }
                break;
        }
        return true;
    }

    /**
     * Both animators place each button at base + offset * progress / 100 with integer division;
     * for example, offset 65 at progress 50 gives base + 32.
     */
    private void createAnimators() {
        expandAnimator = ValueAnimator.ofInt(0, 100);
        expandAnimator.setDuration(200);
        // Overshoot lets the value pass 100, so the buttons swing past their arc positions and
        // settle back.
        expandAnimator.setInterpolator(new OvershootInterpolator());
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animProgress = (Integer) valueAnimator.getAnimatedValue();
                for (ButtonHolder button : buttons) {
                    button.view.setX(button.baseX + ((button.offsetX * animProgress) / 100));
                    button.view.setY(button.baseY + ((button.offsetY * animProgress) / 100));
                }
            }
        });
        collapseAnimator = ValueAnimator.ofInt(100, 0);
        collapseAnimator.setDuration(200);
        collapseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int intValue = (Integer) valueAnimator.getAnimatedValue();
                animProgress = intValue;
                for (ButtonHolder button : buttons) {
                    button.view.setX(button.baseX + (button.offsetX * intValue / 100));
                    button.view.setY(button.baseY + (button.offsetY * intValue / 100));
                }
                // Dismissal after a collapse happens only here, on the frame that reaches 0.
                if (animProgress == 0) {
                    FloatingRecorderMenu.this.dismiss();
                }
            }
        });
    }

    private void addWebcamButton() {
        addButton(R.drawable.screenrecorder_webcam, -16611119, view -> {
            // Below Lollipop the menu shows a toast and stays open.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
                ToastUtils.show(R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
            } else {
                GalnoNoService.getInstance().actionHandler.handleCameraAction();
                collapse();
            }
        });
    }

    private void addEditButton() {
        ImageView addButton = addButton(R.drawable.foo_edit, -9920712, view -> {
            GalnoNoService.getInstance().actionHandler.handleEditAction();
            collapse();
        });
        int padding = ViewDimens.dpToPx(4);
        addButton.setPadding(padding, padding, padding, padding);
    }

    private void addPauseButton() {
        // Pauses all recorders while any is recording, otherwise stops finished ones;
        // updatePauseIcon picks the matching icon when the menu opens.
        addButton(R.drawable.screenrecorder_pause, -278483, view -> {
            if (ScreenRecorderManager.getInstance().isAnyRecording()) {
                ScreenRecorderManager.getInstance().pauseAll();
            } else {
                ScreenRecorderManager.getInstance().stopFinishedRecorders();
            }
            collapse();
        });
    }

    private void addStopButton() {
        addButton(R.drawable.screenrecorder_stop, -4056997, view -> {
            ScreenRecorderManager.getInstance().stopAll();
            collapse();
        });
    }

    /**
     * Tests against the view's on-screen rectangle grown by touchSlop on each side, so a 36 dp
     * button gets a 56 dp square target.
     */
    private boolean hitTest(ImageView imageView, float x, float y) {
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        return x >= ((float) (location[0] - touchSlop)) && x <= ((float) (location[0] + imageView.getWidth() + touchSlop)) && y >= ((float) (location[1] - touchSlop)) && y <= ((float) (location[1] + imageView.getHeight() + touchSlop));
    }

    /**
     * The first button in list order whose target contains the point is clicked; a tap on no
     * button collapses the menu.
     */
    private void clickAt(float x, float y) {
        Iterator it = this.buttons.iterator();
        while (true) {
            if (!it.hasNext()) {
                collapse();
                return;
            }
            ButtonHolder buttonHolder = (ButtonHolder) it.next();
            if (hitTest(buttonHolder.view, x, y)) {
                buttonHolder.view.callOnClick();
                return;
            }
        }
    }

    private void resetButtonScales() {
        Iterator it = this.buttons.iterator();
        while (it.hasNext()) {
            ButtonHolder buttonHolder = (ButtonHolder) it.next();
            buttonHolder.view.setScaleX(1.0f);
            buttonHolder.view.setScaleY(1.0f);
            buttonHolder.pressed = false;
        }
    }

    /**
     * An animator that is already running is not restarted; otherwise progress is preset to that
     * animator's start value.
     */
    private void animate(boolean expand) {
        if (expand) {
            if (!this.expandAnimator.isStarted()) {
                this.animProgress = 0;
                this.expandAnimator.start();
            }
        } else if (!this.collapseAnimator.isStarted()) {
            this.animProgress = 100;
            this.collapseAnimator.start();
        }
    }

    private void computeGapAngle() {
        // Shares what is left of a half turn, after two startAngle margins and the buttons, among
        // size - 1 gaps. With four buttons, (3.142 - 0.209 - 4 * 0.516) / 3 is about 0.290 rad. A
        // single button would divide by zero.
        gapAngle = ((3.141592653589793d - (startAngle * 2.0d)) - (buttonAngle * ((double) this.buttons.size()))) / ((double) (this.buttons.size() - 1));
    }


    private void updatePauseIcon() {
        List<ButtonHolder> list = this.buttons;
        CircleImageView circleImageView = (CircleImageView) list.get(list.size() - 1).view;
        if (ScreenRecorderManager.getInstance().isAnyRecording()) {
            circleImageView.setImageResource(R.drawable.screenrecorder_pause);
            circleImageView.setBgByTheme(true, -278483);
            return;
        }
        circleImageView.setImageResource(R.drawable.screenrecorder_goon);
        circleImageView.setBgByTheme(true, -16611119);
    }

    /**
     * Reports the menu's own flag rather than view visibility: true from show until dismiss,
     * including during the collapse animation.
     */
    @Override
    public boolean isShown() {
        return this.shown;
    }

    /**
     * Does nothing unless shown; the window is removed later, when the collapse animator reaches
     * 0.
     */
    public void collapse() {
        if (this.shown) {
            animate(false);
            resetButtonScales();
        }
    }

    public void dismiss() {
        this.shown = false;
        AndroidUtils.removeViewImmediateSafe(this.windowManager, this);
        DismissListener2 listener = this.dismissListener;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public void init() {
        createAnimators();
        addWebcamButton();
        addEditButton();
        addStopButton();
        addPauseButton();
        computeGapAngle();
        this.windowManager = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);
        // Full-screen overlay parameters; show replaces the type and width before each add.
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT), 66432, PixelFormat.TRANSPARENT);
        this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    @Override // android.view.ViewGroup, android.view.View
    public void onConfigurationChanged(Configuration configuration) {
        collapse();
    }

    public void setOnDismissListener(DismissListener2 listener) {
        this.dismissListener = listener;
    }

    /**
     * Every button under (x, y) is enlarged to 1.4 and marked pressed, and the others are reset.
     * An ACTION_UP over a button clicks it and returns true. Returns false when the menu is not
     * shown or nothing was clicked.
     */
    public boolean onTouchHover(float x, float y, int action) {
        if (!this.shown) {
            return false;
        }
        Iterator it = this.buttons.iterator();
        while (it.hasNext()) {
            ButtonHolder buttonHolder = (ButtonHolder) it.next();
            if (hitTest(buttonHolder.view, x, y)) {
                buttonHolder.view.setScaleX(1.4f);
                buttonHolder.view.setScaleY(1.4f);
                buttonHolder.pressed = true;
                if (action == MotionEvent.ACTION_UP) {
                    buttonHolder.view.callOnClick();
                    return true;
                }
            } else {
                buttonHolder.view.setScaleX(1.0f);
                buttonHolder.view.setScaleY(1.0f);
                buttonHolder.pressed = false;
            }
        }
        return false;
    }

    public void show(int x, int y) {
        if (!this.shown) {
            this.shown = true;
            // Keyguard state picks the requested window type on each show, before
            // overlayWindowType maps it.
            if (!ScreenUtils.isKeyguardLocked()) {
                this.layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
            } else {
                this.layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }
            updatePauseIcon();
            layoutButtons(x, y);
            this.layoutParams.width = GalnoNoService.getInstance().layoutState.screenWidth;
            AndroidUtils.addViewToWindow(this.windowManager, this, this.layoutParams);
            animate(true);
        }
    }

    /**
     * Button k sits at arc angle pi/2 - startAngle - buttonAngle/2 - k * (buttonAngle + gapAngle),
     * which puts four buttons at about +69, +23, -23 and -69 degrees. Offsets are orbitRadius
     * times cos and sin of that angle, with buttonRadius taken off X. A positive sine moves down
     * on screen, so the first button ends below the anchor and the last above it.
     */
    public void layoutButtons(int anchorX, int anchorY) {
        double d = 1.5707963267948966d - startAngle;
        double d1 = d - buttonAngle - gapAngle / 2.0d;
        double d2 = d - buttonAngle / 2.0d;
        // For anchors right of the display's middle, the X offsets are mirrored so the arc opens
        // toward the left.
        boolean onRightHalf = anchorX > DisplayUtil.getDisplayInfo(FooApp.context).width / 2;
        for (int i = 0; i < this.buttons.size(); i++) {
            ButtonHolder buttonHolder = this.buttons.get(i);
            buttonHolder.baseX = anchorX;
            buttonHolder.offsetX = ((int)(orbitRadius * Math.cos(d2))) - buttonRadius;
            if (onRightHalf) {
                buttonHolder.offsetX *= -1;
            }
            buttonHolder.baseY = anchorY;
            buttonHolder.offsetY = (int) (((double) (orbitRadius)) * Math.sin(d2));
            // d2 moves to the next button's centre angle, and d1 tracks the middle of the gap
            // after it; both step by buttonAngle + gapAngle.
            d2 = d1 - buttonAngle / 2.0d - gapAngle / 2.0d;
            d1 = d1 - buttonAngle - gapAngle;
        }
    }
}
