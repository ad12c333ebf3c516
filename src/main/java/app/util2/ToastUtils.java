package app.util2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galnono.android.FooApp;

import app.model.MessageToast;

/**
 * Shows a short message as an overlay toast from any thread. duration 1 (Toast.LENGTH_LONG) keeps
 * it 3.5 s, any other value 2 s. The toast is built on the main thread with the context given to
 * setContext, or the application context.
 */
public class ToastUtils {
    private static Context context;
    private static MessageToast lastToast;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void show(int resId, int duration) {
        show(ResourceUtil.getString(resId), duration);
    }

    public static void show(final CharSequence text, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (lastToast != null) lastToast.cancel();
                lastToast = MessageToast.makeText(context != null ? context : FooApp.context, text, duration);
                lastToast.show();
            }
        });
    }
}
