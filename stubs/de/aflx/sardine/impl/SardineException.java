// Stand-in for the older WebDAV client's error (not served): a failed WebDAV request with its HTTP status.
package de.aflx.sardine.impl;

import java.io.IOException;

public class SardineException extends IOException {
    private final int statusCode;

    public SardineException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
