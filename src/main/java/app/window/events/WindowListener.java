/*
 * Callback set for window items: it is told when an item is added, attached, selected, dismissed
 * or removed, of hide, show, lock and size changes, and it decides through shouldHandle which
 * items concern it.
 */
package app.window.events;

import com.galnono.android.galnono.window.WindowItem;

public interface WindowListener {
    public void onRemove(WindowItem windowItem);

    public void setLocked(boolean lock);

    public void onHide();

    public void onShow();

    public void onDismiss(WindowItem windowItem);

    public void onSelect(WindowItem windowItem, boolean select);

    public void onAdd(WindowItem windowItem);

    public void onAttach(WindowItem windowItem);

    public boolean shouldHandle(WindowItem windowItem);

    public void onSizeChanged(int size, int size2);
}
