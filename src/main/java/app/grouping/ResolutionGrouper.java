/*
 * Groups pictures and local album files by their width-by-height text, and puts anything without a
 * two-element dimension array under the unknown label. The pixel count of the first item seen for
 * each label is recorded beside the group. Groups are then ordered by that count, ascending or
 * descending, and unknown items keep a count of 0.
 */
package app.grouping;

import app.album.LocalAlbumFile;
import app.item.FileItem2;
import app.item.PictureFile;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResolutionGrouper implements Grouper {
    final String unknownLabel = ResourceUtil.getString(StringResources.unknown);
    boolean ascending;

    public ResolutionGrouper(boolean asc) {
        ascending = asc;
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public List<Group> group(List<?> list) {
        List<Group> groups = new ArrayList<>();
        Map<String, Group> groupHash = new HashMap<>();
        Map<String, Long> labelToPixels = new HashMap<>();

        for (FileItem2 f : (List<FileItem2>) list) {
            int[] wh = null;
            long pixels = 0;
            if (f instanceof PictureFile) {
                PictureFile pf = (PictureFile) f;
                wh = pf.getDimensions();
                if (wh != null && wh.length == 2) {
                    pixels = pf.getPixelCount();
                }
            } else if (f instanceof LocalAlbumFile) {
                LocalAlbumFile af = (LocalAlbumFile) f;
                wh = af.getDimensions();
                if (wh != null && wh.length == 2) {
                    pixels = af.getPixelCount();
                }
            }
            // Example: dimensions {1920, 1080} give the key 1920x1080; a null or wrongly sized
            // array gives the unknown label.
            String key = (wh != null && wh.length == 2) ? (wh[0] + "x" + wh[1]) : unknownLabel;
            Group tlg = groupHash.get(key);
            if (tlg == null) {
                tlg = new Group();
                // Only the first item's pixel count is stored, and that single value ranks the
                // whole group.
                labelToPixels.put(key, pixels);
                groupHash.put(key, tlg);
                tlg.label = key;
            }
            tlg.items.add(f);
        }

        List<Map.Entry<String, Group>> entries = new ArrayList<>(groupHash.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Group>>() {
            @Override
            public int compare(Map.Entry<String, Group> o1, Map.Entry<String, Group> o2) {
                long p1 = labelToPixels.get(o1.getKey());
                long p2 = labelToPixels.get(o2.getKey());
                // Equal counts compare as 0, so same-area groups such as 1080x1920 and 1920x1080
                // keep their HashMap iteration order relative to each other.
                if (p1 == p2) {
                    return 0;
                }
                // Example: when descending, 2 000 000 pixels against 500 000 gives -1, so the
                // larger resolution comes first and unknown, at 0, sorts toward the end.
                return (p1 > p2 ? 1 : -1) * (ascending ? 1 : -1);
            }
        });

        for (Map.Entry<String, Group> entry : entries) {
            groups.add(entry.getValue());
        }
        return groups;
    }
}
