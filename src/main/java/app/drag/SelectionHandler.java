/*
 * Simplest drop target: its view shows as selected while the finger is over it, and a release
 * clears the selection and performs a click on the view.
 */
package app.drag;

import android.view.View;

public class SelectionHandler extends DragHandler{

    static class SelectionCallback implements DragHandlerCallback {
        @Override
        public void onHover(ItemIds items, DragHandler handler, DragSource source, boolean mode, int mouseX, int mouseY, DragHandler currentDrop) {
            // Selected on enter, cleared on leave, since mode is true only on enter.
            handler.getView().setSelected(mode);
        }

        @Override
        public void onPress(ItemIds items, DragHandler handler, int mouseX, int mouseY) {
        }

        @Override
        public void onRelease(ItemIds items, DragHandler handler, DragSource source, int mouseX, int mouseY) {
            handler.getView().setSelected(false);
            handler.getView().performClick();
        }
    }

    public SelectionHandler(View view) {
        super(view, new SelectionCallback());
    }
}
