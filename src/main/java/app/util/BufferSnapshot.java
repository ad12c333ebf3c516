/*
 * Copies the unread bytes of a ByteBuffer so they can later be put back at the same position and
 * limit.
 */
package app.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BufferSnapshot {

    public static byte[] readRemaining(ByteBuffer buf) {
        // Copies the bytes from position to limit and leaves position at limit, so those bytes
        // count as consumed.
        byte[] arr = new byte[buf.remaining()];
        buf.get(arr);
        return arr;
    }

    static public class Snapshot {
        private ByteBuffer buf;
        private int position;
        private int limit;
        private byte[] data;

        /**
         * Writes the saved bytes back over the same range, ending with position at the old limit,
         * so the buffer must be writable. The casts to Buffer call the base-class methods rather
         * than the ByteBuffer overloads added in Java 9.
         */
        public void restore() {
            ((Buffer) buf).position(position);
            ((Buffer) buf).limit(limit);
            buf.put(data);
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Taking a snapshot consumes the buffer: position equals limit afterwards until restore
         * runs.
         */
        private Snapshot(ByteBuffer buf) {
            this.buf = buf;
            position = buf.position();
            limit = buf.limit();
            data = readRemaining(buf);
        }
    }

    public static Snapshot snapshot(ByteBuffer buf) {
        return new Snapshot(buf);
    }

}
