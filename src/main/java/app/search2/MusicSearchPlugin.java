package app.search2;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.item.MusicFile;
import app.media.MediaStoreFile;

/**
 * Music category. The provider is built once on first use and kept in cachedList.
 */
public abstract class MusicSearchPlugin extends ListSearchPlugin {
    MediaStoreFile cachedList;
    public MusicSearchPlugin(int id) {
        super(id);
    }

    @Override
    public String getKey() {
        return "music";
    }

    @Override
    int getTitleResId() {
        return R.string.music_plugin_name;
    }

    @Override
    MediaStoreFile getListProvider() {
        if (cachedList == null) {
            cachedList = MusicFile.fromPath("music://").setSortOrder("date_modified DESC");
        }
        return cachedList;
    }
}
