/*
 * Finishes a single-select path chooser once it closes: a local choice, or any choice for a remote
 * request, is returned at once, and other choices are first copied into the temp directory by a
 * CopyTask whose status DownloadTaskListener watches.
 */
package com.galnono.android.galnono;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import app.item.FileItem2;
import app.task.CopyTask;
import app.util2.PathUtils2;

import java.util.ArrayList;
import java.util.List;

class PickerDismissListener implements DismissListener2 {
    final FVFilePickerActivity activity;

    PickerDismissListener(FVFilePickerActivity act) {
        activity = act;
    }

    @Override
    public void onDismiss() {
        if (FVFilePickerActivity.getPickedFile(activity) != null) {
            final List<FileItem2> items = new ArrayList<FileItem2>();
            // A remote request skips the copy even for a non-local path; setResultAndFinish then
            // gives it a stream URL.
            if (PathUtils2.isLocalPath(FVFilePickerActivity.getPickedFile(activity).getIdentifier())
                    || FVFilePickerActivity.isRemoteRequest(activity)) {
                items.add(FVFilePickerActivity.getPickedFile(activity));
                FVFilePickerActivity.returnPicked(activity, items);
            } else {
                List<FileItem2> items2 = new ArrayList<FileItem2>();
                items2.add(FVFilePickerActivity.getPickedFile(activity));
                // With tmpDir "/t" and title "a.mp3" this is "/t/a.mp3"; DownloadCompleteRunnable
                // returns a FileItem2 made from this path after a successful copy.
                final String destPath = StoragePaths.tmpDir + "/" + FVFilePickerActivity.getPickedFile(activity).getTitle2();
                CopyTask task = new CopyTask(items2, FileItem2.create(StoragePaths.tmpDir), FooApp.uiCreator);
                task.resetCopyEngine();
                // items is still empty here and gains the copied file only on success.
                task.addTaskStatusChangeListener(new DownloadTaskListener(this, items, destPath));
                task.start();
            }
        } else {
            // Nothing was picked, so the activity finishes without setting a result.
            activity.finish();
        }
    }
}
