/*
 * Wraps index bytes read from the volume at a given offset. The header is created at 24 on first
 * use and cached, and entries begin at its entries offset plus 24, so that offset is taken
 * relative to the header.
 */
package fs.ntfs;

import ntfscore.IndexBlockBase;
import ntfscore.NtfsVolume;

import java.io.IOException;
import java.util.Iterator;

final class IndexBlock extends IndexBlockBase {
    private IndexHeader indexHeader;
    private final NtfsVolume volume;

    public IndexBlock(NtfsVolume volume, byte[] data, int offset) throws IOException {
        super(volume.getBootSector(), data, offset);
        this.volume = volume;
    }

    public IndexHeader getIndexHeader() {
        if(this.indexHeader == null) {
            this.indexHeader = new IndexHeader(this, 24);
        }

        return this.indexHeader;
    }

    public Iterator getEntries() {
        return new IndexEntryIterator(this.volume, this, this.getIndexHeader().getEntriesOffset() + 24);
    }
}
