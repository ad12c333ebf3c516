package bookmark.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.backup.FileActions;
import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.GroupViewHolder;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.widget.FVActionBarWidget;
import app.drag.ItemIds;
import app.drag.ScrollHandler;
import bookmark.BookmarkManager;
import app.grouping.Grouper;
import app.history.BookmarkDao;
import app.history.BookmarkGrouper;
import app.item.BookmarkItem;
import app.item.BookmarkRecord;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.sort.ViewSortUtil;
import sort.BaseComparator;
import sort.NaturalComparator;
import app.util2.AndroidUtils;
import app.util2.TypedMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BookmarkListPage extends HistoryPage {

    public BookmarkListPage(Context context) {
        super(context);
    }

    @Override
    public void dispatchEvent(int cb, TypedMap data) {
        // Event 301 forces a full reload of the list. Every other code goes to HistoryPage.
        if (cb == 301) {
            contentWidget.refreshList(true);
        } else {
            super.dispatchEvent(cb, data);
        }
    }

    @Override
    protected Grouper getSortSetting() {
        // A new BookmarkGrouper is built on each call.
        return new BookmarkGrouper();
    }

    @Override
    protected String getHomeUrl() {
        return "bookmark://";
    }

    @Override
    protected void openItem(FileItem2 item) {
        BookmarkItem bookmarkItem = (BookmarkItem) item;
        // The group check ignores case. Groups are opened inside the list and saved as recent,
        // while other bookmarks are handed to FileActions.
        if ("bookmarkgrp".equalsIgnoreCase(bookmarkItem.type)) {
            contentWidget.openItem(item);
            contentWidget.saveRecent(item);
        } else {
            FileActions.openDbItem(bookmarkItem);
        }
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        // Both views are looked up in rootView, so it must already be inflated. Registering the
        // bar as a load listener lets it follow the content widget's loads.
        BookmarkActionBar bookmarkActionBar = new BookmarkActionBar((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
        contentWidget.addLoadListener(bookmarkActionBar);
        return bookmarkActionBar;
    }

    @Override
    protected FileContentWidget createContentWidget() {
        // The comparator puts groups ahead of plain bookmarks and orders groups with
        // compareFolderFirst. Bookmarks are ordered newest lastUsed first: with lastUsed values
        // 200 and 100, compare returns -1, so the 200 entry comes first. Equal times fall back to
        // compareFolderFirst. The type test here is an exact, case-sensitive match.
        FileContentWidget bookmarkContentWidget = new BookmarkSearchView(context, this);
        BaseComparator<BookmarkItem> shareComparator = new BaseComparator<BookmarkItem>(true) {
            NaturalComparator sorter = (NaturalComparator) ViewSortUtil.createSort(10);

            @Override
            public int compare(BookmarkItem item1, BookmarkItem item2) {
                boolean isDir1 = "bookmarkgrp".equals(item1.getType());
                boolean isDir2 = "bookmarkgrp".equals(item2.getType());
                if (isDir1) {
                    return isDir2 ? sorter.compareFolderFirst(item1, item2) : -1;
                } else if (isDir2) {
                    return 1;
                } else {
                    long time1 = item1.lastUsed;
                    long time2 = item2.lastUsed;
                    if (time1 == time2) {
                        return sorter.compareFolderFirst(item1, item2);
                    } else {
                        return time1 > time2 ? -1 : 1;
                    }
                }

            }

            @Override
            public Grouper createGrouper() {
                // This comparator supplies no grouper of its own.
                return null;
            }
        };
        bookmarkContentWidget.setComparator(shareComparator, false);
        return bookmarkContentWidget;
    }

    class BookmarkSearchView extends HistoryWidget {
        /** The latest query; a search result for any other query is dropped. */
        private final AtomicReference<String> prepared = new AtomicReference<>();

        BookmarkSearchView(Context context, HistoryPage historyPage) {
            super(context, historyPage);
        }

        @Override
        public void filterByKeyword(String query) {
            // A blank query clears the pending query and reloads the whole list. A query equal to
            // the pending one, ignoring case, is skipped, so "News" after "news" starts no second
            // thread. Any other query is recorded before its thread starts, so the result check
            // later on can match it.
            if (AndroidUtils.isBlank(query)) {
                prepared.set(null);
                refreshList(true);
            } else if (!AndroidUtils.equalsIgnoreCaseNullable(query, prepared.get())) {
                prepared.set(query);
                (new SearchLoadThread(query)).start();
            }
        }

        private class SearchLoadThread extends Thread {
            private final String query;

            SearchLoadThread(String query) {
                this.query = query;
            }

            @Override
            public void run() {
                // The search is scoped only when the current item is a group whose parentId is
                // above 0. The scope is that group's id plus the ids returned by getChildren(id,
                // true). In every other case curFavPaths stays null.
                BookmarkItem curFile = (BookmarkItem) getCurrentItem();
                ArrayList<Integer> curFavPaths = null;
                if (curFile != null) {
                    if ("bookmarkgrp".equalsIgnoreCase(curFile.type) && curFile.parentId > 0L) {
                        curFavPaths = new ArrayList<>();
                        curFavPaths.add(Integer.valueOf((int) curFile.bookmarkId));
                        List<BookmarkRecord> childList = BookmarkManager.getInstance().getChildren(curFile.bookmarkId, true);
                        if (childList != null && childList.size() > 0) {
                            for (int i = 0; i < childList.size(); ++i) {
                                curFavPaths.add(Integer.valueOf((int) childList.get(i).bookmarkId));
                            }
                        }
                    }
                }
                List<BookmarkItem> historys = BookmarkDao.getInstance().searchBookmarksFiltered(query, 100, true, null, curFavPaths, null);
                // Results are applied through the main handler because submitList and scrolling
                // touch views.
                FooApp.mainHandler.post(new SearchResultApplier(historys));
            }

            private class SearchResultApplier implements Runnable {
                private final List<BookmarkItem> results;

                SearchResultApplier(List<BookmarkItem> results) {
                    this.results = results;
                }

                @Override
                public void run() {
                    // Stale results are dropped. If a search for "ne" finishes after "new" was
                    // typed, prepared holds "new" and the list is left alone. A blank query, which
                    // sets prepared to null, drops every pending result in the same way.
                    if (AndroidUtils.equalsIgnoreCaseNullable(SearchLoadThread.this.query, prepared.get())) {
                        ArrayList<ExtraItem> list = new ArrayList<>();
                        list.addAll(this.results);
                        submitList(list);
                        // The list jumps to the top so the first match is in view.
                        recyclerView.scrollToPosition(0);
                    }
                }
            }
        }

        @Override
        public void setupDragSelect() {
            // The same RecyclerView is passed as both arguments. Auto-scroll is on, so dragging
            // near an edge scrolls the list.
            ScrollHandler scrollHandler = new ScrollHandler(recyclerView, recyclerView);
            ScrollHandler.ScrollListener scrollListener = new SelectionCallback();
            scrollHandler.setScrollListener(scrollListener);
            scrollHandler.setAutoScroll(true);
            selectHelper.addHandler(scrollHandler);
        }

        class SelectionCallback implements ScrollHandler.ScrollListener {
            SelectionCallback() {
            }

            @Override
            public boolean isScrollable() {
                return true;
            }

            @Override
            public boolean acceptsDrop(View item) {
                RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(item);
                ExtraItem file = getAdapter().getItemAt(holder);
                // A drop is accepted on a group header row or on any item that reports
                // isDirectory2.
                return holder instanceof GroupViewHolder || file != null && file instanceof FileItem2 && ((FileItem2) file).isDirectory2();
            }

            @Override
            public void setItemSelected(View item, boolean selected) {
                item.setSelected(selected);
            }

            @Override
            public void onDropped(ItemIds itemIdsData, View item) {
                RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(item);
                ExtraItem file = getAdapter().getItemAt(holder);
                if (null != file) {
                    // This toggles the item under the drop. If it is not yet selected, the dragged
                    // ids are selected up to it, and otherwise they are deselected. The drag is
                    // then cancelled. When no item is found there, nothing changes and the drag
                    // goes on.
                    if (!getAdapter().getItems(true).contains(file)) {
                        getAdapter().selectItems(itemIdsData.getIds(), file);
                    } else {
                        getAdapter().setItemsSelected(itemIdsData.getIds(), file, false);
                    }
                    selectHelper.cancelDrag();
                }
            }

            @Override
            public void onItemDropped(View event) {
                RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(event);
                ExtraItem file = getAdapter().getItemAt(holder);
                List<FileItem2> selectedItems = getAdapter().getItems(true);
                // A drop onto an item that is already selected does nothing.
                if (!selectedItems.contains(file)) {
                    if (file == null) {
                        if (holder instanceof GroupViewHolder) {
                            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                            String text = groupViewHolder.titleView.getText().toString();
                            int pos = text.lastIndexOf("(");
                            if (pos > 0) {
                                text = text.substring(0, pos).trim();
                            }
                            file = BookmarkItem.create("bookmark://" + text);
                        }
                    } else {
                        BookmarkItem item = (BookmarkItem) file;
                        // A drop onto a plain bookmark is redirected to its parent group, whose
                        // path is rebuilt from getNode and getPath.
                        if (!"bookmarkgrp".equals(item.getType())) {
                            long id = item.parentId;
                            BookmarkRecord node = BookmarkManager.getInstance().getNode(id);
                            file = BookmarkItem.create("bookmark://" + BookmarkManager.getInstance().getPath(node));
                        }
                    }

                    List<FileItem2> list = selectedItems;
                    if (file instanceof BookmarkItem) {
                        list = new ArrayList<>();
                        BookmarkItem dstNode = (BookmarkItem) file;
                        // Items whose parent is already the target group are left out. Dragging
                        // two bookmarks where one already sits in the target leaves one to copy.
                        // If none remain, the method returns without opening a dialog.
                        for (int i = 0; i < selectedItems.size(); ++i) {
                            BookmarkItem srcItem = (BookmarkItem) selectedItems.get(i);
                            if (srcItem.parentId != dstNode.bookmarkId) {
                                list.add(selectedItems.get(i));
                            }
                        }
                        if (list.size() == 0) {
                            return;
                        }
                    }

                    if (file != null && file instanceof FileItem2) {
                        FileItem2 fileItem2 = (FileItem2) file;
                        // The copy dialog opens only when the resolved target reports
                        // isDirectory2.
                        if (fileItem2.isDirectory2()) {
                            // The source defaults to the current path, but when the first item is
                            // a BookmarkItem, the URL of its parent is used for the whole list.
                            String src = getCurrentPath2();
                            if (list.size() > 0 && list.get(0) instanceof BookmarkItem) {
                                BookmarkItem srcItem = (BookmarkItem) list.get(0);
                                src = BookmarkManager.getInstance().getUrl(srcItem.parentId);
                            }
                            // ExitSelectionRunnable is handed to the dialog as its callback. When
                            // run, it turns multi-select off.
                            FileActions.showCopyToDialog(context, list, src, fileItem2, true, FloatWindowManager.getUICreatorOf(recyclerView), new ExitSelectionRunnable());
                        }
                    }
                }
            }

            class ExitSelectionRunnable implements Runnable {
                ExitSelectionRunnable() {
                }

                @Override
                public void run() {
                    getAdapter().setMultiSelect(false);
                }
            }
        }
    }
}
