package parser;

import java.util.List;
import java.util.Map;

/**
 * Makes the containers that Parser fills; a null result falls back to JsonObject or JsonArray.
 */
public interface ValueFactory
{
    List createList();

    Map createMap();
}
