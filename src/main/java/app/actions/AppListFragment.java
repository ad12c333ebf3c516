/*
 * Shows apps and app-related files in a preview widget, switching between a compact and a detail
 * row binder by view mode. A keyword filter matches installed apps through AppCache and other
 * items by title, and filterByKeyword updates the status line with the visible count. Clicks go
 * through dispatchItemClick to handleFileItem, which opens app entries, shows properties for APK
 * files, or calls WebWidgetHelper.setHidden for other files; saveRecent records only local files.
 */
package app.actions;

import android.content.Context;
import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.PreviewWidget;

import app.backup.FileActions;
import app.dialogs.FilePropertyDialog;
import file.filter.KeywordFilter;
import app.talretro.StringIds;
import app.item.ApkEntry;
import app.item.AppEntry;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.source.LocalFile;
import app.util2.AppCache;
import app.util2.ArrayUtils;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;

public class AppListFragment extends PreviewWidget {

    /**
     * Both binders are built once and swapped by currentAdapter; the constructor gives them the
     * same title formatter, so titles look the same in either mode.
     */
    private AppListAdapter listAdapter = null;
    private AppDetailAdapter detailAdapter = null;

    public AppListFragment(Context context) {
        super(context);
        listAdapter = new AppListAdapter(context);
        detailAdapter = new AppDetailAdapter(context);

        listAdapter.setItemClickListener(keywordHighlight);
        detailAdapter.setItemClickListener(keywordHighlight);

        switchButton.setVisibility(View.GONE);

        // Installed apps match when AppCache.isWorkflowEntry accepts their info for the keyword;
        // other items match when ArrayUtils.contains, called with the flag true, finds the keyword
        // in their title.
        keywordFilter = new KeywordFilter() {
            @Override
            public boolean accept(ExtraItem t) {
                return matches((FileItem2) t);
            }

            public boolean matches(FileItem2 item) {
                if (item instanceof AppEntry) {
                    return AppCache.isWorkflowEntry(((AppEntry) item).getAppInfo(), keyword);
                }
                return ArrayUtils.contains(item.getTitle2(), keyword, true);
            }
        };
    }

    /**
     * View mode 2 picks the detail binder; any other mode uses the compact one.
     */
    private AppListAdapter currentAdapter() {
        if (viewMode == 2) return detailAdapter;
        return listAdapter;
    }


    @Override
    public void filterByKeyword(String keyword) {
        super.filterByKeyword(keyword);

        boolean isEmpty = AndroidUtils.isBlank(keyword);
        // A blank keyword counts the full data list, otherwise the filtered adapter list; a null
        // list counts as 0. For example, 40 apps filtered down to 3 shows 3.
        int currentNum = isEmpty ? (getDataList() != null ? getDataList().size() : 0) : (getAdapterList() != null ? getAdapterList().size() : 0);
        previewUI.setStatusText(ResourceUtil.getString(StringIds.total_size) + " : " + currentNum, -1, null);
    }

    @Override
    protected String previewSettingKey() {
        return "app_preview";
    }

    @Override
    protected boolean isPreviewSaved() {
        return AppSettings2.getInstance().getBoolean(previewSettingKey(), false);
    }

    @Override
    public void setViewMode(int index) {
        super.setViewMode(index);
        // Both the flat and the sectioned adapter get the new binder, and the data is resubmitted
        // so existing rows are rebuilt with the new layout.
        getAdapter().setAdapter(currentAdapter());
        getSectionAdapter().setAdapter(currentAdapter());
        submitList(dataList);
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }


    protected void handleFileItem(FileItem2 item) {
        if (item instanceof AppEntry) {
            FileActions.openHistoryItem((AppEntry) item);
        } else if(item instanceof LocalFile || item instanceof ApkEntry) {
            if(FileTypes.isApkFile(item.getIdentifier())) {
                FilePropertyDialog.showPropertyDialog(FooApp.context, item, FloatWindowManager.getUICreatorOf(previewUI));
            } else {
                FooApp.WebWidgetHelper.setHidden(item.getIdentifier(), false);
            }
        }
    }

    /**
     * Only local files are recorded as recent; app and APK entries are ignored.
     */
    public void handleAppItem(FileItem2 item) {
        if(item instanceof LocalFile) {
            super.saveRecent(item);
        }
    }

    @Override
    protected void dispatchItemClick(ExtraItem entry) {
        handleFileItem((FileItem2)entry);
    }

    @Override
    public void saveRecent(ExtraItem entry) {
        handleAppItem((FileItem2) entry);
    }

    @Override
    public void setGroupMode(boolean groupMode) {
        super.setGroupMode(groupMode);
        // Turning grouping on reattaches the current binder to the section adapter; turning it off
        // changes nothing here.
        if(groupMode) {
            getSectionAdapter().setAdapter(currentAdapter());
        }
    }
}
