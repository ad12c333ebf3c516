package app.search2;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.item.PictureFile;
import app.media.MediaStoreFile;

/**
 * Picture category. The provider is built once on first use and kept in cachedList.
 */
public abstract class PictureSearchPlugin extends ListSearchPlugin {
    MediaStoreFile cachedList;

    public PictureSearchPlugin(int id) {
        super(id);
    }

    @Override
    public String getKey() {
        return "picture";
    }

    @Override
    int getTitleResId() {
        return R.string.picture_plugin_name;
    }

    @Override
    MediaStoreFile getListProvider() {
        if (cachedList == null) {
            cachedList = PictureFile.fromPathIfValid("pic://").setSortOrder("date_modified DESC");
        }
        return cachedList;
    }
}
