/*
 * A toolbar item that runs the given click listener. It reports itself available only when the
 * selection list is non-null and non-empty.
 */
package diskusage;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class FavoriteButton extends AbsMultiMenuWidget.MenuItem2 {
    final ActionToolbar toolbar;

    FavoriteButton(final ActionToolbar toolbar, int iconRes, String title, View.OnClickListener clickListener) {
        // The qualified super call binds the inner menu-item class to this toolbar instance.
        toolbar.super(iconRes, title, clickListener);
        this.toolbar = toolbar;
    }

    @Override
    public boolean isAvailable(List list) {
        return list != null && list.size() > 0;
    }
}
