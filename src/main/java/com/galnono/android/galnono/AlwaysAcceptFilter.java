/*
 * Accepts every AppCache item handed to this ItemList filter, whatever its content, so the filter
 * never removes anything.
 */
package com.galnono.android.galnono;

import app.util2.AppCache;
import callback.ItemList;

class AlwaysAcceptFilter implements ItemList.Filter {
    final MainUiCallback owner;

    AlwaysAcceptFilter(MainUiCallback mainUiCallback) {
        this.owner = mainUiCallback;
    }

    @Override // callback.ItemList.Filter
    public boolean accept(AppCache.AppItem appItem) {
        return true;
    }
}
