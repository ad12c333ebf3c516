/*
 * Builds the toolbar for multi-selecting notes: search, share, delete, merge, an optional
 * paste/send entry and a More button. Each entry decides through isAvailable whether it fits the
 * current selection. Each click handler reads the selected FVNoteItem list from the inherited
 * menuModel at click time. After acting, most handlers clear the selection and call
 * hideSelectionMenu, which dismisses the floating window unless it is pinned. The entry list is
 * built once in the constructor and returned unchanged by buildMenuItems. Search, share and paste
 * work only on the first selected note, which must be a single image or a single text.
 */
package com.galnono.android.modules.note;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import callback.ResultCallback2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.plugin.PluginMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.search3.BaseSearchEngine;
import app.search3.LoadCallback;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.util2.AppCache;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * The paste entry is added only when StoragePaths.modernStorage is true, so menuItems holds five
 * or six entries.
 */
public class NoteActionMenu extends AbsMultiMenuWidget {
    /**
     * Each action is kept in a field and also placed in menuItems in display order.
     */
    private MenuItem2 searchAction;
    private MenuItem2 shareAction;
    private MenuItem2 deleteAction;
    private MenuItem2 mergeAction;
    private MenuItem2 pasteAction;

    /**
     * Raw list of MenuItem2 entries in display order, filled once by the constructor and returned
     * as-is by buildMenuItems.
     */
    private List menuItems;
    private Context context;
    /**
     * Owning page; it supplies the root view used to find the floating window, and the keywords
     * dialog.
     */
    private NoteMainPage host;

    /**
     * Icon and label switch between paste (text note or empty selection) and send (image note).
     */
    class PasteAction extends MenuItem2 {
        PasteAction(int iconRes, String name, View.OnClickListener clickListener, View.OnLongClickListener longListener) {
            super(iconRes, name, clickListener, longListener);
        }

        @Override
        public boolean isAvailable(List objects) {
            // Available only when exactly one note is selected and it holds a single image or
            // single text; with two selected notes it is hidden.
            return objects.size() == 1 && (((FVNoteItem) objects.get(0)).isSingleImage() || ((FVNoteItem) objects.get(0)).isSingleText());
        }

        @Override
        public int getIconRes(List objects) {
            // An empty selection falls back to the paste icon, so objects.get(0) below is never
            // reached with an empty list.
            if (objects.size() == 0) {
                return R.drawable.toolbar_paste;
            }

            if (((FVNoteItem) objects.get(0)).isSingleText())
                return R.drawable.toolbar_paste;

            // A single-image note gets the send icon, matching the click handler that passes the
            // image URL through setSelectedList.
            return R.drawable.toolbar_send;
        }

        @Override
        public String getText(List objects) {
            if (objects.size() == 0) {
                return ResourceUtil.getString(StringIds.action_mode_paste);
            }

            if (((FVNoteItem) objects.get(0)).isSingleText())
                return ResourceUtil.getString(StringIds.action_mode_paste);

            return ResourceUtil.getString(StringIds.action_send);

        }

        @Override
        public void bindView(MenuImageView iconView, List objects) {
            // Adds a 4dp corner badge using the toolbar_mark bitmap on top of the main icon.
            iconView.setCornerIconSize(ViewDimens.dpToPx(4));
            iconView.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        }
    }

    class SearchAction extends MenuItem2 {
        SearchAction(int iconRes, String name, View.OnClickListener clickListener, View.OnLongClickListener longListener) {
            super(iconRes, name, clickListener, longListener);
        }

        @Override
        public boolean isAvailable(List objects) {
            // Same availability rule as paste: one selected note with a single image or a single
            // text.
            return objects.size() == 1 && (((FVNoteItem) objects.get(0)).isSingleImage() || ((FVNoteItem) objects.get(0)).isSingleText());
        }

        @Override
        public void bindView(MenuImageView iconView, List objects) {
            // Lets SearchManager draw the default engine icon, choosing the image or text variant
            // from the first selected note's type.
            SearchManager.getInstance().showDefaultIcon(iconView, ((FVNoteItem) objects.get(0)).isSingleImage());
        }

    }

    class ShareAction extends MenuItem2 {
        ShareAction(int iconRes, String name, View.OnClickListener clickListener, View.OnLongClickListener longListener) {
            super(iconRes, name, clickListener, longListener);
        }

        @Override
        public boolean isAvailable(List objects) {
            return objects.size() == 1 && (((FVNoteItem) objects.get(0)).isSingleImage() || ((FVNoteItem) objects.get(0)).isSingleText());
        }

        @Override
        public void bindView(MenuImageView iconView, List objects) {
            // The badge is the icon of the app that would handle the share intent, or null when
            // buildShareIntent yields no intent.
            Bitmap iconShare = buildShareBitmap();
            iconView.setCornerBitmap(iconShare);
        }

    }

    class DeleteAction extends MenuItem2 {
        DeleteAction(int iconRes, String name, View.OnClickListener clickListener) {
            super(iconRes, name, clickListener);
        }

        @Override
        public boolean isAvailable(List objects) {
            // Delete needs at least one selected note.
            return objects.size() > 0;
        }
    }

    class MoreAction extends MenuItem2 {
        MoreAction(int iconRes, String name, View.OnClickListener clickListener) {
            super(iconRes, name, clickListener);
        }

        @Override
        public boolean isMoreButton() {
            // Flags this entry as the More button for the base widget.
            return true;
        }

        @Override
        public boolean isAvailable(List objects) {
            // Shown for any selection, including an empty one.
            return true;
        }
    }

    class MergeAction extends MenuItem2 {
        MergeAction(int iconRes, String name, View.OnClickListener clickListener) {
            super(iconRes, name, clickListener);
        }

        @Override
        public boolean isAvailable(List objects) {
            // Merge needs two or more notes, so a single selected note hides it.
            return objects.size() >= 2;
        }
    }

    /**
     * Creates each action with its click and long-click handlers, then adds the entries to
     * menuItems in display order.
     */
    public NoteActionMenu(NoteMainPage home, Context context) {
        this.context = context;
        host = home;
        menuItems = new ArrayList();
        searchAction = new SearchAction(
                R.drawable.toolbar_search, ResourceUtil.getString(StringIds.action_search),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FVNoteItem> items = menuModel.getSelectedItems();
                        if (items == null || items.isEmpty())
                            return;
                        // Text notes open the web widget with the note content and a null engine;
                        // image notes go through searchWeb with the default image engine.
                        if (items.get(0).isSingleText())
                            FooApp.WebWidgetHelper.openItem(null, items.get(0).getContent(), false);
                        else {
                            searchWeb(items.get(0).getSingleImageURL(), SearchManager.getInstance().getDefaultImageEngine());
                        }
                        // selectNext=true means a pinned window is left untouched; an unpinned one
                        // is dismissed.
                        hideSelectionMenu(true);
                        menuModel.clearSelection();
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // A long press lets the user pick an engine first; the selection is
                        // cleared and the menu hidden only after an engine is chosen in the picker
                        // callback.
                        List<FVNoteItem> items = menuModel.getSelectedItems();
                        if (items == null || items.isEmpty())
                            return true;
                        // The UI creator is taken from the pressed view so the picker opens in the
                        // same floating context.
                        TaskContext uiCreator = FloatWindowManager.getUICreatorOf(v);
                        if (items.get(0).isSingleText()) {
                            // Text notes pick from the engine list, and the chosen engine is
                            // handed to openItem together with the note content.
                            SearchManager.getInstance().pickDefaultEngineList(context, new SearchManager.EngineSelectListener() {
                                @Override
                                public void onEngineSelected(SearchEngine engineInfo) {
                                    FooApp.WebWidgetHelper.openItem(engineInfo, items.get(0).getContent(), false);
                                    menuModel.clearSelection();
                                    hideSelectionMenu(true);

                                }
                            }, uiCreator);
                        } else {
                            // Image notes pick one engine, which is cast to BaseSearchEngine for
                            // searchWeb.
                            SearchManager.getInstance().pickDefaultEngine(context, new SearchManager.EngineSelectListener() {
                                @Override
                                public void onEngineSelected(SearchEngine engineInfo) {
                                    searchWeb(items.get(0).getSingleImageURL(), (BaseSearchEngine) engineInfo);
                                    menuModel.clearSelection();
                                    hideSelectionMenu(true);
                                }
                            }, uiCreator);
                        }


                        // Returning true consumes the long press, so the normal click does not
                        // also fire.
                        return true;
                    }
                });

        shareAction = new ShareAction(
                R.drawable.toolbar_share, ResourceUtil.getString(StringIds.action_share),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A short press calls shareNote with false and a long press with true; the
                        // flag is passed on to shareIntentVia.
                        shareNote(false);
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        shareNote(true);
                        return true;
                    }
                });

        deleteAction = new DeleteAction(
                R.drawable.toolbar_delete, ResourceUtil.getString(StringIds.action_delete),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Captured as final so the confirm handler deletes exactly the notes that
                        // were selected when the dialog opened.
                        final List<FVNoteItem> items = menuModel.getSelectedItems();
                        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_delete),
                                ResourceUtil.getString(StringIds.delete_confirm), FloatWindowManager.getUICreatorOf(v));
                        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed before NoteContentUtils.deleteNotes runs
                                // on the captured list.
                                dialog.dismiss();
                                NoteContentUtils.deleteNotes(items);
                            }
                        });
                        // Shows how many notes will go, as the total_size label, a colon and the
                        // count, for example ":3" after the label for three notes.
                        dialog.setExtLink(ResourceUtil.getString(StringIds.total_size) + ":" + items.size(), ResourceUtil.getColor2(R.color.text_dialog_content), false, null);
                        dialog.setDefaultNegativeButton();
                        dialog.show();
                    }
                });

        mergeAction = new MergeAction(
                R.drawable.toolbar_merge, ResourceUtil.getString(StringIds.action_merge),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FVNoteItem> items = menuModel.getSelectedItems();
                        if (items == null || items.isEmpty())
                            return;
                        // The first selected note survives, receives the merged text, and has its
                        // createTime reset to the current time.
                        FVNoteItem item = items.get(0);
                        item.createTime = System.currentTimeMillis();
                        StringBuilder sb = new StringBuilder();
                        // The separator goes only between items: contents A, B and C become A,
                        // sep, B, sep, C, with no trailing separator.
                        for (int i = 0; i < items.size(); i++) {
                            sb.append(items.get(i).getContent());
                            if (i < items.size() - 1)
                                sb.append(AppSettings2.getInstance().getClipboardMergerSeparator());
                        }
                        item.setContent(sb.toString());
                        // The merged note is saved before notes 2..n are deleted.
                        item.update();
                        // Starts at index 1 so the first note, which now holds the merged content,
                        // is kept.
                        for (int i = 1; i < items.size(); i++) {
                            items.get(i).delete();
                        }
                        ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                        menuModel.clearSelection();
                    }
                });

        pasteAction = new PasteAction(
                R.drawable.toolbar_paste, ResourceUtil.getString(StringIds.action_mode_paste),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FVNoteItem> items = menuModel.getSelectedItems();
                        // Hides with selectNext=false, so a pinned window gets setAnimated(true,
                        // true) instead of being left alone.
                        hideSelectionMenu(false);
                        // Text notes enter search mode with false here and true on long press;
                        // image notes pass their single URL through setSelectedList on both
                        // presses.
                        if (items.get(0).isSingleText())
                            FooApp.WebWidgetHelper.setSearchMode(items.get(0).getContent(), false);
                        else {
                            List<String> list = new ArrayList<>();
                            list.add(items.get(0).getSingleImageURL());
                            FooApp.WebWidgetHelper.setSelectedList(list);
                        }
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        List<FVNoteItem> items = menuModel.getSelectedItems();
                        hideSelectionMenu(false);
                        if (items.get(0).isSingleText())
                            FooApp.WebWidgetHelper.setSearchMode(items.get(0).getContent(), true);
                        else {
                            List<String> list = new ArrayList<>();
                            list.add(items.get(0).getSingleImageURL());
                            FooApp.WebWidgetHelper.setSelectedList(list);
                        }
                        return true;
                    }
                });

        menuItems.add(searchAction);
        menuItems.add(shareAction);
        menuItems.add(deleteAction);
        menuItems.add(mergeAction);
        // The paste/send entry is offered only on modern storage.
        if (StoragePaths.modernStorage)
            menuItems.add(pasteAction);
        // More is added last and is always available.
        menuItems.add(new MoreAction(
                R.drawable.toolbar_menu, ResourceUtil.getString(StringIds.more),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMoreMenu(v);
                    }
                }));
    }

    /**
     * Dismisses the floating window that holds the host page unless it is pinned. For a pinned
     * window it calls setAnimated(true, true) only when selectNext is false, and does nothing when
     * selectNext is true.
     */
    private void hideSelectionMenu(boolean selectNext) {
                FloatWindow fw = FloatWindowManager.getWindowOf(host.getRootView());
                if (fw.isPinned()) {
                    if (!selectNext)
                        FooApp.WebWidgetHelper.setAnimated(true, true);
                    return;
                }
                fw.dismiss();
    }

    /**
     * Uses only the first selected note: a text intent for a single-text note, a file share intent
     * with one URL for a single-image note, and null for a null or empty list or any other note
     * type.
     */
    private Intent buildShareIntent(List<FVNoteItem> items, boolean withChooser) {
        if (items == null || items.isEmpty())
            return null;
        Intent intent = null;
        if (items.get(0).isSingleText()) {
            intent = ShareUtils.buildTextIntent(items.get(0).getContent(), null);
        } else if (items.get(0).isSingleImage()) {
            List list = new ArrayList();
            list.add(items.get(0).getSingleImageURL());
            // withChooser reaches only this image path; the text path calls buildTextIntent
            // without it.
            intent = FileActions.createShareIntent(list, withChooser);
        } else
            return null;

        return intent;
    }

    private void searchWeb(final String url, final BaseSearchEngine engine) {
        // The selection is cleared before the asynchronous download starts, so a failed download
        // does not bring it back.
        menuModel.clearSelection();
        SearchManager.getInstance().downloadIcon(engine, url, new LoadCallback() {
            @Override
            public void onResult(final String newFile) {
                // A null result means the download failed, and only a network-error toast is
                // shown.
                if (newFile == null) {
                    ToastUtils.show(StringIds.network_error, Toast.LENGTH_LONG);
                    return;
                }
                final String searchEngineKey = engine.getRawName();
                TypedMap pageData = new TypedMap();
                // Page data for the "web" plugin: the downloaded file under "url" and the engine's
                // raw name under "searchEningeKey".
                pageData.putValue("url", newFile);
                pageData.putValue("searchEningeKey", searchEngineKey);
                FooApp.WebWidgetHelper.openPlugin("web", pageData);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Feeds the share action's corner badge; it reads the current selection and always builds the
     * intent with withChooser false.
     */
    protected Bitmap buildShareBitmap() {
        List<FVNoteItem> items = menuModel.getSelectedItems();
        Intent intent = buildShareIntent(items, false);
        if (intent == null)
            return null;
        return ShareUtils.getAppIcon(intent);
    }

    @Override
    public List buildMenuItems(List items) {
        return menuItems;
    }

    /**
     * Builds a fresh popup on each open: copy and translate are added only when exactly one note
     * is selected, and the add-keywords entry is always added.
     */
    public void showMoreMenu(View anchor) {
        List<PluginMenuItem> menuItems = new ArrayList<PluginMenuItem>();
        List<FVNoteItem> selected = menuModel.getSelectedItems();
        // The first note's plain text is captured once for both callbacks; it is null when nothing
        // is selected.
        final String plainText = selected.isEmpty() ? null : selected.get(0).getContentPlainText();
        if (selected.size() == 1) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_copy), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String menuTag) {
                    menuModel.clearSelection();
                    ClipboardManager cmb = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Puts the plain text on the system clipboard, then shows a toast joining the
                    // copy and success strings with "-".
                    cmb.setText(plainText);
                    ToastUtils.show(ResourceUtil.getString(StringIds.action_copy) + "-" + ResourceUtil.getString(StringIds.task_success), Toast.LENGTH_LONG);
                }
            }));

            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_translate), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String menuTag) {
                    menuModel.clearSelection();
                    FooApp.WebWidgetHelper.removeFromHistory(plainText);
                }
            }));

        }
        // The label joins the add and keywords strings with StoragePaths.separator; the dialog
        // receives host.getNoteItems(false) rather than the selection.
        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_add) + StoragePaths.separator + ResourceUtil.getString(StringIds.search_keywords), (view, menuTag) -> {
            host.showKeywordsDialog(host.getNoteItems(false));
        }));

        // The popup is created through the anchor's UI creator so it opens in the same floating
        // context as the button.
        ListPopup menu = FloatWindowManager.getUICreatorOf(anchor).create(context);
        menu.setItems(menuItems);
        int width = DisplayUtil.getDisplayWidth(FooApp.context);
        menu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), ViewGroup.LayoutParams.MATCH_PARENT);
        // Caps the popup at four fifths of the display width, for example 864px on a 1080px-wide
        // display.
        menu.setMaxWidth(width * 4 / 5);
        menu.showAt(anchor, null);
    }

    /**
     * Shares the first selected note and returns silently when no intent can be built. Once
     * shareIntentVia reports a result, the callback clears the selection and hides the menu with
     * selectNext=false.
     */
    protected void shareNote(boolean withChooser) {
        List<FVNoteItem> items = menuModel.getSelectedItems();
        final Intent intent = buildShareIntent(items, true);
        if (intent == null)
            return;
        ResultCallback2<AppCache.PreferEntry> cb = new ResultCallback2<AppCache.PreferEntry>() {
            @Override
            public void onResult(AppCache.PreferEntry result) {

                menuModel.clearSelection();
                hideSelectionMenu(false);
            }
        };
        ShareUtils.shareIntentVia(intent, true, context.getString(StringIds.action_share_via), withChooser, cb);
    }
}
