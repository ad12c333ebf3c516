/*
 * Reads the entries offset, the header's first integer, at record size plus 16 in a directory or
 * at a given offset in an index block.
 */
package fs.ntfs;

import ntfscore.IndexRecord;

final class IndexHeader extends IndexRecord {
    public IndexHeader(NtfsDirectory directory) {
        super(directory, directory.getRecordSize() + 16);
    }

    public int getEntriesOffset() {
        return this.readInt(0);
    }

    public IndexHeader(IndexBlock indexBlock, int offset) {
        super(indexBlock, offset);
    }
}
