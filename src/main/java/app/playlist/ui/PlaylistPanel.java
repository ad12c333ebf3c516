/*
 * Shows playlist entries grouped by playlist in a pinned-section list, and tracks which entry is
 * playing so it can be highlighted, scrolled to and stepped through. The groups produced by each
 * load are stored in the shared groups field. getNextItem, getPreviousItem, the group menus and
 * row redraws all read that field, and they find the active group by currentPlayListId. When
 * nothing is known to be playing, resumeOrDefer arms pendingRestore, and the next grouping pass
 * restores the last list or path from preferences and posts playback to the host listener. Group
 * header menus play, save, add to, delete or rename playlists, with database writes on background
 * threads and list reloads posted back to the main handler.
 */
package app.playlist.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.file.fv.playlist.Playlist;
import com.galnono.android.file.fv.playlist.PlaylistItem;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SectionViewAdapter;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.simpleorm.OrmEntity;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMediaFloatWidget;
import com.galnono.android.widget.MediaItem;

import app.backup.FileActions;
import app.browser.BaseFileListPresenter;
import app.browser.BrowserView;
import app.browser.PathActionListener;
import app.file.ui.FileBrowserView;
import app.grouping.Grouper;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import image.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import music.MediaFloatController;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class PlaylistPanel extends FileBrowserView {

    /**
     * Sent to the loader as the "current_list_paths" extra on every openPath. setCurrentListPaths
     * replaces it, addCurrentListPaths merges into it without duplicates, and saving the temporary
     * group clears it.
     */
    private List currentListPaths;
    /**
     * The mini player is shown only while this is non-null, and its removal callback resets it to
     * null.
     */
    private MediaItem floatWidget;

    /**
     * Host callbacks: play starts playback of an item, refresh asks the host to reload,
     * onItemClicked also tells whether the clicked item is the current one, and isPlaying decides
     * whether the playing row animates.
     */
    public interface PlaylistListener {
        void play(PlaylistItem playlistItem);
        void refresh();
        void onItemClicked(PlaylistItem playlistItem, boolean isPlaying);
        boolean isPlaying();
    }

    PlaylistListener listener;
    /**
     * 1 selects the music preference keys and the saved play mode; any other value selects the
     * video keys and mode 4. The value 2 also switches rows to video thumbnails and makes the add
     * picker pick videos.
     */
    public int listType;
    // 1: repeat one, 2: repeat all, 3: shuffle, 4: in order without wrapping
    public int playMode = 2;

    /**
     * Only music panels read the stored mode, which falls back to 2 when unset; every other type
     * starts fixed at mode 4.
     */
    public PlaylistPanel(Context context, int listType) {
        super(context);
        this.listType = listType;
        if (listType == 1) {
            playMode = AppSettings2.getInstance().getIntPref("music_play_mode", 2);
        } else {
            playMode = 4;
        }

    }
    /**
     * Built in initViews, so it is null before then; setPlayingState calls refresh on it directly
     * and therefore needs initViews to have run first.
     */
    MediaFloatController miniPlayer;
    /**
     * Binds the controller to contentContainer. While the widget is present, the list gets 48dp of
     * bottom padding so the floating widget does not cover the last rows. Removing the widget
     * drops the padding and clears floatWidget, and tapping it smoothly scrolls to the playing
     * item.
     */
    private void initMiniPlayer() {
        miniPlayer = new MediaFloatController(contentContainer) {
            @Override
            public boolean shouldShow() {
                return floatWidget != null;
            }
            @Override
            public FVMediaFloatWidget.MediaInfo2 getWidgetInfo() {
                return buildWidgetInfo(floatWidget);
            }
            @Override
            public void onWidgetAdded(FVMediaFloatWidget w) {
                int pad = ViewDimens.dpToPx(48);
                contentWidget.setBottomPadding(pad);
            }
            @Override
            public void onWidgetRemoved(FVMediaFloatWidget w) {
                contentWidget.setBottomPadding(0);
                floatWidget = null;
            }
        };
        miniPlayer.setClickListener(v -> scrollToCurrent(true));
    }
    @Override
    protected boolean isRecentEnabled() {return false;}

    /**
     * Music and other list types use separate keys, so each panel restores its own last list.
     */
    private String getLastListIdKey() {
        return listType == 1 ? "PLAY_LIST_LAST_PLAYING_LIST_ID" : "VIDEO_PLAY_LIST_LAST_PLAYING_LIST_ID";
    }

    /**
     * Only written for the group with id -2, which is restored by path instead of by last-play
     * time.
     */
    private String getLastPathKey() {
        return listType == 1 ? "PLAY_LIST_LAST_PLAYING_PATH" : "VIDEO_PLAY_LIST_LAST_PLAYING_PATH";
    }

    /**
     * Views are built lazily on the first call; later calls return the same rootView.
     */
    public View getPanelView() {
        if (rootView == null) {
            initViews();
        }
        return rootView;
    }

    /**
     * Runs the base setup, then switches to view mode 2 with grouping and installs the restoring
     * grouper and the section callback. The mini player is built last because it attaches to
     * contentContainer, which the base setup provides.
     */
    @Override
    protected void initViews() {
        super.initViews();
        rootView.setBackground(null);
        contentWidget.setViewMode(2);
        ((PinnedSectionWidget)contentWidget).setGroupMode(true);
        ((PinnedSectionWidget)contentWidget).setHeaderListener(new PlaylistGrouper(listType) {
            // Runs on every load and publishes its result to groups. If a playing path is known
            // but its item object is not, the path is matched in the first group only. Otherwise,
            // if pendingRestore is set, the last list is restored from preferences. In both
            // branches pendingRestore is cleared, so at most one restore happens per request.
            @Override
            public List group(List items) {
                groups = super.group(items);
                // This is the state after openPath rebuilt the list: playingPath survives, and the
                // item object is looked up again by its data path.
                if (playingPath != null && playingItem == null) {
                    if (groups != null && groups.size() > 0) {
                        for (Object item2 : ((Grouper.Group) groups.get(0)).items) {
                            PlaylistItem p = (PlaylistItem) item2;
                            if (playingPath.equals(p.data)) {
                                playingItem = p;
                                currentPlayListId = playingItem.playListId;
                                break;
                            }
                        }
                    }
                    pendingRestore = false;
                } else if (pendingRestore) {
                    // Defaults to -2 when nothing was saved, so a first run targets the group with
                    // id -2.
                    long lastListId = AppSettings2.getInstance().getLongPref(getLastListIdKey(), -2);
                    if (groups != null && groups.size() > 0) {
                        for (Grouper.Group g : (List<Grouper.Group>) groups) {
                            PlaylistGrouper.GroupItem gi = (PlaylistGrouper.GroupItem) g;
                            if (gi.playlistId == lastListId) {
                                // For group -2, the saved path is matched. If no path is saved,
                                // the first item is used. If the saved path is not found,
                                // playingItem stays null and nothing is played.
                                if (lastListId == -2) {
                                    String lastPath = AppSettings2.getInstance().getStringPref(getLastPathKey(), "");
                                    if (!TextUtils.isEmpty(lastPath)) {
                                        for (int i = 0; i < gi.items.size(); i++) {
                                            if (lastPath.equals(((PlaylistItem) gi.items.get(i)).data)) {
                                                playingItem = (PlaylistItem) gi.items.get(i);
                                                currentPlayListId = playingItem.playListId;
                                                break;
                                            }
                                        }
                                    } else {
                                        playingItem = (PlaylistItem) gi.items.get(0);
                                        currentPlayListId = playingItem.playListId;
                                    }
                                } else if (lastListId >= 0) {
                                    // For saved lists, the item with the greatest lastPlayTime
                                    // wins and ties keep the earlier one. For example, times 5, 9,
                                    // 9 select index 1. Other negative ids, such as -3, select
                                    // nothing.
                                    playingItem = (PlaylistItem) gi.items.get(0);
                                    currentPlayListId = playingItem.playListId;
                                    for (int i = 1; i < gi.items.size(); i++) {
                                        if (playingItem.getLastPlayTime() < ((PlaylistItem) gi.items.get(i)).getLastPlayTime()) {
                                            playingItem = (PlaylistItem) gi.items.get(i);
                                            currentPlayListId = playingItem.playListId;
                                        }
                                    }
                                }

                                if (playingItem != null) {
                                    playingPath = playingItem.data;
                                    // Posting lets group() return and the adapter bind first. The
                                    // nested post then scrolls only after the play callback has
                                    // run and the rows exist.
                                    FooApp.mainHandler.post(() -> {
                                        listener.play(playingItem);
                                        FooApp.mainHandler.post(() -> scrollToCurrent(false));
                                    });
                                }
                                // Only the first group whose id matches is considered.
                                break;
                            }
                        }
                    }

                    pendingRestore = false;
                }
                return groups;
            }
        });
        ((SectionViewAdapter)contentWidget.getAdapter()).setGroupCallback(sectionListener);
        initMiniPlayer();
    }

    public void refreshPlaylist(boolean forceRefresh) {
        if (forceRefresh)
            contentWidget.navigateTo("playlist://");
        else if(contentWidget.getAdapter().isMultiSelect())
            contentWidget.getAdapter().notifyDataSetChanged();
        else
            contentWidget.refreshList(false);
    }

    /**
     * Only scrolls smoothly to the current item; it does not call the listener.
     */
    public void resumePlayback() {
        scrollToCurrent(true);
    }

    /**
     * Does nothing while no item is playing.
     */
    public void scrollToCurrent(boolean smooth) {
        if (playingItem != null) {
            ((PinnedSectionWidget)contentWidget).scrollToItem(playingItem, smooth);
        }
    }

    public void setCurrentListPaths(List paths) {
        currentListPaths = paths;
    }

    /**
     * Not persisted here; the new mode takes effect on the next getNextItem or getPreviousItem
     * call.
     */
    public void setPlayMode(int mode) {
        playMode = mode;
    }

    private String parentPath;
    private String playingPath;
    private PlaylistItem playingItem;
    /**
     * Records the playing path, item and parent path, and makes the item's list the one that next
     * and previous search.
     */
    public void setPlayingState(String path, PlaylistItem item, String parentPath) {
        playingPath = path;
        playingItem = item;
        this.parentPath = parentPath;
        if(item != null) {
            currentPlayListId = playingItem.playListId;
            // Saved playlists (id > 0) get their lastPlayTime stamped and persisted, so restore
            // and the group Play action pick the most recent entry. Group -2 instead stores the
            // path. Ids 0 and -3 persist nothing.
            if(playingItem.playListId > 0) {
                playingItem.lastPlayTime = System.currentTimeMillis();
                playingItem.update();
                AppSettings2.getInstance().setLongPref(getLastListIdKey(), playingItem.playListId);
            } else if(playingItem.playListId == -2) {
                AppSettings2.getInstance().setStringPref(getLastPathKey(), playingItem.data);
                AppSettings2.getInstance().setLongPref(getLastListIdKey(), playingItem.playListId);
            }
        }
        // Rows are redrawn only once a load has produced groups, so the highlight and wave
        // animation move to the new item.
        if (groups != null)
            contentWidget.getAdapter().notifyDataSetChanged();

        miniPlayer.refresh();
    }

    /**
     * On resume with a known item, replays it through the listener. When neither a path nor an
     * item is known, arms pendingRestore for the next grouping pass. When isResume is true but
     * only the path is known, neither branch runs.
     */
    public void resumeOrDefer(boolean isResume) {
        if (isResume && playingItem != null) {
            listener.play(playingItem);
        } else if (playingPath == null && playingItem == null) {
            pendingRestore = true;
        }
    }

    /**
     * The mini player sees each event before the base class does.
     */
    @Override
    public void dispatchEvent(int event, TypedMap arg2) {
        if (miniPlayer != null)
            miniPlayer.onPluginAction(event, arg2);
        super.dispatchEvent(event, arg2);
    }

    /**
     * Before initViews only the field is stored; the mini player reads it when it is built and
     * refreshed later.
     */
    public void setFloatWidget(MediaItem item) {
        floatWidget = item;
        if (miniPlayer != null)
            miniPlayer.refresh();
    }

    public void setListener(PlaylistListener playlistListener) {
        listener = playlistListener;
    }

    /**
     * Relies on fileWidget being the PlaylistPage created by createFileWidget.
     */
    public void showMenuForView(View view) {
        PlaylistPage page = (PlaylistPage) fileWidget;
        page.showMoreMenu(view);
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        // Completion is delegated to the abstract refreshAfterAction, so each subclass decides how
        // to reload.
        return new PlaylistActions(context, this) {
            @Override
            public void onActionDone() {
                refreshAfterAction();
            }
        };
    }

    /**
     * Takes the toolbar from the title bar and clears its centre background. Leaving search asks
     * the host to refresh, so the full list comes back.
     */
    @Override
    protected FileToolbarWidget createFileWidget() {
        FVActionBarWidget title = (FVActionBarWidget) rootView.findViewById(R.id.title_bar);
        title.setCenterTextBg(null);
        View widgetContainer = rootView.findViewById(R.id.v_titlebar_container);
        return new PlaylistPage(widgetContainer, title, (MultiTitleLayout) rootView.findViewById(R.id.multi_title), listType) {
            @Override
            protected void exitSearch() {
                listener.refresh();
            }
        };
    }

    /**
     * Null until the first load. Its order must match the displayed sections, because
     * onGroupActionClick indexes it by groupIndex.
     */
    List groups = null;

    /**
     * Selects the group that next and previous search. It starts at 0, follows the playing item,
     * and is moved to the new id when the -3 group is saved.
     */
    private long currentPlayListId = 0;
    /**
     * In mode 1, returns the current item unless force is set, in which case it behaves like mode
     * 2. Searches the first non-empty group whose first item carries currentPlayListId and returns
     * null when there are no groups, no playing item or no matching group.
     */
    public PlaylistItem getNextItem(boolean force) {
        int playMode1 = playMode;
        if (playMode1 == 1) {
            if (force) {
                playMode1 = 2;
            } else {
                return playingItem;
            }
        }

        if (groups != null && groups.size() > 0 && playingItem != null) {
            for (Grouper.Group group : (List<Grouper.Group>)groups) {
                if (group.items.size() <= 0)
                    continue;

                PlaylistItem i = (PlaylistItem) group.items.get(0);
                long pid = i.playListId;
                if (pid != currentPlayListId)
                    continue;

                // Uses equals; if the item is not found the index is -1, so modes 2 and 4 move on
                // to item 0.
                int index = group.items.indexOf(playingItem);
                // With 3 items and index 2 playing, mode 2 wraps to index 0 while mode 4 returns
                // null, which ends playback at the last item.
                if (playMode1 == 2 || playMode1 == 4) {
                    int index2 = index + 1;
                    if (index2 >= group.items.size()) {
                        if (playMode1 != 2)
                            return null;
                        else
                            index2 = 0;
                    }
                    return (PlaylistItem) group.items.get(index2);
                }

                // A single-item group repeats itself; otherwise the shuffled order decides.
                if (playMode1 == 3) {
                    if (group.items.size() == 1)
                        return playingItem;
                    return getAdjacentItem(group, index, true);
                }

                // Any other mode value yields no next item.
                return null;
            }
        }
        return null;
    }


    public PlaylistItem getPlayingItem() {
        return playingItem;
    }

    /**
     * Mirrors getNextItem, including the mode 1 and force handling and the group lookup by
     * currentPlayListId.
     */
    public PlaylistItem getPreviousItem(boolean force) {
        int playMode1 = playMode;
        if (playMode1 == 1) {
            if (force) {
                playMode1 = 2;
            } else {
                return playingItem;
            }
        }

        if (groups != null && groups.size() > 0 && playingItem != null) {
            for (Grouper.Group group : (List<Grouper.Group>)groups) {
                if (group.items.size() <= 0)
                    continue;

                PlaylistItem i = (PlaylistItem) group.items.get(0);
                long pid = i.playListId;
                if (pid != currentPlayListId)
                    continue;

                int index = group.items.indexOf(playingItem);
                // Mode 4 wraps backward like mode 2 here, but only when the group has more than
                // one item; with a single item it falls through to return null. With index 0 of 3
                // playing, the result is index 2. In mode 2 a single item steps from -1 back to 0
                // and returns itself.
                if (playMode1 == 2 || (playMode1 == 4 && group.items.size() > 1)) {
                    int index2 = index - 1;
                    if (index2 < 0)
                        index2 = group.items.size() - 1;
                    return (PlaylistItem) group.items.get(index2);
                }

                if (playMode1 == 3) {
                    if (group.items.size() == 1)
                        return playingItem;
                    return getAdjacentItem(group, index, false);
                }

                return null;
            }
        }
        return null;
    }

    /**
     * Set by resumeOrDefer and cleared by the next grouping pass.
     */
    private boolean pendingRestore = false;
    /**
     * Handles group headers: every group can expand, and the action button opens a popup whose
     * entries depend on the group's key.
     */
    SectionViewAdapter.GroupCallback sectionListener = new SectionViewAdapter.GroupCallback() {
        @Override
        public boolean isGroupExpandable(int groupIndex) {
            return true;
        }

        @Override
        public void onGroupActionClick(View view, int groupIndex) {
            // groupIndex indexes the groups field, which the grouper refreshes on every load.
            PlaylistGrouper.GroupItem groupItem = (PlaylistGrouper.GroupItem) groups.get(groupIndex);
            ListPopup listPopup = FloatWindowManager.getUICreatorOf(view).create(context);
            List menuItems = new ArrayList();
            // Play is offered only for groups that have items.
            if (groupItem.items.size() > 0) {//change play list
                menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_play), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View menuItemView, String menuItemId) {
                        // For saved lists (id >= 0), the most recently played item is chosen. For
                        // group -2, the saved path is searched from index 1, falling back to the
                        // first item. For other negative ids, the first item is used.
                        PlaylistItem p = (PlaylistItem) groupItem.items.get(0);
                        if (p.playListId >= 0) {
                            for (int i = 1; i < groupItem.items.size(); i++) {
                                if (p.getLastPlayTime() < ((PlaylistItem) groupItem.items.get(i)).getLastPlayTime())
                                    p = (PlaylistItem) groupItem.items.get(i);
                            }
                        } else if (p.playListId == -2) {
                            String lastPath = AppSettings2.getInstance().getStringPref(getLastPathKey(), "");
                            if (!TextUtils.isEmpty(lastPath)) {
                                for (int i = 1; i < groupItem.items.size(); i++) {
                                    if (lastPath.equals(((PlaylistItem) groupItem.items.get(i)).data)) {
                                        p = (PlaylistItem) groupItem.items.get(i);
                                        break;
                                    }
                                }
                            }
                        }
                        listener.onItemClicked(p, p.equals(playingItem));
                    }
                }));
            }
            // Keys -2 and -3 mark built-in groups: -2 gets only Play, and -3 also gets Save. Any
            // other key is treated as a playlist id and gets Add, Delete and Rename.
            if (groupItem.hashKey() == -3 || groupItem.hashKey() == -2) {
                if (groupItem.hashKey() == -3) {
                    menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_save), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View menuItemView, String menuItemId) {
                            EditTextDialog dialog = new EditTextDialog(context, ResourceUtil.getString(StringIds.action_save), null, FloatWindowManager.getUICreatorOf(menuItemView));
                            dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    // The name is trimmed. Empty input leaves the dialog open and
                                    // does nothing. A name already used by a list of the same type
                                    // shows a toast and keeps the dialog open.
                                    final String newName = dialog.getText().trim();
                                    if (!TextUtils.isEmpty(newName)) {
                                        if (Playlist.queryByName(newName, listType) != null) {
                                            ToastUtils.show(StringIds.already_exists, Toast.LENGTH_LONG);
                                            return;
                                        }

                                        // Database writes run off the UI thread. View changes are
                                        // posted back to FooApp.mainHandler.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The playlist is saved first so that getId returns
                                                // its id. Each item is then re-pointed at that id
                                                // and saved, which moves the items out of the -3
                                                // group.
                                                Playlist playlist = new Playlist();
                                                playlist.name = newName;
                                                playlist.createTime = System.currentTimeMillis();
                                                playlist.type = listType;
                                                playlist.save();
                                                for (Object i : groupItem.items) {
                                                    PlaylistItem item = (PlaylistItem) i;
                                                    item.playListId = playlist.getId();
                                                    item.save();
                                                }
                                                FooApp.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // If the temporary group was the active one, next
                                                        // and previous follow it to its new id.
                                                        if (currentPlayListId == -3)
                                                            currentPlayListId = playlist.getId();
                                                        // One-shot listener: after the reload below delivers
                                                        // its entries, it removes itself and scrolls to the
                                                        // playing item.
                                                        PathActionListener pathActionListener = new PathActionListener() {
                                                            @Override
                                                            public void onEntryAction(String action, int count) {
                                                            }

                                                            @Override
                                                            public void onEntryDeleted(String path) {
                                                            }

                                                            @Override
                                                            public void onEntriesSelected(String selectedPath, ExtraItem selectedEntry, List selectedEntries) {
                                                                contentWidget.removeLoadListener(this);
                                                                resumePlayback();
                                                            }
                                                        };
                                                        contentWidget.addLoadListener(pathActionListener);
                                                        // Clearing the path state makes the reload send
                                                        // empty extras, and it keeps group() from
                                                        // re-matching by path; playingItem itself is kept.
                                                        parentPath = null;
                                                        playingPath = null;
                                                        currentListPaths = null;
                                                        refreshPlaylist(true);
                                                    }
                                                });
                                            }
                                        }).start();
                                        // Dismissed at once, without waiting for the background
                                        // thread.
                                        dialog.dismiss();
                                    }
                                }
                            });
                            dialog.setDefaultNegativeButton();
                            dialog.show();
                        }
                    }));
                }

            } else {
                menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_add), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View menuItemView, String menuItemId) {
                        // The group key is used as the playlist id. If no record exists, no picker
                        // opens.
                        Playlist p = (Playlist) OrmEntity.queryById(Playlist.class, groupItem.hashKey());
                        if (p != null) {
                            PlaylistPage page = (PlaylistPage)fileWidget;
                            // The second argument is true only for type 2, so the picker selects
                            // videos for video panels.
                            page.pickAndAddItems(FloatWindowManager.getUICreatorOf(menuItemView), listType == 2, p);
                        }
                    }
                }));
                menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View menuItemView, String menuItemId) {
                        MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(StringIds.action_delete), null, FloatWindowManager.getUICreatorOf(menuItemView));
                        dialog.setDefaultNegativeButton();
                        // The confirmation text is built from the number of items in the group.
                        dialog.setMessage(FileActions.buildDeleteConfirmText(groupItem.items.size()));
                        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The items are deleted before their playlist record, and
                                        // both deletes run off the UI thread; the list is then
                                        // reloaded on the main handler.
                                        for (Object i : groupItem.items) {
                                            PlaylistItem item = (PlaylistItem) i;
                                            item.delete();
                                        }
                                        Playlist p = (Playlist) OrmEntity.queryById(Playlist.class, groupItem.hashKey());
                                        if (p != null) {
                                            p.delete();
                                        }
                                        FooApp.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                contentWidget.refreshList(true);
                                            }
                                        });
                                    }
                                }).start();
                                dialog.dismiss();
                            }
                        });
                        dialog.setDefaultNegativeButton();
                        dialog.show();
                    }
                }));
                menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_rename), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View menuItemView, String menuItemId) {
                        // The dialog opens with the current name selected. An unchanged name
                        // closes the dialog without writing. A changed name is checked for
                        // duplicates, updated on the UI thread and followed by a reload.
                        final Playlist p2 = (Playlist) OrmEntity.queryById(Playlist.class, groupItem.hashKey());
                        if (p2 != null) {
                            EditTextDialog dialog = new EditTextDialog(context, ResourceUtil.getString(StringIds.action_rename), p2.name, FloatWindowManager.getUICreatorOf(menuItemView));
                            dialog.selectAll();
                            dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    String newName = dialog.getText().trim();
                                    if (!TextUtils.isEmpty(newName)) {
                                        if (!newName.equals(p2.name)) {
                                            if (Playlist.queryByName(newName, listType) != null) {
                                                ToastUtils.show(StringIds.already_exists, Toast.LENGTH_LONG);
                                                return;
                                            }

                                            p2.name = newName;
                                            p2.update();
                                            contentWidget.refreshList(true);
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            });
                            dialog.setDefaultNegativeButton();
                            dialog.show();
                        }
                    }
                }));
            }

            listPopup.setLayout(LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), LayoutParams.MATCH_PARENT);
            int displayWidth = DisplayUtil.getDisplayWidth(FooApp.context);
            // Caps the popup at four fifths of the display width; for example, 1080px gives 864px.
            listPopup.setMaxWidth(displayWidth * 4 / 5);
            listPopup.setItems(menuItems);
            listPopup.showAt(view, null);
        }
    };
    // Picks the next or previous item following the group's shuffled order
    private PlaylistItem getAdjacentItem(Grouper.Group group, int index, boolean next) {
        Grouper.Group group2 = group;
        PlaylistGrouper.GroupItem group1 = (PlaylistGrouper.GroupItem) group2;
        // items4 holds a shuffled permutation of item indices. It is rebuilt and reshuffled
        // whenever its size differs from the item count, so adding or removing an item reshuffles,
        // while same-size changes keep the old order.
        if (group1.items4.size() != group1.items.size()) {
            group1.items4.clear();
            for (int i = 0; i < group1.items.size(); i++) {
                group1.items4.add(i);
            }
            Collections.shuffle(group1.items4);
        }
        // For example, with items4 [2,0,1] and index 0 playing, the position is 1: next moves to
        // position 2 (item 1), and previous moves to position 0 (item 2). Both directions wrap at
        // the ends.
        int index2 = group1.items4.indexOf(index);
        if (next) {
            if (++index2 >= group1.items.size())
                index2 = 0;
        } else {
            --index2;
            if (index2 < 0)
                index2 = group1.items.size() - 1;
        }
        return (PlaylistItem) group1.items.get((Integer) group1.items4.get(index2));
    }

    /**
     * The list's loader turns each navigation into a query item, so all panel state reaches the
     * load through extras.
     */
    @Override
    protected FileContentWidget createContentWidget() {
        return new PinnedSectionWidget(context) {
            @Override
            protected BrowserView createFileLoader() {
                return new BaseFileListPresenter() {
                    @Override
                    public void openPath(String path) {
                        // Builds a fresh query item on every open, carrying the list type and the
                        // current parent path, playing path and list paths; later state changes
                        // apply on the next load.
                        currentPath = path;
                        PlaylistItem item = new PlaylistItem();
                        item.type = listType;
                        item.putExtra("parent_path", parentPath);
                        item.putExtra("playing_path", playingPath);
                        item.putExtra("current_list_paths", currentListPaths);
                        navigateTo(item);
                    }
                };
            }
            @Override protected void configureAdapter(SelectableListController ctrl) {
                ctrl.setAdapter(new PlaylistItemRenderer(context){
                    @Override
                    public void bindViewHolder(BaseViewHolder viewHolder, Object f) {
                        bindItem((PlaylistItemViewHolder) viewHolder, (PlaylistItem) f);
                    }

                    @Override
                    public void bindGroupViewHolder(GroupViewHolder viewHolder, Grouper.Group group, int groupIndex) {
                        super.bindGroupViewHolder(viewHolder, group, groupIndex);
                        // A group title gets the link colour when its playlistId equals that of
                        // the playing item.
                        if (playingItem != null && playingItem.playListId == ((PlaylistGrouper.GroupItem)group).playlistId) {
                            viewHolder.titleView.setTextColor(ResourceUtil.getColor2(R.color.text_link));
                        } else {
                            viewHolder.titleView.setTextColor(ResourceUtil.getColor2(R.color.text_file_group_text));
                        }
                    }

                    @Override
                    public void bindItem(PlaylistItemViewHolder fileItemViewHolder, PlaylistItem f) {
                        super.bindItem(fileItemViewHolder, f);
                        // The playing row shows the wave view and animates it only while the
                        // listener reports playback; every other row hides and stops it, because
                        // recycled holders may still carry that state.
                        if (f.equals(playingItem)) {
                            fileItemViewHolder.waveView.setVisibility(View.VISIBLE);
                            fileItemViewHolder.textView.setTextColor(ResourceUtil.getColor2(R.color.text_link));
                            if (listener.isPlaying()) {
                                fileItemViewHolder.waveView.startAnimation();
                            } else {
                                fileItemViewHolder.waveView.stopAnimation();
                            }
                        } else {
                            fileItemViewHolder.waveView.setVisibility(View.GONE);
                            fileItemViewHolder.waveView.stopAnimation();
                            fileItemViewHolder.textView.setTextColor(ResourceUtil.getColor2(R.color.text_file_item));
                        }

                        // For video lists, the cover is hidden, a placeholder icon is set, and
                        // then a frame is loaded from the item's data path into the same view.
                        if (listType == 2) {
                            fileItemViewHolder.coverImage.setVisibility(View.GONE);
                            fileItemViewHolder.imageView.setImageResource(R.drawable.file_format_video);
                            ImageLoader.displayImage(f.data, fileItemViewHolder.imageView);
                        }
                    }
                });
            }

            // Both the click path and the open path end in clickItem, which tells the host whether
            // the clicked item is the one already playing.
            @Override
            public void handleItemClick(Object extraItem) {
                PlaylistItem i = (PlaylistItem) extraItem;
                clickItem(i);
            }

            @Override
            public void openItem(ExtraItem extraItem) {
                clickItem((PlaylistItem) extraItem);
            }

            public void clickItem(PlaylistItem item) {
                listener.onItemClicked(item, item.equals(playingItem));
            }
        };
    }

    /**
     * Creates the list on first use and appends only paths not already present, keeping their
     * order; contains makes each merge scan the whole list.
     */
    public void addCurrentListPaths(List paths) {
        if (currentListPaths == null)
            currentListPaths = new ArrayList();
        for (String path : (List<String>)paths) {
            if (!currentListPaths.contains(path)) {
                currentListPaths.add(path);
            }
        }
    }

    /**
     * Delegates to the host, which decides how to reload.
     */
    public void requestRefresh() {
        listener.refresh();
    }

    /**
     * Called when a menu action finishes, so the subclass can reload the list.
     */
    public abstract void refreshAfterAction();
}
