/*
 * Opens the tag editor dialog for an item from the property view's tag row; the dialog reports
 * saved changes to a TagEditCallback, which reads this listener's item and owner fields.
 */
package com.galnono.android.modules.fs.ui;

import android.view.View;

import com.galnono.android.widget.WebTagCreateDialog;

import app.item.FileItem2;

import app.model.FloatWindowManager;

class TagEditClickListener implements android.view.View.OnClickListener {
    final FileItem2 item;
    final FilePropertyView owner;

    TagEditClickListener(FilePropertyView outer, FileItem2 item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        WebTagCreateDialog dlg = new WebTagCreateDialog(owner.getContext(), item, FloatWindowManager.getUICreatorOf(owner));
        dlg.setListener(new TagEditCallback(this));
        dlg.show();
    }
}
