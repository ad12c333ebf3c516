/*
 * Menu entry created inside an UnarchiveMenu, shown only for a non-null, non-empty list.
 */
package app.archive;

import android.view.View;

import java.util.List;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

class UnarchiveButton extends  AbsMultiMenuWidget.MenuItem2{
    UnarchiveButton(UnarchiveMenu unarchiveMenu, int drawableRes, String s, View.OnClickListener onClickListener){
        // Qualified super call ties this inner-class item to the given menu instance.
        unarchiveMenu.super(drawableRes, s, onClickListener);
    }

    @Override
    public boolean isAvailable(List list) {
        return list != null && list.size() > 0;
    }

}
