package app.model;

import android.view.View;

import java.util.List;

import com.galnono.android.plugin.PluginMenuItem;

public interface ListPopup {
    /**
     * Marker interface with no members.
     */
    interface Tag {

    }

    void setAnchor(View view);

    void dismiss();

    boolean isShowing();

    void setAnimationStyle(int id);

    void showWithOffset(View anchorView, View parentView, boolean isTrans);

    void setFocusable(boolean focusable);

    /**
     * Builds the entries from labels (Strings); the ItemCallback gets each entry's position and
     * label.
     */
    void setItemsWithCallback(List labels, ItemCallback itemCallback);

    void setItems(List<PluginMenuItem> menuItemList);

    void setOffset(int i, int i2);

    void resetPosition();

    void setGravity(int gravity);

    /**
     * The path menus call this with WRAP_CONTENT, the anchor width and type 1.
     */
    void setLayout(int gravity, int height, int type);

    void showAt(View anchor, View parent);
}
