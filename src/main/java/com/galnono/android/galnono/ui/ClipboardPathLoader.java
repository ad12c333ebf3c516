package com.galnono.android.galnono.ui;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;

import app.browser.BaseFileListPresenter;
import app.util2.AndroidUtils;

class ClipboardPathLoader extends BaseFileListPresenter {
    final ClipboardListWidget widget;

    ClipboardPathLoader(ClipboardListWidget clipboardListWidget) {
        this.widget = clipboardListWidget;
    }

    @Override
    public void openPath(String path) {
        final boolean keywordMode;
        long total;
        currentPath = path;
        // currentPath is stored even for paths that are ignored.
        if (path == null || !path.startsWith("clipboard://")) {
            return;
        }
        final FVClipboardItem item = new FVClipboardItem();
        String substring = path.substring(12);
        if (!AndroidUtils.isEmpty(substring)) {
            item.putExtra("keyword_id", Long.parseLong(substring));
        }
        if (this.widget.page.isClipboardPage()) {
            if (ClipboardPage2.isKeywordFilterActive(this.widget.page)) {
                // The offset is sent in items, not pages: page 2 becomes offset 2000.
                item.putExtra("offset", ClipboardPage2.getKeywordOffset(this.widget.page) * 1000);
                item.putExtra("keywords", ClipboardPage2.getKeywordFilter(this.widget.page));
                total = ClipboardPage2.getKeywordTotal(this.widget.page);
                keywordMode = true;
            } else {
                item.putExtra("offset", ClipboardPage2.getNormalOffset(this.widget.page) * 1000);
                total = ClipboardPage2.getNormalTotal(this.widget.page);
                keywordMode = false;
            }
            if (total < 0) {
                // the total is counted in the background so the title can show it
                final boolean countKeywords = keywordMode;
                new Thread(() -> loadTotalCount(countKeywords)).start();
            }
            item.putExtra("limit", 1000);
        }
        navigateTo(item);
    }

    /**
     * Exceptions from counting are caught and dropped, which leaves the total at -1, so the next
     * load counts again.
     */
    private void loadTotalCount(boolean keywordMode) {
        try {
            if (keywordMode) {
                ClipboardPage2.setKeywordTotal(this.widget.page, new FVClipboardItem().getCount(ClipboardPage2.getKeywordFilter(this.widget.page)));
            } else {
                ClipboardPage2.setNormalTotal(this.widget.page, new FVClipboardItem().getCount(null));
            }
            FooApp.mainHandler.post(() -> ClipboardPage2.refreshTitle(this.widget.page));
        } catch (Exception unused) {
        }
    }
}
