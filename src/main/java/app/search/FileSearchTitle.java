/*
 * Title bar for the search page; titles are shown as the action bar's center text.
 */
package app.search;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.ArrayList;
import java.util.List;

import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.util2.ResourceUtil;

public class FileSearchTitle extends FileToolbarWidget {
    public FileSearchTitle(FVActionBarWidget fVActionBarWidget, MultiTitleLayout multiTitleLayout) {
        super(fVActionBarWidget, multiTitleLayout);
        
    }

    @Override
    public void setTitle(String title) {
        actionBar.setCenterText(title);
    }

    @Override
    protected List createExtraMenuItems() {
        List items = new ArrayList<>();
        // Adds only the view-style item, keyed VIEW_VIEW_FILE, to the base menu.
        items.add(createViewStyleItem("VIEW_VIEW_FILE"));
        return items;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        // Sets a default file title after the base setup; FileSearchPage later replaces it with
        // the search title.
        actionBar.setCenterText(ResourceUtil.getString(StringIds.file));
    }

    @Override
    protected void onTitleBarToggle(boolean visible) {
        // The visible flag is ignored; each toggle re-registers the window that holds this action
        // bar.
        FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(actionBar));
    }
}
