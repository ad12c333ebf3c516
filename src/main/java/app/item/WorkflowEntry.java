package app.item;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.sort.ChildItem;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import file.filter.FileFilter;
import workflow.WorkflowManager2;

public class WorkflowEntry extends FileItem2 implements ChildItem {
    String path;

    public WorkflowEntry(String uri) {
        path = uri;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return true;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String name) {
        return false;
    }

    @Override
    public void setLastModified(long l) {

    }

    @Override
    public void setTitle(String name) {

    }

    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter fileFilter, TypedMap subFolderParams) {
        // strip the "workflow://" prefix
        List<String> folders = WorkflowManager2.listSubFolders(path.substring(11));
        // A null result from the manager is passed on as null, not as an empty list.
        if (folders == null)
            return null;

        List entries = new ArrayList();
        for (int i = 0; i < folders.size(); i++) {
            // Each child URI is the prefix plus the folder string exactly as the manager returned
            // it.
            entries.add(new WorkflowEntry("workflow://" + folders.get(i)));
        }

        return entries;
    }

    @Override
    public boolean delete3(DeleteCallback deleteCallback) {
        return false;
    }

    @Override
    public boolean loadFromCache() {
        return false;
    }

    @Override
    public String getIdentifier() {
        return getLocation();
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String toUrl() {
        return getLocation();
    }

    @Override
    public InputStream openInputStream3(TypedMap options) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        String name = path.substring(11);
        if (AndroidUtils.isEmpty(name) || name.equalsIgnoreCase("/")) {
            return ResourceUtil.getString(StringResources.custom_task);
        }
        return PathUtils2.getName(name);
    }

    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        return null;
    }

    @Override
    public String getLocation() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof WorkflowEntry)) return false;

        return AndroidUtils.equalsIgnoreCaseNullable(((WorkflowEntry)o).path, path);
    }

    @Override
    public long getChildId() {
        String name = path.substring(11);
        // Both spellings of the top level hash WORKFLOW_DIR, so they share one child id. Other
        // folders hash their name after the prefix.
        return (AndroidUtils.isEmpty(name)||name.equalsIgnoreCase("/") ? WorkflowManager2.WORKFLOW_DIR : name).hashCode();
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getText() {
        return getTitle2();
    }
}
