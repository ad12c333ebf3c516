package app.media;

/**
 * The media store could not be read or updated during a scan.
 */
public class ScanException extends RuntimeException {
    public ScanException(Throwable cause) {
        super(cause);
    }
}
