/*
 * Positions and shows a list popup menu inside a shared FooMenuContainer, anchored to a view and
 * kept inside a bounds view. Callers set the items and the width or anchor mode first, then call
 * show or showAt. That stores the anchor and bounds, gives the items to the container, lays it out
 * and makes it visible. layoutPopup turns anchor and bounds positions into margins, width and
 * height on the container's list, and records in arrowOffsets which side was chosen. While a drag
 * is in progress, a scroll handler is attached so dragging over the menu scrolls it and leaving it
 * closes it.
 */
package com.galnono.android.galnono.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginMenuItem;

import app.drag.DragController;
import app.drag.DragHandler;
import app.drag.DragHost;
import app.drag.DragSource;
import app.drag.ItemIds;
import app.drag.ScrollHandler;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.ItemCallback;
import app.model.ListPopup;
import app.util2.LocaleUtils;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;

public class FooMenuPresenter implements ListPopup {
    private FooMenuContainer menuContainer;

    /**
     * -2 means size to the widest item, and any other value is a width in pixels. The constructor
     * replaces the initial -1 with 120dp.
     */
    private int prefWidth = -1;
    private int minWidth = -1;
    private int maxWidth = -1;
    /**
     * 0 picks a side automatically, 1 and 2 align right from the anchor, -1 and -2 align left, and
     * 3 centers the popup on the anchor.
     */
    private int anchorMode = 0;

    /**
     * Anchor view.
     */
    private View anchorView = null;

    /**
     * When null, hidden or zero width, the popup is limited to the container's area instead.
     */
    private View boundsView = null;

    private List menuItems;

    /**
     * Index 0 is 0 when the popup extends right from the anchor and 1 otherwise. Index 1 is 0 when
     * the popup is below and 1 when it is above. Index 2 is the width before any clipping.
     */
    float[] arrowOffsets = new float[3]; // horizontal side, vertical side, popup width

    boolean dirty = false;

    private boolean autoDismiss = true;
    private boolean cancelable = true;
    boolean clickable = true;

    public FooMenuPresenter(FooMenuContainer menuContainer) {
        this.menuContainer = menuContainer;
        minWidth = prefWidth = ViewDimens.toPixels(FooApp.context, 120);
    }

    private int getContainerHeight() {
        return menuContainer.getMenuHeight();
    }

    private int getPrefWidth() {
        return prefWidth;
    }

    /**
     * Needs anchorView to be set, and returns without doing anything if the menu container is not
     * attached to a parent. Everything is computed in window coordinates and then made relative to
     * the container's padded top-left corner.
     */
    private void layoutPopup() {
        int[] location = new int[2];
        final FrameLayout container = (FrameLayout) menuContainer.getParent();
        if (container == null) return;

        container.getLocationInWindow(location);
        int topPadding = container.getPaddingTop();
        // Content begins below the parent's top padding, so the padding is added to the origin and
        // taken off the usable height.
        location[1] = location[1] + topPadding;

        final int containerWidth = container.getWidth();
        final int containerHeight = container.getHeight() - topPadding;

        FrameLayout.LayoutParams windowParams =
                (FrameLayout.LayoutParams)
                        menuContainer.menuListContainer.getLayoutParams();
        int x = 0, y = 0;

        int[] anchorLocation = new int[2];
        anchorView.getLocationInWindow(anchorLocation);

        // the container's position is used unless a visible bounds view is given
        final int[] boundsLocation = {location[0], location[1]};
        final int boundsWidth;
        final int boundsHeight;

        if (boundsView != null && boundsView.getVisibility() == View.VISIBLE && boundsView.getWidth() > 0) {
            boundsWidth = boundsView.getWidth();
            boundsHeight = boundsView.getHeight();
            boundsView.getLocationInWindow(boundsLocation);
        } else {
            boundsWidth = containerWidth;
            boundsHeight = containerHeight;
        }
        final int boundsX = boundsLocation[0];
        final int boundsY = boundsLocation[1];

        final int prefWidth = getPrefWidth();
        final int prefHeight = getContainerHeight();
        int popupWidth;
        final int popupHeight;

        final int boundsMaxX = boundsX + boundsWidth;
        final int boundsMaxY = boundsY + boundsHeight;

        // Wrap mode adds 8dp to the widest item, never goes below minWidth, and is capped by
        // maxWidth only when maxWidth is positive.
        if (prefWidth < 0 && -2 == prefWidth) { // WRAP_CONTENT: fit the widest item
            popupWidth = Math.max(menuContainer.getWidestView() + ViewDimens.dpToPx(8), minWidth);
            if (maxWidth > 0) {
                popupWidth = Math.min(popupWidth, maxWidth);
            }
        } else {
            popupWidth = prefWidth;
        }

        popupHeight = prefHeight;
        arrowOffsets[2] = popupWidth;

        int anchorMode = this.anchorMode;
        // In right-to-left layouts the left and right modes swap. Mode 0 is unchanged because
        // negating 0 is still 0, and mode 3 is excluded because centering has no side.
        if (LocaleUtils.isRtl && anchorMode != 3) anchorMode = -anchorMode;
        // Auto mode extends right when that fits and otherwise lines up right edges. For example,
        // with the anchor at x=100 and 40 wide, a popup 300 wide and boundsMaxX 360: 400 is not
        // less than 360, so x = max(0, 140-300) = 0.
        if (this.anchorMode == 0) {
            if ((anchorLocation[0] + popupWidth) < boundsMaxX) {  //RIGHT
                x = anchorLocation[0];
                arrowOffsets[0] = 0;
                anchorMode = 1;
            } else {
                anchorMode = -1;
                x = Math.max(0, anchorLocation[0] + anchorView.getWidth() - popupWidth);
                arrowOffsets[0] = 1;
            }
        } else if (anchorMode == 1 || anchorMode == 2) {
            // If the popup does not fit, it is narrowed to end at boundsMaxX. For example, anchor
            // at x=100, width 300 and boundsMaxX 360 gives width 260 at x=100. Mode 2 starts at
            // boundsX instead.
            if (anchorMode == 1 && anchorLocation[0] + popupWidth <= boundsMaxX) {  //RIGHT
                x = anchorLocation[0];
            } else {
                if (anchorLocation[0] + popupWidth > boundsMaxX) {
                    popupWidth = boundsMaxX - anchorLocation[0];
                }
                x = anchorMode == 1 ? anchorLocation[0] : boundsX;
            }
            arrowOffsets[0] = 0;
        } else if (anchorMode == -1 || anchorMode == -2) {  //LEFT
            // Mode -2 lines up with the right edge of the bounds, while -1 lines up with the
            // anchor's right edge. Both narrow the popup so it does not start left of boundsX.
            if (anchorMode == -2) {
                int minLeft = boundsX;
                if (boundsMaxX - popupWidth < minLeft) {
                    popupWidth = boundsMaxX - minLeft;
                }
                x = boundsMaxX - popupWidth;
            } else {
                int maxRight = anchorLocation[0] + anchorView.getWidth();
                int minLeft = boundsX;
                if (maxRight - popupWidth < minLeft) {
                    popupWidth = maxRight - minLeft;
                }
                x = maxRight - popupWidth;
            }
            arrowOffsets[0] = 1;
        } else if (anchorMode == 3) {   // centered on the anchor
            x = anchorLocation[0] + anchorView.getWidth() / 2 - popupWidth / 2;
            arrowOffsets[0] = 1;
        }

        // The popup goes above only when the anchor's center is in the lower half of the bounds
        // and a popup below the anchor would reach past the bounds bottom. It never goes above
        // when the anchor is the bounds view itself.
        boolean onTop = anchorLocation[1] + anchorView.getHeight() / 2 >= (boundsY + boundsHeight / 2)
                && anchorLocation[1] + anchorView.getHeight() + popupHeight >= boundsMaxY
                && anchorView != boundsView;
        int marginBottom = 0;
        if (!onTop) {
            y = anchorLocation[1] - location[1];
            arrowOffsets[1] = 0;
        } else {
            // Above means the popup's bottom lines up with the anchor's bottom. It is then clamped
            // so it does not rise above the bounds top or the container top.
            y = anchorLocation[1] + anchorView.getHeight() - popupHeight - (anchorMode != 3 ? location[1] : 0);
            if (y < boundsY - location[1]) {
                y = boundsY - location[1];
            }

            marginBottom = anchorMode == 3 ? 0 : location[1];
            // The bottom margin keeps the container's space below the anchor's bottom edge free,
            // so a list that wraps its content grows upward from the anchor.
            marginBottom = containerHeight + marginBottom - anchorLocation[1] - anchorView.getHeight();
            if (y < 0) y = 0;
            arrowOffsets[1] = 1;
        }

        // The right margin keeps the popup inside the right edge of the bounds. The gravity is
        // forced to LEFT, so the left margin gives the exact x.
        windowParams.setMargins(x - location[0], y, location[0] + containerWidth - (boundsX + boundsWidth), onTop ? marginBottom : 0);
        windowParams.gravity = Gravity.LEFT;
        windowParams.width = popupWidth;
        FloatWindow wnd = FloatWindowManager.getWindowOf(menuContainer);
        // An explicit height is set only when the enclosing float window itself wraps its content.
        // In that case the height is the menu height, limited by the room left inside the bounds.
        if (menuContainer.isAlwaysWrapContent() || wnd == null || wnd.getWndParams().height != FrameLayout.LayoutParams.WRAP_CONTENT) {
            windowParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        } else {
            windowParams.height = Math.min(boundsHeight - y - marginBottom, popupHeight);
        }
        menuContainer.menuListContainer.setLayoutParams(windowParams);
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    public void setPreferredWidthDp(int widthDp) {
        if (widthDp > 0) {
            prefWidth = ViewDimens.toPixels(FooApp.context, widthDp);
        }
    }

    @Override
    public void setLayout(int width, int minWidth, int anchorMode) {
        // Width is pixels or -2 for wrap content, and the anchor mode is 0, ±1, ±2 or 3.
        this.prefWidth = width;
        this.minWidth = minWidth;
        this.anchorMode = anchorMode;
    }

    public Tag getAnimator() {
        return null;
    }

    @Override
    public void showAt(View anchorView, View boundsView) {
        show(anchorView, boundsView, true);
    }

    @Override
    public void dismiss() {
        // Only hides the shared container. The items and the anchor stay set for resetPosition or
        // the next show.
        menuContainer.setVisibility(View.GONE);
    }

    @Override
    public void show(View anchorView, View boundsView, boolean visibleOnly) {
        this.anchorView = anchorView;
        this.boundsView = boundsView;
        menuContainer.setMenuItems(this, menuItems);
        layoutPopup();
        menuContainer.showMenu();

        // This only applies while a drag from an enclosing float window is in progress. The menu
        // is hooked into that drag so it can scroll during hover.
        DragHost dh = FloatWindowManager.findFloatParent(anchorView);
        if (dh != null) {
            DragController dc = dh.getCurrentDragController();
            if (dc != null && dc.isDragging()) {
                dc.addHandler(new ScrollHandler(menuContainer.menuList, menuContainer.menuList) {
                    @Override
                    public void notifyHover(ItemIds selectedIds, DragSource source, boolean b, int mouseX, int mouseY, DragHandler fromParent) {
                        super.notifyHover(selectedIds, source, b, mouseX, mouseY, fromParent);
                        // When the hover leaves the menu, the handler removes itself and closes
                        // the popup, so a drag that passes over the menu and leaves does not leave
                        // it open.
                        if (!b) {
                            dc.removeHandler(this);
                            FooMenuPresenter.this.dismiss();
                        }
                    }

                    @Override
                    public void notifyRelease(ItemIds selectedIds, DragSource source, int x, int y) {
                        // A release keeps the menu open but unhooks the handler so it stops
                        // getting events from this drag.
                        super.notifyRelease(selectedIds, source, x, y);
                        dc.removeHandler(this);
                    }
                });
            }
        }

    }

    public boolean isClickable() {
        return clickable;
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isAutoDismiss() {
        return autoDismiss;
    }

    @Override
    public void setItemsWithCallback(List itemArray, ItemCallback callback) {
        String[] items = new String[itemArray.size()];
        buildItems((String[]) itemArray.toArray(items), callback);
    }

    @Override
    public void setWidthAndAnchorMode(int width, int anchorMode) {
        prefWidth = width;
        this.anchorMode = anchorMode;
    }

    @Override
    public void resetPosition() {
        // The menu is refreshed before the layout, because layoutPopup reads the menu height and
        // the widest item from the container. The layout is skipped if show has never set an
        // anchor.
        menuContainer.refreshMenu();
        if (anchorView != null) layoutPopup();
    }

    @Override
    public boolean isShowing() {
        return menuContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showAt(View anchorView) {
        // When the menu container is the bounds view, the popup is limited to the container's own
        // area. It is still measured against the container's position.
        showAt(anchorView, (View) menuContainer);
    }

    @Override
    public void setItems(List items) {
        menuItems = items;
    }

    public void buildItems(String[] labels, ItemCallback callback) {
        menuItems = new ArrayList(labels.length);
        for (int i = 0; i < labels.length; i++) {
            // Each item keeps its own copy of the index, so the callback receives the position in
            // the original labels array together with the label.
            final int index = i;
            PluginMenuItem item = new PluginMenuItem(labels[i], new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String name) {
                    callback.onSelect(index, name);
                }
            });
            item.setLongClickListener(new PluginMenuItem.MenuItemLongClickListener() {
                @Override
                public void onLongClick(View view, String name) {
                    callback.onLongSelect(index, name);
                }
            });
            menuItems.add(item);
        }
    }
}
