package app.util2;

/**
 * Charset entries as NativeUtils.getSupportedCharsets() lists them ("Chinese (GBK)" or a bare name).
 */
public class ChannelInit {
    /** The charset name in an entry: the part in parentheses, else the entry itself (as EncodingPicker reads it). */
    public static String getCharsetName(String entry) {
        int start = entry.indexOf('(');
        int end = entry.indexOf(')', start + 1);
        return start > 0 && end > start ? entry.substring(start + 1, end) : entry;
    }
}
