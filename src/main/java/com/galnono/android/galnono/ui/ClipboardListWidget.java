/*
 * Single-column pinned-section list that shows the clipboard items of a ClipboardPage2. It loads
 * entries through a ClipboardPathLoader and takes its adapter from the page's
 * ClipboardItemAdapter. Item clicks and open requests both go to
 * FVMainUIService.openClipboardItem, together with a ClosePanelTask that hides the page's panel.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;

import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;

import app.browser.BrowserView;
import app.item.ExtraItem;

class ClipboardListWidget extends PinnedSectionWidget {
    final ClipboardPage2 page;

    @Override
    protected int getSpanCount2() {
        return 1;
    }

    ClipboardListWidget(ClipboardPage2 clipboardPage2, Context context) {
        super(context);
        this.page = clipboardPage2;
        applyViewMode(1, true);
    }

    @Override
    protected BrowserView createFileLoader() {
        // The loader keeps this widget so it can reach the page's paging state through
        // widget.page.
        return new ClipboardPathLoader(this);
    }

    @Override
    protected void configureAdapter(SelectableListController selectableListController) {
        if (page == null) return; // the super constructor runs before the page is set; the constructor applies it again
        selectableListController.setAdapter(ClipboardPage2.getListHelper(this.page));
        ClipboardPage2.getListHelper(this.page).setItemClickListener(this.keywordHighlight);
    }

    @Override
    public void handleItemClick(Object item) {
        // Clicks and open requests cast to FVClipboardItem, so the adapter must hold only
        // clipboard items.
        openItem((FVClipboardItem) item);
    }

    @Override
    public void openFile(ExtraItem extraItem) {
        openItem((FVClipboardItem) extraItem);
    }

    public void openItem(FVClipboardItem item) {
        // The ClosePanelTask is handed to the service as the runnable that calls hidePanel(false)
        // on this widget's page.
        FVMainUIService.getInstance().openClipboardItem(item, new ClosePanelTask(this), true);
    }
}
