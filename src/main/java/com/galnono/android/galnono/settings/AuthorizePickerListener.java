/*
 * Each time the picker reports entries for a folder, multi-select is switched on only if that
 * folder is a local scoped root, and off for any other folder, including null. The deleted-entry
 * and action callbacks are left empty.
 */
package com.galnono.android.galnono.settings;

import java.util.List;

import app.browser.PathActionListener;
import app.dialogs.FileSelectToolbarView;
import app.item.ExtraItem;
import app.source.LocalFile;

class AuthorizePickerListener implements PathActionListener {
    final FooSettingAuthorizedList settings;
    final FileSelectToolbarView picker;

    AuthorizePickerListener(FooSettingAuthorizedList s, FileSelectToolbarView p) {
        settings = s;
        picker = p;
    }

    @Override
    public void onEntriesSelected(String act, ExtraItem folder, List selectedEntries) {
        if (folder instanceof LocalFile && ((LocalFile) folder).isScopedRoot()) {
            picker.setMultiSelect(true);
        } else {
            picker.setMultiSelect(false);
        }
    }

    @Override
    public void onEntryDeleted(String file) {

    }

    @Override
    public void onEntryAction(String act, int id) {

    }
}
