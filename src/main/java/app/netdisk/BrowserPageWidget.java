/*
 * Extends the file browsing page with a title bar and a floating media control bar. The title bar
 * is built lazily from views in rootView and also serves as the page's file toolbar. A new float
 * controller is created on each initViews call, and it gets every dispatched event before the base
 * page does. openFromParams sends the content list to the requested path, records the visit in
 * history, and then refreshes the float bar and cast state.
 */
package app.netdisk;

import android.content.Context;

import app.file.ui.FileBrowsePage;
import app.filetype.HistoryCache;
import app.item.FileItem2;
import app.playlist.ui.MusicPlugin;
import app.sort.ViewSortUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMediaFloatWidget;
import com.galnono.android.widget.FVVideoWidget;

import music.MediaFloatController;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BrowserPageWidget extends FileBrowsePage {
    MediaFloatController floatHelper;
    private NetdiskMenu titleBar = null;

    public BrowserPageWidget(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initVideoFloatHelper();
        fileWidget.initCastTitle();
    }

    /**
     * floatHelper is null until initViews has run, so earlier events reach only the base page.
     * After that, the float bar sees each event first.
     */
    @Override
    public void dispatchEvent(int event, TypedMap params) {
        if(floatHelper != null)
            floatHelper.onPluginAction(event, params);
        super.dispatchEvent(event, params);
    }

    @Override
    public void onShow() {
        super.onShow();
        fileWidget.resetCast();
    }

    /**
     * initViews runs on every open, so floatHelper is set before refresh() is called at the end.
     * With null params the path is null, so neither the title nor the listing changes. With params
     * that lack "url", the SD card path is used.
     */
    @Override
    public int openFromParams(TypedMap params) {
        initViews();

        String path = params == null ? null : params.getStringOr("url", StoragePaths.sdcardPath);
        if(titleBar != null) {
            titleBar.setFileInfo(this.contentWidget);
            if(path != null) {
                // Ordinary paths show the name from PathUtils2.getName, while special paths ask
                // FileItem2 for their title.
                String title = PathUtils2.getName(path);
                if(PathUtils2.isSpecialPath(path))
                    title = FileItem2.create(path).getTitle2();
                titleBar.setTitle2(title);
            }
        }

        if(params != null) {
            // The comparator is set before navigateTo, so the new listing uses it.
            this.contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FILE"), false);
            this.contentWidget.navigateTo(path);
            HistoryCache.getInstance().addFileVisit(FileItem2.create(path));
        }

        floatHelper.refresh();
        fileWidget.resetCast();
        return 0;
    }

    /**
     * The title bar may not exist yet if this runs before createFileWidget, so it is created here.
     * Both paths share the one instance.
     */
    public void bindPluginCallback(PluginMenuItem.ActionCallback callback) {
        initViews();
        if(titleBar == null)
            createTitleBar();
        titleBar.setMenuListener(callback);
    }

    /**
     * Does nothing before the title bar has been created.
     */
    public void setTitle(String title) {
        if(titleBar != null)
            titleBar.setTitle2(title);
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        if(titleBar == null)
            createTitleBar();
        return titleBar;
    }

    /**
     * Requires rootView to be inflated with the title_bar and multi_title views.
     */
    private void createTitleBar() {
        titleBar = new NetdiskMenu((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
    }


    private void initVideoFloatHelper() {
        floatHelper = new MediaFloatController(contentContainer) {
            @Override
            public boolean shouldShow() {
                // The bar shows while a video widget or the music plugin is active and the list is
                // not in multi-select. Any exception, such as a missing adapter, gives false.
                try {
                    return (FVVideoWidget.sCurrentWidget != null
                            || MusicPlugin.instance != null) && !contentWidget.getAdapter().isMultiSelect();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            public FVMediaFloatWidget.MediaInfo2 getWidgetInfo() {
                // Video takes priority: music info is used only when no video widget is current.
                if (FVVideoWidget.sCurrentWidget != null) {
                    return buildWidgetInfo(FVVideoWidget.sCurrentWidget);
                }
                if (MusicPlugin.instance != null) {
                    return buildWidgetInfo(MusicPlugin.instance.musicWidget);
                }
                return null;
            }

            @Override
            public void onWidgetAdded(FVMediaFloatWidget widget) {
                // While the bar is shown, 48 dp of bottom padding is reserved on the list. It is
                // set back to 0 when the bar is removed.
                int height = ViewDimens.dpToPx(48);
                contentWidget.setBottomPadding(height);
            }

            @Override
            public void onWidgetRemoved(FVMediaFloatWidget widget) {
                contentWidget.setBottomPadding(0);
            }
        };
    }
}
