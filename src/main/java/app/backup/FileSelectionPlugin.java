/*
 * Selection-mode action menu that takes over the toolbar and the "more" popup when the first
 * selected item is an album directory or a media folder. In that case buildMenuItems builds copy,
 * share, cancel-top, top, open-folder and more buttons. Each button's listener reads menuModel's
 * selection at click time. Whether cancel-top or top appears depends on the pin state of every
 * selected item. Top and cancel-top pick the pin list for the current path's media category,
 * change it, then put menuModel into edit mode and refresh it. For any other selection, both the
 * toolbar and the popup come from the superclass.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2;

import app.album.AlbumItem;
import app.album.Pinnable;
import bookmark.BookmarkManager;
import app.cast.CastManager2;
import app.config.BookTopConfig;
import app.config.MusicTopConfig;
import app.config.PicTopConfig;
import app.config.ConfigList;
import app.config.VideoTopConfig;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.ItemCallback;
import app.model.ListPopup;
import app.util2.DisplayUtil;
import app.util2.FileTypes;
import app.util2.LocaleUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import file.filter.IgnoreList;
import mediascan.MediaFolder;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileSelectionPlugin extends FileActionMenu {
    /**
     * Media type code fixed at construction. It is passed to MediaFolder.matchesType, so a folder
     * counts as pinned when it matches this type.
     */
    private int mode;
    public FileSelectionPlugin(Context context, int mode) {
        super(context);
        this.mode = mode;
    }
    /**
     * Opens the item in the "file" plugin, passing its identifier as the "url" extra.
     */
    private void openFolder(FileItem2 f) {
        TypedMap extras = new TypedMap();
        extras.putValue("url", f.getIdentifier());
        FooApp.WebWidgetHelper.openPlugin("file", extras);
    }
    /**
     * Chooses the top list by testing the current path as picture, music, video, then book, in
     * that order, and moves the selection to its front. Edit mode and refresh follow so the new
     * order is shown at once.
     */
    private void moveToTop(List<FileItem2> selections) {

        String currentPath = menuModel.getCurrentPath();
        ConfigList topConfig = null;
        if (PathUtils2.isPicturePath(currentPath)) {
            topConfig = PicTopConfig.getInstance();
        }else if (PathUtils2.isMusicPath(currentPath)) {
            topConfig = MusicTopConfig.getInstance();
        }else if (PathUtils2.isVideoPath(currentPath)) {
            topConfig = VideoTopConfig.getInstance();
        }else if (PathUtils2.isBookPath(currentPath)) {
            topConfig = BookTopConfig.getInstance();
        }
        topConfig.moveAllToFront(selections, true);
        menuModel.setEditMode(true);
        menuModel.refresh();
    }

    /**
     * Returns true only if every item is Pinnable and counts as pinned: a MediaFolder by matching
     * mode, any other item by isPinned. A single non-Pinnable item makes the result false. An
     * empty list gives true.
     */
    private boolean allEnabled(List<FileItem2> selections) {
        for (FileItem2 item : selections) {
            if (item instanceof Pinnable) {
                if (item instanceof MediaFolder) {
                    if (!((MediaFolder) item).matchesType(mode)) {
                        return false;
                    }
                } else {
                    if (!((Pinnable) item).isPinned()) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of allEnabled: true only if every item is Pinnable and none counts as pinned. A mixed
     * selection, such as one pinned album plus one unpinned album, makes both checks false, so
     * neither the cancel-top nor the top button is shown.
     */
    private boolean noneEnabled(List<FileItem2> selections) {
        for (FileItem2 item : selections) {
            if (item instanceof Pinnable) {
                if (item instanceof MediaFolder) {
                    if (((MediaFolder) item).matchesType(mode)) {
                        return false;
                    }
                } else {
                    if (((Pinnable) item).isPinned()) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same path-to-category lookup as moveToTop, but removes the selected items from that
     * list instead of moving them forward.
     */
    private void deselect(List<FileItem2> selections) {
        String currentPath = menuModel.getCurrentPath();
        ConfigList topConfig = null;
        if (PathUtils2.isPicturePath(currentPath)) {
            topConfig = PicTopConfig.getInstance();
        }else if (PathUtils2.isMusicPath(currentPath)) {
            topConfig = MusicTopConfig.getInstance();
        }else if (PathUtils2.isVideoPath(currentPath)) {
            topConfig = VideoTopConfig.getInstance();
        }else if (PathUtils2.isBookPath(currentPath)) {
            topConfig = BookTopConfig.getInstance();
        }

        topConfig.removeAll(selections, true);
        menuModel.setEditMode(true);
        menuModel.refresh();
    }

    /**
     * Decides from the first item only; later items are not inspected. Because && binds tighter
     * than ||, the test reads as "album that is a directory, or any MediaFolder".
     */
    private boolean isSpecialSelection(List<FileItem2> selections) {
        if (selections == null || selections.size() == 0) {
            return false;
        }
        FileItem2 item = selections.get(0);
        // For example, a plain AlbumItem that is not a directory, listed first, sends the whole
        // selection to the inherited menu.
        if (item instanceof AlbumItem && item.isDirectory2() || item instanceof MediaFolder) {
            return true;
        }
        return false;
    }

    /**
     * Builds the popup as a list of label strings. A chosen entry is dispatched by comparing its
     * label text with the strings built here.
     */
    @Override
    public void showMoreMenu(final View anchor) {
        final List<FileItem2> selection = menuModel.getSelectedItems();
        if (!isSpecialSelection(selection)) {
            super.showMoreMenu(anchor);
            return;
        }
        final List<String> items = new ArrayList<String>();
        final String infoStr = ResourceUtil.getString(StringIds.property);
        final String bookmarkStr = ResourceUtil.getString(StringIds.favorite);
        final String slideStr = ResourceUtil.getString( StringIds.action_slide);
        final String addIgnoreStr = ResourceUtil.getFormattedString(StringIds.add_to, ResourceUtil.getString(StringIds.ignore_list));
        final String addPlayStr = ResourceUtil.getFormattedString(StringIds.add_to, ResourceUtil.getString(StringIds.playlist));
        final String playStr = ResourceUtil.getString(StringIds.action_play);
        // The space between the two words is left out for locales that LocaleUtils marks as
        // writing without spaces.
        final String shortcutStr = ResourceUtil.getString(StringIds.action_add) + (LocaleUtils.isNoSpaceLanguage() ? "" : " ") + ResourceUtil.getString(StringIds.shortcut);
        final String castStr = ResourceUtil.getString(StringIds.cast_title);
        ListPopup menu = FloatWindowManager.getUICreatorOf(anchor).create(context);
        // With an empty selection the popup is created but never shown.
        if (selection.size() <= 0) {
            return;
        }

        // Properties is always the first entry; bookmark and shortcut are added only when exactly
        // one item is selected.
        items.add(infoStr);
        if (selection.size() == 1) {
            items.add(bookmarkStr);
        }

        // Only the first item's identifier decides whether the ignore-list entry is offered.
        if (PathUtils2.isLocalPath(selection.get(0).getIdentifier())) {
            items.add(addIgnoreStr);
        }

        boolean onlyFile = containsNoFolders(selection);
        // Playlist and play entries appear when the first item is local, the selection holds at
        // least one folder and the current path is writable. They also appear when every item is
        // local audio or every item is local video.
        if ((PathUtils2.isLocalPath(selection.get(0).getIdentifier()) && !onlyFile && PathUtils2.isWritablePath(this.menuModel.getCurrentPath()))
         || FileTypes.allLocalAudio(selection) || FileTypes.allLocalVideo(selection)) {
            items.add(addPlayStr);
            items.add(playStr);
            // Cast is offered only alongside the play entries and only while a cast device is
            // connected.
            if (CastManager2.getInstance().isDeviceConnected()) {
                items.add(castStr);
            }
        }

        if (selection.size() == 1) {
            items.add(shortcutStr);
        }

        menu.setItemsWithCallback(items, new ItemCallback() {
            @Override
            public void onSelect(int position, String item) {
                if (item.equals(infoStr)) {
                    showProperties(selection, FloatWindowManager.getUICreatorOf(anchor));
                }else if (item.equals(bookmarkStr)) {
                    BookmarkManager.getInstance().addItems(FloatWindowManager.getUICreatorOf(anchor), selection);
                    menuModel.refresh();
                }else if (item.equals(slideStr)) {
                    slideShow(selection, anchor);
                } else if (item.equals(shortcutStr)) {
                    ShortcutIntents.createFileShortcut(FooApp.context, selection.get(0));
                    menuModel.refresh();
                }else if (item.equals(addIgnoreStr)) {
                    // Each item is added with its own directory flag, so folders and files are
                    // recorded differently.
                    for (FileItem2 ip : selection) {
                        IgnoreList.getInstance().addPath(ip.getIdentifier(), ip.isDirectory2());
                    }

                    ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                    menuModel.refresh();

                    // Only when the setting to show ignored files is off, the widget helper is
                    // sent a fixed item id with null data.
                    if (!AppSettings2.getInstance().isShowIgnoreFile()) {
                        FooApp.WebWidgetHelper.setItemData(122, null);
                    }

                } else if (item.equals(addPlayStr) || item.equals(playStr)) {
                    // The second-to-last flag is true only for "add to playlist", so plain play
                    // passes false. Cast instead passes true as the last flag.
                    dispatchToPlayers(selection, anchor, item.equals(addPlayStr), false);
                } else if (item.equals(castStr)) {
                    dispatchToPlayers(selection, anchor, false, true);
                }

                // The popup closes after every selection, including one that matches no branch.
                menu.dismiss();
            }

            @Override
            public void onLongSelect(int position, String item) {
            }
        });
        // Height is fixed at 120 dp and width wraps the content. Width is capped at four fifths of
        // the display, so a 1080 px wide screen allows at most 864 px.
        menu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), -1);
        menu.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
        menu.showAt(anchor, null);

    }

    /**
     * Title is the cancel and top labels joined by StoragePaths.separator. A click removes
     * whatever is selected at that moment from the top list.
     */
    protected MenuItem2 createCancelButton() {
        return new CancelButton(this, R.drawable.toolbar_top_cancel,
                ResourceUtil.getString(StringIds.button_cancel) + StoragePaths.separator + ResourceUtil.getString(StringIds.top), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deselect(menuModel.getSelectedItems());
                    }
                });
    }

    /**
     * Opens the first selected item. buildMenuItems adds this button only for a single, non-root
     * selection.
     */
    protected MenuItem2 createOpenFolderButton() {
        return new OpenFolderButton(this, R.drawable.toolbar_openfolder,
                ResourceUtil.getString(StringIds.action_open_folder), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFolder((FileItem2) menuModel.getSelectedItems().get(0));
                    }
                });
    }

    /**
     * A click moves the selection current at that moment to the front of the category's top list.
     */
    protected MenuItem2 createTopButton() {
        return new TopButton(this, R.drawable.toolbar_top,
                ResourceUtil.getString(StringIds.top), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveToTop(menuModel.getSelectedItems());
                    }
                });
    }

    /**
     * Rebuilds toolbarItems on every call. On the fallback path the field is cleared to null
     * before the superclass builds its own items.
     */
    @Override
    public List buildMenuItems(List selection) {
        if (isSpecialSelection(selection)) {
            toolbarItems = new ArrayList<MenuItem2>();

            toolbarItems.add(new CopyToButton(this, R.drawable.toolbar_copyto,
                    ResourceUtil.getString(StringIds.action_copy_to), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyOrMoveTo(false, FloatWindowManager.getUICreatorOf(v));
                }
            }));
            toolbarItems.add(createShareButton());
            // For example, two albums that are both pinned give cancel-top only, two unpinned
            // albums give top only, and one of each gives neither.
            if (allEnabled(selection)) {
                toolbarItems.add(createCancelButton());
            }

            if (noneEnabled(selection)) {
                toolbarItems.add(createTopButton());
            }

            // Open folder is added only for exactly one item whose identifier is not a root path.
            if (selection.size() == 1 && !PathUtils2.isRootPath(((FileItem2) selection.get(0)).getIdentifier())) {
                toolbarItems.add(createOpenFolderButton());
            }

            toolbarItems.add(new MoreButton(this, R.drawable.toolbar_menu,
                    ResourceUtil.getString(StringIds.more), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag(1);
                    if (tag != null && (boolean) tag) {
                        showMoreMenu(v);
                    } else {
                        showMoreMenu(v);
                    }
                }
            }));


            return toolbarItems;
        }

        toolbarItems = null;
        return super.buildMenuItems(selection);
    }
}
