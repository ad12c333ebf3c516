/*
 * Lists saved workflows as leaf items. A node built from a URI serves as the list source. Its
 * list() fetches workflows from WorkflowManager2 and wraps each one in an entry that carries the
 * Workflow. For such an entry, the workflow's name is the title, its description is the location
 * and URL, and its timestamp is the modification time. Setting the option "listAllWorkflows" to
 * false drops workflows marked to start automatically.
 */
package app.item;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.sort.ChildItem;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import file.filter.FileFilter;
import workflow.WorkflowManager2;
import workflow2.Workflow;

public class WorkflowRootEntry extends FileItem2 implements ChildItem {
    String path;
    /**
     * Null for entries made from a URI. The title and time getters fall back when it is null.
     */
    Workflow task;

    public WorkflowRootEntry(Workflow workflow) {
        task = workflow;
        // The description becomes the location, identifier and URL of this entry.
        path = task.description;
    }

    public WorkflowRootEntry(String uri) {
        // With no Workflow, the title falls back to the custom-task string and the last-modified
        // time is 0.
        path = uri;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return false;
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

        boolean manualOnly = false;
        if (subFolderParams != null) {
            // getBooleanOr defaults to true, so a missing key keeps every workflow. Only an
            // explicit false turns on manualOnly.
            manualOnly = !subFolderParams.getBooleanOr("listAllWorkflows", true);
        }

        List<Workflow> workflows = WorkflowManager2.listMatchingWorkflows(null);
        List entries = new ArrayList();
        for (Workflow workflow : workflows) {
            // auto-start workflows are skipped unless all workflows are requested
            if (!workflow.autoStart || !manualOnly) {
                entries.add(new WorkflowRootEntry(workflow));
            }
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
        if (task != null) {
            return task.name;
        }
        return ResourceUtil.getString(StringResources.custom_task);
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
        if (o == null || !(o instanceof WorkflowRootEntry)) return false;

        // Entries compare by title ignoring case, so two workflows with the same name are treated
        // as equal.
        return AndroidUtils.equalsIgnoreCaseNullable(((WorkflowRootEntry)o).getTitle2(), getTitle2());
    }

    @Override
    public long getChildId() {
        // Uses task directly, so this is only valid for entries built from a Workflow.
        return (task.name + task.description).hashCode();
    }

    @Override
    public long getLastModified() {
        if (task != null)
            return task.timestamp;
        else
            return 0;
    }

    @Override
    public String getText() {
        return getTitle2();
    }
}
