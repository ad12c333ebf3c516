/*
 * Completes the shortcut flow on the main handler: shows the float window again and, on success,
 * stores a LinkShortcut built from the returned data.
 */
package app.picker;

import android.graphics.Bitmap;

import app.items.LinkShortcut;
import app.model.FloatWindow;
import app.util2.AndroidUtils;
import com.galnono.android.FooApp;

class ShortcutResultRunnable implements Runnable {
    final ShortcutResultHandler handler;
    final String uri;
    final boolean resultOk;
    final String title;
    final Bitmap bitmap;

    ShortcutResultRunnable(ShortcutResultHandler shortcutResultHandler, String uri,
                           boolean resultOk, String title, Bitmap bitmap) {
        this.handler = shortcutResultHandler;
        this.uri = uri;
        this.resultOk = resultOk;
        this.title = title;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            FloatWindow window = handler.taskContext.getDlgContainer();
            // Same restore as the widget flow. A pinned window only gets setWindowFlags; an
            // unpinned one gets them when reopenFloat is set and is then shown.
            if (window.isPinned()) {
                FooApp.WebWidgetHelper.setWindowFlags(true, true);
            } else {
                if (handler.reopenFloat) {
                    FooApp.WebWidgetHelper.setWindowFlags(true, true);
                }
                window.setWindowVisible(true);
            }
            // A LinkShortcut with type 4 is stored only for a non-empty URI and an OK result.
            // callback runs either way, so a failure delivers whatever the slot already held.
            if (!AndroidUtils.isEmpty(uri) && resultOk) {
                LinkShortcut linkShortcut = new LinkShortcut();
                linkShortcut.type = 4;
                linkShortcut.uri = uri;
                linkShortcut.title = title;
                linkShortcut.pkg = handler.pkg;
                linkShortcut.activity = handler.activity;
                linkShortcut.bitmap = bitmap;
                ActionPicker.setPendingResult(linkShortcut);
            }
            handler.callback.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
