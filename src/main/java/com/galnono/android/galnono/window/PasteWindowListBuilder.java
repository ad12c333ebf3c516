/*
 * Shows, inside a floating window, a list of the open windows whose current plugin path resolves
 * against a destination path. Main-screen containers are listed first, then float windows whose
 * content root is a ContentContainerUI. If a drag is already running, a ScrollHandler is
 * registered on that drag's controller. Dropping onto a row looks the row up in windowList and
 * passes the resolved path, with true, to the callback. The windowList field is shared between the
 * list build and that drop listener.
 */
package com.galnono.android.galnono.window;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.ContentContainerUI;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.gesture.FVLinearLayoutManager;
import com.galnono.android.plugin.PluginBase;

import app.drag.DragController;
import app.drag.DragHandler;
import app.drag.DragHost;
import app.drag.DragSource;
import app.drag.ItemIds;
import app.drag.ScrollHandler;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.WindowContent;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PasteWindowListBuilder {
    /**
     * Holds the items in adapter order. It is rebuilt on each createPasteWindowList call and read
     * again at drop time, so a later call on the same builder changes which windows earlier drops
     * resolve to.
     */
    List windowList = new ArrayList();

    public PasteWindowListBuilder() {
    }

    public FooInternalUI createPasteWindowList(FooFloatWndUI parent, final String dest, final DataCallback callback) {
        final FooInternalUI view = (FooInternalUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.paste_window_list, parent, false);
        parent.showInternalUI(view);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.window_list);
        recyclerView.setHasFixedSize(true);
        FVLinearLayoutManager layoutManager = new FVLinearLayoutManager(FooApp.context);
        layoutManager.setOrientation(1);
        recyclerView.setLayoutManager(layoutManager);

        DragHost dragHost = parent;
        if (dragHost != null) {
            final DragController dragController = dragHost.getCurrentDragController();
            // Drop handling is added only while a drag is already in progress; otherwise no
            // handler is registered.
            if (dragController != null && dragController.isDragging()) {
                final FooInternalUI listUi = view;
                final ScrollHandler handler = new ScrollHandler(recyclerView, recyclerView) {
                    public void notifyHover(ItemIds ids, DragSource source, boolean outSide, int x, int y, DragHandler topHandler) {
                        super.notifyHover(ids, source, outSide, x, y, topHandler);
                        // Once a hover is reported with outSide false, the handler unregisters
                        // itself and dismisses the list.
                        if (!outSide) {
                            dragController.removeHandler(this);
                            listUi.dismiss();
                        }
                    }

                    public void notifyRelease(ItemIds ids, DragSource source, int x, int y) {
                        super.notifyRelease(ids, source, x, y);
                        // A release also unregisters the handler, whether or not onItemDropped
                        // ran.
                        dragController.removeHandler(this);
                    }
                };
                handler.setScrollListener(new ScrollHandler.ScrollListener() {
                    public boolean isScrollable() {
                        return true;
                    }

                    public boolean acceptsDrop(View item) {
                        return true;
                    }

                    // Highlights or clears the row that contains the hovered view. The cast
                    // expects every row holder to be a WindowListAdapter.ViewHolder.
                    public void setItemSelected(View view, boolean select) {
                        ((WindowListAdapter.ViewHolder) recyclerView.findContainingViewHolder(view)).setHighlighted(select);
                    }

                    public void onItemDropped(View view) {
                        // The adapter position is used directly as an index into windowList, so
                        // the adapter must show the items in exactly that order with no extra
                        // rows.
                        int pos = ((WindowListAdapter.ViewHolder) recyclerView.findContainingViewHolder(view)).getAdapterPosition();
                        PluginBase plugin = ((WindowItem) PasteWindowListBuilder.this.windowList.get(pos)).container.getCurrPlugin();
                        // If the container's plugin is now null, the drop is ignored.
                        if (plugin != null) {
                            // The path is resolved again at drop time, against the plugin's path
                            // at that moment rather than the one checked when the list was built.
                            callback.onData(true, PathUtils2.resolvePath(dest, plugin.getCurrentPath()));
                        }
                    }

                    public void onDropped(ItemIds items, View dropTarget) {
                    }
                });
                dragController.addHandler(handler);
            }
        }
        PasteWindowListAdapter adapter = new PasteWindowListAdapter(FooApp.context, recyclerView);
        List containers = GalnoNoMainUI.getInstance().contentManager.listContainers();
        // Cleared first so that repeated calls do not append duplicates.
        this.windowList.clear();
        Iterator it = containers.iterator();
        while (it.hasNext()) {
            ContentContainerUI container = (ContentContainerUI) it.next();
            PluginBase plugin = container.getCurrPlugin();
            // Only windows for which resolvePath returns a non-null result are offered.
            if (plugin != null && PathUtils2.resolvePath(dest, plugin.getCurrentPath()) != null) {
                this.windowList.add(new WindowItem(container).setAnimateOnBind(false));
            }
        }
        for (FloatWindow window : (List<FloatWindow>) FooApp.floatWindowManager.getWindows()) {
            PluginBase plugin2 = window.getCurrentWindowPlugin();
            if (plugin2 != null && PathUtils2.resolvePath(dest, plugin2.getCurrentPath()) != null) {
                // Every FloatWindow from the manager is cast to FooFloatWndUI. contentRoot stays
                // null when there is no content view, and the instanceof test then rejects it.
                WindowContent windowContent = ((FooFloatWndUI) window).getContentView();
                View contentRoot = null;
                if (windowContent != null) {
                    contentRoot = windowContent.getView();
                }
                if (contentRoot instanceof ContentContainerUI) {
                    this.windowList.add(new WindowItem((ContentContainerUI) contentRoot).setAnimateOnBind(false));
                }
            }
        }
        adapter.setItems(this.windowList);
        recyclerView.setAdapter(adapter);
        return view;
    }
}
