/*
 * Reads one index block from this file's clusters and wraps it as an IndexBlock.
 */
package fs.ntfs;

import ntfscore.NtfsVolume;
import ntfsfile.NtfsClusterFile;

import java.io.IOException;

public final class NtfsDataFile extends NtfsClusterFile {
    public NtfsDataFile(NtfsVolume volume, int index) {
        super(volume, index);
    }

    public IndexBlock readData(FileSizeAttribute indexHeader, long block) throws IOException {
        NtfsVolume volume = this.getVolume();
        // The block's byte position is sectorsPerBlock * block, computed in long, and it splits
        // into a first cluster and an offset within that cluster. With data size 4096, unit size
        // 1, block 3 and 4096-byte clusters, the position is 12288, which gives cluster 3 at
        // offset 0.
        int indexBlockSize = indexHeader.getDataSize();
        int sectorsPerBlock = indexBlockSize / indexHeader.getUnitSize();
        int clusterSize = volume.getBootSector().getClusterSize();
        long firstCluster = (long) sectorsPerBlock * block / (long) clusterSize;
        // This is a ceiling division of the start offset plus the block size. 4096 / 1024 reads
        // 4 clusters at offset 0, and 4097 would read 5.
        int clusterCount = (int) (((long) sectorsPerBlock * block % (long) clusterSize + indexBlockSize - 1) / clusterSize + 1);
        int offset = (int) ((long) sectorsPerBlock * block % (long) clusterSize);
        byte[] buffer = new byte[clusterSize * clusterCount];
        int clustersRead = this.readClusters(firstCluster, buffer, 0, clusterCount);
        // A short read fails with IOException rather than wrapping a partly filled buffer.
        if (clustersRead != clusterCount) {
            throw new IOException("Number of clusters read was not the number requested (requested "
                    + clusterCount + ", read " + clustersRead + ")");
        } else {
            return new IndexBlock(volume, buffer, offset);
        }
    }
}
