/*
 * Mode id 0 for the OCR image view. Its floating button forwards clicks to the host's
 * clickListener. It also manages two overlay windows, a 5 dp dot and a 15 dp focus circle, which
 * are added to and removed from the WindowManager as applyState moves between states 0, 2 and 3.
 * The shown flags make each add and remove happen at most once, and the move helpers reposition a
 * view only while it is attached. dotDownTask and dotUpTask pair a state change with moving the
 * matching view to touchPoint.
 */
package ocr.zoom;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.ViewDimens;

public class FocusMode extends EditMode {
    private OCRImageZoomView host;
    private WindowManager windowManager = null;
    private ImageView button = null;
    /**
     * Starts true, so a first setButtonVisible(true) changes nothing and only a hide touches the
     * view.
     */
    private boolean buttonVisible = true;
    private Handler handler = null;
    private int focusSize = 0;
    private int dotSize = 0;
    private Point touchPoint = null;
    private ImageView focusCircle;
    private WindowManager.LayoutParams focusParams;
    private ImageView dotView;
    private WindowManager.LayoutParams dotParams;
    private Sketchpad sketchpad = null;
    private int dotState;
    private boolean focusShown = false;
    private boolean dotShown = false;

    private int buttonSize;

    /**
     * applyState(2) runs first because it adds the dot window; moveDot does nothing while dotShown
     * is false.
     */
    private Runnable dotDownTask = new Runnable() {
        @Override
        public void run() {
            FocusMode.this.applyState(2);
            FocusMode.this.moveDot(FocusMode.this.touchPoint);
        }
    };
    /**
     * Likewise, state 3 attaches the focus circle before moveFocus positions it.
     */
    private Runnable dotUpTask = new Runnable() {
        @Override
        public void run() {
            FocusMode.this.applyState(3);
            FocusMode.this.moveFocus(FocusMode.this.touchPoint);
        }
    };
    private boolean dotRequested = false;

    private int screenWidth;
    private int screenHeight;

    /**
     * The Handler binds to the constructing thread's Looper. The overlay views and their layout
     * params are built here, but they are not added to the window until a state shows them.
     */
    public FocusMode(OCRImageZoomView host, WindowManager windowManager) {
        this.host = host;
        this.windowManager = windowManager;
        this.button = this.host.getFloatButton();
        this.buttonSize = ViewDimens.dpToPx(40);
        this.handler = new Handler();
        Point displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);
        this.screenWidth = displaySize.x;
        this.screenHeight = displaySize.y;
        initFocus();
        initDot();
    }


    /**
     * State 2 marks dotRequested, swaps the focus circle for the dot, resets the zoom helper and
     * hides the title. State 3 swaps the dot for the circle and hides the button and title. Any
     * other value, including 1, is only stored.
     */
    private void applyState(int state) {
        this.dotState = state;
        if (state == 0) {
            hideFocus();
            hideDot();
            setButtonVisible(true);
            Sketchpad sketchpad = this.sketchpad;
            if (sketchpad != null && sketchpad.isDrawn()) {
                this.host.setTitleVisible(true);
            }
        } else if (state == 2) {
            this.dotRequested = true;
            hideFocus();
            showDot();
            this.host.getZoomHelper().reset();
            this.host.setTitleVisible(false);
        } else if (state == 3) {
            hideDot();
            showFocus();
            setButtonVisible(false);
            this.host.setTitleVisible(false);
        }
    }

    private void hideDot() {
        // The flag guard keeps a view that is not attached from being removed.
        if (this.dotShown) {
            AndroidUtils.removeViewImmediateInternal(this.windowManager, this.dotView, true);
            this.dotShown = false;
        }
    }

    private void hideFocus() {
        if (this.focusShown) {
            AndroidUtils.removeViewImmediateInternal(this.windowManager, this.focusCircle, true);
            this.focusShown = false;
        }
    }

    private void initButton() {
        this.sketchpad = this.host.getZoomHelper();
        applyState(0);
        this.button.setImageResource(R.drawable.float_edit);
        this.button.setBackgroundResource(R.drawable.web_floating_action_bg);
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FocusMode.this.host.clickListener != null) {
                    FocusMode.this.host.clickListener.onClick(view);
                }
            }
        });
    }

    private void initDot() {
        this.dotSize = ViewDimens.dpToPx(5);
        this.dotView = new ImageView(FooApp.context);
        this.dotView.setImageResource(R.drawable.circle_dot);
        int i = this.dotSize;
        // The window is not focusable, so key input stays with the app, and it is laid out in
        // screen coordinates without limits and is translucent. With LEFT|TOP gravity, the x and y
        // set later are offsets from the screen's top-left.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(i, i, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSLUCENT);
        this.dotParams = layoutParams;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    private void initFocus() {
        this.focusSize = ViewDimens.dpToPx(15);
        this.focusCircle = new ImageView(FooApp.context);
        this.focusCircle.setImageResource(R.drawable.circle_focus);
        int i = this.focusSize;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(i, i, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSLUCENT);
        this.focusParams = layoutParams;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    /**
     * Centres the dot on the point using integer halving: with a 14 px dot, a touch at (100, 200)
     * gives x 93 and y 193. Nothing happens for a null point or a dot that is not on screen.
     */
    private void moveDot(Point point) {
        if (point != null && this.dotShown) {
            this.dotParams.x = point.x - (this.dotSize / 2);
            this.dotParams.y = point.y - (this.dotSize / 2);
            AndroidUtils.updateViewInternal(this.windowManager, this.dotView, this.dotParams, true);
        }
    }

    /**
     * Same centring for the focus circle: a 45 px circle for a touch at (100, 200) is placed at
     * (78, 178).
     */
    private void moveFocus(Point point) {
        if (point != null && this.focusShown) {
            this.focusParams.x = point.x - (this.focusSize / 2);
            this.focusParams.y = point.y - (this.focusSize / 2);
            AndroidUtils.updateViewInternal(this.windowManager, this.focusCircle, this.focusParams, true);
        }
    }

    /**
     * Hiding uses INVISIBLE so the button keeps its layout space; the view is touched only when
     * the value changes.
     */
    private void setButtonVisible(boolean visible) {
        if (this.buttonVisible != visible) {
            this.buttonVisible = visible;
            if (visible) {
                this.button.setVisibility(View.VISIBLE);
            } else {
                this.button.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showDot() {
        if (!this.dotShown) {
            AndroidUtils.addViewInternal(this.windowManager, this.dotView, this.dotParams, false, true);
            this.dotShown = true;
        }
    }

    private void showFocus() {
        if (!this.focusShown) {
            AndroidUtils.addViewInternal(this.windowManager, this.focusCircle, this.focusParams, false, true);
            this.focusShown = true;
        }
    }

    @Override
    public void attach() {
        // initButton rereads the sketchpad on each attach, so the title reflects drawing done in
        // the other mode.
        initButton();
    }

    @Override
    public void detach() {
        // Clears only the touch listener; the click listener stays until another mode replaces it.
        this.button.setOnTouchListener(null);
    }

    @Override
    public int getModeId() {
        return 0;
    }
}
