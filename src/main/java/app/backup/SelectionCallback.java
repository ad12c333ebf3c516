/*
 * Callbacks a selection host implements: notifications for path changes, removed or replaced
 * items, progress and selection counts, plus queries for folder status and the backing
 * FileContentWidget.
 */
package app.backup;

import app.item.FileItem2;

import com.galnono.android.modules.fs.ui.widget.FileContentWidget;

public interface SelectionCallback {
    void onPathChanged(String oldPath, String newPath);

    boolean isFolder(String path);

    void setEditable(boolean editable);

    void onItemRemoved(FileItem2 itemRemoved);

    void replaceItem(String oldItemName, FileItem2 item);

    void onProgress(String title, int i, String path);

    void onSelectionChanged(int curSize, int total);

    void refreshItem(FileItem2 item);

    FileContentWidget getView();
}
