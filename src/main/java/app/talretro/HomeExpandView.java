/*
 * Renders one home-screen panel of up to fifteen item tiles, laid out as up to three rows of five,
 * whose content depends on the mode: history (11), favorites (12), apps (13) or fixed plugin
 * shortcuts (21). setMode picks the data source, query parameters and lock preference, and getView
 * inflates the layout once and caches each tile's container, icon and title views in parallel
 * arrays indexed 0–14. load and hide both go through updateVisibility. For mode 21 it binds the
 * plugin shortcuts directly; for the list modes it posts the shared ListLoader to the work
 * handler, which lists items off the main thread and posts a ListBinder to fill the tiles. Tile
 * clicks open the item through showFloat, and long clicks open the action menu built by
 * showItemMenu.
 */
package app.talretro;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.FolderImageView;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVWebWidget;

import callback.DataCallback;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.ItemPolicy;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import app.item.AppEntry;
import app.item.BookmarkItem;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.HistoryFile;
import app.item.RemoteException2;

import app.config.QuickAccessManager;
import app.filetype.BookmarkToolbar;
import app.backup.FileActions;
import app.theme.ThemeLayoutInflater;
import app.document.DocumentRWUtil;
import app.model.FloatWindowManager;
import app.picture.PicturePlugin;
import diskusage.DiskUsagePlugin;
import music.MusicPlugin;
import plugin.document.DocumentPlugin;
import video.VideoPlugin;
import file.filter.FileFilter;
import image.FormatIconCache;
import image.ImageLoader;
import bookmark.ui.HistoryPage;
import fileview.adapter.ItemTagDecorator;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Page view for one home panel. getView must run before load, hide or any binding, because
 * updateVisibility, bindItems and ListBinder dereference the view fields it fills.
 */
public class HomeExpandView implements TalreTroViewHelper.PluginPageView {
    /**
     * Second and third rows of five tiles. Both stay null when the inflated layout has no rows
     * container, and the binding code then treats the panel as a single row.
     */
    View row2;
    View row3;
    /**
     * Tile containers indexed 0–14 in reading order, row by row. Slots 5–14 stay null without a
     * rows container, and iconViews and titleViews use the same index.
     */
    View[] itemViews = new View[15];
    ImageView[] iconViews = new ImageView[15];
    TextView[] titleViews = new TextView[15];

    /**
     * Tag decorators for each tile icon, created only in history and favorites modes, where
     * ListBinder resets and rebinds them per slot.
     */
    ItemTagDecorator[] folderViews = new ItemTagDecorator[15];
    /**
     * Identifier last bound to each slot. ListBinder skips reloading the title, thumbnail and
     * click handler when a refresh puts the same identifier in the same slot.
     */
    String[] boundPaths = new String[15];

    private int itemLimit = 5; // items per row; also the list query limit
    int mode = -1; // 12 :FAV      11 :HISTORY,     13:APP   21 :QUICK ACCESS
    /**
     * Root item listed by ListLoader. It stays null for mode 21, which makes updateVisibility stop
     * before any lock or refresh handling.
     */
    FileItem2 source;
    /**
     * Query options passed to source.list: the limit for every mode, plus orderByUsage for
     * favorites.
     */
    TypedMap params = new TypedMap();
    /**
     * Set once the plugin shortcuts have been bound, so repeated mode-21 refreshes don't rebuild
     * their listeners.
     */
    private boolean inflated = false;

    /**
     * A single loader instance is reused for every refresh, which lets updateVisibility remove a
     * pending copy before posting it again.
     */
    Runnable refreshTask = new ListLoader(this);
    /**
     * Item filter for source.list; only app mode sets it.
     */
    FileFilter filter;

    View rootView;
    private View listContentView;
    private View rowsContainer;
    TextView emptyView;
    View listView;
    private TextView screenLockView;
    /**
     * Preference key checked by AndroidUtils.checkAccess to decide whether the panel is locked.
     */
    private String prefKey;
    /**
     * When true, the list content is hidden and the screen-lock message is shown in its place.
     */
    boolean locked = false;
    private Context context;

    /**
     * Posted to the main handler after a delete finishes, whether it succeeded or failed.
     */
    private Runnable callback;
    /**
     * True while ListLoader.run is executing on the work handler; updateVisibility does not queue
     * another refresh meanwhile.
     */
    boolean refreshing = false;

    /**
     * setMode runs here, so the source, parameters and lock state are ready before getView or load
     * is called.
     */
    public HomeExpandView(Context context, int mode) {
        this.context = context;
        setMode(mode);
    }

    /**
     * Opens an item according to its runtime type, checked in this order: history file, bookmark,
     * then app entry. Items of any other type are ignored. The new-window flag is forwarded to the
     * two bookmark paths, while app entries are opened without it. Tile clicks pass false, and the
     * menu's float action passes true.
     */
    final void showFloat(FileItem2 item, boolean openInNewWindow) {
        if (item instanceof HistoryFile) {
            FileActions.openBookmarkWith((HistoryFile) item, openInNewWindow);
        } else if (item instanceof BookmarkItem) {
            FileActions.openDbItemWith((BookmarkItem) item, openInNewWindow, false);
        } else if (item instanceof AppEntry) {
            FileActions.openHistoryItem((AppEntry) item);
        }
    }

    /**
     * Builds and shows the long-press menu for one tile and always returns true, so the long press
     * is consumed. appMode selects the app menu, which casts item to AppEntry. position is the
     * tile index, and the hide action uses it as the index into the quick-access favorites list.
     */
    final boolean showItemMenu(final View rawView, final boolean appMode, final FileItem2 item, final int position) {
        final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(rawView));
        dialog.setShowRadio(false);
        final List labelList = new ArrayList();
        // Entries are added only when they apply, so the same action can sit at different indexes
        // for different items. For that reason the click handler identifies a choice by comparing
        // the clicked label with each resource string, not by its position.
        if (!appMode) {
            if (BookmarkToolbar.isShareable(item)) {
                labelList.add(ResourceUtil.getString(StringIds.action_share));
            }
            // Favorites offer hide, which drops the entry from quick access; other modes offer
            // delete instead.
            if (mode == 12) {
                labelList.add(ResourceUtil.getString(StringIds.action_hide));
            } else {
                labelList.add(ResourceUtil.getString(StringIds.action_delete));
            }
            if (BookmarkToolbar.isFolderOrFile(item)) {
                labelList.add(ResourceUtil.getString(StringIds.action_open_folder));
                if (item.isDirectory2())
                    labelList.add(ResourceUtil.getString(StringIds.menu_float));
            }
            if (PathUtils2.isHttpUrl(item.getLocation())) {
                labelList.add(ResourceUtil.getString(StringIds.menu_open_in_browser));
                labelList.add(ResourceUtil.getString(StringIds.menu_float));
            }
            // More is always the last entry and opens the full bookmark or history page for the
            // current mode.
            labelList.add(ResourceUtil.getString(StringIds.more));
            dialog.setSingleChoiceItems(labelList, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, final int which) {
                    dialog.dismiss();
                    // Delete asks for confirmation first. The title names the favorites or the
                    // history list depending on the item type, and only bookmarks show their own
                    // title in the message.
                    if (labelList.get(which).equals(ResourceUtil.getString(StringIds.action_delete))) {
                        String title, msg;
                        if (item instanceof BookmarkItem) {
                            title = ResourceUtil.getString(StringIds.action_delete) + " (" + ResourceUtil.getString(StringIds.favorite) + ")";
                            msg = ResourceUtil.getString(StringIds.action_delete) + " '" + ((BookmarkItem) item).getTitle() + "' ?";
                        } else {
                            title = ResourceUtil.getString(StringIds.action_delete) + " (" + ResourceUtil.getString(StringIds.history) + ")";
                            msg = ResourceUtil.getString(StringIds.delete_confirm);
                        }

                        final MessageDialog msgDialog = new MessageDialog(context, title, msg, FloatWindowManager.getUICreatorOf(rawView));
                        msgDialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                msgDialog.dismiss();
                                // Deletion runs on a new thread, and every UI update after it is
                                // posted back to the main handler.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Any exception thrown in this block is reported by
                                            // the catch below, with its message.
                                            item.deleteQuietly();

                                            FooApp.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.show(ResourceUtil.getString(StringIds.action_delete) + "-" + ResourceUtil.getString(StringIds.task_success), Toast.LENGTH_LONG);
                                                    FooApp.mainHandler.post(callback);
                                                    // Only the success path notifies the widget helper,
                                                    // with the panel's root location under parent_path;
                                                    // the failure path only shows the error, runs the
                                                    // callback and reloads.
                                                    TypedMap tpm = new TypedMap();
                                                    tpm.putValue("parent_path", source.getLocation());
                                                    FooApp.WebWidgetHelper.setItemData(101, tpm);
                                                    // Queues a reload so the tiles reflect the list
                                                    // after the deletion.
                                                    updateVisibility(false);
                                                }
                                            });
                                        } catch (final Exception e) {
                                            FooApp.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.show(ResourceUtil.getString(StringIds.action_delete) + "-" + e.getMessage(), Toast.LENGTH_LONG);
                                                    FooApp.mainHandler.post(callback);
                                                    updateVisibility(false);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        });
                        msgDialog.setDefaultNegativeButton();
                        msgDialog.show();
                    } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.action_hide))) {
                        // Hide acts only in favorites mode. position is the tile index, which
                        // matches the quick-access index because ListLoader builds the favorites
                        // list in bookmarkItems order.
                        if (mode == 12) {
                            QuickAccessManager.bookmarkItems.remove(position);
                            QuickAccessManager.dirty = true;
                            QuickAccessManager.save();
                            // Reload so the tiles follow the shortened favorites list.
                            updateVisibility(false);
                        }
                    } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.action_share))) {
                        BookmarkToolbar.shareItem(false, item, null);
                    } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.action_open_folder))) {
                        BookmarkToolbar.openFolder(item);
                    } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.menu_open_in_browser))) {
                        PackageUtils.openWith(FooApp.context, item.getLocation(), true);
                    } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.more))) {
                        if (mode == 12)
                            FooApp.WebWidgetHelper.openPlugin("BOOKMARK", null);
                        else if (mode == 11)
                            FooApp.WebWidgetHelper.openPlugin("HISTORY", null);
                    } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.menu_float))) {
                        // Float opens the item in a new window through the same path a tile click
                        // uses.
                        showFloat(item, true);
                    }
                }
            });
        } else {
            // App menu. The app info supplies the file path at sourceDir for sharing, and the
            // package name for uninstalling and for the settings page.
            final AppCache.AppItem appInfo = ((AppEntry) item).getAppInfo();
            labelList.add(ResourceUtil.getString(StringIds.action_share));
            // Uninstall is offered only for apps that are not system apps.
            if (!appInfo.isSystem())
                labelList.add(ResourceUtil.getString(StringIds.menu_uninstall));
            labelList.add(ResourceUtil.getString(StringIds.property));
            labelList.add(ResourceUtil.getString(StringIds.more));
            dialog.setSingleChoiceItems(labelList, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, final int which) {
                    dialog.dismiss();
                    // The chosen action runs in a later main-thread message, after the dialog has
                    // been dismissed.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (labelList.get(which).equals(ResourceUtil.getString(StringIds.action_share))) {
                                // Shares the file at sourceDir, using the share-via label.
                                ShareUtils.shareIntentVia(AndroidUtils.buildSendIntent(FooApp.context, appInfo.sourceDir), true, ResourceUtil.getString(StringIds.action_share_via), true, null);
                            } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.menu_uninstall))) {
                                PackageUtils.uninstallPackage(FooApp.context, appInfo.packageName);
                                // When the keyguard is showing, a secure device gets an
                                // unlock-request toast, but only below Android O, and a non-secure
                                // device calls showUnlockScreen. An unlocked device skips both.
                                if (ScreenUtils.isKeyguardLocked()) {
                                    if (ScreenUtils.isDeviceSecure()) {
                                        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.O)
                                            ToastUtils.show(StringResources.action_unlock_view, Toast.LENGTH_LONG);
                                    } else {
                                        ScreenUtils.showUnlockScreen(null);
                                    }
                                }
                                FooApp.WebWidgetHelper.setAnimated(true, true);
                            } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.property))) {
                                FooApp.WebWidgetHelper.setAnimated(true, true);
                                Intent intent = new Intent();
                                // Opens the system app-details settings page for the package,
                                // addressed by a package: URI.
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.fromParts("package", appInfo.packageName, null));
                                AndroidUtils.startActivitySafe(FooApp.context, intent);
                            } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.more))) {
                                FooApp.WebWidgetHelper.openPlugin("app", null);
                            }
                        }
                    });
                }
            });
        }
        dialog.show();
        // Dispatch to empty area to cancel
        MotionEvent emptyEvent = MotionEvent.obtain(System.currentTimeMillis(),
                System.currentTimeMillis(),
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        // The ACTION_CANCEL at (0, 0) is sent to the window's root view, so every view tracking
        // the gesture that opened the menu stops handling it, not just the tile.
        rawView.getRootView().dispatchTouchEvent(emptyEvent);
        // The event came from MotionEvent.obtain, so it is returned to the pool once it has been
        // dispatched.
        emptyEvent.recycle();
        return true;
    }

    /**
     * Sets a tile icon from one of three sources. App mode loads the app icon; web history or
     * bookmark entries use a cached site icon; everything else shows a format icon, which is
     * replaced by a real image only for image files.
     */
    final void loadThumbnail(ImageView iconImg, FileItem2 item) {
        if (mode == 13) {
            AppCache.AppItem appInfo = ((AppEntry) item).getAppInfo();
            if (AndroidUtils.isEmpty(appInfo.activityName)) {
                ImageLoader.displayImageWithOptions(appInfo.sourceDir, iconImg, ImageLoader.getDisplayOptions());
            } else {
                ImageLoader.displayImageWithOptions("app://" + appInfo.getKey(), iconImg, ImageLoader.getDisplayOptions());
            }
        } else if ((item instanceof HistoryFile || item instanceof BookmarkItem) && "web".equals(HistoryPage.getItemType(item))) {
            // Cancels any image load still pending on this reused view before the site icon is set
            // directly.
            ImageLoader.cancelDisplay(iconImg);
            String iconPath = item.getLocation();
            // Lookup order: the bookmark's web icon (bookmarks only), then FVWebWidget's cached
            // icon for the location, then the generic web history drawable.
            Bitmap bmp = item instanceof BookmarkItem ? BookmarkItem.getWebIcon(iconPath) : null;
            if (bmp == null) {
                bmp = FVWebWidget.getCachedIcon(iconPath);
                if (bmp == null) {
                    iconImg.setImageBitmap(ResourceUtil.getBitmap(R.drawable.ic_history_web));
                } else {
                    iconImg.setImageBitmap(bmp);
                }
            } else {
                iconImg.setImageBitmap(bmp);
            }
        } else {
            // The format icon is set first as a placeholder. It stays for directories and
            // non-image files, whose pending loads are cancelled.
            iconImg.setImageDrawable(FormatIconCache.getInstance().getEntryForFile(item).icon);
            if (item.isDirectory2()) {
                ImageLoader.cancelDisplay(iconImg);
            } else if (FormatIconCache.getInstance().isImageFile(item)) {
                // App entries load by location; other items load by getPathOrDefault, with the
                // identifier as the default.
                if (item instanceof AppEntry) {
                    ImageLoader.displayImage(item.getLocation(), iconImg);
                } else {
                    ImageLoader.displayImage(item.getPathOrDefault(item.getIdentifier()), iconImg);
                }
            } else {
                ImageLoader.cancelDisplay(iconImg);
            }
        }
    }

    /**
     * Binds the five fixed plugin shortcuts for mode 21, only on the first call. Slots 0–4 receive
     * the picture, music, video, document and disk-usage plugins. A click opens the plugin, and a
     * long press offers shortcut, add-to-homepage and float options.
     */
    private void bindItems() {
        if (inflated)
            return;
        inflated = true;
        // Only five shortcuts exist, so the extra rows are hidden when the layout has them.
        if (row3 != null) {
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);
        }

        // Placeholder titles; the loop below replaces each one with the plugin's label.
        titleViews[0].setText(StringIds.picture_plugin_name);
        titleViews[1].setText(StringIds.music_plugin_name);
        titleViews[2].setText(StringIds.picture_plugin_name);
        titleViews[3].setText(StringIds.picture_plugin_name);
        titleViews[4].setText(StringIds.picture_plugin_name);

        // itemLimit is 5, so every index matches a case and the default branch is never reached
        // here.
        for (int i = 0; i < itemLimit; i++) {

            PluginBase.PluginItem clickedItem;
            switch (i) {
                case 0 -> {
                    clickedItem = PicturePlugin.getPluginInfo(FooApp.context);
                }
                case 1 -> {
                    clickedItem = MusicPlugin.getPluginInfo(FooApp.context);
                }

                case 2 -> {
                    clickedItem = VideoPlugin.getPluginInfo(FooApp.context);
                }

                case 3 -> {
                    clickedItem = DocumentPlugin.getPluginInfo(FooApp.context);
                }

                case 4 -> {
                    clickedItem = DiskUsagePlugin.getPluginInfo(FooApp.context);
                }

                default -> {
                    continue;
                }
            }
            // The id is captured for the listeners created in this iteration. clickedItem is
            // assigned once per branch, so it is effectively final and the anonymous classes can
            // capture it too.
            final String pluginId = clickedItem.id;
            itemViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Under scoped storage, items that ItemPolicy marks as quick access need full
                    // storage access. Without it, checkSdcardAccess reports a result later, and
                    // the plugin opens only when that result is true, posted back to the main
                    // thread.
                    if (AndroidVersion.isScopedStorage() && ItemPolicy.isQuickAccessItem(clickedItem) && !DocumentRWUtil.hasFullStorageAccess()) {
                        DocumentRWUtil.checkSdcardAccess(new DataCallback() {
                            @Override
                            public void onData(Object command, Object data) {
                                if ((boolean) data) {
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            FooApp.WebWidgetHelper.openPlugin(clickedItem.id, null);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // All other cases open the plugin right away.
                        FooApp.WebWidgetHelper.openPlugin(pluginId, null);
                    }
                }
            });


            itemViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(v));
                    dialog.setShowRadio(false);
                    final List labelList = new ArrayList();
                    labelList.add(ResourceUtil.getString(StringIds.shortcut));
                    // The disk-usage plugin cannot be added to the homepage, and float is offered
                    // only for plugins pinned on top.
                    if (!"disk_usage".equals(clickedItem.id)) {
                        labelList.add(ResourceUtil.getString(StringIds.add_to_homepage));
                    }
                    if (clickedItem.pinnedOnTop) {
                        labelList.add(ResourceUtil.getString(StringIds.menu_float));
                    }
                    dialog.setSingleChoiceItems(labelList, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, final int which) {
                            dialog.dismiss();
                            if (labelList.get(which).equals(ResourceUtil.getString(StringIds.shortcut))) {
                                FooApp.WebWidgetHelper.setCurrentInfo(clickedItem);
                            } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.add_to_homepage))) {
                                // Pins the plugin, signals the widget helper with id 201 and
                                // confirms with a toast.
                                clickedItem.setPinned(true);
                                FooApp.WebWidgetHelper.setItemData(201, null);
                                ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                            } else if (labelList.get(which).equals(ResourceUtil.getString(StringIds.menu_float))) {
                                TypedMap tmCfg = new TypedMap();
                                tmCfg.putValue("open_in_new_float_window", Boolean.TRUE);
                                // Float opens the same plugin with open_in_new_float_window set.
                                FooApp.WebWidgetHelper.openPlugin(pluginId, tmCfg);
                            }
                        }

                    });

                    dialog.show();
                    return true;
                }
            });

            ((CircleImageView) iconViews[i]).setEnableThemeBitmapBg(true);
            ((CircleImageView) iconViews[i]).setBgByTheme(true, clickedItem.bgColor);
            // The casts just above require the mode-21 layout to supply CircleImageView icons; any
            // other view type throws ClassCastException.
            iconViews[i].setImageDrawable(ResourceUtil.getDrawable(clickedItem.iconRes));
            titleViews[i].setText(clickedItem.label);
        }

    }

    /**
     * Favorites panel height grows with the number of saved entries: more than 10 gives 270 dp, 6
     * to 10 gives 180 dp, and anything less gives 90 dp. For example, 7 favorites give 180 dp,
     * which is two rows. Other modes always get 90 dp.
     */
    final int getRowHeight() {
        if (mode == 12) {
            if (QuickAccessManager.bookmarkItems.size() > 10)
                return ViewDimens.dpToPx(270);
            else if (QuickAccessManager.bookmarkItems.size() > 5)
                return ViewDimens.dpToPx(180);
        }
        return ViewDimens.dpToPx(90);
    }

    /**
     * Brings the panel up to date. Mode 21 binds the shortcuts and stops. List modes show either
     * the lock message or the list content, and with now false and no refresh running they also
     * queue a reload on the work handler. hide passes true, so it only switches between the lock
     * view and the content view.
     */
    private void updateVisibility(boolean now) {
        if (mode == 21) {
            bindItems();
            return;
        }
        // Modes other than 11, 12 and 13 leave source null and stop here.
        if (source == null)
            return;
        if (locked) {
            listContentView.setVisibility(View.INVISIBLE);
            screenLockView.setVisibility(View.VISIBLE);
            return;
        }
        listContentView.setVisibility(View.VISIBLE);
        screenLockView.setVisibility(View.INVISIBLE);

        // now skips the reload. A running refresh also skips it, so a request made during loading
        // doesn't queue a second one.
        if (now || refreshing)
            return;
        // Removing first collapses several pending requests into a single queued load.
        FooApp.workHandler.removeCallbacks(refreshTask);
        FooApp.workHandler.post(refreshTask);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public HomeExpandView setCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Configures the data source for a mode and computes the initial lock state. Modes 11, 12 and
     * 13 each get a root item and a preference key; any other value, including 21, leaves source,
     * filter and prefKey unchanged. Nothing set by an earlier call is cleared, so switching modes
     * keeps any previous filter and orderByUsage entry.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 11) {
            source = HistoryFile.create("history://");
            prefKey = "lse_history";
        } else if (mode == 12) {
            source = BookmarkItem.create("bookmark://");
            params.putValue("orderByUsage", Boolean.TRUE);
            prefKey = "lse_favorite";
        } else if (mode == 13) {
            source = AppEntry.fromUri("app://");
            // App mode leaves this app's own package out of the listed entries.
            filter = new FileFilter() {
                @Override
                public boolean accept(ExtraItem item) {
                    return isNotSelf((AppEntry) item);
                }

                // A failed lookup of the entry's app info keeps the entry, so only a confirmed
                // match with this package is excluded.
                public boolean isNotSelf(AppEntry entry) {
                    try {
                        return FooApp.context.getPackageName().equals(entry.getAppInfo().packageName) == false;
                    } catch (Exception e) {
                    }
                    return true;
                }
            };
            prefKey = "lse_app";
        }

        params.putValue("limit", itemLimit);

        // The lock state is computed once here. hide recomputes it later.
        locked = !AndroidUtils.checkAccess(FooApp.context, prefKey, false);

    }

    /**
     * Re-reads the access preference, updates locked, and redraws the lock or content view without
     * reloading items.
     */
    @Override
    public void hide() {
        if (AndroidUtils.checkAccess(FooApp.context, prefKey, false)) {
            locked = false;
            updateVisibility(true);
        } else {
            locked = true;
            updateVisibility(true);
        }

    }

    @Override
    public void setBottomInset(int pageIndex) {

    }

    /**
     * Requests a refresh; the map argument is not read.
     */
    @Override
    public void load(TypedMap is_hidden) {
        updateVisibility(false);
    }

    /**
     * Only favorites supply layout params: full width, centred, a 12 dp bottom margin, and a
     * height from getRowHeight that replaces the 90 dp passed to the constructor. Other modes
     * return null.
     */
    @Override
    public LinearLayout.LayoutParams getLayoutParams() {

        if (mode == 12) {  //fav row height is adjustable
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewDimens.dpToPx(90));
            params.gravity = Gravity.CENTER;
            params.bottomMargin = ViewDimens.dpToPx(12);
            params.height = getRowHeight();
            return params;
        }

        return null;
    }


    /**
     * Inflates the layout on the first call and returns the cached root afterwards. History and
     * favorites use the layout with folder tag decorators, and other modes use the plain one.
     * Views are looked up by id into the three tile arrays at indexes 0–14.
     */
    @Override
    public View getView() {
        if (rootView == null) {
            if (mode == 11 || mode == 12) {
                rootView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_abs_expand_view_history, null);
                // Each decorator wraps a tile's icon and its two logo views; its index matches the
                // tile's slot in iconViews.
                folderViews[0] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img1), (ImageView) rootView.findViewById(R.id.folder_logo11), (ImageView) rootView.findViewById(R.id.folder_logo12), null);
                folderViews[1] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img2), (ImageView) rootView.findViewById(R.id.folder_logo21), (ImageView) rootView.findViewById(R.id.folder_logo22), null);
                folderViews[2] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img3), (ImageView) rootView.findViewById(R.id.folder_logo31), (ImageView) rootView.findViewById(R.id.folder_logo32), null);
                folderViews[3] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img4), (ImageView) rootView.findViewById(R.id.folder_logo41), (ImageView) rootView.findViewById(R.id.folder_logo42), null);
                folderViews[4] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img5), (ImageView) rootView.findViewById(R.id.folder_logo51), (ImageView) rootView.findViewById(R.id.folder_logo52), null);
                folderViews[5] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img6), (ImageView) rootView.findViewById(R.id.folder_logo61), (ImageView) rootView.findViewById(R.id.folder_logo62), null);
                folderViews[6] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img7), (ImageView) rootView.findViewById(R.id.folder_logo71), (ImageView) rootView.findViewById(R.id.folder_logo72), null);
                folderViews[7] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img8), (ImageView) rootView.findViewById(R.id.folder_logo81), (ImageView) rootView.findViewById(R.id.folder_logo82), null);
                folderViews[8] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img9), (ImageView) rootView.findViewById(R.id.folder_logo91), (ImageView) rootView.findViewById(R.id.folder_logo92), null);
                folderViews[9] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img10), (ImageView) rootView.findViewById(R.id.folder_logo101), (ImageView) rootView.findViewById(R.id.folder_logo102), null);
                folderViews[10] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img11), (ImageView) rootView.findViewById(R.id.folder_logo111), (ImageView) rootView.findViewById(R.id.folder_logo112), null);
                folderViews[11] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img12), (ImageView) rootView.findViewById(R.id.folder_logo121), (ImageView) rootView.findViewById(R.id.folder_logo122), null);
                folderViews[12] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img13), (ImageView) rootView.findViewById(R.id.folder_logo131), (ImageView) rootView.findViewById(R.id.folder_logo132), null);
                folderViews[13] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img14), (ImageView) rootView.findViewById(R.id.folder_logo141), (ImageView) rootView.findViewById(R.id.folder_logo142), null);
                folderViews[14] = new ItemTagDecorator((FolderImageView) rootView.findViewById(R.id.detail_item_img15), (ImageView) rootView.findViewById(R.id.folder_logo151), (ImageView) rootView.findViewById(R.id.folder_logo152), null);

            } else {
                rootView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_abs_expand_view, null);
            }

            // updateVisibility and ListBinder use these four views in the list modes.
            emptyView = rootView.findViewById(R.id.tv_empty_view);
            listContentView = rootView.findViewById(R.id.v_list_content);
            screenLockView = rootView.findViewById(R.id.tv_screenlock_view);
            listView = rootView.findViewById(R.id.v_list_view);

            this.rowsContainer = rootView.findViewById(R.id.v_list_rows_container);

            // Without a rows container, row2 and row3 stay null and only the first five slots are
            // filled below.
            if (rowsContainer != null) {
                row2 = rowsContainer.findViewById(R.id.v_list_view_row2);
                row3 = rowsContainer.findViewById(R.id.v_list_view_row3);

            }

            // itemViews.length is 15, so length - 15 is slot 0 and length - 1 is slot 14; v_item1
            // to v_item15 map to slots 0 to 14.
            itemViews[itemViews.length - 15] = rootView.findViewById(R.id.v_item1);
            itemViews[itemViews.length - 14] = rootView.findViewById(R.id.v_item2);
            itemViews[itemViews.length - 13] = rootView.findViewById(R.id.v_item3);
            itemViews[itemViews.length - 12] = rootView.findViewById(R.id.v_item4);
            itemViews[itemViews.length - 11] = rootView.findViewById(R.id.v_item5);

            if (rowsContainer != null) {
                itemViews[itemViews.length - 10] = row2.findViewById(R.id.v_item6);
                itemViews[itemViews.length - 9] = row2.findViewById(R.id.v_item7);
                itemViews[itemViews.length - 8] = row2.findViewById(R.id.v_item8);
                itemViews[itemViews.length - 7] = row2.findViewById(R.id.v_item9);
                itemViews[itemViews.length - 6] = row2.findViewById(R.id.v_item10);

                itemViews[itemViews.length - 5] = row3.findViewById(R.id.v_item11);
                itemViews[itemViews.length - 4] = row3.findViewById(R.id.v_item12);
                itemViews[itemViews.length - 3] = row3.findViewById(R.id.v_item13);
                itemViews[itemViews.length - 2] = row3.findViewById(R.id.v_item14);
                itemViews[itemViews.length - 1] = row3.findViewById(R.id.v_item15);

            }

            // Icon and title views use the same offsets as the tiles, so iconViews[i] and
            // titleViews[i] belong to itemViews[i].
            iconViews[itemViews.length - 15] = rootView.findViewById(R.id.detail_item_img1);
            iconViews[itemViews.length - 14] = rootView.findViewById(R.id.detail_item_img2);
            iconViews[itemViews.length - 13] = rootView.findViewById(R.id.detail_item_img3);
            iconViews[itemViews.length - 12] = rootView.findViewById(R.id.detail_item_img4);
            iconViews[itemViews.length - 11] = rootView.findViewById(R.id.detail_item_img5);

            if (rowsContainer != null) {
                iconViews[itemViews.length - 10] = row2.findViewById(R.id.detail_item_img6);
                iconViews[itemViews.length - 9] = row2.findViewById(R.id.detail_item_img7);
                iconViews[itemViews.length - 8] = row2.findViewById(R.id.detail_item_img8);
                iconViews[itemViews.length - 7] = row2.findViewById(R.id.detail_item_img9);
                iconViews[itemViews.length - 6] = row2.findViewById(R.id.detail_item_img10);

                iconViews[itemViews.length - 5] = row3.findViewById(R.id.detail_item_img11);
                iconViews[itemViews.length - 4] = row3.findViewById(R.id.detail_item_img12);
                iconViews[itemViews.length - 3] = row3.findViewById(R.id.detail_item_img13);
                iconViews[itemViews.length - 2] = row3.findViewById(R.id.detail_item_img14);
                iconViews[itemViews.length - 1] = row3.findViewById(R.id.detail_item_img15);

            }

            titleViews[itemViews.length - 15] = rootView.findViewById(R.id.tv_item1);
            titleViews[itemViews.length - 14] = rootView.findViewById(R.id.tv_item2);
            titleViews[itemViews.length - 13] = rootView.findViewById(R.id.tv_item3);
            titleViews[itemViews.length - 12] = rootView.findViewById(R.id.tv_item4);
            titleViews[itemViews.length - 11] = rootView.findViewById(R.id.tv_item5);
            if (rowsContainer != null) {
                titleViews[itemViews.length - 10] = row2.findViewById(R.id.tv_item6);
                titleViews[itemViews.length - 9] = row2.findViewById(R.id.tv_item7);
                titleViews[itemViews.length - 8] = row2.findViewById(R.id.tv_item8);
                titleViews[itemViews.length - 7] = row2.findViewById(R.id.tv_item9);
                titleViews[itemViews.length - 6] = row2.findViewById(R.id.tv_item10);

                titleViews[itemViews.length - 5] = row3.findViewById(R.id.tv_item11);
                titleViews[itemViews.length - 4] = row3.findViewById(R.id.tv_item12);
                titleViews[itemViews.length - 3] = row3.findViewById(R.id.tv_item13);
                titleViews[itemViews.length - 2] = row3.findViewById(R.id.tv_item14);
                titleViews[itemViews.length - 1] = row3.findViewById(R.id.tv_item15);
            }

        }
        return rootView;
    }

}
