/*
 * Turns an item's title into the text shown for it in a row.
 */
package fileview.adapter;

import app.item.ExtraItem;

public interface TextFormatter {
    CharSequence format(String text, ExtraItem item);
}
