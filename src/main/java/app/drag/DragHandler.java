/*
 * Base for drop targets. It holds the view used for hit-testing and forwards the controller's
 * hover, press and release notifications to a callback, passing itself as the handler. A null
 * callback makes every notification a no-op.
 */
package app.drag;

import android.view.View;

public abstract class DragHandler {
    protected View view;
    protected DragHandlerCallback listener;

    public DragHandler(View view, DragHandlerCallback listener) {
        this.view = view;
        this.listener = listener;
    }

    public View getView() { return view; }

    // -- callback interface --

    public interface DragHandlerCallback {

        /**
         * mode is true when the finger enters and false when it leaves. currentDrop is the handler
         * now under the finger, or null on cancel.
         */
        void onHover(ItemIds items, DragHandler handler, DragSource source, boolean mode, int mouseX, int mouseY, DragHandler currentDrop);
        /**
         * Sent on each move while this handler stays under the finger.
         */
        void onPress(ItemIds items, DragHandler handler, int mouseX, int mouseY);
        void onRelease(ItemIds items, DragHandler handler, DragSource source, int mouseX, int mouseY);
    }

    // -- notification methods called by DragController --

    public void notifyHover(ItemIds items, DragSource source, boolean mode, int mouseX, int mouseY, DragHandler currentDrop) {
        if (listener != null) listener.onHover(items, this, source, mode, mouseX, mouseY, currentDrop);
    }

    public void notifyPress(ItemIds items, int mouseX, int mouseY) {
        if (listener != null) listener.onPress(items, this, mouseX, mouseY);
    }

    public void notifyRelease(ItemIds items, DragSource source, int mouseX, int mouseY) {
        if (listener != null) listener.onRelease(items, this, source, mouseX, mouseY);
    }

    public void setListener(DragHandlerCallback listener) {
        this.listener = listener;
    }
}
