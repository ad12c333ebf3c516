/*
 * Gives lazily created, cached views of a directory record's index root and size attribute, and
 * iterates the record's index entries.
 */
package fs.ntfs;

import ntfscore.NtfsVolume;
import ntfsfile.NtfsRecord;

import java.util.Iterator;

public final class NtfsDirectory extends NtfsRecord {
    private FileSizeAttribute fileSize;
    private IndexHeader indexRoot;

    public NtfsDirectory(NtfsVolume volume, int index) {
        super(volume, index);
    }

    public IndexHeader getIndexRoot() {
        if(this.indexRoot == null) {
            this.indexRoot = new IndexHeader(this);
        }

        return this.indexRoot;
    }

    public FileSizeAttribute getFileSizeAttribute() {
        if(this.fileSize == null) {
            this.fileSize = new FileSizeAttribute(this);
        }

        return this.fileSize;
    }

    public Iterator entries() {
        // Entries start 16 bytes past the record size, where the index root header is read, plus
        // that header's entries offset.
        int offset = 16 + this.getRecordSize() + this.getIndexRoot().getEntriesOffset();
        return new IndexEntryIterator(this.getVolume(), this, offset);
    }
}
