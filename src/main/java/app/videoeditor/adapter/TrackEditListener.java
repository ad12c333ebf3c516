package app.videoeditor.adapter;

import app.util2.FileItem;

/**
 * Callbacks for changes made to items on an edit track.
 */
public interface TrackEditListener {
    void onRangeChanged(FileItem item, long order, boolean isStart);

    void onItemClick(FileItem item);

    void onRangeDragged(FileItem bitmapItem, long support, boolean isEnd);

    void onZoomChanged(float ms);

    void onItemRemoved(FileItem item);

    void onLockChanged(boolean lockMode);

    void onItemSelected(FileItem item);

    /**
     * Both values are list positions.
     */
    void onMove(int fromIndex, int toIndex);
}
