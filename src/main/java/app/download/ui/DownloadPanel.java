package app.download.ui;

import android.content.Context;

import app.backup.FileActions;
import app.browser.BaseFileListPresenter;
import app.browser.BrowserView;
import app.file.ui.FileBrowserView;
import app.grouping.Grouper;
import app.item.ExtraItem;
import app.model.FloatWindowManager;
import app.task.DownloadTask;
import app.util2.ArrayUtils;
import app.util2.TypedMap;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import file.filter.KeywordFilter;
import sort.ModifiedTimeComparator;

import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.task.BaseTask;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DownloadPanel extends FileBrowserView {
    private boolean initialized = false;
    /**
     * This adapter is handed to the list in DownloadBrowserWidget.configureAdapter, so rows are
     * drawn through it.
     */
    DownloadItemAdapter menuHelper = new DownloadItemAdapter(getContext());

    public DownloadPanel(Context context) {
        super(context);
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        return new DownloadToolbarWidget(getContext());
    }

    @Override
    protected void initViews() {
        // The flag is set before the base setup runs, so any nested or later call returns at once
        // and the widgets are configured only once.
        if (initialized)
            return;
        initialized = true;
        super.initViews();
        contentWidget.setViewMode(2);
        ((PinnedSectionWidget) contentWidget).setGroupMode(true);
        // Sorts by modified time with ascending set to false; the override passes the same
        // isAscending value to DownloadGroupSorter, so groups follow the item order.
        contentWidget.setComparator(new ModifiedTimeComparator(false) {
            @Override
            public Grouper createGrouper() {
                return new DownloadGroupSorter(this.isAscending());
            }
        }, false);
    }

    @Override
    public void dispatchEvent(int event, TypedMap params) {
        // Codes 401, 402 and 403 all just reload the list; any other event goes to the base panel.
        switch (event) {
            case 401:
            case 402:
            case 403:
                contentWidget.refreshList(true);
                break;
            default:
                super.dispatchEvent(event, params);
        }
    }

    @Override
    protected FileContentWidget createContentWidget() {
        return new DownloadBrowserWidget(context, this);
    }

    /**
     * This exact string is the only path the loader in DownloadBrowserWidget reacts to.
     */
    protected String getRootUrl() {
        return "download://";
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        // Looks up the title bar and multi-title views in rootView, so the root layout must
        // already exist when this is called.
        return new DownloadActionBarWidget((FVActionBarWidget) rootView.findViewById(R.id.title_bar), (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
    }

    /**
     * Only type 0 is served: the panel is initialized, then its root view goes into info with no
     * layout params. Any other type returns null and leaves info untouched.
     */
    public PluginBase.ViewInfo fillPluginInfo(int type, PluginBase.ViewInfo info) {
        if (type == 0) {
            initViews();
            info.viewType = type;
            info.view = rootView;
            info.layoutParams = null;
            return info;
        }

        return null;
    }

    @Override
    protected void openItems(List paths) {
    }

    /**
     * params is ignored and the result is always 0; navigating to the root reaches openPath in the
     * loader, which loads the list.
     */
    public int openDownloads(TypedMap params) {
        initViews();
        fileWidget.setTitleVisible(true);
        fileWidget.setMenuVisible(true);
        contentWidget.navigateTo(getRootUrl());
        return 0;
    }

    @Override
    protected boolean canHandleSelection(List items) {
        // Always false, so the base view never handles a selection itself.
        return false;
    }

    /**
     * A non-static inner class, so it reads menuHelper and rootView of the enclosing panel.
     */
    public class DownloadBrowserWidget extends PinnedSectionWidget {
        DownloadPanel owner;

        public DownloadBrowserWidget(Context c, DownloadPanel owner) {
            super(c);
            this.owner = owner;

            // Every item is cast to DownloadItem, so only DownloadItem entries may reach this
            // filter. A row matches when ArrayUtils.contains finds the keyword in its source URL
            // or in its name.
            this.keywordFilter = new KeywordFilter() {
                @Override
                public boolean accept(ExtraItem item) {
                    return matches((DownloadItem) item);
                }

                public boolean matches(DownloadItem item) {
                    return ArrayUtils.contains(item.sourceUrl, keyword, true) ||
                            ArrayUtils.contains(item.name, keyword, true);
                }
            };
        }

        @Override
        protected BrowserView createFileLoader() {
            return new BaseFileListPresenter() {

                @Override
                public void openPath(String path) {
                    // currentPath is recorded on every call, but only the exact root string starts
                    // loading; any other path just changes currentPath.
                    currentPath = path;
                    if ("download://".equals(path))
                        navigateTo(new DownloadItem());
                }
            };
        }

        @Override
        protected void configureAdapter(SelectableListController listController) {
            listController.setAdapter(menuHelper);
            listController.getSelectionState().setItemClickListener(keywordHighlight);
        }

        @Override
        protected void dispatchItemClick(ExtraItem item) {
            openItem((DownloadItem) item);
        }

        @Override
        protected void resetSelection(RecyclerViewExpandableItemManager listController) {

        }

        @Override
        protected void attachGroupAdapter() {
            super.attachGroupAdapter();
            // Runs after the base attach, so groups default to expanded regardless of how super set
            // it.
            this.selectionController.setDefaultGroupsExpandedState(true);

        }

        protected void openItem(DownloadItem item) {
            // A widget built without an owner ignores taps.
            if (owner != null) {
                // Status 3 opens the destination file. Any other status acts as a toggle: a task
                // found by source URL is stopped without its cancel toast, and with no task the
                // download starts again in the panel's window.
                if (item.status == 3) {
                    FileActions.openFile(item.destFile);
                } else {
                    BaseTask task = DownloadTask.findByUrl(item.sourceUrl);
                    if (task != null) {
                        task.putTaskResultParams("no_cancel_toast", true);
                        task.stop();
                    } else {
                        DownloadHelper.startDownload(item, FloatWindowManager.getUICreatorOf(DownloadPanel.this.rootView), false);
                    }


                }

            }
        }
    }
}
