/*
 * Describes one node of a mounted file system, either a file or a directory, that can be listed,
 * read and written at byte offsets, renamed, moved to a new parent and deleted. It is Closeable,
 * so callers release it with close.
 */
package app.fs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface FsNode extends Closeable {

    FsNode[] listChildren() throws IOException;

    /**
     * Reads into buf starting at the given byte offset within the node.
     */
    void read(long offset, ByteBuffer buf) throws IOException;

    void write(long offset, ByteBuffer buf) throws IOException;

    @Override
    void close() throws IOException;

    FsNode createDirectory(String name) throws IOException;

    void delete() throws IOException;

    void flush() throws IOException;

    long getStartOffset();

    long getLength();

    String getName();

    FsNode getParent();

    String getPath();

    boolean isDirectory();

    String[] list() throws IOException;

    void setName(String name) throws IOException;

    FsNode getChild(String name) throws IOException;

    long getCreatedTime();

    long getLastModified();

    void setParent(FsNode fsNode);
}
