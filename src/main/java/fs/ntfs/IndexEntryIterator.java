/*
 * Walks index entries laid out back to back in a parent record, starting at a given offset. The
 * next entry is always read ahead, so hasNext only has to inspect it.
 */
package fs.ntfs;

import ntfscore.IndexRecord;
import ntfscore.NtfsVolume;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexEntryIterator implements Iterator {
    private IndexEntry current;
    private int offset;
    private final NtfsVolume volume;
    private final IndexRecord parent;

    public IndexEntryIterator(NtfsVolume volume, IndexRecord parent, int offset) {
        this.offset = offset;
        this.volume = volume;
        this.parent = parent;
        this.advance();
    }

    /**
     * Reads the entry at offset. An entry that has a subnode but is not the last entry, or one
     * that runs past the buffer, ends iteration by leaving current null.
     */
    private void advance() {
        this.current = new IndexEntry(this.volume, this.parent, this.offset);

        try {
            if(this.current.hasSubnode() && !this.current.isLastEntry()) {
                this.current = null;
                return;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            this.current = null;
        }

    }

    @Override
    public IndexEntry next() {
        IndexEntry result = this.current;
        if(result == null) {
            throw new NoSuchElementException();
        } else {
            // A size of zero or less would leave the offset unchanged and repeat this entry
            // forever, so it is reported as corruption.
            int entrySize = result.getEntrySize();
            if (entrySize <= 0) {
                String message = String.format("Index entry size is 0, filesystem is corrupt.  Parent directory: \'%s\', reference number \'%d\'", new Object[]{this.current.getFileRecord().getFileName(), Long.valueOf(this.current.getFileRecord().getReferenceNumber())});
                throw new IllegalStateException(message);
            } else {
                this.offset += entrySize;
                this.advance();
                return result;
            }
        }
    }

    @Override
    public boolean hasNext() {
        if(this.current == null) {
            return false;
        } else {
            // Repeats the stop test from advance on the read-ahead entry.
            return this.current.hasSubnode() && !this.current.isLastEntry()?false:true;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
