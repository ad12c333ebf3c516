package com.galnono.android.galnono.ui;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;

import java.util.List;

import app.browser.PathActionListener;
import app.item.ExtraItem;

/**
 * One-shot listener: after the first load it puts the keyword into the search box, then removes
 * itself through the main handler.
 */
class KeywordDataListener implements PathActionListener {
    final String keyword;
    final ClipboardPage2 page;

    @Override // app.browser.PathActionListener
    public void onEntryAction(String str, int i) {
    }

    @Override // app.browser.PathActionListener
    public void onEntryDeleted(String str) {
    }

    KeywordDataListener(ClipboardPage2 clipboardPage2, String str) {
        this.page = clipboardPage2;
        this.keyword = str;
    }

    @Override // app.browser.PathActionListener
    public void onEntriesSelected(String str, ExtraItem extraItem, List list) {
        onKeywordsLoaded(str, (FVClipboardItem) extraItem, list);
    }

    public void onKeywordsLoaded(String str, FVClipboardItem item, List list) {
        ClipboardPage2.getToolbar(this.page).startSearch(this.keyword, true);
        FooApp.mainHandler.post(() -> removeSelf());
    }

    private void removeSelf() {
        this.page.contentWidget.removeLoadListener(this);
    }
}
