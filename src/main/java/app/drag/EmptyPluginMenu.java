/*
 * Drag handler built with a null root and a null callback.
 */
package app.drag;

public class EmptyPluginMenu extends DragHandler {
    public EmptyPluginMenu() {
        super(null, null);
    }
}
