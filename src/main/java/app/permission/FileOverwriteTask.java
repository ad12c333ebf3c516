/*
 * Asks the user how to resolve a file conflict through FileOverwriteDialog and turns the choice
 * into resultCode. The constructor sets the default resultCode 1 and reads the positional args.
 * The dialog callback also stores the apply-to-all choice in blocking, marks success and releases
 * the task.
 */
package app.permission;

import android.content.Context;

import app.item.FileItem2;

import com.galnono.android.FooApp;

import fileoverwrite.FileOverwriteDialog;

public class FileOverwriteTask extends app.dialogs2.DialogTask {
    public boolean silent = false;

    public FileItem2 leftCallback;
    public FileItem2 rightCallback;
    public String title;
    private FileOverwriteDialog dialog = null;
    public boolean autoClose = true;

    public FileOverwriteTask(Object... args) {
        resultCode = 1;
        this.type = 1;
        applyArgs(args);
    }

    @Override
    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void showDialog(Context context) {

        // Mapping: overwrite gives 1, skip gives 2, cancel gives 4 and any other id gives 5.
        // succeeded is set true for every choice, including cancel.
        dialog = new FileOverwriteDialog(context == null ? FooApp.context : context, currentTask.getUiCreator(), this, new FileOverwriteDialog.OverwriteCallback() {
            @Override
            public void onResult(int id, boolean applyToAll) {
                if (id == FileOverwriteDialog.RESULT_OVERWRITE) {
                    resultCode = 1;
                } else if (id == FileOverwriteDialog.RESULT_CANCEL) {
                    resultCode = 4;
                } else if (id == FileOverwriteDialog.RESULT_SKIP) {
                    resultCode = 2;
                } else {
                    resultCode = 5;
                }
                // The apply-to-all choice is passed on through the inherited blocking flag.
                blocking = applyToAll;
                succeeded = true;
                release();
            }
        });
        dialog.show();

    }

    /** Closes the dialog if it is still open. */
    public void dismiss() {
        if (isDialogShowing())
            dialog.dismiss();
    }

    /**
     * Positions are 0 title, 1 silent, 2 and 3 the two file items, and 4 autoClose. The items are
     * read only when at least four args are given, so with three args both stay unset.
     */
    public void applyArgs(Object... args) {
        if (args != null && args.length > 0) {
            if (args[0] instanceof String)
                this.title = (String) args[0];
            if (args.length > 1 && args[1] != null && args[1] instanceof Boolean)
                this.silent = (Boolean) args[1];
            if (args.length > 3) {
                if (args[2] instanceof FileItem2)
                    leftCallback = (FileItem2) args[2];
                if (args[3] instanceof FileItem2)
                    rightCallback = (FileItem2) args[3];
            }
            if (args.length > 4 && args[4] instanceof Boolean) {
                autoClose = (Boolean) args[4];
            }
        }
    }
}
