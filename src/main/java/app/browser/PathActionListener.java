/*
 * Receives per-path events: an integer action code on an entry, an entry deletion, and a selection
 * with its ExtraItem and item list.
 */
package app.browser;

import app.item.ExtraItem;

import java.util.List;

public interface PathActionListener {
    void onEntryAction(String path, int action);

    void onEntryDeleted(String path);

    void onEntriesSelected(String path, ExtraItem extraItem, List items);
}
