/*
 * Groups playlist entries by playlist id for a grouped list view. Every stored playlist of the
 * configured type is added as a group first, so empty playlists still appear; entries whose id has
 * no stored playlist get a group of their own, labelled with the entry's playListName. The groups
 * are returned sorted by ascending playlist id, and the ascending setting is fixed to false and
 * cannot be changed. Example: playlists 3 and 5 with entries of ids 5, 5 and -2 give groups -2, 3
 * (empty) and 5 (two entries).
 */
package app.playlist.ui;

import com.galnono.android.file.fv.playlist.Playlist;
import com.galnono.android.file.fv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.grouping.Grouper;

public abstract class PlaylistGrouper implements Grouper {
    class GroupItem extends Group {
        long playlistId;
        List items4 = new ArrayList();
        @Override
        public long hashKey() {
            return playlistId;
        }
    }

    int playlistType;

    public PlaylistGrouper(int type) {
        playlistType = type;
    }

    private GroupItem groupFor(HashMap<Long, GroupItem> map, PlaylistItem item) {
        GroupItem g = null;
        // Reuses the group seeded from the stored playlists when one exists; otherwise creates a
        // group labelled from the entry and registers it for the next entries with that id.
        if (map.containsKey(item.playListId)) {
            g = map.get(item.playListId);
            return g;
        } else {
            g = new GroupItem();
            g.playlistId = item.playListId;
            g.label = item.playListName;
            map.put(g.playlistId, g);
        }
        return g;
    }

    @Override
    public boolean isAscending() {
        return false;
    }

    @Override
    public void setAscending(boolean ascending) {
    }

    @Override
    public List group(List files) {
        List<Playlist> playlistList = Playlist.queryByType(playlistType);
        HashMap<Long, GroupItem> map = new HashMap<>();
        if (playlistList != null && playlistList.size() > 0) {
            for (Playlist playlist : playlistList) {
                GroupItem g = new GroupItem();
                g.playlistId = playlist.getId();
                g.label = playlist.name;
                map.put(g.playlistId, g);
            }
        }

        // Each entry joins exactly one group, in the order the entries arrive.
        for (PlaylistItem item : (List<PlaylistItem>) files) {
            GroupItem groupItem = groupFor(map, item);
            groupItem.items.add(item);
            // Entries of stored playlists take the playlist's current name as their playListName;
            // non-positive ids keep their own name.
            if (item.playListId > 0) {
                item.playListName = groupItem.label;
            }
        }

        List<GroupItem> result = new ArrayList<>(map.values());
        // Sorts by ascending id, so groups with negative ids come before stored playlists.
        Collections.sort(result, new Comparator<GroupItem>() {
            @Override
            public int compare(GroupItem o, GroupItem o2) {
                return (int)(o.playlistId - o2.playlistId);
            }
        });

        return result;
    }
}
