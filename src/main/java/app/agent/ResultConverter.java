/*
 * Turns a function name and its arguments into a string, and may throw JSONException.
 */
package app.agent;

import org.json.JSONException;

public interface ResultConverter {
    String convert(String functionName, Object functionArgs) throws JSONException;
}
