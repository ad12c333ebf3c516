/*
 * Callback for delete3; the shown implementations call onDeleted after each successful deletion.
 */
package app.item;

public interface DeleteCallback {
    boolean accept(String path);
    void onDeleted(FileItem2 deldedFile);
    boolean isAborted();
}
