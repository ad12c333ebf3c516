/*
 * Shows the toolbar for a playlist page, where the user can refresh the list, edit existing
 * playlists or create a new one. The action bar buttons and the extra menu items both call the
 * same two dialog methods. Creating a playlist takes three steps: a name prompt that rejects names
 * already used for this playlistType, then a media picker, and only then saving. The picker saves
 * the playlist itself and then one PlaylistItem per chosen file, so a playlist is stored only once
 * files are picked. Every path that may change data ends in selectHandler.refresh(true), which
 * comes from the superclass.
 */
package app.playlist.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.file.fv.playlist.Playlist;
import com.galnono.android.file.fv.playlist.PlaylistItem;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.MediaViewPage;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.MusicFile;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class PlaylistPage extends FileToolbarWidget {
    /**
     * Shown and hidden together with the action bar and title layout in setMenuVisible.
     */
    View contentView;
    /**
     * Decides which playlists are queried and edited, and is stamped on each new Playlist and
     * PlaylistItem; the value 2 marks a video page.
     */
    int playlistType;

    public PlaylistPage(View contentView2, FVActionBarWidget actionBar2, MultiTitleLayout multiTitleLayout, int playlistType2) {
        super(actionBar2, multiTitleLayout);
        this.contentView = contentView2;
        this.playlistType = playlistType2;
        // Resets the superclass action bar for this page: no search, window-size or menu buttons,
        // and a back icon as the access control.
        actionBar2.resetMoveButton();
        actionBar2.setSearchVisible(false, true);
        actionBar2.setWindowSizeBtnVisibility(false);
        actionBar2.setMenuBtnVisibility(false);
        actionBar2.setAccessIconAndText(R.drawable.toolbar_back, ResourceUtil.getString(StringIds.action_back));
        actionBar2.setExtraBtn3(ResourceUtil.getDrawable(R.drawable.toolbar_refresh), ResourceUtil.getString(StringIds.action_refresh), new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the handler is printed and dropped, so a failed refresh or
                // dialog does not escape the click callback.
                try {
                    PlaylistPage.this.selectHandler.refresh(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        actionBar2.setExtraBtn2(ResourceUtil.getDrawable(R.drawable.toolbar_edit), ResourceUtil.getString(StringIds.action_edit), new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PlaylistPage.this.showEditDialog(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        actionBar2.setExtraBtn(ResourceUtil.getDrawable(R.drawable.toolbar_new), ResourceUtil.getString(StringIds.action_new), new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PlaylistPage.this.showNewPlaylistDialog(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the playlist editor for this page's type and reloads the list afterwards, but only if
     * the editor reports a change.
     */
    private void showEditDialog(View contentView2) {
        final PlaylistDialog dialog = new PlaylistDialog(this.context, true, this.playlistType, FloatWindowManager.getUICreatorOf(contentView2));
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, whether it comes from confirm or cancel, so a change is
                // never left unshown.
                if (dialog.isDataChanged()) {
                    PlaylistPage.this.selectHandler.refresh(true);
                }
            }
        });
        // Confirm only dismisses; the reload is left to the dismiss listener above.
        dialog.setPositiveButton(StringIds.button_confirm, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    /**
     * Asks for a name, then passes a new, still unsaved Playlist to pickAndAddItems.
     */
    private void showNewPlaylistDialog(final View anchor) {
        final EditTextDialog dialog = new EditTextDialog(this.context, ResourceUtil.getString(StringIds.action_new), FloatWindowManager.getUICreatorOf(anchor));
        dialog.setPositiveButton(StringIds.button_confirm, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getText();
                // An empty name skips creation and just closes the dialog.
                if (!TextUtils.isEmpty(name)) {
                    // A duplicate name for the same type shows a toast and returns before dismiss,
                    // so the dialog stays open for another name.
                    if (Playlist.queryByName(name, PlaylistPage.this.playlistType) != null) {
                        ToastUtils.show(StringIds.already_exists, Toast.LENGTH_LONG);
                        return;
                    }
                    Playlist playlist = new Playlist();
                    playlist.name = name;
                    playlist.type = PlaylistPage.this.playlistType;
                    playlist.createTime = System.currentTimeMillis();
                    // type 2 playlists hold videos, the others music
                    PlaylistPage.this.pickAndAddItems(FloatWindowManager.getUICreatorOf(v), PlaylistPage.this.playlistType == 2, playlist);
                }
                // Closes the name dialog even after the picker has opened. If the picker is never
                // confirmed with files, the new playlist is never saved.
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    @Override
    protected List createExtraMenuItems() {
        List list = new ArrayList();
        list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View anchor, String action) {
                PlaylistPage.this.showEditDialog(anchor);
            }
        }));
        list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_new), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View anchor, String action) {
                PlaylistPage.this.showNewPlaylistDialog(anchor);
            }
        }).setPinned(true).setIcon(ResourceUtil.getDrawable(R.drawable.toolbar_new)));
        return list;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        this.actionBar.setCenterText(ResourceUtil.getString(StringIds.playlist));
    }

    @Override
    protected void onTitleBarToggle(boolean isTitle) {
        // Switching away from the title does nothing here.
        if (isTitle) {
            this.actionBar.setInputMode(true, true);
        }
    }

    @Override
    public boolean isEnabled(int id) {
        // No action on this page is ever disabled.
        return true;
    }

    @Override
    public void showMoreMenu(View v) {
        super.showMoreMenu(v);
    }

    @Override
    public void setMenuVisible(boolean visible) {
        super.setMenuVisible(visible);
        if (visible) {
            this.actionBar.setVisibility(View.INVISIBLE);
            this.titleLayout.setVisibility(View.VISIBLE);
            this.contentView.setVisibility(View.VISIBLE);
            return;
        }
        this.actionBar.setVisibility(View.INVISIBLE);
        this.titleLayout.setVisibility(View.INVISIBLE);
        this.contentView.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens a media picker in non-select mode and, on confirm, adds the chosen files to the
     * playlist. It saves the playlist first if it has no id yet.
     */
    protected void pickAndAddItems(TaskContext context, final boolean isVideo, final Playlist playlist) {
        final MediaViewPage dlg = new MediaViewPage(this.context, context, isVideo);
        dlg.setTitle(ResourceUtil.getString(isVideo ? StringIds.choose_video : StringResources.choose_music));
        dlg.setSelectMode(false);
        dlg.setPositiveButton(StringIds.button_confirm, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FileItem2> items = dlg.getItemList(true);
                // With nothing chosen, confirm does nothing and the picker stays open.
                if (items != null && items.size() > 0) {
                    // a new playlist has no id until it is saved
                    if (playlist.getId() < 0) {
                        playlist.save();
                    }
                    // If saving did not give a positive id, no items are written, but the picker
                    // still closes and the list reloads.
                    if (playlist.getId() > 0) {
                        if (isVideo) {
                            for (FileItem2 item : items) {
                                PlaylistItem plitem = new PlaylistItem();
                                // The item stores the file's identifier as its data and is linked
                                // to the playlist by both its id and its name.
                                plitem.data = item.getIdentifier();
                                plitem.createTime = System.currentTimeMillis();
                                plitem.title = item.getTitle2();
                                plitem.playListId = playlist.getId();
                                plitem.playListName = playlist.name;
                                plitem.type = PlaylistPage.this.playlistType;
                                plitem.save();
                            }
                        } else {
                            for (FileItem2 item2 : items) {
                                PlaylistItem plitem2 = new PlaylistItem();
                                plitem2.data = item2.getIdentifier();
                                plitem2.createTime = System.currentTimeMillis();
                                // Only MusicFile items carry song title, album and artist. Any
                                // other item is saved without a title.
                                if (item2 instanceof MusicFile) {
                                    MusicFile musicfile = (MusicFile) item2;
                                    plitem2.title = musicfile.songTitle;
                                    plitem2.album = musicfile.album;
                                    plitem2.artist = musicfile.artist;
                                }
                                plitem2.playListId = playlist.getId();
                                plitem2.playListName = playlist.name;
                                plitem2.type = PlaylistPage.this.playlistType;
                                plitem2.save();
                            }
                        }
                    }
                    // Dismissal and the reload happen once, after all items are saved.
                    dlg.dismiss();
                    PlaylistPage.this.selectHandler.refresh(true);
                }
            }
        });
        dlg.show();
    }
}
