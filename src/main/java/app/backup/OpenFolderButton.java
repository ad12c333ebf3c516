/*
 * Toolbar entry for opening the selected item's folder. It is available whenever the selection is
 * non-null and non-empty, and the plugin is bound as enclosing instance of the inner MenuItem2.
 */
package app.backup;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2;

import java.util.List;

class OpenFolderButton extends MenuItem2 {
    OpenFolderButton(FileSelectionPlugin fileSelectionPlugin, int iconRes, String title, View.OnClickListener listener) {
        fileSelectionPlugin.super(iconRes, title, listener);
    }

    @Override
    public boolean isAvailable(List selectList) {
        return selectList != null && selectList.size() > 0;
    }
}
