package json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonObject extends HashMap implements Map, JsonSerializable {

    /**
     * Writes "key":value into buffer and returns the whole buffer text so far, not just this
     * entry. mapToJson ignores the returned value.
     */
    private static String appendEntry(String key, Object value, StringBuffer buffer) {
        buffer.append('"');
        if (key == null) {
            buffer.append("null");
        } else {
            Json.appendEscaped(key, buffer);
        }
        buffer.append('"');
        buffer.append(':');

        String jsonValue = Json.toJson(value);
        buffer.append(jsonValue);
        return buffer.toString();
    }

    /**
     * Produce string from a map that is JSON text.
     * 
     * @param map
     *            A Map of key/value pairs.
     * @return a printable, displayable, portable, transmittable representation
     *         of the object, beginning with <code>{</code> <small>(left
     *         brace)</small> and ending with <code>}</code> <small>(right
     *         brace)</small>.
     */
    public static String mapToJson(Map map) {
        if (map == null) {
            return "null";
        }
        // The flag puts a comma before every entry except the first, so an empty map gives "{}".
        boolean b = true;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('{');
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            if (b)
                b = false;
            else
                stringbuffer.append(',');
            Map.Entry entry = (Map.Entry) iterator.next();
            // String.valueOf turns non-string keys into their toString text and a null key into
            // the text null, which is then quoted like any other key. Keys 1 and "1" therefore
            // both come out as "1", giving a duplicate name in the output.
            appendEntry(String.valueOf(entry.getKey()), entry.getValue(), stringbuffer);
        }
        return stringbuffer.append('}').toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toJson() {
        return mapToJson(this);
    }

    /**
     * Returns this map as JSON text, beginning with <code>{</code>
     * <small>(left brace)</small> and ending with <code>}</code>
     * <small>(right brace)</small>.
     */
    @Override
    public String toString() {
        return toJson();
    }
}
