/*
 * Supplies preview bitmaps for the dragged ids and the path that startDrag checks.
 */
package app.drag;

import java.util.List;

public interface DragSource {
    List getBitmaps(int[] ids);
    List getCurrentItems();
    String getCurrentPath();
}
