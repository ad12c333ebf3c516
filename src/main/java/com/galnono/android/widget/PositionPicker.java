/*
 * Shows an overlay window where the user drags a marker image to pick a point, and reports that
 * point to a location listener. show() finds the child views, adds this view to the WindowManager
 * at the given rect and bounds, and places the marker at the target if one was set. It also
 * switches the app hide option until dismiss() restores it. Touches move the marker only while its
 * centre stays inside bounds. onDraw dims everything except a circle under the marker and outlines
 * bounds in dashed yellow. The done button, the back key, and a close-dialogs broadcast for home
 * or recent apps all end in dismiss(), which removes the window and notifies the dismiss listener.
 */
package com.galnono.android.widget;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callback.DismissListener;
import callback.LocationListener2;
import callback.ReceiverCallback;

import app.config.AppHideConfig;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.WindowCutout;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PositionPicker extends FrameLayout {
    
    /**
     * Area the marker centre may move within, in this view's coordinates. It is also the outline
     * drawn by onDraw and the origin subtracted from the points reported during a drag.
     */
    Rect bounds = new Rect();
    /**
     * Held from show until dismiss so the view is removed through the same manager that added it.
     */
    WindowManager windowManager = null;
    ImageView posImage;
    LinearLayout infoLayout;
    View colorView;
    TextView infoText;
    CircleImageView doneButton;
    /**
     * Hide option read in show before it is overridden, and written back in dismiss.
     */
    int savedMode;

    public PositionPicker(@NonNull Context context, @Nullable AttributeSet  attrs) {
        super(context, attrs);

    }

    /**
     * True when (x, y) lies inside the marker's current rectangle, edges included. getX/getY
     * include translation and match touch coordinates local to this view.
     */
    private boolean hitTestPos(int x , int y) {
        return x >= posImage.getX() && x <= posImage.getX() + posImage.getWidth() && y >= posImage.getY() && y <= posImage.getY() + posImage.getHeight();
    }

    /**
     * Moves the done button to the other side when it overlaps the marker. It is skipped while the
     * marker still has CENTER gravity, because its margins are not its real position then. Both
     * rects are built from margins and params sizes, so the params must hold explicit pixel sizes.
     */
    void layoutDoneButton() {
        FrameLayout.LayoutParams FrameLayout = (FrameLayout.LayoutParams) posImage.getLayoutParams();

        if (FrameLayout.gravity != Gravity.CENTER) {
            Rect posRect = new Rect(FrameLayout.leftMargin, FrameLayout.topMargin, FrameLayout.leftMargin + FrameLayout.width, FrameLayout.topMargin + FrameLayout.height);

            FrameLayout.LayoutParams LayoutParams2 = (FrameLayout.LayoutParams) doneButton.getLayoutParams();
            Rect buttonRect = new Rect(LayoutParams2.leftMargin, LayoutParams2.topMargin, LayoutParams2.leftMargin + LayoutParams2.width, LayoutParams2.topMargin + LayoutParams2.height);
            // The button counts as on the left when its left margin is under 50dp.
            boolean isLeft = buttonRect.left < ViewDimens.dpToPx(50);

            // On overlap the button is flipped. Example at 3x density (30dp = 90px): view 1080
            // wide, button 120 wide at margin 20, which is under 150px so it is on the left. The
            // new leftMargin is 1080 - 90 - 120 = 870.
            if (Rect.intersects(posRect, buttonRect)) {
                if (isLeft) {
                    LayoutParams2.leftMargin = getWidth() - ViewDimens.dpToPx(30) - buttonRect.width();
                } else {
                    LayoutParams2.leftMargin = ViewDimens.dpToPx(30);
                }
                doneButton.setLayoutParams(LayoutParams2);
                return;
            }

            // With no overlap and the button on the right, it returns to the left slot at 30dp,
            // but only if that spot is also clear of the marker. buttonRect is edited in place to
            // test this.
            if (!isLeft) {
                buttonRect.left = ViewDimens.dpToPx(30);
                buttonRect.right = ViewDimens.dpToPx(30) + LayoutParams2.width;
                if (!Rect.intersects(posRect, buttonRect)) {
                    LayoutParams2.leftMargin = ViewDimens.dpToPx(30);
                    doneButton.setLayoutParams(LayoutParams2);
                }
            }
        }
    }

    /**
     * Places the info panel above and to the right of the marker. If that overflows the right
     * edge, the panel goes left of the marker when there is no room above; otherwise it is pinned
     * to the right edge. Example: view 1080 wide, marker at x=1000 and y=40, 60 wide, panel
     * 200x80. Then x=1060 overflows and y=-40, so x=800 and y is clamped to 0. It uses measured
     * sizes, so it only works after layout.
     */
    void layoutInfoPanel() {
        FrameLayout.LayoutParams FrameLayoutlp = (FrameLayout.LayoutParams) infoLayout.getLayoutParams();
        infoLayout.getWidth();
        int x = (int) (posImage.getX() + posImage.getWidth());
        int y = (int) (posImage.getY() - infoLayout.getHeight() );
        if (x + infoLayout.getWidth() > getWidth()) {
            if (y < 0) {
                x = (int) (posImage.getX() - infoLayout.getWidth());
            } else {
                x = getWidth() - infoLayout.getWidth();
            }
        }
        if (y < 0) {
            y = 0;
        }
        FrameLayoutlp.topMargin = y < 0 ? 0 : y;
        FrameLayoutlp.leftMargin = x;

        infoLayout.setLayoutParams(FrameLayoutlp);
    }

    /**
     * Registered with FooActionReceiver in initViews and removed in dismiss under the same key.
     * Closes the picker when the system closes dialogs for home or recent apps; other reasons are
     * ignored.
     */
    ReceiverCallback closeReceiver = new ReceiverCallback() {
        private final String reasonKey = "reason";
        private final String recentAppsKey = "recentapps";
        private final String homeKey = "homekey";
        private final String lockKey = "lock";
        private final String assistKey = "assist";

        @Override
        public void onReceive(Context conxt, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (homeKey.equals(reason)) {
                    // dismiss is posted to FooApp.mainHandler, so view and window removal run on
                    // that handler's thread whatever thread delivers the broadcast.
                    FooApp.mainHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                } else if (recentAppsKey.equals(reason)) {
                    // 长按Home键 或者 activity切换键
                    FooApp.mainHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                } else if (lockKey.equals(reason)) {
                } else if (assistKey.equals(reason)) {
                } else {
                }
            }
        }
    };

    /**
     * True only during a gesture that began on the marker; MOVE events are ignored otherwise.
     */
    boolean dragging = false;

    /**
     * Marker top-left and finger position at ACTION_DOWN. A move offsets the first by the finger's
     * displacement from the second.
     */
    int dragStartX = 0;
    int dragStartY = 0;
    int touchDownX = 0;
    int touchDownY = 0;

    /**
     * Set only by the done button, before dismiss, so a dismiss listener can tell confirmation
     * apart from back, home or recents.
     */
    public boolean confirmed = false;
    /**
     * Requested marker centre in view pixels. -1 or any value outside the view makes show report
     * the centre of viewRect instead.
     */
    int targetX = -1;
    int targetY = -1;
    /**
     * Whether bounds holds its final value. If it is still false at the first draw, onDraw sets
     * bounds to the measured view size.
     */
    boolean boundsSet = false;

    Paint paint = new Paint();
    Path holePath = null;
    /**
     * 15px dashes and gaps with a phase of 1, used for the bounds outline.
     */
    PathEffect dashEffect = new DashPathEffect(new float[]{15, 15, 15, 15}, 1);

    /**
     * Undoes show: removes the window, notifies the listener, restores the saved hide option, sets
     * the same global property show sets, then unregisters the close receiver.
     */
    public void dismiss() {
        AndroidUtils.removeViewInternal(windowManager, this, true);
        windowManager = null;
        if (dismissListener != null) {
            dismissListener.dismiss();
        }
        AppHideConfig.setModeHideOption(savedMode, false);
        // Exceptions from the property update are ignored so the receiver is still unregistered
        // afterwards.
        try {
            FooApp.WebWidgetHelper.setProperty("global_app_default_hide", null);
        } catch (Exception e) {

        }
        FooActionReceiver.removeListener(9, closeReceiver);
    }

    /**
     * Must run before any method that touches the child views; show calls it first. It needs
     * picker_done, picker_pos and picker_info to be already inflated as children.
     */
    public void initViews(){
        doneButton = (CircleImageView) findViewById(R.id.picker_done);
        doneButton.setCircleBg(true, Color.WHITE,true);
        doneButton.setFilterColor(ResourceUtil.getColor2(R.color.text_ff666666));
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmed is set before dismiss so the dismiss listener can read it.
                confirmed = true;
                dismiss();
            }
        });

        posImage = (ImageView) findViewById(R.id.picker_pos);
        infoLayout = (LinearLayout) findViewById(R.id.picker_info);
        colorView = infoLayout.findViewById(R.id.picker_info_color);
        infoText = (TextView) infoLayout.findViewById(R.id.picker_info_text);

        FooActionReceiver.addListener(9, closeReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any back key event, down or up, closes the picker and is consumed.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            dismiss();
            return true;
        }

        // Exceptions from child dispatch are swallowed and reported as handled.
        try{
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for taps outside the window; these are
        // consumed with no effect.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only stored here. show's delayed task reads these values, so call this before show.
     */
    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * viewRect is the window's screen rectangle, or null for the whole display. limitBounds limits
     * marker movement in window coordinates, or is null for the whole window.
     */
    public void show(Rect viewRect, Rect limitBounds, int displayMode, boolean fullscreen) {
        LogUtil.logError("PICKER", "picker show called");
        initViews();

        // The window is MATCH_PARENT only when fullscreen is requested and viewRect was null;
        // otherwise it takes viewRect's size.
        boolean trueFull = viewRect == null;

        if (viewRect == null) {
            viewRect = new Rect();
            viewRect.top = 0;
            viewRect.left = 0;
            viewRect.right = DisplayUtil.getDisplayWidth(FooApp.context);
            viewRect.bottom = DisplayUtil.getDisplayHeight(FooApp.context);
        }

        // Without limits, bounds starts as the window size and boundsSet stays false, so onDraw
        // later replaces it with the measured size.
        if (limitBounds == null) {
            bounds.set(0, 0, viewRect.width(), viewRect.height());
        } else {
            boundsSet = true;
            bounds.set(limitBounds);
        }
        // In display mode 2 the colour swatch is hidden.
        if (displayMode == 2) {
            colorView.setVisibility(GONE);
        }
        windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind.
        // FLAG_NOT_FOCUSABLE is absent, so the window still receives the back key.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(fullscreen && trueFull ? ViewGroup.LayoutParams.MATCH_PARENT : viewRect.width(),
                fullscreen && trueFull? ViewGroup.LayoutParams.MATCH_PARENT : viewRect.height(),
                AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;

        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
            // short-edges display cutout mode
            WindowCutout.setCutoutMode(params, 1);
        }

        // With LEFT|TOP gravity, x and y put the window at viewRect's top-left corner.
        params.x = viewRect.left;
        params.y = viewRect.top;
        // The overlay is locked to portrait when getOrientation returns 1, and to sensor landscape
        // otherwise.
        if (AndroidUtils.getOrientation() == 1) {
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        AndroidUtils.addViewInternal(windowManager, this, params, true, true);

        // The initial position is reported only if a listener was set before show. Before layout,
        // getWidth and getHeight are 0 and every target would count as out of range; the 100 ms
        // delay lets layout run first.
        if (locationListener != null) {
            Rect rect = viewRect;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For an out-of-range target the window centre is reported, e.g. (540, 960)
                    // for a 1080x1920 viewRect, and the marker keeps its layout position.
                    if (targetX < 0 || targetX >= getWidth() || targetY < 0 || targetY >= getHeight()) {
                        locationListener.onLocationChanged(rect.width() / 2, rect.height() / 2);
                    } else {
                        // Centres the marker on the target by offsetting the margins by half its
                        // size. Gravity is switched to LEFT|TOP so the margins take effect.
                        FrameLayout.LayoutParams FrameLayoutlp = (FrameLayout.LayoutParams) posImage.getLayoutParams();
                        FrameLayoutlp.leftMargin = targetX - posImage.getWidth() / 2;
                        FrameLayoutlp.topMargin = targetY - posImage.getHeight() / 2;
                        FrameLayoutlp.gravity = Gravity.LEFT | Gravity.TOP;
                        posImage.setLayoutParams(FrameLayoutlp);

                        locationListener.onLocationChanged(targetX , targetY);
                        // The done button and info panel are laid out in a later post so they read
                        // the marker's new params and position.
                        PositionPicker.this.post(new Runnable(){
                            @Override
                            public void run() {
                                layoutDoneButton();

                                layoutInfoPanel();
                            }
                        });
                    }
                }
            }, 100);
        }
        savedMode = AppHideConfig.getModeHideOption();
        AppHideConfig.setModeHideOption(3, false);
        try {
            FooApp.WebWidgetHelper.setProperty("global_app_default_hide", null);
        } catch (Exception e) {
        }
    }

    public void showColor(int color) {
        if (infoLayout.getVisibility() != View.VISIBLE) {
            infoLayout.setVisibility(View.VISIBLE);
        }
        colorView.setBackgroundColor(color);
        // %08X gives eight uppercase hex digits including alpha, e.g. 0xFFFF0000 shows as
        // #FFFF0000.
        infoText.setText("#" + String.format("%08X", color));
        layoutInfoPanel();
    }

    public void showCoords(int x, int y) {
        if (infoLayout.getVisibility() != View.VISIBLE) {
            infoLayout.setVisibility(View.VISIBLE);
            // The swatch is hidden only when the panel first becomes visible; a later showColor
            // sets its colour but does not make it visible again.
            colorView.setVisibility(View.GONE);
        }
        infoText.setText(String.format("(%d,%d)", x , y));
        layoutInfoPanel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // On the first draw, bounds is fixed to the measured size when show was given no limits.
        if (!boundsSet) {
            boundsSet = true;
            bounds.set(0, 0, getWidth(), getHeight());
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);

        if (holePath == null) {
            holePath = new Path();
        }
        holePath.reset();
        // The circle is inscribed in the marker with half its width as radius. INVERSE_WINDING
        // fills everything outside it with 60% black, which leaves a clear hole under the marker.
        holePath.addCircle(posImage.getX() + posImage.getWidth() / 2, posImage.getY() + posImage.getHeight() / 2, posImage.getWidth() / 2, Path.Direction.CCW);
        holePath.setFillType(Path.FillType.INVERSE_WINDING);
        paint.setPathEffect(null);
        canvas.drawPath(holePath, paint);

        // The same paint is reused, so style, colour and path effect are set again for each pass.
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);
        paint.setPathEffect(dashEffect);
        canvas.drawRect(bounds, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events whose action index is not 0 are consumed and ignored.
        if (event.getActionIndex() != 0) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = (int) event.getX();
            touchDownY = (int) event.getY();
            // A press starts a drag only when it lands on the marker; presses elsewhere are still
            // consumed.
            dragging = hitTestPos(touchDownX, touchDownY);
            if (dragging) {
                dragStartX = (int)posImage.getX();
                dragStartY = (int)posImage.getY();

                FrameLayout.LayoutParams FrameLayoutlp = (FrameLayout.LayoutParams) posImage.getLayoutParams();
                // A centred marker is converted to LEFT|TOP margins at its current spot, so later
                // margin updates move it from there.
                if (FrameLayoutlp.gravity == Gravity.CENTER) {
                    FrameLayoutlp.gravity = Gravity.LEFT | Gravity.TOP;
                    FrameLayoutlp.leftMargin = dragStartX;
                    FrameLayoutlp.topMargin = dragStartY;
                    posImage.setLayoutParams(FrameLayoutlp);
                }
                // The done button is hidden during the drag, then shown again and re-laid out on
                // release or cancel.
                doneButton.setVisibility(GONE);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            doneButton.setVisibility(VISIBLE);
            layoutDoneButton();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                // Example: marker at (100, 200), finger down at (130, 230) and moved to (180, 260)
                // gives a new top-left of (150, 230).
                int newX = dragStartX + ((int) event.getX() - touchDownX);
                int newY = dragStartY + ((int) event.getY() - touchDownY);

                // The move is applied only while the marker centre stays inside bounds. Otherwise
                // the marker stays at its last accepted spot and nothing is reported.
                if (bounds.contains(newX + posImage.getWidth() / 2, newY + posImage.getHeight() / 2)) {
                    FrameLayout.LayoutParams FrameLayoutlp = (FrameLayout.LayoutParams) posImage.getLayoutParams();
                    FrameLayoutlp.leftMargin = newX;
                    FrameLayoutlp.topMargin = newY;
                    FrameLayoutlp.gravity = Gravity.LEFT | Gravity.TOP;
                    posImage.setLayoutParams(FrameLayoutlp);

                    if (locationListener != null) {
                        // The reported point is the marker centre relative to the top-left of
                        // bounds.
                        locationListener.onLocationChanged(newX +posImage.getWidth() / 2  - bounds.left, newY + posImage.getHeight() / 2 - bounds.top);
                    }
                }
            }
        }
        // Every event is consumed, so touch handling stops at this view.
        return true;
    }

    /**
     * Called from dismiss after the window is removed.
     */
    DismissListener dismissListener = null;
    public void setDismissListener(DismissListener l) {
        dismissListener = l;
    }

    /**
     * Receives marker centre positions from show's delayed task and from drags.
     */
    LocationListener2 locationListener = null;
    public void setLocationChgListener(LocationListener2 l) {
        locationListener = l;
    }
}
