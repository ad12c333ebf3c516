package com.galnono.android.galnono;

import app.dialogs.PathPickerDialog;
import app.item.BookmarkItem;
import app.item.FileItem2;
import bookmark2.BookmarkDialog;

class FileChooseSelectListener implements PathPickerDialog.PathSelectValidator {
    final ChooseDialogTask chooseTask;
    final BookmarkDialog bookmarkDialog;

    FileChooseSelectListener(ChooseDialogTask task, BookmarkDialog bookmarkDialog) {
        this.chooseTask = task;
        this.bookmarkDialog = bookmarkDialog;
    }

    @Override
    public boolean accept(FileItem2 f) {
        BookmarkItem item = (BookmarkItem) f;
        if (f != null) {
            this.chooseTask.results[0] = item.getType() + "@@@" + item.getLocation() + "@@@" + item.getTitle();
        }
        // The dialog is closed and true is returned on every call, even when no bookmark was
        // passed.
        this.bookmarkDialog.dismiss();
        return true;
    }
}
