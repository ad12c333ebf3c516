/*
 * Reports a mounted partition's offset, total and free size, root node and type name.
 */
package app.fs;

public interface Partition {
    long getOffset();

    long getSize();

    long getFreeSize();
    
    FsNode getRootNode();

    String getTypeName();
}
