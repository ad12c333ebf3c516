/*
 * Receives the ConfigManager result produced for a query string.
 */
package query;

import queryresult.ConfigManager;

public interface ResultListener {
    void onResult(String query, ConfigManager result);
}
