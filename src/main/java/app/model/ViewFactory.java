/*
 * Creates a ListPopup for a given Context.
 */
package app.model;

import android.content.Context;

public interface ViewFactory {
    ListPopup create(Context context);
}
