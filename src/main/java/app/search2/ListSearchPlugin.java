/*
 * Base for result categories that list media through a MediaStoreFile provider. search packs a
 * 100-item limit, the keywords and an optional cancel checker into a TypedMap and calls the
 * provider's list. Any exception becomes null. Subclasses supply the provider and the title
 * resource for the label, and all share a file action menu built on first use.
 */
package app.search2;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

import app.backup.FileActionMenu;
import app.item.RemoteException2;
import app.media.MediaStoreFile;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.task.CancelChecker;

public abstract class ListSearchPlugin extends BaseCategory {


    public ListSearchPlugin(int id) {
        super(id);
    }

    @Override
    public AbsMultiMenuWidget getMenu() {
        if (menu != null) {
            return menu;
        }
        menu = new FileActionMenu(FooApp.context);
        return menu;
    }


    @Override
    public String getLabel(int count) {
        return ResourceUtil.getString(getTitleResId()) + " (" + formatCount(count) + ")";
    }

    @Override
    public List search(String key, CancelChecker canceled) {
        TypedMap config2 = new TypedMap();
        config2.putValue("limit", 100);
        config2.putValue("keywords", key);
        // The cancel entry is added only when a checker exists, so otherwise the map has no such
        // key at all.
        if (canceled != null) {
            config2.putValue("cancelListCb", canceled);
        }
        try {
            return getListProvider().list(null, config2);
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    abstract MediaStoreFile getListProvider();

    abstract int getTitleResId();

}
