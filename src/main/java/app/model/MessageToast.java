/*
 * Displays a toast-style message in an overlay window added directly through WindowManager.
 * makeText inflates the message layout, gives it the system toast frame, and switches to black
 * text when the frame's centre pixel is lighter than a mid grey. show hands the view to the inner
 * ToastWindowState, which adds it on its handler, and posts a delayed cancel that removes it after
 * 3.5 or 2 seconds. Calling show again removes the pending hide and restarts the timer.
 */
package app.model;

import app.util2.AndroidVersion;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;

import app.theme.ThemeLayoutInflater;
import app.util2.ViewDimens;
import app.util2.FileLogger;
import app.util2.PathUtils2;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MessageToast {
    /**
     * The delayed cancel posted by the latest show, kept so that a later show or cancel can remove
     * it from handler.
     */
    Runnable pendingHide = null;
    private final Context context;
    private final ToastWindowState params;

    View view;
    /**
     * A value of 1 selects the 3500 ms display time; any other value gives 2000 ms.
     */
    int duration;
    /**
     * Runs the hide timer on the looper of the thread that built the toast.
     */
    Handler handler;

    /**
     * Holds the overlay's layout params and the add and remove logic. view is what should be
     * shown; shownView is what is currently in the WindowManager.
     */
    private static class ToastWindowState {
        final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                ToastWindowState.this.showView();
            }
        };

        final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Clears view after removal, so a later showRunnable does nothing until show sets
                // a view again.
                ToastWindowState.this.hideView();
                ToastWindowState.this.view = null;
            }
        };

        int gravity;
        int xOffset;
        int yOffset;
        float horizontalMargin;
        float verticalMargin;

        View shownView;
        WindowManager windowManager;
        View view;
        /**
         * Bound to the constructing thread's looper, so the posted show and hide run there.
         */
        final Handler handler = new Handler();
        private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        /**
         * Wrap-content, translucent, using the platform toast animation, and neither focusable nor
         * touchable, so the message takes no input; the window type comes from
         * AndroidUtils.overlayWindowType.
         */
        ToastWindowState() {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = android.R.style.Animation_Toast;
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            layoutParams.setTitle("Toast");
            layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        /**
         * Does nothing when no view is shown, and detaches the view only if it still has a parent.
         */
        public void hideView() {
            try {
                if (shownView == null) return;

                if (shownView.getParent() != null) {
                    AndroidUtils.removeViewSafe(windowManager, shownView);
                }

                shownView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void showView() {
            try {
                // Skips the work when this view is already the one shown, so repeated shows do not
                // re-add it.
                if (shownView != view) {
                    hideView();
                    shownView = view;

                    Context context = shownView.getContext() == null ?
                            shownView.getContext() : shownView.getContext();
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    // update position for gravity and offsets
                    int absGravity = GravityCompat.getAbsoluteGravity(gravity,
                            ViewCompat.getLayoutDirection(shownView));
                    // Start and end gravity are resolved against the view's layout direction
                    // before use.
                    layoutParams.gravity = absGravity;
                    // FILL gravity on an axis gets weight 1, so the window stretches along that
                    // axis.
                    if ((absGravity & Gravity.HORIZONTAL_GRAVITY_MASK)
                            == Gravity.FILL_HORIZONTAL) {
                        layoutParams.horizontalWeight = 1.0f;
                    }
                    if ((absGravity & Gravity.VERTICAL_GRAVITY_MASK)
                            == Gravity.FILL_VERTICAL) {
                        layoutParams.verticalWeight = 1.0f;
                    }
                    layoutParams.x = xOffset;
                    layoutParams.y = yOffset;
                    layoutParams.verticalMargin = verticalMargin;
                    layoutParams.horizontalMargin = horizontalMargin;
                    // A view that is still attached is removed first, because adding a view that
                    // already has a parent fails.
                    if (shownView.getParent() != null) {
                        AndroidUtils.removeViewSafe(windowManager, shownView);
                    }
                    AndroidUtils.addViewToWindow(windowManager, shownView, layoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts rather than running directly, so window changes happen on the handler's thread.
         */
        public void scheduleHide() {
            handler.post(hideRunnable);
        }

        public void scheduleShow() {
            handler.post(showRunnable);
        }
    }

    public MessageToast(Context context) {
        this.context = context;
        params = new ToastWindowState();

        // The toast sits at the bottom centre, raised by the toast_y_offset dimension.
        params.yOffset = context.getResources().getDimensionPixelSize(R.dimen.toast_y_offset);

        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        handler = new Handler();
    }

    public static MessageToast makeText(Context context, CharSequence text, int duration) {
        MessageToast result = new MessageToast(context);

        View v = ThemeLayoutInflater.from(context).inflate(R.layout.transient_notification, null);
        Drawable drawable;

        if (AndroidVersion.getSdkInt() > Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getDrawable(android.R.drawable.toast_frame);
        } else {
            drawable = context.getResources().getDrawable(android.R.drawable.toast_frame);
        }

        v.setBackground(drawable);
        TextView tv = (TextView) v.findViewById(R.id.message);
        tv.setText(text);

        try {
            Bitmap bm = null;
            // The text-colour check needs a bitmap. A BitmapDrawable frame gives one directly;
            // otherwise the view is measured without constraints, laid out at that size and drawn.
            if (drawable instanceof BitmapDrawable) {
                bm = ((BitmapDrawable) drawable).getBitmap();
            } else {
                v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                bm = ImageUtils.createViewBitmap(v);
            }
            if (bm != null) {
                // Views no taller than 40 dp get equal padding on every side, equal to half the
                // gap. A view that was never laid out has height 0, so if 40 dp is 80 px, each
                // side gets 40 px.
                int toastHeight = ViewDimens.dpToPx(40);
                if (v.getHeight() <= toastHeight) {
                    int padding = (toastHeight - v.getHeight()) / 2;
                    v.setPadding(padding, padding, padding, padding);
                    FileLogger.log("reset toast height padding " + padding);
                    LogUtil.logError("Toast", "reset toast height padding " + padding);
                }

                // Compares the centre pixel's RGB, with alpha masked off, against 0x666666 as a
                // single integer, so red weighs most. Example: 0x707070 is larger, so the text
                // turns black and its shadow is removed.
                int centerPixel = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
                int tmpColor = Color.parseColor("#666666");
                if ((centerPixel & 0x00FFFFFF) > (tmpColor & 0x00FFFFFF)) {
                    tv.setTextColor(Color.BLACK);
                    tv.setShadowLayer(0f, 0, 0, 0);
                }
            }
        } catch (Throwable e) {
            FileLogger.logException(e);
            e.printStackTrace();
        }

        result.view = v;
        result.duration = duration;

        return result;
    }

    /**
     * Close the view if it's showing, or don't show it if it isn't showing yet.
     * You do not normally have to call this.  Normally view will disappear on its own
     * after the appropriate duration.
     */
    public void cancel() {
        // The hide is posted on the state's handler, so it runs after any show already queued
        // there.
        params.scheduleHide();
        if (pendingHide != null) {
            handler.removeCallbacks(pendingHide);
        }
    }

    /**
     * Set how long to show the view for.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Update the text in a Toast that was previously created using one of the makeText() methods.
     *
     * @param s The new text for the Toast.
     */
    public void setText(CharSequence s) {
        if (view == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        TextView tv = (TextView) view.findViewById(R.id.message);
        if (tv == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        tv.setText(s);
    }

    /**
     * Show the view for the specified duration.
     */
    public void show() {
        if (view == null) {
            // view is set only by makeText, so a toast built with the constructor alone cannot be
            // shown.
            throw new RuntimeException("setView must have been called");
        }

        // Removing a queued hide first keeps a quick re-show from being undone by the previous
        // cancel.
        params.handler.removeCallbacks(params.hideRunnable);
        params.view = view;
        if (pendingHide != null) {
            handler.removeCallbacks(pendingHide);
        }

        pendingHide = new Runnable() {
            @Override
            public void run() {
                cancel();
            }
        };

        params.scheduleShow();
        // Example: a duration of 0 waits 2000 ms before cancel runs.
        long delayMS = duration == 1 ? 3500 : 2000;
        handler.postDelayed(pendingHide, delayMS);
    }
}
