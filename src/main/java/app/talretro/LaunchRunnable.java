/*
 * Runs on the main handler, launching the listener's item through its card, with the saved view's
 * UI creator as TaskContext.
 */
package app.talretro;

import app.model.FloatWindowManager;

class LaunchRunnable implements Runnable {
    final ItemPermissionCallback callback;

    LaunchRunnable(ItemPermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.card.launchItem(callback.listener.item, FloatWindowManager.getUICreatorOf(callback.view));
    }
}
