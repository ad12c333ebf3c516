// Stand-in for the older WebDAV client (not served): the few WebDAV requests that the app makes
// (PROPFIND, GET, PUT, MKCOL, DELETE, COPY, MOVE), sent by the served okhttp, which runs under
// Android; a request that fails comes back as this package's SardineException with its HTTP status.
package de.aflx.sardine;

import de.aflx.sardine.impl.SardineException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class Sardine {
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><allprop/></propfind>";
    private final OkHttpClient client;

    Sardine(OkHttpClient client) {
        this.client = client;
    }

    private Response send(String method, String url, RequestBody body, Map<String, String> headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url).method(method, body);
        for (Map.Entry<String, String> h : headers.entrySet()) request.header(h.getKey(), h.getValue());
        Response response = client.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new SardineException(method + " " + url + ": " + response.code() + " " + response.message(), response.code(), null);
        }
        return response;
    }

    private void run(String method, String url, Map<String, String> headers) throws IOException {
        send(method, url, null, headers).close();
    }

    public List<DavResource> list(String url) throws IOException {
        return list(url, 1);
    }

    public List<DavResource> list(String url, int depth) throws IOException {
        try (Response response = send("PROPFIND", url, RequestBody.create(PROPFIND, MediaType.get("text/xml; charset=utf-8")),
                Collections.singletonMap("Depth", String.valueOf(depth)))) {
            return DavResource.parse(response.body().byteStream());
        }
    }

    public InputStream get(String url) throws IOException {
        return get(url, Collections.<String, String>emptyMap());
    }

    public InputStream get(String url, Map<String, String> headers) throws IOException {
        return send("GET", url, null, headers).body().byteStream();
    }

    public void put(String url, final InputStream data, final String contentType, boolean expectContinue) throws IOException {
        send("PUT", url, new RequestBody() {
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }

            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeAll(Okio.source(data));
            }
        }, Collections.<String, String>emptyMap()).close();
    }

    public void createDirectory(String url) throws IOException {
        run("MKCOL", url, Collections.<String, String>emptyMap());
    }

    public void delete(String url) throws IOException {
        run("DELETE", url, Collections.<String, String>emptyMap());
    }

    public void copy(String source, String destination) throws IOException {
        run("COPY", source, Collections.singletonMap("Destination", destination));
    }

    public void move(String source, String destination) throws IOException {
        run("MOVE", source, Collections.singletonMap("Destination", destination));
    }

    /** Stops the requests in progress. */
    public void abort() {
        client.dispatcher().cancelAll();
    }

    /** Closes the client's connections and threads. */
    public void destroy() {
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
