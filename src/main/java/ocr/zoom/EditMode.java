/*
 * Contract for image edit modes: attach, detach and a numeric id.
 */
package ocr.zoom;

public abstract class EditMode {
    public abstract void attach();
    public abstract void detach();
    public abstract int getModeId();
}
