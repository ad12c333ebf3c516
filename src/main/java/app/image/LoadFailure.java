/*
 * Pairs a load error category with the throwable behind it, storing both as given without null
 * checks.
 */
package app.image;

public class LoadFailure {
    public static enum LoadErrorType {
        IO_ERROR,
        DECODING_ERROR,
        NETWORK_DENIED,
        OUT_OF_MEMORY,
        UNKNOWN
    }

    private final LoadErrorType type;
    private final Throwable cause;

    public LoadFailure(LoadErrorType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

}
