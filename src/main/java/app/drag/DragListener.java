/*
 * Drag lifecycle callbacks; onDrop may receive null when no target is under the finger.
 */
package app.drag;

public interface DragListener {
    void onDragStart();
    void onDrop(DragHandler dropTarget);
}
