/*
 * Searches media files by keyword for the file result category. It uses a MediaFileSource created
 * on first use with setShowAllTypes(false). search packs a 100-result limit, the keywords and the
 * optional cancel checker into a TypedMap and lists from that provider. Results can be selected
 * and filtered, and the file action menu is built once and reused.
 */
package app.search2;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

import app.backup.FileActionMenu;
import app.item.RemoteException2;
import app.source.MediaFileSource;
import app.media.MediaStoreFile;
import app.util2.TypedMap;
import app.task.CancelChecker;

public abstract class FileSearchPlugin extends ListSearchPlugin {
    MediaFileSource cachedSearch;

    public FileSearchPlugin(int id) {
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
    public String getKey() {
        return "file_search";
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public List search(String key, CancelChecker canceled) {
        TypedMap config2 = new TypedMap();
        config2.putValue("limit", 100);
        config2.putValue("keywords", key);
        // The cancel entry is added only when a checker was given.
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


    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    int getTitleResId() {
        return R.string.file_plugin_name;
    }

    @Override
    MediaStoreFile getListProvider() {
        // Created once per plugin and reused by later searches. Only the show-all-types flag is
        // set here.
        if (cachedSearch == null) {
            (cachedSearch = new MediaFileSource()).setShowAllTypes(false);
        }
        return cachedSearch;
    }
}
