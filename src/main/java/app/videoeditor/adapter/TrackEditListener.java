/*
 * Callbacks raised while editing a track: range edits and drags with a start or end flag, zoom
 * changes, lock mode, item clicks, selection and removal, and moves from one index to another.
 */
package app.videoeditor.adapter;

import app.util2.DisplayItem;

public interface TrackEditListener {
    void onRangeChanged(DisplayItem item, long order, boolean isStart);

    void onItemClick(DisplayItem item);

    void onRangeDragged(DisplayItem bitmapItem, long support, boolean isEnd);

    void onZoomChanged(float ms);

    void onItemRemoved(DisplayItem item);

    void onLockChanged(boolean lockMode);

    void onItemSelected(DisplayItem item);

    void onMove(int fromIndex, int toIndex);
}
