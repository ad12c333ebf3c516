/*
 * Orders music files by album name through NamedComparator and groups them with a TitleGrouper.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.TitleGrouper;
import app.item.MusicFile;

public class NameComparator extends NamedComparator {
    public NameComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new TitleGrouper(isAscending());
    }

    @Override
    protected String getSortName(MusicFile musicFile) {
        String album = musicFile.album;
        // A null album becomes empty, so it sorts after named albums when ascending.
        return album != null ? album : "";
    }
}
