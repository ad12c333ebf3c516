/*
 * Declares an item count and an icon resource id for each position.
 */
package app.ui;

public interface ItemIconProvider {
    int getCount();
    int getIconResource(int position);
}
