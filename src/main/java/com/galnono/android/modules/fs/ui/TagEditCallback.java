/*
 * Handles a saved tag edit by dropping the item's "tags_info" extra, reloading the owner view's
 * tags, then notifying the owner's callback if one is set.
 */
package com.galnono.android.modules.fs.ui;

import com.galnono.android.widget.WebTagCreateDialog;

class TagEditCallback implements WebTagCreateDialog.OnTagsChangedListener {
    final TagEditClickListener clickListener;

    TagEditCallback(TagEditClickListener outer) {
        this.clickListener = outer;
    }

    @Override
    public void onTagsChanged() {
        clickListener.item.removeExtra("tags_info");
        clickListener.owner.loadTags(clickListener.item);
        if (clickListener.owner.callback != null)
            clickListener.owner.callback.onTagsChanged(clickListener.item);
    }
}
