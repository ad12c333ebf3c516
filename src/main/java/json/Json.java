package json;

import java.util.List;
import java.util.Map;

/**
 * Static helpers only; the class is abstract, so it is never instantiated.
 */
public abstract class Json {

    /**
     * Escapes text for use inside a JSON string.
     * 
     * @param seq
     *            the text to escape
     * @return the escaped text, or null if seq is null
     */
    public static String escape(final String seq) {
        if (seq == null)
            return null;
        final StringBuffer buff = new StringBuffer();
        appendEscaped(seq, buff);
        return buff.toString();
    }

    /**
     * Appends the JSON-escaped form of seq to buff.
     * 
     * @param seq
     *            the text to escape
     * @param buff
     *            the buffer to append to
     */
    static void appendEscaped(String seq, final StringBuffer buff) {
        for (int i = 0; i < seq.length(); i++) {
            final char c = seq.charAt(i);
            String out;
            switch (c) {
                case '\\':
                    out = "\\\\";
                    break;
                // '/' is written as "\/". JSON allows this, but the output is not byte-identical
                // to encoders that leave it plain.
                case '/':
                    out = "\\/";
                    break;
                case '"':
                    out = "\\\"";
                    break;
                case '\b':
                    out = "\\b";
                    break;
                case '\f':
                    out = "\\f";
                    break;
                case '\n':
                    out = "\\n";
                    break;
                case '\r':
                    out = "\\r";
                    break;
                case '\t':
                    out = "\\t";
                    break;
                default:
                    if ((c >= '\0' && c <= 31)
                            || (c >= 127 && c <= 159)
                            || (c >= 8192 && c <= 8447)) {
                        final String hex = Integer.toHexString(c);
                        buff.append("\\u");
                        for (int j = 0; j < 4 - hex.length(); j++) {
                            buff.append('0');
                        }
                        out = hex.toUpperCase();
                    } else {
                        // Every other char is copied unchanged, including non-ASCII letters and
                        // surrogate halves; out stays null so nothing more is appended.
                        buff.append(c);
                        out = null;
                    }
            }
            if (out != null) {
                buff.append(out);
            }
        }
    }

    /**
     * Converts an object to JSON text. Maps and lists are converted
     * recursively; other unknown objects use their toString().
     * 
     * @param o the object
     * 
     * @return the JSON string
     */
    public static String toJson(final Object o) {

        if (o == null) {
            return "null";
        }
        if (o instanceof String) {
            return new StringBuffer().append("\"").append(escape((String) o)).append("\"").toString();
        }
        // NaN and the infinities have no JSON form, so they become null. Other values use Java's
        // toString, for example 1e10 gives "1.0E10", which is valid JSON.
        if (o instanceof Double) {
            final Double d = (Double) o;
            if (d.isInfinite() || d.isNaN()) {
                return "null";
            } else {
                return o.toString();
            }
        }
        if (o instanceof Float) {
            final Float f = (Float) o;
            if (f.isInfinite() || f.isNaN()) {
                return "null";
            } else {
                return o.toString();
            }
        }
        if (o instanceof Number) {
            return o.toString();
        }
        if (o instanceof Boolean) {
            return o.toString();
        }
        // This check comes before Map and List, so JsonObject, JsonArray and other serializable
        // collections use their own toJson.
        if (o instanceof JsonSerializable) {
            return ((JsonSerializable) o).toJson();
        }
        if (o instanceof Map) {
            return JsonObject.mapToJson((Map) o);
        }
        if (o instanceof List) {
            return JsonArray.listToJson((List) o);
        }

        // The toString text is inserted as it is, with no quotes or escaping.
        return o.toString();
    }

}
