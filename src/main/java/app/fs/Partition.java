package app.fs;

public interface Partition {
    long getOffset();

    long getSize();
    
    FsNode getRootNode();

    String getTypeName();
}
