package app.http;

import java.io.InputStream;

/** A request body read from a stream; length is the byte count to send, or -1 when unknown. */
public class BodyStream {
    public final InputStream stream;
    public final long length;

    public BodyStream(InputStream stream, long length) {
        this.stream = stream;
        this.length = length;
    }
}
