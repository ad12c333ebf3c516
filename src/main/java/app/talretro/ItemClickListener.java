/*
 * Forwards a click on a tile, through the binder's loader, to its HomeExpandView, opening the
 * bound item in the current window rather than a new one.
 */
package app.talretro;

import android.view.View;

import app.item.FileItem2;

class ItemClickListener implements View.OnClickListener {
    final ListBinder binder;
    final FileItem2 item;

    ItemClickListener(ListBinder listBinder, FileItem2 fileItem) {
        this.binder = listBinder;
        this.item = fileItem;
    }

    @Override
    public void onClick(View view) {
        binder.loader.homeView.showFloat(item, false);
    }
}
