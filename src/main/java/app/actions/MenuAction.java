/*
 * Overflow entry whose listener, supplied by AppToolbar, opens showMenu. It is available for any
 * non-empty selection, and isMoreButton returns true to mark it as the more button to the base
 * widget.
 */
package app.actions;

import android.view.View;

import java.util.List;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

class MenuAction extends AbsMultiMenuWidget.MenuItem2 {

    final AppToolbar toolbar;

    MenuAction(AppToolbar toolbar, int iconRes, String textString, View.OnClickListener clickListener) {
        toolbar.super(iconRes, textString, clickListener);
        this.toolbar = toolbar;
    }

    @Override
    public boolean isAvailable(List items) {
        return items != null && items.size() > 0;
    }

    @Override
    public boolean isMoreButton() {
        return true;
    }
}
