package app.util2;

import android.net.Uri;
import app.item.FileItem2;

import java.util.ArrayList;
import java.util.List;

public abstract class UriUtils {
    public static String normalizeUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String authority = uri.getEncodedAuthority();
        String path = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        String fragment = uri.getEncodedFragment();
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://").append(authority);
        sb.append((AndroidUtils.isEmpty(path) || !path.startsWith("/")) ? "/" : "")
                .append(path == null ? "" : encodePath(path))
                .append(AndroidUtils.isEmpty(query) ? "" : ("?" + encodeQuery(query)))
                .append(AndroidUtils.isEmpty(fragment) ? "" : ("#" + encodePath(fragment)));
        return sb.toString();
    }

    private static String encodeQuery(String query) {
        // Splits on "&" and encodes each key and value like a path segment. A pair with an empty
        // value loses its "=", so "k=" becomes "k", and empty pieces before the first kept pair
        // add nothing.
        if (AndroidUtils.isEmpty(query)) return query;

        String[] segs = query.split("&");
        boolean added = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            if (added) {
                sb.append("&");
            }

            if (!AndroidUtils.isEmpty(segs[i])) {
                String key = null, value = null;
                int eq = segs[i].indexOf("=");
                if (eq < 0) {
                    key = segs[i];
                } else {
                    key = segs[i].substring(0, eq);
                    value = segs[i].substring(eq + 1);
                }

                sb.append(encodePath(key));
                if (!AndroidUtils.isEmpty(value)) {
                    sb.append("=");
                    sb.append(encodePath(value));
                }
                added = true;
            }
        }
        return sb.toString();
    }

    // 对可能的非法字符在解码后进行编码。当%2F解码时，不需要把它再当成url的/字符，所以这里对它进行编码
    private static String encodePath(String path) {
        // Each "/"-separated segment is decoded, then a decoded "/" or ":" is escaped again, so it
        // does not read as a separator. For example, "/a%2Fb/" stays "/a%2Fb/".
        if (AndroidUtils.isEmpty(path)) return path;

        StringBuilder sb = new StringBuilder();
        String[] segs = path.split("/");
        for (int i = 0; i < segs.length; i++) {
            if (i > 0) {
                sb.append("/");
            }
            sb.append(Uri.decode(segs[i]).replaceAll("/", "%2F").replaceAll(":", "%3A"));
        }
        String ret = sb.toString();
        // String.split drops trailing empty pieces, so a trailing slash has to be restored here.
        if (path.endsWith("/") && !ret.endsWith("/")) {
            ret += "/";
        }
        return ret;
    }

    public static String toFilePath(String u) {
        return PathUtils2.toLocalPath(u);
    }

    public static List extractUrls(String msg, List index) {
        int urlStart = -1;

        List<String> urls = new ArrayList<>();
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);
            if (c > ' ' && c < 127) {
                if (urlStart == -1) {
                    urlStart = i;
                }
                continue;
            }

            if (urlStart >= 0 && i > urlStart) {
                String candidate = msg.substring(urlStart, i);
                if (PathUtils2.isLocalPath(candidate) || PathUtils2.isRemotePath(candidate)) {
                    urls.add(candidate);
                    if (index != null) {
                        index.add(urlStart);
                    }
                }
                urlStart = -1;
            }
        }

        // Handles a run that reaches the end of msg, which the loop never closes.
        if (urlStart >= 0 && urlStart < msg.length()) {
            String candidate = msg.substring(urlStart, msg.length());
            if (PathUtils2.isLocalPath(candidate) || PathUtils2.isRemotePath(candidate)) {
                urls.add(candidate);
                if (index != null) {
                    index.add(urlStart);
                }
            }
        }
        return urls;
    }

    public static String buildFolderUri(FileItem2 file) {
        // The URI prefixes here are exactly the ones getFolderType and getFolderPath look for. A
        // tag path is stored relative to the storage root and any other local path is stored
        // whole.
        String path = file.getIdentifier();
        if (PathUtils2.isRemotePath(path)) {
            return file.isDirectory2() ? "folder://remote#folder#" + path : "folder://remote#file#" + path;
        } else {
            if (file.isDirectory2()) {
                return PathUtils2.isTagPath(path) ? "folder://tag#storage" + PathUtils2.getStoragePath(path) : "folder://tag#root" + path;
            } else {
                return PathUtils2.isTagPath(path) ? "folder://tag#file#storage" + PathUtils2.getStoragePath(path) : "folder://tag#file#root" + path;
            }
        }
    }

    public static String getHostName(String url) {
        Uri uri = Uri.parse(url);
        return uri.getHost();
    }

    public static String extractDomain(String path) {
        if (path == null) return null;
        int start = path.indexOf("://");
        if (start > 0) {
            path = path.substring(start + 3);
        }
        int end = path.indexOf("/");
        if (end > 0) {
            path = path.substring(0, end);
        }
        int at = path.indexOf("@");
        if (at > 0) {
            path = path.substring(at + 1);
        }
        int colon = path.indexOf(":");
        if (colon > 0) {
            path = path.substring(0, colon);
        }
        return path;
    }

    public static String getSiteName(String word) {
        int index = word.indexOf("://");
        if (index < 0) {
            return word;
        }
        String siteName = word.substring(index + 3);
        if (word.startsWith("http://") || word.startsWith("https://")) {
            if (siteName.startsWith("www.")) {
                siteName = siteName.substring(4);
            } else if (siteName.startsWith("m.")) {
                siteName = siteName.substring(2);
            }
            int slash = siteName.indexOf("/");
            if (slash > 0) {
                siteName = siteName.substring(0, slash);
            }
            int dot = siteName.lastIndexOf(".");
            if (dot > 0) {
                siteName = siteName.substring(0, dot);
            }
        }
        return siteName;
    }


    public static int getFolderType(String path) {
        // Returns 1 for a local path, 2 for a folder URI, 4 for a file URI and 0 otherwise, null
        // included. The local test runs first.
        if (path != null) {
            if (PathUtils2.isLocalPath(path)) {
                return 1;
            } else if (path.startsWith("folder://tag#root") || path.startsWith("folder://tag#storage")
                    || path.startsWith("folder://remote#folder#")) {
                return 2;
            } else if (path.startsWith("folder://tag#file#root") || path.startsWith("folder://tag#file#storage")
                    || path.startsWith("folder://remote#file#")) {
                return 4;
            }
        }
        return 0;
    }

    public static boolean isSameDomain(String url, String domain) {
        try {
            if (AndroidUtils.isEmpty(domain)) return false;
            String urlDomain = getHostName(url);
            if (AndroidUtils.isEmpty(urlDomain)) return false;
            // Only the last two labels are compared, case-insensitively, so "a.b.co.uk" matches
            // "x.co.uk". Any exception yields false.
            String[] urlSegs = urlDomain.split("\\.");
            String[] domainSegs = domain.split("\\.");

            if (urlSegs.length >= 2 && domainSegs.length >= 2) {
                if (urlSegs[urlSegs.length - 1].equalsIgnoreCase(domainSegs[domainSegs.length - 1])
                        && urlSegs[urlSegs.length - 2].equalsIgnoreCase(domainSegs[domainSegs.length - 2])) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isFolderUri(String url) {
        return url != null && url.startsWith("folder://");
    }

    public static boolean isAppHost(String url) {
        try {
            String host = UriUtils.getHostName(url);
            if (host != null && host.toLowerCase().contains("exampleapp")) return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static String getFolderPath(int type, String url) {
        if (url == null) return null;
        if (type == 2) {
            if (url.startsWith("folder://tag#root")) {
                return url.substring(17);
            } else if (url.startsWith("folder://tag#storage")) {
                return PathUtils2.normalizePath(PathUtils2.getStorageRoot()) + url.substring("folder://tag#storage".length());
            } else if (url.startsWith("folder://remote#folder#")) {
                return url.substring("folder://remote#folder#".length());
            }
        } else if (type == 4) {
            if (url.startsWith("folder://tag#file#root")) {
                return url.substring("folder://tag#file#root".length());
            } else if (url.startsWith("folder://tag#file#storage")) {
                return PathUtils2.normalizePath(PathUtils2.getStorageRoot()) + url.substring("folder://tag#file#storage".length());
            } else if (url.startsWith("folder://remote#file#")) {
                return url.substring("folder://remote#file#".length());
            }
        }
        return null;
    }

    public static boolean isSameHost(String url1, String url2) {
        try {
            Uri uri1 = Uri.parse(url1);
            Uri uri2 = Uri.parse(url2);
            // A URL without a host throws here, and the catch turns that into false.
            return uri1.getHost().equalsIgnoreCase(uri2.getHost());
        }catch (Exception e){
            return false;
        }
    }

    public static boolean isAllowedPath(String path) {
        if (PathUtils2.isAppPath(path)) {
            // App paths drop their first six characters to get the package name. Any other path is
            // allowed.
            String pkgName = path.substring(6);
            return AppCache.hasPackage(pkgName);
        }
        return true;
    }

}
