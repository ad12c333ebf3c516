package app.search2;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.item.VideoItem;
import app.media.MediaStoreFile;

/**
 * Video category. The provider is built once on first use and kept in cachedList.
 */
public abstract class VideoSearchPlugin extends ListSearchPlugin {
    MediaStoreFile cachedList;

    public VideoSearchPlugin(int id) {
        super(id);
    }

    @Override
    public String getKey() {
        return "video";
    }

    @Override
    int getTitleResId() {
        return R.string.video_plugin_name;
    }

    @Override
    MediaStoreFile getListProvider() {
        if (cachedList == null) {
            cachedList = VideoItem.create3("video://").setSortOrder("date_modified DESC");
        }
        return cachedList;
    }
}
