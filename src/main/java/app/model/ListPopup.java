/*
 * Contract for a popup list whose entries come either from PluginMenuItem objects or from plain
 * labels with an ItemCallback, sized by width, minimum width and anchor mode, then shown against
 * an anchor view.
 */
package app.model;

import android.view.View;

import java.util.List;

import com.galnono.android.plugin.PluginMenuItem;

public interface ListPopup {
    /**
     * Empty marker type with no members.
     */
    interface Tag {

    }

    void showAt(View anchor);

    void dismiss();

    boolean isShowing();

    void setMaxWidth(int maxWidth);

    void show(View anchorView, View parentView, boolean isTrans);

    void setClickable(boolean clickable);

    /**
     * Builds the entries from labels (Strings); the ItemCallback gets each entry's position and
     * label.
     */
    void setItemsWithCallback(List labels, ItemCallback itemCallback);

    void setItems(List<PluginMenuItem> menuItemList);

    void setWidthAndAnchorMode(int width, int anchorMode);

    void resetPosition();

    void setPreferredWidthDp(int widthDp);

    /**
     * The path menus pass WRAP_CONTENT, the anchor's width and anchor mode 1 here before setItems
     * and showAt.
     */
    void setLayout(int width, int minWidth, int anchorMode);

    void showAt(View anchor, View parent);
}
