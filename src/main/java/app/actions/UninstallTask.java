package app.actions;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

import java.util.List;

import app.util2.StringResources;
import app.model.TaskContext;
import app.util2.ResourceUtil;

/**
 * Posted to FooApp.mainHandler by deleteApps. It shows a confirmation dialog, and the batch uninstall
 * starts only from its positive button; useRoot chooses root over ADB.
 */
class UninstallTask implements Runnable {

    final AppToolbar toolbar;

    final TaskContext taskContext;

    final boolean useRoot;

    final List items;


    UninstallTask(AppToolbar appToolbar, TaskContext taskContext, boolean useRoot, List list) {
        toolbar = appToolbar;
        this.taskContext = taskContext;
        this.useRoot = useRoot;
        items = list;
    }

    @Override
    public void run() {
        MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.menu_uninstall), ResourceUtil.getString(StringResources.menu_uninstall) + "?", taskContext);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringResources.menu_uninstall, new UninstallClickListener(this, dialog));
        dialog.show();
    }
}
