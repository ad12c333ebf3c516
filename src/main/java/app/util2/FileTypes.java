/*
 * Maps file paths to integer type codes and MIME types through a table built once in the static
 * initializer. Each registration ties a code to one or more lowercase extensions, a MIME string
 * and a category that may place the code in the image, audio, video, text or archive set.
 * getTypeCode turns a path into a code by its last extension, and the is* and all* predicates test
 * that code against the sets or against single fixed codes. Several is*File helpers fall back to
 * the content resolver's type for content URIs, and getMimeType chains the table, the platform
 * MimeTypeMap and the resolver.
 */
package app.util2;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import app.item.FileItem2;
import com.galnono.android.FooApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class FileTypes {
    /**
     * Extension in lowercase with its leading dot, mapped to an Integer code; an extension
     * registered twice keeps the code of its last registration.
     */
    private static final HashMap extensionCodes;
    public static final Set archiveCodes;
    /**
     * Code mapped to the String[] of extensions it was registered with.
     */
    private static final SparseArray codeExtensions;
    /**
     * Code mapped to its MIME string; read by getMimeTypeOfCode.
     */
    private static final SparseArray codeMimeTypes;
    public static final Set audioCodes;
    public static final Set imageCodes;
    public static final Set textCodes;
    public static final Set videoCodes;

    static {
        // Every collection is assigned before the first addTypes call because addTypes writes into
        // all of them; a registration placed above these assignments would hit a still-null static
        // field and throw NullPointerException.
        HashMap hashMap = new HashMap();
        extensionCodes = hashMap;
        Set set = new HashSet();
        audioCodes = set;
        Set set2 = new HashSet();
        imageCodes = set2;
        Set set3 = new HashSet();
        videoCodes = set3;
        Set set4 = new HashSet();
        textCodes = set4;
        Set set5 = new HashSet();
        archiveCodes = set5;
        SparseArray sparseArray = new SparseArray();
        codeExtensions = sparseArray;
        SparseArray sparseArray2 = new SparseArray();
        codeMimeTypes = sparseArray2;
        // Category values: 1 image, 2 audio, 3 video, 4 text, 5 archive. Any other value, such as
        // 100 here, stores the extensions and MIME string without adding the code to any category
        // set.
        addTypes(0, new String[]{".apk", ".apks"}, "application/vnd.android.package-archive", 100);
        addTypes(257, new String[]{".txt", ".text", ".ini", ".properties", ".prop", ".conf", ".classpath", ".project", ".php", ".js", ".rss", ".jsp", ".asp", ".aspx", ".c", ".cpp", ".java", ".vb", ".vbs", ".h", ".checksum", ".log", ".json"}, "text/plain", 4);
        addType(258, ".xml", "text/xml", 4);
        addTypes(262146, new String[]{".html", ".htm", ".mht"}, "text/html", 4);

        addType(65552, ".png", "image/png", 1);
        addType(65553, ".jpg", "image/jpeg", 1);
        // .wbmp is registered here and again under 65557 below; the later call wins in
        // extensionCodes, so getTypeCode("x.wbmp") gives 65557 while 65554 still lists .wbmp in
        // codeExtensions.
        addTypes(65554, new String[]{".bmp", ".wbmp"}, "image/bmp", 1);
        addType(65555, ".gif", "image/gif", 1);
        addType(65556, ".jpeg", "image/jpeg", 1);
        addType(65557, ".wbmp", "image/vnd.wap.wbmp", 1);
        addTypes(65558, new String[]{".tif", ".tiff"}, "image/tif", 1);
        addType(65559, ".webp", "image/webp", 1);
        addType(65560, ".heic", "image/heic", 1);

        addType(131072, ".mp3", "audio/mpeg", 2);
        addTypes(131073, new String[]{".mid", ".midi", ".rmi"}, "audio/mid", 2);
        addType(131074, ".wav", "audio/x-wav", 2);
        addType(131075, ".amr", "audio/amr", 2);
        addTypes(131077, new String[]{".ogg", ".x-ogg"}, "audio/ogg", 2);
        addTypes(131076, new String[]{".m4a"}, "audio/mp4", 2);
        addType(131078, ".wma", "audio/x-ms-wma", 2);
        addType(131079, ".qcp", "audio/vnd.qcelp", 2);
        addTypes(131080, new String[]{".ra", ".ram"}, "audio/x-pn-realaudio", 2);
        addTypes(131081, new String[]{".aif", ".aifc", ".aiff"}, "audio/x-aiff", 2);
        addType(131082, ".m3u", "audio/x-mpegurl", 2);
        addType(131083, ".flac", "audio/flac", 2);
        addType(131084, ".ape", "audio/x-ape", 2);
        addType(2097421, ".oga", "audio/ogg", 2);
        addType(131086, ".ac3", "audio/ac3", 2);
        addType(131087, ".awb", "audio/amr-wb", 2);
        addTypes(131088, new String[]{".mp2", ".mpga"}, "audio/mpeg", 2);
        addTypes(131089, new String[]{".3gpa", ".3ga"}, "audio/3ga", 2);
        addType(131090, ".imy", "audio/imelod", 2);
        addTypes(131091, new String[]{".aac"}, "audio/aac", 2);

        addTypes(196608, new String[]{".asf", ".asx"}, "video/x-ms-asf", 3);
        addType(196609, ".wmv", "video/x-ms-wmv", 3);
        addTypes(196610, new String[]{".rm", ".rmvb", ".mkv", ".mov"}, "video/*", 3);
        addTypes(196611, new String[]{".3gp", ".3gpp"}, "video/3gpp", 3);
        addType(196612, ".avi", "video/avi", 3);
        addTypes(196613, new String[]{".mp4", ".m4v", ".f4v"}, "video/mp4", 3);
        addTypes(196614, new String[]{".mpg", ".ts"}, "video/mpeg", 3);
        addType(196615, ".mpeg", "video/mpeg", 3);
        // Category and MIME string are set independently: .flv and .swf count as video for isVideo
        // while getMimeType returns the flash type.
        addType(196616, ".flv", "application/x-shockwave-flash", 3);
        addType(196617, ".vob", "application/octet-stream", 3);
        addType(196618, ".webm", "video/webm", 3);
        addType(196619, ".ogv", "video/ogg", 3);
        addType(196620, ".3g2", "video/3gpp2", 3);
        addType(196621, ".m2ts", "video/mpeg", 3);
        addType(196622, ".trp", "video/*", 3);
        addType(196623, ".mts", "video/avchd-stream", 3);
        addType(196624, ".divx", "video/divx", 3);
        addType(196625, ".swf", "application/x-shockwave-flash", 3);
        // Office and document formats use category 100, so no category predicate accepts them;
        // isDoc, isXls, isPpt and isChm test them by exact code instead.
        addTypes(262144, new String[]{".doc", ".docx"}, "application/msword", 100);
        addTypes(262145, new String[]{".xls", ".xlsx", ".xla", ".xlc", ".xlm", ".xlt", ".xlsm", ".xlsb"}, "application/vnd.ms-excel", 100);
        addType(327680, ".wps", "application/wps", 100);
        addType(327682, ".wpt", "application/wpt", 100);
        addType(327683, ".dps", "application/dps", 100);
        addType(327684, ".dpt", "application/dpt", 100);
        addType(327685, ".et", "application/et", 100);
        addType(327686, ".ett", "application/ett", 100);
        addType(262149, ".bat", "magnus-internal/cgi", 100);
        addType(262150, ".exe", "magnus-internal/cgi", 100);
        addType(262151, ".dll", "application/x-msdownload", 100);
        addType(262152, ".lib", "application/octet-stream", 100);
        addTypes(262147, new String[]{".ppt", ".pps", ".ppx", ".pptx", ".odp"}, "application/vnd.ms-powerpoint", 100);
        addType(262148, ".chm", "application/x-chm", 100);
        addType(458752, ".esj", "application/esj", 100);
        addType(458753, ".epub", "application/epub+zip", 100);
        // Category 5 puts these codes into archiveCodes, which isArchive and isArchiveFile read.
        addType(393216, ".7z", "application/x-7z-compressed", 5);
        addTypes(393217, new String[]{".zip", ".esi"}, "application/zip", 5);
        addType(393223, ".gz", "application/gzip", 5);
        addType(393218, ".rar", "application/x-rar-compressed", 5);
        addType(393219, ".gzip", "application/x-gzip", 5);
        addType(393220, ".tar", "application/x-tar", 5);
        addType(393221, ".bz2", "application/x-bzip2", 5);
        addType(393222, ".cab", "application/vnd.ms-cab-compressed", 5);
        addType(393224, ".xz", "application/x-xz", 5);

        // isPdf tests for exactly this code.
        addType(458754, ".pdf", "application/pdf", 100);
        addType(458756, ".odt", "application/vnd.oasis.opendocument.text", 100);
        addTypes(458757, new String[]{".pgn", ".xqf"}, "application/x-chess-pgn", 100);
        addType(458758, ".torrent", "application/x-bittorrent", 100);
        addTypes(458759, new String[]{".mobi", ".prc"}, "application/x-mobipocket-ebook", 100);
        addType(458760, ".vcf", "text/x-vcard", 100);
        addTypes(458761, new String[]{".ics", ".ical", ".icalendar"}, "text/calendar", 100);
        addType(458762, ".nzb", "application/x-nzb", 100);
        addType(458763, ".umd", "application/umd", 100);
        addType(458764, ".fvt", "application/fvtask", 100);
        addType(458765, ".fcc", "application/fcc", 100);
        addType(458766, ".fic", "application/fic", 100);
    }

    public static final boolean isJpegFile(String path) {
        ContentResolver contentResolver;
        String type;
        boolean matches = false;
        try {
            // The suffix test accepts only all-lowercase or all-uppercase endings; a mixed-case
            // name such as "a.Jpg" can match only through the content-URI check below.
            if (path != null && (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".JPG") || path.endsWith(".JPEG"))) {
                matches = true;
            }
            // The resolver is queried only when the suffix did not match and the path is a content
            // URI; its type is lowered before comparison. Any exception along the way makes the
            // method return false.
            if (!matches && PathUtils2.isContentUri(path) && (type = (contentResolver = FooApp.context.getContentResolver()).getType(Uri.parse(path))) != null && type.toLowerCase().equals("image/jpeg")) {
                matches = true;
            }
            return matches;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final boolean isAudioOrVideo(int i) {
        // Example: 131072 (.mp3) is in audioCodes and 196613 (.mp4) in videoCodes, so both give
        // true; -1 from an unknown extension is in neither set and gives false.
        return audioCodes.contains(i) || videoCodes.contains(i);
    }

    public static final boolean isAudioOrVideoFile(String path) {
        return isAudioOrVideo(getTypeCode(path));
    }

    public static boolean isPdf(int i) {
        return i == 458754;
    }

    public static final boolean isPngFile(String path) {
        ContentResolver contentResolver;
        String type;
        boolean matches = false;
        try {
            if (path != null && (path.endsWith(".png") || path.endsWith(".PNG"))) {
                matches = true;
            }
            if (!matches && PathUtils2.isContentUri(path) && (type = (contentResolver = FooApp.context.getContentResolver()).getType(Uri.parse(path))) != null && type.toLowerCase().equals("image/png")) {
                matches = true;
            }
            return matches;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isPpt(int i) {
        return i == 262147;
    }

    public static boolean mimeTypeMatches(String mimeType, String otherMimeType) {
        boolean matches = false;
        if (AndroidUtils.isEmpty(mimeType) || AndroidUtils.isEmpty(otherMimeType)) {
            return false;
        }
        if (mimeType.equalsIgnoreCase("*/*") || otherMimeType.equalsIgnoreCase("*/*")) {
            return true;
        }
        if (mimeType.endsWith("/*")) {
            if (otherMimeType.startsWith(mimeType.substring(0, mimeType.indexOf("/") + 1))) {
                matches = true;
            }
            return matches;
        }
        if (otherMimeType.endsWith("/*")) {
            if (mimeType.startsWith(otherMimeType.substring(0, otherMimeType.indexOf("/") + 1))) {
                matches = true;
            }
            return matches;
        }
        return mimeType.equalsIgnoreCase(otherMimeType);
    }

    public static final boolean isText(int i) {
        return textCodes.contains(i);
    }

    public static final boolean isTextFile(String path) {
        return isText(getTypeCode(path));
    }

    public static final boolean isVideo(int i) {
        return videoCodes.contains(i);
    }

    public static final boolean isVideoFile(String path) {
        return isVideo(getTypeCode(path));
    }

    public static final boolean isWebpFile(String path) {
        ContentResolver contentResolver;
        String type;
        boolean matches = false;
        try {
            if (path != null && (path.endsWith(".webp") || path.endsWith(".WEBP"))) {
                matches = true;
            }
            if (!matches && PathUtils2.isContentUri(path) && (type = (contentResolver = FooApp.context.getContentResolver()).getType(Uri.parse(path))) != null && type.toLowerCase().equals("image/webp")) {
                matches = true;
            }
            return matches;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isDoc(int i) {
        return i == 262144;
    }

    public static final boolean isArchive(int i) {
        return archiveCodes.contains(i);
    }

    public static final boolean isArchiveFile(String path) {
        return isArchive(getTypeCode(path));
    }

    /**
     * Registers a single extension by wrapping it in a one-element array for addTypes.
     */
    private static final void addType(int typeCode, String extension, String mimeType, int category) {
        addTypes(typeCode, new String[]{extension}, mimeType, category);
    }

    private static final void addTypes(int typeCode, String[] extensions, String mimeType, int category) {
        // A null MIME string would leave the code without an entry, so getMimeTypeOfCode would
        // return null for it.
        if (mimeType != null) {
            codeMimeTypes.put(typeCode, mimeType);
        }
        for (int i = 0; i < extensions.length; i++) {
            // Each extension is pointed at this code, replacing any earlier code for the same
            // extension.
            extensionCodes.put(extensions[i], Integer.valueOf(typeCode));
        }
        codeExtensions.put(typeCode, extensions);
        // The early returns and the else-if chain place a code in at most one category set.
        // Example: addType(65555, ".gif", "image/gif", 1) adds 65555 to imageCodes only.
        if (category == 1) {
            imageCodes.add(typeCode);
            return;
        }
        if (category == 2) {
            audioCodes.add(typeCode);
            return;
        }
        if (category == 3) {
            videoCodes.add(typeCode);
        } else if (category == 4) {
            textCodes.add(typeCode);
        } else if (category == 5) {
            archiveCodes.add(typeCode);
        }
    }

    /**
     * Each element is cast to FileItem2, so any other element type throws ClassCastException. An
     * empty list gives true, and the first non-audio path ends the scan.
     */
    public static boolean allAudio(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            if (!isAudio(getTypeCode(((FileItem2) it.next()).getPath2()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every element must be a FileItem2. An empty list gives true. When includeGif is false, GIF (65555)
     * counts as not an image.
     */
    public static boolean allImages(List list, boolean includeGif) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            int typeCode = getTypeCode(((FileItem2) it.next()).getPath2());
            if (!isImage(typeCode) || (!includeGif && typeCode == 65555)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each file must pass both PathUtils2.isLocalPath and the audio test; an empty list gives
     * true.
     */
    public static boolean allLocalAudio(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            FileItem2 fileItem2 = (FileItem2) it.next();
            if (!PathUtils2.isLocalPath(fileItem2.getPath2()) || !isAudio(getTypeCode(fileItem2.getPath2()))) {
                return false;
            }
        }
        return true;
    }

    public static boolean allLocalImages(List list, boolean includeGif) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            FileItem2 fileItem2 = (FileItem2) it.next();
            // Locality is checked before the type, so a non-local GIF fails even when includeGif
            // is true.
            if (!PathUtils2.isLocalPath(fileItem2.getPath2())) {
                return false;
            }
            int typeCode = getTypeCode(fileItem2.getPath2());
            if (!isImage(typeCode) || (!includeGif && typeCode == 65555)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as allLocalAudio but against videoCodes.
     */
    public static boolean allLocalVideo(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            FileItem2 fileItem2 = (FileItem2) it.next();
            if (!PathUtils2.isLocalPath(fileItem2.getPath2()) || !isVideo(getTypeCode(fileItem2.getPath2()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty list gives true; an unregistered extension gives code -1, which fails isVideo.
     */
    public static boolean allVideo(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            if (!isVideo(getTypeCode(((FileItem2) it.next()).getPath2()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Semicolon-separated list; isOfficeFile reads officeExtensions, not this one.
     */
    public static final String documentExtensions() {
        return ".doc;.docx;.pp_;.pptx;.odp;.xl_;.xls_;.chm;.pdf;.mobi;.epub;.fb2";
    }

    /**
     * isOfficeFile splits this on ';'. It includes entries such as .rtf and .csv that have no code
     * in the table, so getTypeCode returns -1 for them while isOfficeFile accepts them.
     */
    public static final String officeExtensions() {
        return ".doc;.docx;.ppt;.pps;.ppx;.pptx;.odp;.xls;.xlsx;.xla;.xlc;.xlm;.xlt;.xlsm;.xlsb;.chm;.html;.htm;.txt;.pdf;.mobi;.rtf;.epub;.fb2;.xml;.csv";
    }

    public static String getExtension(String path) {
        int lastIndexOf;
        // Takes the last '.' anywhere in the path and returns the suffix from it, dot included,
        // with case unchanged: "dir/a.tar.gz" gives ".gz", while "README", "" and null give null.
        if (path == null || path.length() <= 0 || (lastIndexOf = path.lastIndexOf(46)) <= -1) {
            return null;
        }
        return path.substring(lastIndexOf);
    }

    public static final int getTypeCode(String path) {
        String extension;
        int i;
        // A null or whitespace-only path gives -1. One trailing '/' is removed first, so
        // "photos/x.jpg/" resolves like "photos/x.jpg".
        if (path != null && path.trim().length() >= 1) {
            if (path.charAt(path.length() - 1) == '/') {
                i = path.length() - 1;
                path = path.substring(0, i);
            }
            extension = getExtension(path);
            if (extension != null) {
                // Keys in extensionCodes are lowercase, so the suffix is lowered before lookup:
                // "Song.MP3" gives ".mp3" and code 131072. An unregistered suffix falls through to
                // -1.
                String lowerCase = extension.toLowerCase();
                HashMap hashMap = extensionCodes;
                if (hashMap.containsKey(lowerCase)) {
                    return ((Integer) hashMap.get(lowerCase)).intValue();
                }
            }
        }
        return -1;
    }

    public static String getMimeType(String path) {
        String mimeTypeOfCode;
        if (path == null) {
            return "*/*";
        }
        String mimeTypeOfCode2 = getMimeTypeOfCode(getTypeCode(path));
        if (mimeTypeOfCode2 != null) {
            return mimeTypeOfCode2;
        }
        String fileExtension = PathUtils2.getExtension(path);
        if (fileExtension.length() > 0) {
            mimeTypeOfCode = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            if (mimeTypeOfCode == null) {
                mimeTypeOfCode = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toUpperCase());
            }
            if (mimeTypeOfCode != null) {
                return mimeTypeOfCode;
            }
        }
        if (PathUtils2.isContentUri(path)) {
            // The resolver's answer is returned as it is, so this branch yields null when the
            // resolver knows no type.
            return FooApp.context.getContentResolver().getType(Uri.parse(path));
        }
        return "*/*";
    }

    public static String getMimeTypeOfCode(int i) {
        // Returns null for codes that were never registered, including -1.
        return (String) codeMimeTypes.get(i);
    }

    public static final boolean isApk(int i) {
        return i == 0;
    }

    public static final boolean isApkFile(String path) {
        return isApk(getTypeCode(path));
    }

    public static final boolean isAudio(int i) {
        return audioCodes.contains(i);
    }

    public static final boolean isAudioFile(String path) {
        return isAudio(getTypeCode(path));
    }

    /**
     * Normalises the path like getTypeCode but matches against officeExtensions instead of the
     * table. Example: "report.RTF/" loses the slash, gives ".RTF", is lowered to ".rtf" and is
     * found, so the result is true.
     */
    public static final boolean isOfficeFile(String path) {
        int lastIndexOf;
        if (path != null && path.trim().length() >= 1) {
            if (path.charAt(path.length() - 1) == '/') {
                lastIndexOf = path.length() - 1;
                path = path.substring(0, lastIndexOf);
            }
            String extension = getExtension(path);
            if (extension == null) {
                return false;
            }
            String extensions = officeExtensions();
            if (extensions == null) {
                return false;
            }
            if (ArrayUtils.contains(extensions.split(";"), extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isChm(int type) {
        return type == 262148;
    }

    public static boolean isXls(int type) {
        return type == 262145;
    }

    public static boolean isSwf(int type) {
        return type == 196625;
    }

    public static final boolean isGifFile(String path) {
        ContentResolver contentResolver;
        String type;
        boolean matches = false;
        try {
            if (path != null && (path.endsWith(".gif") || path.endsWith(".GIF"))) {
                matches = true;
            }
            if (!matches && PathUtils2.isContentUri(path) && (type = (contentResolver = FooApp.context.getContentResolver()).getType(Uri.parse(path))) != null && type.toLowerCase().equals("image/gif")) {
                matches = true;
            }
            return matches;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isHtml(int type) {
        return type == 262146;
    }

    public static final boolean isImage(int i) {
        return imageCodes.contains(i);
    }

    public static final boolean isImageFile(String path) {
        String type;
        // Uses the table first, so any letter case of a registered image extension works. Content
        // URIs then fall back to the resolver and accept any "image/" type. No exception is caught
        // here.
        boolean isImage = isImage(getTypeCode(path));
        if (!isImage && PathUtils2.isContentUri(path) && (type = FooApp.context.getContentResolver().getType(Uri.parse(path))) != null && type.toLowerCase().startsWith("image/")) {
            isImage = true;
        }
        return isImage;
    }
}
