package sort;

import app.album.LocalAlbumFile;
import app.grouping.Grouper;
import app.grouping.ResolutionGrouper;
import app.item.FileItem2;
import app.item.PictureFile;

/**
 * Orders pictures and album files by pixel count, then by last-modified time.
 */
public class SizeComparator extends BaseComparator {
    public SizeComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        return new ResolutionGrouper(isAscending());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareBySize((FileItem2) obj, (FileItem2) obj2);
    }

    public int compareBySize(FileItem2 fileItem2, FileItem2 fileItem22) {
        long j;
        long j2 = 0;
        // Only the first item's type is checked, and the second is cast to the same type. Other
        // types get 0 for both, so the date decides.
        if (fileItem2 instanceof PictureFile) {
            long pixelCount = ((PictureFile) fileItem2).getPixelCount();
            j2 = ((PictureFile) fileItem22).getPixelCount();
            j = pixelCount;
        } else if (fileItem2 instanceof LocalAlbumFile) {
            long pixelCount2 = ((LocalAlbumFile) fileItem2).getPixelCount();
            j2 = ((LocalAlbumFile) fileItem22).getPixelCount();
            j = pixelCount2;
        } else {
            j = 0;
        }
        // Equal dates give 0.
        if (j == j2) {
            long lastModified = fileItem2.getLastModified();
            long lastModified2 = fileItem22.getLastModified();
            int i = this.direction;
            if (lastModified == lastModified2) {
                return 0;
            }
            if (lastModified > lastModified2) {
                return i;
            }
            return i * -1;
        }
        int i2 = this.direction;
        if (j > j2) {
            return i2;
        }
        return i2 * -1;
    }
}
