/*
 * Forwards a long press on a tile to showItemMenu with the binder's app-mode flag, the bound item
 * and its slot index; the menu's result marks the press as consumed.
 */
package app.talretro;

import android.view.View;

import app.item.FileItem2;

class ItemLongClickListener implements View.OnLongClickListener {
    final ListBinder binder;
    final FileItem2 item;
    final int position;

    ItemLongClickListener(ListBinder listBinder, FileItem2 fileItem, int i) {
        this.binder = listBinder;
        this.item = fileItem;
        this.position = i;

    }

    @Override
    public boolean onLongClick(View view) {
        return binder.loader.homeView.showItemMenu(view, binder.appMode, item, position);
    }
}
