/*
 * Callbacks a file list fires on a path change, a full load, additions, removals and a single-item
 * update, each with the path concerned.
 */
package fileview;

import java.util.List;

import app.item.ExtraItem;

public interface FileListListener {
    void onPathChanged(String newPath);

    void onFilesLoaded(String path, List<ExtraItem> files);

    void onFilesAdded(String path, List<ExtraItem> added);

    void onFilesRemoved(String path, List<ExtraItem> removed);

    void onItemUpdated(String path, ExtraItem item);

}
