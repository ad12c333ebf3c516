/*
 * Holds the ids being dragged; the array is stored as given.
 */
package app.drag;

public class ItemIds {
    int[] ids;

    public ItemIds(int[] ids) {
        this.ids = ids;
    }

    public int[] getIds() {
        return ids;
    }
}
