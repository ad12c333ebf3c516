/*
 * Drag handler over a float window's root UI that lets dragged files be dropped onto the window's
 * current plugin. On hover it updates the window's drag state from the source path. On release it
 * checks three things: the source path is local, the path resolves against the current plugin's
 * path, and the dragged items are files. If all hold, it passes a copy of the items, the source
 * path and the resolved target to FooApp.WebWidgetHelper.performFileAction.
 */
package app.drag;

import app.item.FileItem2;
import app.model.FloatWindow;
import app.util2.PathUtils2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import java.util.ArrayList;
import java.util.List;

public class PluginMenu extends DragHandler {

    private FloatWindow rootUi;

    public PluginMenu(FloatWindow floatWindow) {

        super(floatWindow.getRootUI(), new DragHandler.DragHandlerCallback() {
            // Returns null when the window has no current plugin, and both callbacks treat that as
            // a rejected drop.
            private String resolvePath(String path) {
                PluginBase pluginBase = floatWindow.getCurrentWindowPlugin();
                if (pluginBase != null) {
                    return PathUtils2.resolvePath(path, pluginBase.getCurrentPath());
                }
                return null;
            }
            @Override
            public void onHover(ItemIds itemIds, DragHandler dragHandler, DragSource dragSource, boolean mode, int i, int i2, DragHandler dragHandler2) {
                String currentPath = dragSource.getCurrentPath();
                // The first argument passes the hover flag through; the second is true only for a
                // local source path that resolves.
                floatWindow.setCanDrag(mode, PathUtils2.isLocalPath(currentPath) && resolvePath(currentPath) != null);
            }

            @Override
            public void onPress(ItemIds itemIds, DragHandler dragHandler, int i, int i2) {

            }

            @Override
            public void onRelease(ItemIds itemIds, DragHandler dragHandler, DragSource dragSource, int i, int i2) {
                // Cleared before any check, so every release resets the drag state, including the
                // releases that end at the early returns below.
                floatWindow.setCanDrag(false, false);
                String currentPath = dragSource.getCurrentPath();
                String resolvePath = resolvePath(currentPath);
                if (!PathUtils2.isLocalPath(currentPath) || resolvePath == null) {
                    return;
                }
                List currentItems = dragSource.getCurrentItems();
                // Only the first element is type-checked; a null or empty list ends the release
                // with no action.
                if (currentItems == null || currentItems.size() <= 0 || !(currentItems.get(0) instanceof FileItem2)) {
                    return;
                }
                // A separate ArrayList, so the action receives its own list rather than the drag
                // source's list.
                List items = new ArrayList<>();
                items.addAll(currentItems);
                FooApp.WebWidgetHelper.performFileAction(dragSource.getCurrentPath(), resolvePath, items, null);
            }
        });
        rootUi = floatWindow;
    }

    public FloatWindow getRootUi() {
        return rootUi;
    }

}
