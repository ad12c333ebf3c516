// Stand-in for the older WebDAV client's factory (not served): clients are made by the served sardine
// (com.github.lookfirst:sardine).
package de.aflx.sardine;

public class SardineFactory {
    public static Sardine begin(String user, String password) {
        return new Sardine(com.github.sardine.SardineFactory.begin(user, password));
    }
}
