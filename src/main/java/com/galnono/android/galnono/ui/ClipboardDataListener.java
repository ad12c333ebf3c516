/*
 * Decides, after each page of clipboard items loads, whether the paging bar is shown and which of
 * its buttons are visible. The content widget reports the loaded list through onEntriesSelected,
 * onDataLoaded posts the work to the main handler, and updatePageNavigation reads the page's
 * offset and total through ClipboardPage2's static accessors, using the keyword pair while a
 * keyword filter is active and the normal pair otherwise. Pages hold 1000 items, so a full page
 * that has not reached a known total means more may follow.
 */
package com.galnono.android.galnono.ui;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;

import java.util.List;

import app.browser.PathActionListener;
import app.item.ExtraItem;

class ClipboardDataListener implements PathActionListener {
    final ClipboardPage2 page;

    @Override // app.browser.PathActionListener
    public void onEntryAction(String path, int action) {
    }

    @Override // app.browser.PathActionListener
    public void onEntryDeleted(String path) {
    }

    ClipboardDataListener(ClipboardPage2 clipboardPage2) {
        this.page = clipboardPage2;
    }

    @Override // app.browser.PathActionListener
    public void onEntriesSelected(String path, ExtraItem extraItem, List list) {
        // The cast means the loader must report an FVClipboardItem as the extra item, as
        // ClipboardPathLoader does.
        onDataLoaded(path, (FVClipboardItem) extraItem, list);
    }

    public void onDataLoaded(String str, FVClipboardItem item, final List list) {
        // Posts to the main handler so the view changes run there, whichever thread delivers the
        // load callback.
        FooApp.mainHandler.post(() -> updatePageNavigation(list));
    }

    private void updatePageNavigation(List list) {
        long loadedEnd;
        // Paging only applies where isClipboardPage holds; anywhere else the whole bar is hidden.
        if (!this.page.isClipboardPage()) {
            this.page.setPageNaviShown(false);
            return;
        }
        long normalTotal = ClipboardPage2.getNormalTotal(this.page);
        int normalOffset = ClipboardPage2.getNormalOffset(this.page);
        if (ClipboardPage2.isKeywordFilterActive(this.page)) {
            normalOffset = ClipboardPage2.getKeywordOffset(this.page);
            normalTotal = ClipboardPage2.getKeywordTotal(this.page);
        }
        // The offset counts pages, not items: offset 2 with 1000 items loaded gives pageStart 2000
        // and loadedEnd 3000.
        long pageStart = normalOffset * 1000;
        if (list != null) {
            loadedEnd = pageStart + list.size();
        } else {
            loadedEnd = pageStart;
        }
        if (normalOffset > 0) {
            this.page.setLeftButtonsVisible(true);
        }
        this.page.setPageNaviShown(true);
        // A next page can exist only if this one came back full and the total is unknown
        // (negative) or not yet reached. For example, with total 2500 at offset 1, loadedEnd is
        // 2000, which is below 2500, so the right buttons show.
        if (list != null && list.size() >= 1000 && (normalTotal < 0 || loadedEnd < normalTotal)) {
            if (normalOffset == 0) {
                this.page.setLeftButtonsVisible(false);
            }
            this.page.setRightButtonsVisible(true);
            ClipboardPage2.refreshTitle(this.page);
        } else if (normalOffset == 0) {
            this.page.setPageNaviShown(false);
        } else {
            this.page.setRightButtonsVisible(false);
            ClipboardPage2.refreshTitle(this.page);
        }
    }
}
