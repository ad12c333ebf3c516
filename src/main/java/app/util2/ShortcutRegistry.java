package app.util2;

import android.widget.Toast;

import com.galnono.android.FooApp;

/**
 * Shows a system toast, for messages given while neither the app's UI nor a float window is open.
 */
public class ShortcutRegistry {
    public static void showToast(final CharSequence text, final int duration) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FooApp.context, text, duration).show();
            }
        });
    }
}
