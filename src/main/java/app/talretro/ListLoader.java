/*
 * Builds the item list for a HomeExpandView on the work handler and posts a ListBinder to apply it
 * on the main thread. Favorites are read from quick access; other modes are listed from the source
 * with its filter and params. App mode also sorts by position and drops hidden apps.
 */
package app.talretro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.PinStore;
import app.config.QuickAccessManager;
import app.item.AppEntry;
import app.item.FileItem2;
import app.items.BookmarkItem;
import app.items.Shortcut;
import app.util2.AppCache;
import app.util2.LogUtil;
import com.galnono.android.FooApp;
import sort.PositionComparator;

class ListLoader implements Runnable {
    final HomeExpandView homeView;

    ListLoader(HomeExpandView homeExpandView) {
        this.homeView = homeExpandView;
    }

    @Override
    public void run() {
        try {
            // The flag stays set for the whole listing so updateVisibility doesn't queue another
            // run; finally clears it even when listing fails.
            homeView.refreshing = true;

            List list;
            if (homeView.mode == 12) {
                list = new ArrayList();
                // Favorites come straight from quick access, in saved order. An entry that is not
                // a BookmarkItem shortcut throws, and the error is logged with no rebind.
                ArrayList<Shortcut> bookmarkItems = QuickAccessManager.bookmarkItems;
                for (Shortcut shortcut : bookmarkItems) {
                    list.add(((BookmarkItem) shortcut).toBookmark());
                }
            } else {
                // History and app entries come from the source root, using the filter and query
                // params set by setMode.
                list = homeView.source.list(homeView.filter, homeView.params);
            }
            final boolean appMode = homeView.mode == 13;
            if (appMode) {
                //sort by position
                Collections.sort(list, new PositionComparator(false));

                // The sorted list is copied so it can be cleared and refilled in the same order,
                // minus hidden apps.
                List sourceList = new ArrayList();
                sourceList.addAll(list);
                list.clear();
                for (int i = 0; i < sourceList.size(); i++) {

                    if (sourceList.get(i) instanceof AppEntry) {
                        AppEntry ae = (AppEntry) sourceList.get(i);
                        AppCache.AppItem appItem = ae.getAppInfo();
                        // Entries without app info, and items that are not app entries, are kept
                        // as they are.
                        if (appItem != null) {// skip hidden app item
                            if (!PinStore.isAppHidden(appItem.packageName, appItem.activityName, 0)) {
                                list.add(ae);
                            }
                        } else {
                            list.add(ae);
                        }

                    } else {
                        list.add((FileItem2) sourceList.get(i));
                    }
                }
            }

            int count = list.size();
            final List itemsArray = list;
            // count is taken here on the worker thread, and the binder receives this same list
            // instance.
            FooApp.mainHandler.post(new ListBinder(this, count, itemsArray, appMode));
        } catch (Exception e) {
            // On any failure nothing is posted, so the tiles keep what they showed before.
            LogUtil.logErrorThrowable("MediaFileHomeExpandView", "refresh exception " + e.getMessage(), e);
        } finally {
            homeView.refreshing = false;
        }
    }
}
