/*
 * Plugin that selects or deselects every clip in a list at once; its editing hooks do nothing.
 */
package app.videoeditor.adapter;

import android.graphics.Canvas;
import android.view.MotionEvent;

import editor.CropEditor;
import app.util2.DisplayItem;
import com.galnono.android.widget.imgwidget.ImageEditPlugin;

import java.util.Iterator;
import java.util.List;

/**
 * 裁剪剪辑/视频/音频适配器
 */
public class ClipSelectionController implements ImageEditPlugin {

    private List items;
    private boolean selected = false;

    public ClipSelectionController(List items) {
        this.items = items;
    }

    /**
     * Sets the flag and the selected field of each item, so every entry in the list must be a
     * DisplayItem.
     */
    public void setAllSelected(boolean selected) {
        this.selected = selected;
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            DisplayItem item = (DisplayItem) iterator.next();
            item.selected = selected;
        }
    }

    @Override
    public boolean setActive(boolean active, Runnable onClick) {
        return true;
    }

    @Override
    public boolean onEditTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void onDrawContent(Canvas canvas) {
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void attach(CropEditor editor) {
    }

    @Override
    public void onDrawOver(Canvas canvas) {
    }

    /**
     * Returns the value last passed to setAllSelected rather than checking the items, so later
     * changes to single items are not reflected.
     */
    public boolean isSelected() {
        return this.selected;
    }
}
