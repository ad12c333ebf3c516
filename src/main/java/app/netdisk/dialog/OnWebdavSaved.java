/*
 * Runs on the main thread after SaveWebdavTask succeeds. It dismisses the dialog and calls
 * setSelectable. On an edit it closes the pinned window when the current plugin's path starts with
 * the old name and calls setSelectable with the flags reversed, then runs onSaved if present.
 */
package app.netdisk.dialog;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.plugin.PluginBase;

/**
 * Called on the main thread after WebDAV config saved.
 * Dismisses dialog and refreshes the server list.
 */
class OnWebdavSaved implements Runnable {

    final SaveWebdavTask saveTask;

    OnWebdavSaved(SaveWebdavTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        saveTask.listener.dialog.dismiss();
        FooApp.WebWidgetHelper.setSelectable(true, false);
        // Unlike the SMB handler, no item swap happens here; only the pinned-window check and the
        // second setSelectable call.
        if (saveTask.listener.isEdit) {
            PluginBase plugin = GalnoNoMainUI.getInstance().contentManager.getCurrentPlugin();
            if (plugin != null && plugin.getCurrentPath() != null && plugin.getCurrentPath()
                    .startsWith(saveTask.listener.existingName)) {
                FooApp.WebWidgetHelper.closePinnedWindow();
            }
            FooApp.WebWidgetHelper.setSelectable(false, true);
        }
        if (saveTask.listener.onSaved != null) {
            saveTask.listener.onSaved.run();
        }
    }
}
