/*
 * Builds the toolbar for the bookmark list and turns off the multi-select, sort and header
 * features it inherits from FileListWidget. It adds three menu items. Edit is pinned and opens the
 * bookmark edit dialog. Export writes every bookmark to a time-stamped HTML file in the export
 * directory. Import lets the user pick an HTML file and loads it on a background thread. The title
 * bar shows the favorites caption, and each title-bar toggle points the web widget helper at the
 * window holding this bar.
 */
package bookmark.ui;

import android.view.View;

import callback.DataCallback;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;
import bookmark.BookmarkManager;
import app.file.ui.FileListWidget;
import file.filter.FileFilter;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BookmarkActionBar extends FileListWidget {
    public BookmarkActionBar(FVActionBarWidget titleBar, MultiTitleLayout multiTitleLayout) {
        super(titleBar, multiTitleLayout);
    }

    /**
     * Returning false from these three overrides keeps the bookmark toolbar free of selection,
     * sorting and header controls; each value is fixed and does not depend on state.
     */
    @Override
    protected boolean isMultiSelectEnabled() {
        return false;
    }

    @Override
    protected boolean isSortEnabled() {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        return false;
    }

    @Override
    protected List<PluginMenuItem> createExtraMenuItems() {
        List<PluginMenuItem> items = new ArrayList<>();
        // The edit action is pinned. Its dialog is hosted by the UI creator found from the view
        // that was tapped, with null passed as the second argument.
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), ResourceUtil.getDrawable(R.drawable.toolbar_edit),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View source, String key) {
                        BookmarkManager.getInstance().showEditDialog(FloatWindowManager.getUICreatorOf(source), null);
                    }
                }).setPinned(true));

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_export),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View source, String key) {
                        String exportDir = PathUtils2.getExportDir();
                        // The directory is created before the path is built, so the export has
                        // somewhere to write.
                        FileUtils.ensureDirectory(exportDir);
                        // The pattern gives 14 digits, from year down to second. Exports made in
                        // different seconds get distinct names, while two exports in the same
                        // second build the same path.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        String fileName = DateUtils.formatWith(System.currentTimeMillis(), sdf);
                        // The resulting path has the form exportDir/bookmarks-<14 digits>.html.
                        String savePath = exportDir + "/bookmarks-" + fileName + ".html";
                        BookmarkManager.getInstance().exportBookmarks(savePath);
                    }
                }));

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_import),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View source, String key) {
                        // The chooser opens at the sdcard path. Its title joins the choose and
                        // favorite strings with the storage separator.
                        FooApp.WebWidgetHelper.chooseFile(StoragePaths.sdcardPath, false, true,
                                ResourceUtil.getString(StringIds.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringIds.favorite),
                                new FileFilter() {
                                    @Override
                                    public boolean accept(ExtraItem item) {
                                        // The cast assumes the chooser only offers FileItem2
                                        // entries. Directories pass so the user can browse into
                                        // them. The suffix test is case-sensitive, so only names
                                        // ending exactly in .html or .htm are listed.
                                        FileItem2 fileItem = (FileItem2) item;
                                        return fileItem.isDirectory2() || fileItem.getIdentifier().endsWith(".html") || fileItem.getIdentifier().endsWith(".htm");
                                    }
                                }, new DataCallback() {
                                    @Override
                                    public void onData(Object sender2, Object data) {
                                        // The import runs on a new thread, so the callback returns
                                        // at once. A null result, meaning nothing was picked,
                                        // starts a thread that does nothing.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (data != null) {
                                                    FileItem2 fileItem = (FileItem2) data;
                                                    BookmarkManager.getInstance().importBookmarks(fileItem.getIdentifier());
                                                }
                                            }
                                        }.start();
                                    }
                                }, FloatWindowManager.getUICreatorOf(source));
                    }
                }));

        return items;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        // This runs after the base setup, so the favorites caption replaces whatever center text
        // the base class set.
        actionBar.setCenterText(ResourceUtil.getString(StringIds.favorite));
    }

    @Override
    protected void onTitleBarToggle(boolean visible) {
        // The visible flag is ignored, so showing and hiding both reset the entry to this bar's
        // window.
        FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(actionBar));
    }
}
