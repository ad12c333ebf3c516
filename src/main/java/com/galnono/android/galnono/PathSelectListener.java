package com.galnono.android.galnono;

import app.dialogs.PathPickerDialog;
import app.item.FileItem2;

/**
 * Path validator that stores the chosen path in results[0]. Directories get a trailing slash, e.g.
 * "/sdcard/Download" becomes "/sdcard/Download/".
 */
class PathSelectListener implements PathPickerDialog.PathSelectValidator {
    final ChooseDialogTask chooseTask;
    final PathPickerDialog dialog;

    PathSelectListener(ChooseDialogTask task, PathPickerDialog dialog) {
        this.chooseTask = task;
        this.dialog = dialog;
    }

    @Override
    public boolean accept(FileItem2 f) {
        String path = f.getIdentifier();
        if (f.isDirectory2() && !path.endsWith("/")) {
            this.chooseTask.results[0] = path + "/";
        } else {
            this.chooseTask.results[0] = path;
        }
        this.dialog.dismiss();
        return true;
    }
}
