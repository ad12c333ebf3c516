/*
 * Represents one playable entry, either a stored playlist row or an entry built in memory, and
 * builds the full pick list a player shows for music or video. A caller sets the item's type,
 * stores context with putExtra under the keys that list reads, then calls list. The result holds
 * stored rows first, then siblings of the playing file's folder, then the caller's current-queue
 * paths, then the whole music or video library. Generated entries carry flagged ids and the
 * constant list ids so they can be told apart from stored rows.
 */
package com.galnono.android.file.fv.playlist;

import android.text.TextUtils;

import com.galnono.android.AppSettings2;
import com.galnono.android.simpleorm.IgnoreMarker;
import com.galnono.android.simpleorm.OrmEntity;

import file.filter.FileFilter;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MusicFile;
import app.item.RemoteException2;
import app.item.VideoItem;
import app.media.MediaStoreFile;
import app.sort.ChildItem;
import app.sort.ViewSortUtil;
import app.source.LocalFile;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistItem extends OrmEntity implements ExtraItem, ChildItem, ExtraItem.LinkChecker {

    /**
     * Marker list ids for generated entries: the whole library and the temporary current queue;
     * neither is the id of a stored playlist.
     */
    public static final long LIST_ID_ALL = -2;
    public static final long LIST_ID_TMP_CURRENT = -3;

    public String title;
    public String album;
    public String artist;
    public String data;
    public long playListId;
    @IgnoreMarker
    public String playListName;
    public long orderValue;
    public long lastPlayTime = 0;
    public long createTime;

    public int type;

    /**
     * Per-instance context read by list; putExtra creates it on first use, and it is never
     * persisted.
     */
    @IgnoreMarker
    protected TypedMap mExtras = null;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof PlaylistItem)) {
            return false;
        }
        PlaylistItem other = (PlaylistItem) obj;

        // Equality needs both the same id and the same path; data.equals is called on this item's
        // path, so it must be set before comparing.
        return other.id == id && data.equals(other.data);

    }


    @Override
    public long getChildId() {
        return id;
    }

    @Override
    public Object getExtra(String key) {
        if (mExtras != null)
            return mExtras.get(key);
        return null;
    }

    public long getLastPlayTime() {
        return lastPlayTime;
    }

    /**
     * Playlist entries carry no modification time, so a sort by date treats them all as equal.
     */
    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getText() {
        // Display text is the file name taken from the path, while filtering and ordering use the
        // title, which media metadata may have replaced.
        return PathUtils2.getName(data);
    }

    @Override
    public String getTextForFilter() {
        return getTitle();
    }

    @Override
    public String getTextForOrder() {
        return getTitle();
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * LocalFile for the path, built on the first existence check and reused on later calls.
     */
    @IgnoreMarker
    LocalFile linkedFvFile;

    @Override
    public boolean isLinkedFileExists() {
        // Only local paths are checked; any other path is reported as existing, and an exception
        // while loading the cached file counts as missing.
        if (PathUtils2.isLocalPath(data)) {
            if (linkedFvFile == null) {
                linkedFvFile = LocalFile.fromPath(data);
            }

            try {
                return linkedFvFile.loadFromCache();
            } catch (Exception ignored) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<PlaylistItem> list(FileFilter filter, TypedMap extras) throws RemoteException2 {
        // Hidden files are included in the folder and library sections only when the user setting
        // allows it.
        boolean showHidden = AppSettings2.getInstance().isShowHiddenFile();
        final String where = type == Playlist.TYPE_MUSIC ? "type = ? or type is null" : "type = ?";
        final String[] whereArgs = new String[]{"" + type};
        // Stored rows of the same type, ordered by creation time; music also takes rows whose type
        // is null, and a null result becomes an empty list so later sections can append.
        List<PlaylistItem> list = query(PlaylistItem.class, false, where, whereArgs, null, null, "createTime", null, null);
        if (list == null)
            list = new ArrayList<>();
        // Context supplied through putExtra; any of these may be absent, which skips the section
        // that needs it.
        final String playingPath = (String) getExtra("playing_path");
        final String parentPath = (String) getExtra("parent_path");
        List<String> currentListPaths = (List<String>) getExtra("current_list_paths");

        // The folder section runs only when both a parent folder and a playing file are given; the
        // playing file stays listed even when hidden.
        if (!TextUtils.isEmpty(parentPath) && !TextUtils.isEmpty(playingPath)) {
            FileFilter filterPlay = new FileFilter() {
                @Override
                public boolean accept(ExtraItem f) {
                    return matches((FileItem2) f);
                }

                public boolean matches(FileItem2 f) {
                    return FileTypes.isAudioOrVideoFile(f.getIdentifier()) && (showHidden || FileFilter.VISIBLE_ONLY.accept(f) || f.getIdentifier().equals(playingPath));
                }
            };

            // Library roots are skipped here because the library section below lists them; an
            // unresolvable parent makes the whole call return null rather than the partial list.
            if (!"music://".equals(parentPath) && !"video://".equals(parentPath)) {
                if (FileItem2.create(parentPath) == null)
                    return null;
                List<FileItem2> childList = FileItem2.create(parentPath).listFiltered(filterPlay);
                if (childList != null) {
                    Collections.sort(childList, ViewSortUtil.createSortByKey("VIEW_SORT_FILE"));

                    // Files already in the caller's queue are skipped because the queue section
                    // adds them after this loop, which avoids duplicates.
                    for (FileItem2 item : childList) {
                        if (currentListPaths != null && currentListPaths.contains(item.getIdentifier())) {
                            continue;
                        }
                        PlaylistItem playlistItem = new PlaylistItem();
                        // flag bit marks ids of items that are not stored in the database
                        playlistItem.id = -item.getIdentifier().hashCode() | 0x02000000;
                        // The title starts as the file name without extension and is replaced by
                        // the media title when metadata has one; album and artist come only from
                        // metadata, and a read failure keeps the file-name title.
                        playlistItem.title = PathUtils2.getNameWithoutExt(item.getTitle2());

                        try {
                            MediaStoreFile.MediaMetadata2 meta = MediaStoreFile.readMetadata(item.getIdentifier());
                            if (meta != null) {
                                if (!TextUtils.isEmpty(meta.title)) {
                                    playlistItem.title = meta.title;
                                }
                                playlistItem.album = meta.album;
                                playlistItem.artist = meta.artist;
                            }
                        } catch (Exception ignored) {
                        }
                        playlistItem.data = item.getIdentifier();
                        playlistItem.playListName = ResourceUtil.getString(StringResources.current);
                        playlistItem.playListId = LIST_ID_TMP_CURRENT;
                        playlistItem.type = type;
                        list.add(playlistItem);
                    }
                }
            }
        }


        if (currentListPaths != null && !currentListPaths.isEmpty()) {
            // Extension stripping is decided once from the first path, so a mixed queue is titled
            // by that entry's kind; e.g. a first .mp3 path makes clip.mp4 show as clip.
            boolean isAudioFile = FileTypes.isAudioFile(currentListPaths.get(0));
            for (String path : currentListPaths) {
                PlaylistItem playlistItem = new PlaylistItem();
                playlistItem.id = -path.hashCode() | 0x02000000;
                String title = PathUtils2.getName(path);
                if (isAudioFile)
                    title = PathUtils2.getNameWithoutExt(title);
                playlistItem.title = title;

                try {
                    MediaStoreFile.MediaMetadata2 meta = MediaStoreFile.readMetadata(path);
                    if (meta != null) {
                        if (!TextUtils.isEmpty(meta.title)) {
                            playlistItem.title = meta.title;
                        }
                        playlistItem.album = meta.album;
                        playlistItem.artist = meta.artist;
                    }
                } catch (Exception ignored) {
                }
                playlistItem.data = path;
                playlistItem.playListName = ResourceUtil.getString(StringResources.current);
                playlistItem.playListId = LIST_ID_TMP_CURRENT;
                playlistItem.type = type;
                list.add(playlistItem);
            }
        }

        if (type == Playlist.TYPE_MUSIC) {
            // Short tracks are dropped through the long-media filter only when the
            // hide-short-music setting is on.
            boolean showShortMusic = !AppSettings2.getInstance().getBoolean("hide_short_music", false);
            FileFilter filterFav = new FileFilter() {
                @Override
                public boolean accept(ExtraItem f) {
                    return matches((FileItem2) f);
                }

                public boolean matches(FileItem2 f) {
                    return (showHidden || FileFilter.VISIBLE_ONLY.accept(f)) && (showShortMusic || FileFilter.LONG_MEDIA.accept(f));
                }
            };
            List<FileItem2> fileItem2s = MusicFile.fromPath("music://").listFiltered(filterFav);
            if (fileItem2s != null && fileItem2s.size() > 0) {
                Collections.sort(fileItem2s, ViewSortUtil.createSortByKey("VIEW_SORT_MUSIC"));
                for (FileItem2 item : fileItem2s) {
                    MusicFile musicFile = (MusicFile) item;
                    PlaylistItem playlistItem = new PlaylistItem();
                    // Library entries use a different flag bit from the folder and queue entries,
                    // and start from the library child id instead of a path hash.
                    playlistItem.id = -musicFile.getChildId() | 0x04000000;
                    playlistItem.album = musicFile.album;
                    playlistItem.artist = musicFile.artist;
                    playlistItem.title = musicFile.songTitle;
                    playlistItem.data = musicFile.getIdentifier();
                    playlistItem.playListName = ResourceUtil.getString(StringResources.all_songs);
                    playlistItem.playListId = LIST_ID_ALL;
                    playlistItem.type = type;
                    list.add(playlistItem);
                }
            }
        } else {
            FileFilter filterFav = new FileFilter() {
                @Override
                public boolean accept(ExtraItem f) {
                    return matches((FileItem2) f);
                }

                public boolean matches(FileItem2 f) {
                    return showHidden || FileFilter.VISIBLE_ONLY.accept(f);
                }
            };
            // Video library entries get no album or artist, and only VideoItem results get a
            // generated id; any other item keeps the id the new entry starts with.
            List<FileItem2> fileItem2s = VideoItem.create3("video://").listFiltered(filterFav);
            if (fileItem2s != null && fileItem2s.size() > 0) {
                Collections.sort(fileItem2s, ViewSortUtil.createSortByKey("VIEW_SORT_VIDEO"));
                for (FileItem2 item : fileItem2s) {
                    PlaylistItem playlistItem = new PlaylistItem();
                    playlistItem.title = item.getTitle2();
                    playlistItem.data = item.getIdentifier();
                    if (item instanceof VideoItem)
                        playlistItem.id = -((VideoItem) item).getChildId() | 0x04000000;
                    playlistItem.playListName = ResourceUtil.getString(StringResources.all_videos);
                    playlistItem.playListId = LIST_ID_ALL;
                    playlistItem.type = type;
                    list.add(playlistItem);
                }
            }
        }
        // Returned order: stored rows, folder siblings, queue paths, then the library.
        return list;
    }

    @Override
    public Object putExtra(String key, Object value) {
        // The map is created on first use; the return value is whatever TypedMap.putValue gives
        // for the key.
        if (mExtras == null)
            mExtras = new TypedMap();
        return mExtras.putValue(key, value);
    }

    public void removeExtra(String key) {
        if (mExtras != null)
            mExtras.remove(key);
    }
}
