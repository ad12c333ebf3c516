package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import json.Json;
import json.JsonArray;
import org.junit.Test;

/** The JSON reader behind the remote configs (doodles, ad whitelist, demo videos, HTTP answers). */
public class ParserTest {

    @Test
    public void readsNestedConfigAndWritesItBack() {
        String text = "{\"version\": 3, \"data\": [{\"id\": 7, \"location\": \"en\\u0041\", \"w\": 1.5, \"on\": true}, null]}";
        Map root = (Map) new Parser().parseString(text);
        assertEquals(3L, root.get("version"));
        JsonArray data = (JsonArray) root.get("data");
        Map item = (Map) data.get(0);
        assertEquals(7L, item.get("id"));
        assertEquals("enA", item.get("location"));
        assertEquals(1.5, item.get("w"));
        assertEquals(Boolean.TRUE, item.get("on"));
        assertEquals(null, data.get(1));
        assertEquals(root, new Parser().parseString(Json.toJson(root)));
    }

    @Test
    public void rejectsTrailingTokensAndNonStringKeys() {
        assertThrows(ParseException2.class, () -> new Parser().parseString("{} 1"));
        assertThrows(ParseException2.class, () -> new Parser().parseString("{1: 2}"));
        assertThrows(ParseException2.class, () -> new Parser().parseString("[\"open"));
        assertTrue(((List) new Parser().parseString("[]")).isEmpty());
    }
}
