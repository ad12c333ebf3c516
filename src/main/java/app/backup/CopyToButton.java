/*
 * Toolbar entry for copying the selection elsewhere, offered whenever the selection list is
 * non-null and non-empty. The plugin is bound as the enclosing instance of the inner MenuItem2.
 */
package app.backup;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2;

import java.util.List;

class CopyToButton extends MenuItem2 {
    CopyToButton(FileSelectionPlugin fileSelectionPlugin, int iconRes, String title, View.OnClickListener listener) {
        fileSelectionPlugin.super(iconRes, title, listener);
    }

    @Override
    public boolean isAvailable(List selectList) {
        return selectList != null && selectList.size() > 0;
    }
}
