// Stand-in for the older WebDAV client's resource (not served): one entry of a listing by the served
// sardine.
package de.aflx.sardine;

import java.util.Date;

public class DavResource {
    private final com.github.sardine.DavResource resource;

    DavResource(com.github.sardine.DavResource resource) {
        this.resource = resource;
    }

    public String getName() {
        return resource.getName();
    }

    public String getPath() {
        return resource.getPath();
    }

    public boolean isDirectory() {
        return resource.isDirectory();
    }

    public long getContentLength() {
        return resource.getContentLength();
    }

    public Date getModified() {
        return resource.getModified();
    }
}
