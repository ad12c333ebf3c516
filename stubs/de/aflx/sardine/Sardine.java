// Stand-in for the older WebDAV client (not served): each request is made by the served sardine
// (com.github.lookfirst:sardine); its HTTP errors come back as this package's SardineException.
package de.aflx.sardine;

import de.aflx.sardine.impl.SardineException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Sardine {
    private final com.github.sardine.Sardine client;

    Sardine(com.github.sardine.Sardine client) {
        this.client = client;
    }

    private static IOException error(IOException e) {
        if (e instanceof com.github.sardine.impl.SardineException)
            return new SardineException(e.getMessage(), ((com.github.sardine.impl.SardineException) e).getStatusCode(), e);
        return e;
    }

    public List<DavResource> list(String url) throws IOException {
        return list(url, 1);
    }

    public List<DavResource> list(String url, int depth) throws IOException {
        try {
            List<DavResource> result = new ArrayList<>();
            for (com.github.sardine.DavResource r : client.list(url, depth)) result.add(new DavResource(r));
            return result;
        } catch (IOException e) {
            throw error(e);
        }
    }

    public InputStream get(String url) throws IOException {
        try {
            return client.get(url);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public InputStream get(String url, Map<String, String> headers) throws IOException {
        try {
            return client.get(url, headers);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public void put(String url, InputStream data, String contentType, boolean expectContinue) throws IOException {
        try {
            client.put(url, data, contentType, expectContinue);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public void createDirectory(String url) throws IOException {
        try {
            client.createDirectory(url);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public void delete(String url) throws IOException {
        try {
            client.delete(url);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public void copy(String source, String destination) throws IOException {
        try {
            client.copy(source, destination);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public void move(String source, String destination) throws IOException {
        try {
            client.move(source, destination);
        } catch (IOException e) {
            throw error(e);
        }
    }

    /** Stops the requests in progress by closing the client's connections. */
    public void abort() {
        destroy();
    }

    /** Closes the client; a failure to close leaves nothing to do. */
    public void destroy() {
        try {
            client.shutdown();
        } catch (IOException ignored) {
        }
    }
}
