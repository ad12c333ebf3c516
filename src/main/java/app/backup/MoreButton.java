/*
 * Overflow entry that opens the extra actions popup. It is available for any non-empty selection
 * and reports itself as the more button through isMoreButton.
 */
package app.backup;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2;

import java.util.List;

class MoreButton extends MenuItem2 {
    MoreButton(FileSelectionPlugin fileSelectionPlugin, int iconRes, String title, View.OnClickListener listener) {
        fileSelectionPlugin.super(iconRes, title, listener);
    }

    @Override
    public boolean isAvailable(List selectList) {
        return selectList != null && selectList.size() > 0;
    }

    @Override
    public boolean isMoreButton() {
        return true;
    }
}
