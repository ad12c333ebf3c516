// Stand-in for the older WebDAV client's resource (not served): one entry of a PROPFIND answer
// (DAV: multistatus), read with Android's XML pull parser.
package de.aflx.sardine;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DavResource {
    private String path;
    private boolean directory;
    private long contentLength = -1;
    private Date modified;

    /** The responses of a multistatus body, in the order the server gave them. */
    static List<DavResource> parse(InputStream in) throws IOException {
        List<DavResource> list = new ArrayList<>();
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(in, null);
            DavResource r = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                String n = p.getName();
                if (n.equals("response")) list.add(r = new DavResource());
                else if (r == null) continue;
                else if (n.equals("href")) r.path = Uri.decode(Uri.parse(p.nextText().trim()).getEncodedPath());
                else if (n.equals("collection")) r.directory = true;
                else if (n.equals("getcontentlength")) r.contentLength = Long.parseLong(p.nextText().trim());
                else if (n.equals("getlastmodified")) {
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    r.modified = f.parse(p.nextText().trim());
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return list;
    }

    public String getName() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getContentLength() {
        return contentLength;
    }

    public Date getModified() {
        return modified;
    }
}
