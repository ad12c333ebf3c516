package json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A raw ArrayList that writes itself as a JSON array. Each element goes through Json.toJson, so
 * nested maps, lists and JsonSerializable values are written recursively.
 */
public class JsonArray extends ArrayList implements List, JsonSerializable {

    /**
     * Produce a string from a List that is JSON text.
     * 
     * @param collection
     *            A List.
     * @return a printable, displayable, transmittable representation of the
     *         list.
     */
    public static String listToJson(List collection) {
        if (collection == null) {
            return "null";
        }
        boolean b = true;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('[');
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            // The flag puts a comma before every element except the first, so an empty list gives
            // "[]".
            if (b)
                b = false;
            else
                stringbuffer.append(',');
            Object obj = iterator.next();
            if (obj == null) {
                stringbuffer.append("null");
            } else {
                stringbuffer.append(Json.toJson(obj));
            }
        }
        return stringbuffer.append(']').toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toJson() {
        return listToJson(this);
    }

    /**
     * Returns this list as JSON text.
     */
    @Override
    public String toString() {
        return toJson();
    }
}
