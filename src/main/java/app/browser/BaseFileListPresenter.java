/*
 * Holds the browsing state that presenters share: the current path and item, a listener for load
 * events, a composite filter, and an option map that is passed into each list call. refresh starts
 * loadTask on a new thread. That task lists currentItem and reports the entries or a failure
 * through the listener, but only while currentPath still equals the path the load began with.
 * openFolder sets currentItem and refreshes; when permissions are missing it defers the open to
 * the permission callback. FileListPresenter overrides the navigation and loading methods with its
 * own history-aware versions.
 */
package app.browser;

import android.widget.Toast;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;

import java.util.HashMap;
import java.util.List;

import app.item.ExtraItem;
import app.model.UiCreatorHolder;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import file.filter.CompositeFilter;
import file.filter.FileFilter;

/**
 * Base implementation with filter management and async refresh.
 */
public abstract class BaseFileListPresenter implements BrowserView {

    /**
     * A listener that can also take partial lists while a listing is still running.
     * FileListPresenter passes it to HistoryFile listings through the partial_listener option.
     */
    public interface PartialResultListener extends PathActionListener {
        void onList(String path, ExtraItem item, List entries);
    }

    protected UiCreatorHolder uiCreator = null;
    protected String currentPath = null;
    protected ExtraItem currentItem = null;
    protected PathActionListener listener = null;
    /**
     * Stays null until removeOperationListener adds the first filter. Until then, null is what
     * gets passed to list.
     */
    protected CompositeFilter filters = null;
    /**
     * One mutable map shared by every load and passed to each list call. Keys written into it
     * persist across loads until something removes them.
     */
    protected TypedMap options = new TypedMap();

    /**
     * startPath captures the path at the start of the run. A result that arrives after the user
     * has moved to another path is then dropped instead of shown.
     */
    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            String startPath = currentPath;
            if (startPath == null || currentItem == null) {
                return;
            }
            if (listener != null) {
                // The listener is notified through onEntryDeleted before listing starts.
                // FileListPresenter does the same before each of its loads.
                listener.onEntryDeleted(startPath);
            }
            try {
                // Clipboard listings read the pinned-only flag and the capacity (default 200) from
                // settings on every load. A changed setting therefore applies on the next refresh.
                if (currentItem instanceof FVClipboardItem) {
                    options.putValue("pinned_only", AppSettings2.getInstance().getBoolean("clipboard_pinned_only", false));
                    options.putValue("limit", AppSettings2.getInstance().getIntPref("clipboard_capacity", 200));
                }
                List items = currentItem.list(filters, options);
                // Entries are delivered only when a listener is set and the user is still on
                // startPath.
                if (startPath.equals(currentPath) && listener != null) {
                    listener.onEntriesSelected(startPath, currentItem, items);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logErrorThrowable(BaseFileListPresenter.class.getName(), "refresh() " + e.getMessage(), e);
                // A failure is reported as action -1 for the path, under the same path check.
                if (startPath.equals(currentPath) && listener != null) {
                    listener.onEntryAction(startPath, -1);
                }
            }
        }
    };

    @Override
    public void setFileFilter(UiCreatorHolder creator) {
        this.uiCreator = creator;
    }

    @Override
    public void setNavigationListener(PathActionListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the given filter from the composite. When no composite exists yet, nothing is
     * created and the call does nothing.
     */
    @Override
    public void setOperationListener(FileFilter filter) {
        if (filters != null) {
            filters.removeFilter(filter);
        }
    }

    /**
     * Adds the filter, creating the composite on first use. Whether a duplicate is kept is up to
     * CompositeFilter.
     */
    @Override
    public void removeOperationListener(FileFilter filter) {
        if (filters == null) {
            filters = new CompositeFilter();
        }
        filters.addFilter(filter);
    }

    @Override
    public void setParam(String key, Object value) {
        options.putValue(key, value);
    }

    /**
     * addHistory is ignored, since the base presenter keeps no history. currentPath is not changed
     * here.
     */
    @Override
    public void openFolder(final ExtraItem item, boolean addHistory) {
        Runnable openTask = new Runnable() {
            @Override
            public void run() {
                currentItem = item;
                refresh();
            }
        };

        // With permissions missing, the method returns at once. openTask runs later from the
        // permission flow.
        if (!PermissionManager.getInstance().isAllGranted()) {
            PermissionManager.getInstance().requestPermissions(
                    PermissionManager.getRequiredPermissions(),
                    new PermissionCallback() {
                        @Override
                        public void onResult(HashMap results) {
                            // The open is posted whatever the outcome. If permissions are still
                            // missing, the user is sent to app settings when isPermanentlyDenied
                            // says so, and otherwise sees a toast.
                            FooApp.mainHandler.post(openTask);
                            if (!PermissionManager.getInstance().isAllGranted()) {
                                if (isPermanentlyDenied(PermissionManager.getRequiredPermissions())) {
                                    FooApp.WebWidgetHelper.launchIntent(FooApp.context,
                                            PackageUtils.createAppSettingsIntent(FooApp.context.getPackageName()), true);
                                } else {
                                    ToastUtils.show(ResourceUtil.getString(StringResources.permission_denied), Toast.LENGTH_LONG);
                                }
                            }
                        }
                    }, true,
                    openTask,
                    FooApp.context,
                    FooApp.uiCreator,
                    null);
            return;
        }
        // With permissions granted, currentItem is set on the caller's thread. The listing itself
        // still runs on a new thread started by refresh.
        openTask.run();
    }

    @Override
    public void refresh() {
        // Each call starts its own thread and earlier loads are not stopped. Only the path check
        // inside loadTask limits which results reach the listener.
        new Thread(loadTask).start();
    }

    @Override
    public void navigateTo(ExtraItem item) {
        openFolder(item, true);
    }

    @Override
    public ExtraItem getCurrentFolder() {
        return currentItem;
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * With no history kept, back is never consumed here.
     */
    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void close() {
        // no-op
    }
}
