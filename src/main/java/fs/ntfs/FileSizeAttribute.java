/*
 * Reads a data size at 8 and a unit size at 12 from a directory's record, at its record size; a
 * negative unit size reads as 1.
 */
package fs.ntfs;

import ntfscore.IndexRecord;

final class FileSizeAttribute extends IndexRecord {
    public FileSizeAttribute(NtfsDirectory directory) {
        super(directory, directory.getRecordSize());
    }

    public int getUnitSize() {
        int clustersPerIndex = this.readSignedInt(12);
        return clustersPerIndex < 0?1:clustersPerIndex;
    }

    public int getDataSize() {
        return this.readInt(8);
    }
}
