/*
 * Edits one named shortcut group from ShortcutGroupCache by reusing the list editor in its
 * non-fixed mode with no item limit. The super constructor runs loadItems while cacheKey is still
 * null, so that first load does nothing; the refresh() after the key is assigned loads the group.
 * On save, the working list becomes the group's items if the group still exists, and
 * drag-to-delete is always on.
 */
package app.netdisk.dialog;

import android.content.Context;

import callback.DataCallback;

import app.picker.ActionPicker;

import app.config.ShortcutGroupCache;

import app.model.TaskContext;

public class NamedEditDialog extends EditListDialog {

    String cacheKey;

    public NamedEditDialog(Context context, String cacheKey, TaskContext flags) {
        super(context, false, flags);
        this.cacheKey = cacheKey;
        // Integer.MAX_VALUE means addItem's limit check never refuses an item.
        maxCount = Integer.MAX_VALUE;

        refresh();
    }

    /**
     * If the group can no longer be found, nothing is saved; otherwise the group is marked changed
     * and takes the working list object itself.
     */
    @Override
    protected void saveChanges() {
        if (changed || edited) {
            ShortcutGroupCache.Group group = ShortcutGroupCache.findGroup(cacheKey);
            if (group != null) {
                group.changed = true;
                group.items = selectedItems;
                ShortcutGroupCache.saveGroups(cacheKey);
            }
        }
    }

    @Override
    protected boolean isSpecialMode() {
        // Always true, which turns on the delete area for drags.
        return true;
    }

    @Override
    protected void loadItems() {
        // Skips the call made during super construction, before cacheKey is set.
        if (cacheKey != null) {
            selectedItems.clear();
            ShortcutGroupCache.Group group = ShortcutGroupCache.findGroup(cacheKey);
            if (group != null && group.items != null) {
                selectedItems.addAll(group.items);
            }
        }
    }

    @Override
    protected void addFromSource() {
        // Every addition goes through the general action picker; exceptions while adding are
        // printed rather than discarded.
        ActionPicker.showActionPickerWithFlags(uiCreator, new DataCallback() {
            @Override
            public void onData(Object catgoty, Object action) {
                if (action == null) {
                    return;
                }

                try {
                    addItem(action);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, false, false, false, null, null, null, null, null, false, false);
    }
}
