/*
 * Shows the playlists of one type in a choice dialog that switches between a pick mode and an edit
 * mode by rebuilding itself through refresh. Pick mode shows radio rows, enables confirm and
 * cancel, and offers an edit icon. Edit mode adds a rename and a delete icon to each row. Both
 * modes offer a create-new icon. The playlists list is kept index-aligned with the displayed rows,
 * so getSelectedPlaylist and the row icon callbacks map a row index straight to a Playlist. Any
 * rename, delete or create sets dataChanged, which callers read through isDataChanged.
 */
package app.playlist.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.file.fv.playlist.Playlist;
import com.galnono.android.file.fv.playlist.PlaylistItem;
import com.galnono.android.simpleorm.OrmEntity;

import java.util.ArrayList;
import java.util.List;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PlaylistDialog extends ChoiceDialog {
    /**
     * True only when the dialog was opened directly in edit mode; in that case no done icon is
     * added to return to pick mode.
     */
    private boolean editMode = false;
    int type;
    /**
     * Set by every successful rename, delete or create and never cleared, so it reports whether
     * anything changed during the dialog's lifetime.
     */
    boolean dataChanged = false;
    /**
     * When true, refresh puts an unsaved "current" pseudo-playlist at index 0, ahead of the stored
     * playlists.
     */
    private boolean showCreateItem = false;

    public PlaylistDialog(Context c, boolean editMode, int type, TaskContext taskContext) {
        this(c, editMode, type, false, taskContext);
    }

    public PlaylistDialog(Context c, boolean editMode, int type, boolean showCreateItem, TaskContext taskContext) {
        super(c, taskContext);
        this.editMode = editMode;
        this.type = type;
        this.showCreateItem = showCreateItem;
        // Opens in whichever mode the caller asked for; later mode switches come from the title
        // icons calling refresh.
        if (editMode) {
            refresh(true, taskContext);
        } else {
            refresh(false, taskContext);
        }
    }

    /**
     * Row-aligned with the dialog items: index i is the Playlist behind row i, including the
     * pseudo-entry at 0 when showCreateItem is set.
     */
    final List playlists = new ArrayList();

    final void refresh(boolean edit, TaskContext taskContext) {
        // Cleared first so a repeat refresh after rename, delete or create does not append
        // duplicate rows.
        playlists.clear();
        List<String> playlistNames = new ArrayList<>();
        List<Integer> iconRres = new ArrayList<>();
        List<Integer> iconRres2 = new ArrayList<>();

        // Re-queried on every refresh, so the rows always reflect the stored playlists of this
        // type.
        List<Playlist> list = Playlist.queryByType(type);
        if (showCreateItem) {
            Playlist item = new Playlist(true);
            item.name = ResourceUtil.getString(StringIds.current);
            playlists.add(item);
            playlistNames.add(item.name);
            // Zero icon ids for the pseudo-entry keep both icon lists the same length as the
            // names, so icon callbacks receive row indexes matching playlists.
            iconRres.add(0);
            iconRres2.add(0);
        }
        if (list != null) {
            playlists.addAll(list);
            for (Playlist item : list) {
                playlistNames.add(item.name);
                iconRres.add(R.drawable.toolbar_rename);
                iconRres2.add(R.drawable.toolbar_delete);
            }
        }
        // Passes -1 as the initial choice; getSelectedPlaylist treats a negative choice as nothing
        // selected and returns null.
        setSingleChoiceItems(playlistNames, -1, null);

        // Radio buttons appear only in pick mode; edit mode rows are acted on through their icons.
        this.setShowRadio(!edit);
        if (edit) {
            this.setTitle(ResourceUtil.getString(StringIds.action_edit));
            this.setRightIcons(iconRres, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The row index from the icon click maps directly to playlists because the
                    // icon lists were built in the same order.
                    Playlist p = (Playlist) playlists.get(which);
                    EditTextDialog dialog2 = new EditTextDialog(FooApp.context,
                            ResourceUtil.getString(StringIds.action_rename), p.name, taskContext);
                    dialog2.setMaxLines(1);
                    dialog2.selectAll();
                    dialog2.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new name is trimmed; a blank result leaves the rename dialog
                            // open without changes.
                            String text = dialog2.getText().trim();
                            if (TextUtils.isEmpty(text)) {
                                return;
                            }
                            // An unchanged name closes the dialog without a save or a duplicate
                            // check, which would otherwise find this same playlist and report it
                            // as existing.
                            if (p.name.equals(text)) {
                                dialog2.dismiss();
                                return;
                            }
                            // Names must be unique within the playlist type; a clash shows a toast
                            // and keeps the dialog open for another try.
                            if (Playlist.queryByName(text, type) != null) {
                                ToastUtils.show(StringIds.already_exists,
                                            Toast.LENGTH_LONG);
                                return;
                            }
                            p.name = text;
                            p.update();
                            dataChanged = true;
                            // Rebuilds the rows in the same mode so the new name shows at once.
                            refresh(edit, taskContext);
                            dialog2.dismiss();
                        }
                    });
                    dialog2.setDefaultNegativeButton();
                    dialog2.show();
                }
            }, iconRres2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Playlist p = (Playlist) playlists.get(which);

                    MessageDialog dialog2 = new MessageDialog(FooApp.context,
                            ResourceUtil.getString(StringIds.action_delete), null, taskContext);
                    dialog2.setDefaultNegativeButton();

                    // Loads the playlist's entries before confirming, so the message can state how
                    // many will be removed along with it.
                    List<PlaylistItem> items = OrmEntity.query(PlaylistItem.class, false, "playListId=?",
                            new String[]{""+p.getId()}, null, null, null, null, null);

                    int count = items == null ? 0 : items.size();
                    dialog2.setMessage(FileActions.buildDeleteConfirmText(count));
                    dialog2.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        if (items != null && items.size() > 0) {
                            // Entries are batch-deleted before the playlist row itself; the check
                            // uses the list loaded when the dialog opened.
                            OrmEntity.batchDelete(PlaylistItem.class, "playListId=?", new String[]{""+p.getId()});
                        }
                        p.delete();
                        dialog2.dismiss();
                        dataChanged = true;
                        refresh(edit, taskContext);
                        }
                    });
                    dialog2.show();
                }
            });

            // Edit mode entered from pick mode gets a done icon that returns to pick mode, and
            // confirm and cancel are disabled and greyed until then.
            if (!editMode) {
                this.setTitleActionIcon2(R.drawable.toolbar_done, ResourceUtil.getString(StringIds.action_done),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refresh(false, taskContext);
                            }
                        });
                setTitleActionIcon2Enable(true);

                this.getPositiveButton().setEnabled(false);
                this.getPositiveButton().setTextColor(ResourceUtil.getColor2(R.color.text_edit_text_hint));
                this.getNegativeButton().setEnabled(false);
                this.getNegativeButton()
                        .setTextColor(ResourceUtil.getColor2(R.color.text_edit_text_hint));
            }

        } else {
            this.setTitle(ResourceUtil.getFormattedString(StringIds.add_to, ResourceUtil.getString(StringIds.playlist)));
            // Clears the per-row rename and delete icons that edit mode may have set.
            this.setRightIcons(null, null, null, null);
            this.setTitleActionIcon2(R.drawable.toolbar_edit, ResourceUtil.getString(StringIds.action_edit),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refresh(true, taskContext);
                        }
                    });
            // The edit icon is enabled only when there is at least one row, which counts the
            // pseudo-entry too.
            this.setTitleActionIcon2Enable(playlistNames.size() > 0);

            this.getPositiveButton().setEnabled(true);
            this.getPositiveButton().setTextColor(ResourceUtil.getColor2(R.color.text_dlg_confirm));
            this.getNegativeButton().setEnabled(true);
            this.getNegativeButton()
                    .setTextColor(ResourceUtil.getColorStateList2(R.drawable.dialog_btn_text_selector));
        }

        // The create icon is set in both modes, and after a save it refreshes in whichever mode
        // was active.
        setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(StringResources.action_new),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextDialog dialog2 = new EditTextDialog(mContext,
                                ResourceUtil.getString(StringIds.action_new), FloatWindowManager.getUICreatorOf(v));
                        dialog2.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlike rename, the name is used as typed; an empty name does
                                // nothing and the dialog stays open.
                                String text = dialog2.getText();
                                if (!TextUtils.isEmpty(text)) {
                                    if (Playlist.queryByName(text, type) != null) {
                                        ToastUtils.show(StringIds.already_exists,
                                                Toast.LENGTH_LONG);
                                        return;
                                    }
                                    Playlist p = new Playlist();
                                    p.name = text;
                                    // Each new playlist is stamped with the current time and this
                                    // dialog's type, so it appears in the type's next query.
                                    p.createTime = System.currentTimeMillis();
                                    p.type = type;
                                    p.save();
                                    dialog2.dismiss();
                                    dataChanged = true;
                                    refresh(edit, taskContext);
                                }
                            }
                        });
                        dialog2.setDefaultNegativeButton();
                        dialog2.show();
                    }
                });

        // Tells the list adapter that names, icons and mode changed so the rows redraw.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns null when no row is chosen; with showCreateItem set, choosing row 0 returns the
     * unsaved pseudo-playlist.
     */
    public Playlist getSelectedPlaylist() {
        int idx = getCurrentChoice();
        if (idx >= 0) {
            return (Playlist) playlists.get(idx);
        }

        return null;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }


}
