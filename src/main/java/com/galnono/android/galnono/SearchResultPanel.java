/*
 * Shows search results as an expandable RecyclerView list placed at the bottom of a given
 * FrameLayout. The inner ResultListView gets its rows from the ResultDataListener passed to the
 * constructor and uses the EndDrawerController to hide the drawer's gesture panel or input when
 * groups expand, collapse or change. Its adapter adds range selection, driven by a long press, and
 * hands each child's icon to bindIcon, which picks an image by item type and kind code. Group taps
 * and "more" actions are passed to the abstract onItemClick and onItemMenu, which subclasses
 * implement. updateEmptyState refreshes the list and switches to a "no result" state when the
 * listener reports no items.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.fooclasses.FolderImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.ui.expandable.ExpandableListController;
import com.galnono.android.ui.expandable.MyAddRemoveExpandableItemAdapter;
import com.galnono.android.widget.FVWebWidget;

import java.util.HashMap;
import java.util.List;

import app.client.base.GroupListSource;
import app.item.BookmarkItem;
import app.item.FileItem2;
import app.item.HistoryFile;
import image.FormatIconCache;
import image.ImageLoader;
import app.media.MediaStoreFile;
import app.search2.AppSearchProvider;
import app.search2.BaseCategory;
import app.search2.CalculatorCategory;
import app.sort.ChildItem;
import app.source.LocalFile;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

public abstract class SearchResultPanel {
    /**
     * Serves two roles: it is the list's row source, returned by createDataSource, and it supplies
     * the item count that updateEmptyState checks.
     */
    private EndDrawerController.ResultDataListener callback;
    /**
     * Used only to hide the gesture panel or input when the list's groups or content change.
     */
    private EndDrawerController dataSource;
    ResultListView listView;

    /**
     * Keeps at most one group open, tracks a long-press anchor for range selection, and chooses an
     * icon for each kind of child item.
     */
    class ResultListView extends ExpandableListController {
        /**
         * Maps a history or bookmark type string to the kind code bindIcon switches on. For
         * example, "folder" gives 2 and "file" gives 4.
         */
        HashMap typeCodes = new HashMap();

        public ResultListView(Context context) {
            super(context);
            this.typeCodes.put("web", 1);
            this.typeCodes.put("file", 4);
            this.typeCodes.put("folder", 2);
            this.typeCodes.put("app", 8);
            this.typeCodes.put("workflow", 16);
            this.expandableManager.setOnGroupExpandListener(new RecyclerViewExpandableItemManager.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition, boolean fromUser, Object obj) {
                    // Expanding one group collapses every other group, so the list works as an
                    // accordion.
                    for (int g = 0; g < expandableManager.getGroupCount(); g++) {
                        if (g != groupPosition) expandableManager.collapseGroup(g);
                    }
                    // The drawer hides its input only when the expand came from the user, whereas
                    // every collapse hides it.
                    if (fromUser) {
                        SearchResultPanel.dataSourceOf(SearchResultPanel.this).hideGesturePanelOrInput();
                    }
                }
            });
            this.expandableManager.setOnGroupCollapseListener(new RecyclerViewExpandableItemManager.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition, boolean fromUser, Object obj) {
                    SearchResultPanel.dataSourceOf(SearchResultPanel.this).hideGesturePanelOrInput();
                }
            });
        }

        @Override
        protected MyAddRemoveExpandableItemAdapter createAdapter() {
            // The anonymous adapter keeps anchorPos, the child that was long-pressed, with -1
            // meaning none. A later bind of another child in the selected group toggles the whole
            // range between the two.
            return new SearchResultListAdapter(this.expandableManager, this.dataSource) {
                int anchorPos = -1;

                @Override
                protected boolean onChildLongClick(MyAddRemoveExpandableItemAdapter.MyChildViewHolder myChildViewHolder, int groupPosition, int childPosition, ChildItem childItem, View view) {
                    // A long press turns on scrollBlocked, which is also what isSelectionEnabled
                    // reports, and makes this child the anchor for range toggles.
                    ResultListView.this.scrollBlocked = true;
                    this.anchorPos = childPosition;
                    return super.onChildLongClick(myChildViewHolder, groupPosition, childPosition, childItem, view);
                }

                @Override
                public boolean selectGroupMode(boolean enable, int groupPosition) {
                    return super.selectGroupMode(enable, groupPosition);
                }

                @Override
                protected boolean isSelectionEnabled() {
                    // Selection is enabled only after a long press has set scrollBlocked.
                    return ResultListView.this.scrollBlocked;
                }

                @Override
                public void onBindChildViewHolder(MyAddRemoveExpandableItemAdapter.MyChildViewHolder myChildViewHolder, int groupPosition, int childPosition, int viewType) {
                    // The range toggle applies only in the selected group, while scrollBlocked is
                    // set, and when an anchor exists that differs from the child being bound. All
                    // other binds go to the normal super bind.
                    if (groupPosition == this.selectedGroupPos) {
                        try {
                            if (ResultListView.this.scrollBlocked) {
                                int anchor = this.anchorPos;
                                if (anchor >= 0 && anchor != childPosition) {
                                    // Toggle the whole range between the anchor and this child
                                    int min = Math.min(anchor, childPosition);
                                    int max = Math.max(this.anchorPos, childPosition);
                                    // allSelected stays true only if every child in the range, not counting
                                    // the anchor, is already selected. In that case the range is
                                    // cleared; otherwise all of it is selected. With anchor 2 and
                                    // child 5, children 3, 4 and 5 change and 2 does not.
                                    boolean allSelected = true;
                                    int pos = min;
                                    // Walks from min to max and stops at the first non-anchor
                                    // child that is not selected.
                                    while (true) {
                                        if (pos > max) {
                                            break;
                                        } else if (pos == this.anchorPos || this.dataSource.isSelected(groupPosition, pos)) {
                                            pos++;
                                        } else {
                                            allSelected = false;
                                            break;
                                        }
                                    }
                                    // The anchor keeps its state. Every other child in the range
                                    // is set, and each change calls notifyDataSetChanged and
                                    // informs the listener of the group.
                                    while (min <= max) {
                                        if (min != this.anchorPos) {
                                            this.dataSource.setSelected(!allSelected, groupPosition, min);
                                            notifyDataSetChanged();
                                            MyAddRemoveExpandableItemAdapter.ItemActionListener itemActionListener = this.listener;
                                            if (itemActionListener != null) {
                                                itemActionListener.onSelectionChanged(groupPosition);
                                            }
                                        }
                                        min++;
                                    }
                                    // After a range toggle, the super bind for this holder is
                                    // skipped.
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // An exception is logged and control falls through to the normal bind,
                            // so the row is still drawn.
                            LogUtil.logErrorForceThrowable("ToggleSelect exception:", e.getMessage(), e);
                        }
                    }
                    super.onBindChildViewHolder(myChildViewHolder, groupPosition, childPosition, viewType);
                }

                @Override
                protected void onContentChanged() {
                    super.onContentChanged();
                    // Content changes hide the drawer's input.
                    SearchResultPanel.dataSourceOf(SearchResultPanel.this).hideGesturePanelOrInput();
                }

                @Override
                void onGroupAction(BaseCategory baseCategory) {
                    // Group taps and "more" actions go to the panel's abstract handlers, so each
                    // subclass decides what they do.
                    SearchResultPanel.this.onItemClick(baseCategory);
                }

                @Override
                void onGroupMore(BaseCategory baseCategory) {
                    SearchResultPanel.this.onItemMenu(baseCategory);
                }

                @Override
                protected void onBindChildViewHolderImage(ImageView imageView, ImageView imageView2, ChildItem childItem) {
                    ResultListView.this.bindIcon(imageView, imageView2, childItem);
                }
            };
        }

        /**
         * Returns the panel's ResultDataListener. The panel assigns it before creating this list,
         * so it is already set whenever this method is called.
         */
        @Override
        public GroupListSource createDataSource() {
            return SearchResultPanel.callbackOf(SearchResultPanel.this);
        }

        /**
         * Cancels any pending load and resets the folder-type icon first, so a reused view never
         * shows an image meant for its previous item. Then app and calculator entries get their
         * own handling, and every other item is reduced to a path and a kind code.
         */
        public void bindIcon(ImageView imageView, ImageView imageView2, final ChildItem childItem) {
            String path;
            int kind;
            ImageLoader.cancelDisplay(imageView);
            boolean isFolderView = imageView instanceof FolderImageView;
            if (isFolderView) {
                ((FolderImageView) imageView).setFolderTypeIcon(null);
            }
            // App results first show the default app drawable. With no sourceDir that default
            // stays.
            if (childItem instanceof AppSearchProvider.AppSearchItem) {
                imageView.setImageResource(R.drawable.file_format_app);
                AppCache.AppItem appItem = ((AppSearchProvider.AppSearchItem) childItem).item;
                if (appItem.sourceDir != null) {
                    if (AndroidUtils.isEmpty(appItem.activityName)) {
                        ImageLoader.displayImage(appItem.sourceDir, imageView);
                        return;
                    } else {
                        ImageLoader.displayImage("app://" + appItem.getKey(), imageView);
                        return;
                    }
                } else {
                    return;
                }
            } else if (childItem instanceof CalculatorCategory.HistoryEntry) {
                imageView.setImageResource(R.drawable.ic_history_calculator);
                imageView2.setVisibility(View.VISIBLE);
                imageView2.setImageResource(R.drawable.toolbar_copy);
                imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChildItem childItem2 = childItem;
                        if (childItem2 != null) {
                            String title = childItem2.getTitle();
                            // On Q and later, a non-empty title is also recorded through
                            // ClipboardMgr. The system clipboard always gets the title, or an
                            // empty string when it is null.
                            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && !TextUtils.isEmpty(title)) {
                                ClipboardMgr.addTextClipAndGet(title);
                            }
                            ((ClipboardManager) FooApp.context.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(null, title == null ? "" : title));
                            ToastUtils.show(ResourceUtil.getString(R.string.copy_to_clipboard), Toast.LENGTH_LONG);
                            // The calculator history is saved after each copy.
                            CalculatorCategory.saveHistory();
                        }
                    }
                });
                return;
            } else {
                // Each branch resolves a path or location into path and a kind code into kind. An
                // unrecognized item gets null and -1, which clears the image.
                if (childItem instanceof HistoryFile) {
                    HistoryFile historyFile = (HistoryFile) childItem;
                    path = historyFile.getLocation();
                    kind = ((Integer) this.typeCodes.get(historyFile.getType())).intValue();
                } else if (childItem instanceof BookmarkItem) {
                    BookmarkItem bookmarkItem = (BookmarkItem) childItem;
                    path = bookmarkItem.getLocation();
                    kind = ((Integer) this.typeCodes.get(bookmarkItem.getType())).intValue();
                } else if (childItem instanceof KeywordResultItem) {
                    KeywordResultItem keywordResultItem = (KeywordResultItem) childItem;
                    path = keywordResultItem.getLocation();
                    kind = keywordResultItem.getKind();
                } else if (childItem instanceof MediaStoreFile) {
                    // Media store entries are always treated as files (kind 4).
                    path = ((MediaStoreFile) childItem).getIdentifier();
                    kind = 4;
                } else if (childItem instanceof LocalFile) {
                    LocalFile localFile = (LocalFile) childItem;
                    path = localFile.getIdentifier();
                    // A local directory gives kind 2 and so the folder icon; any other local entry
                    // gives kind 4.
                    kind = localFile.isDirectory2() ? 2 : 4;
                } else if (!(childItem instanceof FVClipboardItem)) {
                    path = null;
                    kind = -1;
                } else {
                    FVClipboardItem fVClipboardItem = (FVClipboardItem) childItem;
                    // A clipboard entry that is not a file gets the clipboard icon and stops here.
                    // A file entry uses its title as the path.
                    if (!fVClipboardItem.isFile()) {
                        imageView.setImageResource(R.drawable.ic_history_clipboard);
                        return;
                    } else {
                        path = fVClipboardItem.getTitle();
                        kind = 4;
                    }
                }
                // The link flag is shown only when the item is a FileItem2 and the view is a
                // FolderImageView.
                if ((childItem instanceof FileItem2) && isFolderView) {
                    ((FolderImageView) imageView).setLinkFlag(((FileItem2) childItem).isFlagged());
                }
                // Chooses the image by kind. For example, a HistoryFile of type "web" resolves to
                // kind 1 and shows the cached icon for its location.
                if (path == null || kind == -1) {
                    imageView.setImageDrawable(null);
                } else if (kind == 1) {
                    // Uses the cached bitmap for this location when there is one, and the generic
                    // web icon when there is not.
                    Bitmap bitmap = FVWebWidget.getCachedIcon(path);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.ic_history_web);
                    }
                } else if (kind == 2) {
                    imageView.setImageResource(R.drawable.file_format_folder);
                    if (imageView instanceof FolderImageView) {
                        ((FolderImageView) imageView).setFolderTypeIcon(path);
                    }
                } else if (kind == 4) {
                    // Shows the format icon for the path right away; media paths then also load a
                    // real image over it.
                    imageView.setImageDrawable(FormatIconCache.getInstance().getEntryForPath(path).icon);
                    if (FormatIconCache.getInstance().isMediaPath(path)) {
                        ImageLoader.displayImage(path, imageView);
                    }
                } else if (kind == 8) {
                    // Kind 8 loads the image straight from the path, with no placeholder.
                    ImageLoader.displayImage(path, imageView);
                }
            }
        }

        public List getItems() {
            return this.adapter.getDataList();
        }

        /**
         * Reports the adapter's selection mode, not whether any group is expanded.
         */
        public boolean isExpanded() {
            return this.adapter.isSelectionMode();
        }

        public void refreshAdapter() {
            this.adapter.notifyDataSetChanged();
        }

        /**
         * Passes -1 as the group position to the adapter's selectGroupMode and returns its result.
         */
        public boolean setAllSelected(boolean selected) {
            return this.adapter.selectGroupMode(selected, -1);
        }
    }

    /**
     * The listener and drawer controller are stored before the list is created, so callbackOf and
     * dataSourceOf return them from the list's first use.
     */
    SearchResultPanel(FrameLayout frameLayout, EndDrawerController.ResultDataListener resultDataListener, EndDrawerController endDrawerController) {
        this.callback = resultDataListener;
        this.dataSource = endDrawerController;
        this.listView = new ResultListView(FooApp.context);
        // Adding the list at index 0 puts it behind any views already in the frame, filling it in
        // both directions.
        frameLayout.addView(this.listView.getRootView(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Static accessors let the inner list and adapter classes read the panel's private fields.
     */
    static EndDrawerController.ResultDataListener callbackOf(SearchResultPanel searchResultPanel) {
        return searchResultPanel.callback;
    }

    static EndDrawerController dataSourceOf(SearchResultPanel searchResultPanel) {
        return searchResultPanel.dataSource;
    }

    public EndDrawerController.ResultDataListener getCallback() {
        return this.callback;
    }

    public RecyclerView getRecyclerView() {
        return this.listView.getRecyclerView();
    }

    abstract void onItemClick(BaseCategory baseCategory);

    abstract void onItemMenu(BaseCategory baseCategory);

    /**
     * Refreshes the adapter first, then shows the "no result" message when the listener reports
     * zero items or fewer, and the list content otherwise.
     */
    public void updateEmptyState() {
        this.listView.refreshAdapter();
        if (this.callback.getItemCount() <= 0) {
            this.listView.setContentState(false, ResourceUtil.getString(R.string.no_result));
        } else {
            this.listView.setContentState(true, null);
        }
    }
}
