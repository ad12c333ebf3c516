package app.util2;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewConfiguration;
import com.galnono.android.FooApp;

public abstract class ViewDimens {
    public final static int LONG_PRESS_TIMEOUT;
    private static int touchSlop = 0;
    static {
        if (FooApp.context != null)
            ViewConfiguration.get(FooApp.context);
        // getLongPressTimeout is static, so the value is fixed when the class loads.
        LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    }
    /***
     * This method returns the pixel equivalent of the incoming dp.
     */
    public static int dpToPx(int dp) {
        // With no context, 3 pixels per dp is assumed.
        if (FooApp.context == null)
            return dp * 3;
        return toPixels(FooApp.context, dp);
    }


    public static int toPixels(Context context, int size) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());

    }

    /* TouchSlop is: (px) "Distance a touch can wander before we think the user is scrolling in pixels"
     * it basically determines what we are able to recognize as a click or not
     */
    public static int getTouchSlop() {
        // Zero means not yet loaded. The fallback of 30 is not stored, so a later call retries
        // once a context exists.
        if (touchSlop == 0) {
            if (FooApp.context == null)
                return 30; // a suitable default
            touchSlop = ViewConfiguration.get(FooApp.context).getScaledTouchSlop();
        }

        return touchSlop;
    }
}
