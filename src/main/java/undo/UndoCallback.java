package undo;

/** One saved state; restoreContent puts it back. */
public interface UndoCallback {
    void restoreContent();
}
