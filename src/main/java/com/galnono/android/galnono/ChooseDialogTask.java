package com.galnono.android.galnono;

import android.os.ConditionVariable;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.dialogs.PathPickerDialog;
import app.util2.ResourceUtil;
import bookmark2.BookmarkDialog;

/**
 * Shows the bookmark dialog or the path picker. The choice goes to results[0], and the latch opens
 * when the dialog is dismissed.
 */
class ChooseDialogTask implements Runnable {
    final MainUiStub mainUiStub;
    final boolean bookmark;
    final String[] results;
    /**
     * Opened only by the dismiss listeners. If the dialog closes without a choice, results[0]
     * keeps whatever it held before.
     */
    final ConditionVariable latch;

    ChooseDialogTask(MainUiStub stub, boolean bookmark, String[] ss, ConditionVariable conditionVariable) {
        this.mainUiStub = stub;
        this.bookmark = bookmark;
        this.results = ss;
        this.latch = conditionVariable;
    }

    @Override
    public void run() {
        if (this.bookmark) {
            BookmarkDialog dialog = new BookmarkDialog(FooApp.context, FooApp.uiCreator);
            dialog.setListener(new FileChooseSelectListener(this, dialog));
            dialog.setDismissListener(new ChooseDialogDismissListener(this));
            dialog.show();
            return;
        }
        PathPickerDialog dialog2 = new PathPickerDialog(FooApp.context, FooApp.uiCreator);
        dialog2.setTitle(ResourceUtil.getString(R.string.select_path));
        dialog2.setSelectListener(new PathSelectListener(this, dialog2));
        // Files can be selected as well as folders.
        dialog2.setMenuVisible(true);
        dialog2.addSelectPathButton();
        dialog2.setDismissListener(new PathDialogDismissListener(this));
        dialog2.show();
    }
}
