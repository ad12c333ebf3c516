/*
 * One-shot load listener that handleAction adds for a keyword launch. After the next load it
 * starts the toolbar search with the stored keyword, then removes itself from the content widget
 * through a task posted to the main handler.
 */
package com.galnono.android.galnono.ui;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;

import java.util.List;

import app.browser.PathActionListener;
import app.item.ExtraItem;

class KeywordDataListener implements PathActionListener {
    final String keyword;
    final ClipboardPage2 page;

    @Override // app.browser.PathActionListener
    public void onEntryAction(String path, int action) {
    }

    @Override // app.browser.PathActionListener
    public void onEntryDeleted(String path) {
    }

    KeywordDataListener(ClipboardPage2 clipboardPage2, String keyword) {
        this.page = clipboardPage2;
        this.keyword = keyword;
    }

    @Override // app.browser.PathActionListener
    public void onEntriesSelected(String path, ExtraItem extraItem, List list) {
        onKeywordsLoaded(path, (FVClipboardItem) extraItem, list);
    }

    public void onKeywordsLoaded(String str, FVClipboardItem item, List list) {
        // startSearch is called with the keyword captured at construction, not the page's current
        // filter.
        ClipboardPage2.getToolbar(this.page).startSearch(this.keyword, true);
        FooApp.mainHandler.post(() -> removeSelf());
    }

    private void removeSelf() {
        this.page.contentWidget.removeLoadListener(this);
    }
}
