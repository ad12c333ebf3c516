/*
 * Groups history items by their type field: web and folder entries get fixed labels, while all
 * others fall back to the parent's name grouping over normalized paths.
 */
package app.filetype;

import app.grouping.NameGrouper;

import app.util2.PathUtils2;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.HistoryFile;

/**
 * 按 file.type 区分
 */
public class TypeLabelResolver extends NameGrouper {

    public TypeLabelResolver(boolean ascending) {
        super(ascending);
    }

    @Override
    protected String normalizeKey(String key) {
        return PathUtils2.normalizePath(key);
    }

    @Override
    protected String labelOf(ExtraItem item) {
        // Both label methods cast to HistoryFile, so an item of another type throws
        // ClassCastException.
        return getTypeLabel((HistoryFile) item);
    }

    @Override
    protected String nameOf(FileItem2 item) {
        return getTypeLabel((HistoryFile) item);
    }

    protected String getTypeLabel(HistoryFile item) {
        if ("web".equals(item.type)) {
            return webSiteLabel;
        } else if ("folder".equals(item.type)) {
            return folderLabel;
        }
        return super.nameOf(item);
    }
}
