/*
 * Receives the app-shortcut result for the flow started by ActionPicker.launchShortcutCreator,
 * acting on request 17 only. It takes the shortcut intent, name and icon from the returned Intent,
 * unregisters itself, and hands the values to ShortcutResultRunnable on the main handler, which
 * restores the window and stores the result.
 */
package app.picker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import com.galnono.android.FooApp;
import com.galnono.android.ShadowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

class ShortcutResultHandler implements ShadowActivity.ActivityResultListener {
    /**
     * Title used when the result carries no shortcut name.
     */
    final String defaultName;
    final TaskContext taskContext;
    final boolean reopenFloat;
    final String pkg;
    final String activity;
    final Runnable callback;

    ShortcutResultHandler(String defaultName, TaskContext taskContext,
                          boolean reopenFloat, String pkg, String activity, Runnable callback) {
        this.defaultName = defaultName;
        this.taskContext = taskContext;
        this.reopenFloat = reopenFloat;
        this.pkg = pkg;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 17) {
            // -1 is Activity.RESULT_OK. Any other code shows a failure toast, but the flow
            // continues so the window is restored and callback runs.
            boolean success = resultCode == -1;

            try {
                if (!success) {
                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                }
                // The shortcut intent is kept as the URI string from toUri(0). Without the intent
                // extra the URI is null and nothing is stored later.
                Intent shortcutIntent = success && data != null ?
                        (Intent) data.getParcelableExtra("android.intent.extra.shortcut.INTENT") : null;
                String shortcutUri = success && shortcutIntent != null ? shortcutIntent.toUri(0) : null;
                String shortcutName = success && data != null ? data.getStringExtra("android.intent.extra.shortcut.NAME") : null;
                String shortcutTitle = AndroidUtils.isEmpty(shortcutName) ? this.defaultName : shortcutName;
                Bitmap bitmap = null;
                if (success && !AndroidUtils.isEmpty(shortcutUri)) {
                    // An icon resource takes precedence: it is loaded from the owning package's
                    // resources, and any failure there leaves the bitmap null. Only when there is
                    // no icon resource is the ICON bitmap extra used.
                    Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) data.getParcelableExtra("android.intent.extra.shortcut.ICON_RESOURCE");
                    if (iconResource != null) {
                        try {
                            Context context = FooApp.context.createPackageContext(iconResource.packageName, 2);
                            int resId = context.getResources().getIdentifier(iconResource.resourceName, "drawable", iconResource.packageName);
                            Drawable drawable = ContextCompat.getDrawable(context, resId);
                            bitmap = drawable != null ? AndroidUtils.drawableToBitmap(drawable) : null;
                        } catch (Exception e1) {
                            bitmap = null;
                        }
                    } else {
                        bitmap = (Bitmap) data.getParcelableExtra("android.intent.extra.shortcut.ICON");
                    }
                }
                final ShadowActivity.ActivityResultListener self = this;
                // Both posts go to the same handler in order, so the removal is queued ahead of
                // the result runnable.
                FooApp.mainHandler.post(new Runnable() {
                    public void run() {
                        ShadowActivity.removeResultListener(self);
                    }
                });
                FooApp.mainHandler.post(new ShortcutResultRunnable(this, shortcutUri, success, shortcutTitle, bitmap));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
