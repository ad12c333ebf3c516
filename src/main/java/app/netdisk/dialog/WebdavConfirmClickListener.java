/*
 * Confirm-button handler for the WebDAV or Yandex dialog. On valid input it turns on progress,
 * builds the WebdavConfig from the dialog on the calling thread and posts a SaveWebdavTask to the
 * work handler. SaveWebdavTask and OnWebdavSaved read this listener's fields afterwards.
 */
package app.netdisk.dialog;

import android.view.View;

import app.model.TaskContext;

import com.galnono.android.FooApp;
import com.galnono.android.webdav.NewWebdavDialog;
import com.galnono.android.webdav.WebdavConfig;

/**
 * Handles the OK button click: validates input, builds config,
 * and saves the WebDAV/Yandex configuration.
 */
class WebdavConfirmClickListener implements View.OnClickListener {

    final NewWebdavDialog dialog;
    final boolean isEdit;
    final String existingName;
    final Runnable onSaved;
    /**
     * isYandex and url are the values showWebdavDialog was called with; SaveWebdavTask passes them
     * to openWebdavDialogAfterLoad when the library has to be reloaded.
     */
    final boolean isYandex;
    final String url;
    /**
     * Passed with the other fields when a reload reopens the dialog.
     */
    final TaskContext taskContext;

    WebdavConfirmClickListener(NewWebdavDialog dialog, boolean isEdit,
                                String existingName, Runnable onSaved,
                                boolean isYandex, String url,
                                TaskContext taskContext) {
        this.dialog = dialog;
        this.isEdit = isEdit;
        this.existingName = existingName;
        this.onSaved = onSaved;
        this.isYandex = isYandex;
        this.url = url;
        this.taskContext = taskContext;
    }

    @Override
    public void onClick(View v) {
        if (!dialog.validInput())
            return;
        dialog.showProgress(true);
        final WebdavConfig config = dialog.getInput();
        // Invalid input returns above before the progress is shown; the work handler runs the save
        // off the calling thread.
        FooApp.workHandler.post(new SaveWebdavTask(this, config));
    }
}
