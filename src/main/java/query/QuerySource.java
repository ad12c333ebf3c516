/*
 * Supplies a list of items and, for a query string, a ContextUtils lookup result.
 */
package query;

import java.util.List;

import queryresult.ContextUtils;

public interface QuerySource {
    List getItems();

    ContextUtils find(String query);
}
