/*
 * Orders pictures and album files by pixel count, scaled by direction, and falls back to
 * last-modified time when counts are equal. It pairs with a ResolutionGrouper.
 */
package sort;

import app.album.LocalAlbumFile;
import app.grouping.Grouper;
import app.grouping.ResolutionGrouper;
import app.item.FileItem2;
import app.item.PictureFile;

public class SizeComparator extends BaseComparator {
    public SizeComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new ResolutionGrouper(isAscending());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareBySize((FileItem2) first, (FileItem2) second);
    }

    public int compareBySize(FileItem2 first, FileItem2 second) {
        long firstSize;
        long secondSize = 0;
        // The type of first decides how second is read, so second must be the same kind when first
        // is a PictureFile or a LocalAlbumFile.
        if (first instanceof PictureFile) {
            firstSize = ((PictureFile) first).getPixelCount();
            secondSize = ((PictureFile) second).getPixelCount();
        } else if (first instanceof LocalAlbumFile) {
            firstSize = ((LocalAlbumFile) first).getPixelCount();
            secondSize = ((LocalAlbumFile) second).getPixelCount();
        } else {
            // For other item types both sizes stay at 0, so they are ordered by modified time
            // alone.
            firstSize = 0;
        }
        // Equal dates give 0.
        if (firstSize == secondSize) {
            long firstModified = first.getLastModified();
            long secondModified = second.getLastModified();
            if (firstModified == secondModified) {
                return 0;
            }
            // Modified times 2000 against 1000 return direction, so the newer item sorts after
            // when ascending.
            if (firstModified > secondModified) {
                return this.direction;
            }
            return this.direction * -1;
        }
        if (firstSize > secondSize) {
            return this.direction;
        }
        return this.direction * -1;
    }
}
