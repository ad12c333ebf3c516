/*
 * Receives an access-check result. When the second value is true, it posts a LaunchRunnable to the
 * main handler; otherwise nothing launches.
 */
package app.talretro;

import android.view.View;

import callback.DataCallback;

import com.galnono.android.FooApp;

class ItemPermissionCallback implements DataCallback {
    final ShortcutClickListener listener;
    final View view;

    ItemPermissionCallback(ShortcutClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onData(Object p1, Object p2) {
        boolean hasAccess = (Boolean) p2;
        if (hasAccess) {
            FooApp.mainHandler.post(new LaunchRunnable(this));
        }
    }
}
