/*
 * Orders music files by artist using NamedComparator's rules, and groups them with a
 * SubtitleGrouper that uses the same direction.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.SubtitleGrouper;
import app.item.MusicFile;

public class AltNameComparator extends NamedComparator {
    public AltNameComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new SubtitleGrouper(isAscending());
    }

    @Override
    protected String getSortName(MusicFile musicFile) {
        // A null file gives an empty name; an empty or null artist sorts after named ones when
        // ascending.
        return musicFile != null ? musicFile.artist : "";
    }
}
