package com.galnono.android.modules.note;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.keywords.ItemKeywordPair;
import com.galnono.android.keywords.LocalKeywords;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.simpleorm.OrmEntity;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.WebTagCreateDialog;

import java.util.ArrayList;
import java.util.List;

import app.browser.BaseFileListPresenter;
import app.browser.BrowserView;
import app.file.ui.FileBrowserView;
import app.item.ExtraItem;
import app.model.FloatWindowManager;
import app.talretro.StringIds;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import callback.ChannelInit;

/**
 * The notes list ("note://", or "note://<keyword id>" for the notes of one tag), newest first. A
 * tap opens the note in a NoteEditUI laid over the list; the toolbar's add entry starts a new
 * note. Stored note changes reload the list.
 */
public class NoteMainPage extends FileBrowserView {
    private boolean initialized = false;
    private NoteActionMenu actionMenu;
    private NoteItemAdapter noteAdapter;
    private NoteEditUI editUI;

    private final ChannelInit dataListener = new ChannelInit() {
        private void reload() {
            FooApp.mainHandler.post(() -> contentWidget.refreshList(true));
        }

        @Override
        public void onInsert(Object entity) {
            reload();
        }

        @Override
        public void onUpdateById(Object entity) {
            reload();
        }

        @Override
        public void onDeleteById(Object entity) {
            reload();
        }

        @Override
        public void onUpdate(Object entity) {
            reload();
        }

        @Override
        public void onDelete(Object entity) {
            reload();
        }
    };

    public NoteMainPage(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void initViews() {
        if (initialized) return;
        initialized = true;
        OrmEntity.addDataChangeListener(FVNoteItem.class, dataListener);
        // The list widget's adapter setup reads noteAdapter, so it is made first.
        noteAdapter = new NoteItemAdapter(context, this);
        super.initViews();
        contentWidget.setViewMode(2);
        loadKeywords();
        keywordsAdapter.setItemClickListener((index, selected) -> {
            // Entry 0 is "All"; the others filter by their keyword id.
            if (selected instanceof LocalKeywords) {
                contentWidget.navigateTo((int) index == 0 ? "note://" : "note://" + ((LocalKeywords) selected).getId());
            }
        });
        setActionButton(v -> ItemKeywordPair.showKeywordsEditDlg(context, ItemKeywordPair.TYPE_NOTE_ITEM, this::loadKeywords));
    }

    private void loadKeywords() {
        List list = ItemKeywordPair.getKeywords(ItemKeywordPair.TYPE_NOTE_ITEM);
        if (!list.isEmpty()) {
            LocalKeywords all = new LocalKeywords();
            all.keyword = ResourceUtil.getString(R.string.all);
            list.add(0, all);
        }
        updateTagList(list, 0);
    }

    public void unregisterDataListener() {
        OrmEntity.removeDataChangeListener(FVNoteItem.class, dataListener);
    }

    public int onPluginAction(TypedMap args) {
        initViews();
        fileWidget.setBackVisible(false);
        fileWidget.setSearchVisible(true);
        fileWidget.showMenuButton(true);
        setPageNaviShown(false);
        contentWidget.navigateTo("note://");
        return 0;
    }

    /** The selected notes (multi-select only); clear also leaves the selection. */
    public List getNoteItems(boolean clear) {
        List items = new ArrayList();
        if (contentWidget.getAdapter().isMultiSelect()) {
            items.addAll(contentWidget.getAdapter().getItems(clear));
        }
        return items;
    }

    /**
     * Edits the tags of the notes (prefilled for a single note). Each note keeps at most three: the
     * new tags go first and push out the oldest.
     */
    public void showKeywordsDialog(List<FVNoteItem> items) {
        List<String> keywords = new ArrayList<>();
        if (items.size() == 1) {
            for (LocalKeywords k : items.get(0).getKeywords()) keywords.add(k.keyword);
        }
        WebTagCreateDialog dialog = new WebTagCreateDialog(context, keywords, FloatWindowManager.getUICreatorOf(rootView));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, v -> {
            dialog.dismiss();
            List<String> tags = dialog.getTags();
            for (FVNoteItem item : items) {
                if (tags.size() >= 3) {
                    item.delKeyword(null);
                } else {
                    List<LocalKeywords> before = item.getKeywords();
                    for (int i = 3 - tags.size(); i < before.size(); i++) item.delKeyword(before.get(i).keyword);
                }
                for (int i = tags.size() - 1; i >= 0; i--) item.addKeyword(tags.get(i));
            }
            loadKeywords();
            contentWidget.refreshList(false);
        });
        dialog.show();
    }

    /** Shows note in the editor over the list; a new FVNoteItem starts an empty note. */
    public void openNote(FVNoteItem note) {
        if (editUI == null) {
            editUI = (NoteEditUI) ThemeLayoutInflater.from(context).inflate(R.layout.note_edit, null);
            editUI.setOnExitListener(this::closeEditor);
        }
        if (editUI.getParent() == null) {
            contentContainer.addView(editUI, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        editUI.setNote(note);
    }

    private boolean isEditing() {
        return editUI != null && editUI.getParent() != null;
    }

    /** Saves the edited note (an emptied one is deleted) and returns to the list. */
    private void closeEditor() {
        if (!isEditing()) return;
        editUI.exitNote();
        contentContainer.removeView(editUI);
        contentWidget.refreshList(true);
    }

    @Override
    public boolean onBackPressed() {
        if (isEditing()) {
            if (!editUI.handleBackPressed()) closeEditor();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onPause() {
        if (isEditing()) editUI.pause();
        super.onPause();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (isEditing()) editUI.resume();
    }

    @Override
    public void onHide() {
        closeEditor();
        super.onHide();
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        if (actionMenu == null) actionMenu = new NoteActionMenu(this, FooApp.context);
        return actionMenu;
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        return new FileToolbarWidget((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title)) {
            @Override
            public void setTitle(String title) {
                actionBar.setCenterText(title);
            }

            @Override
            protected List createExtraMenuItems() {
                List items = new ArrayList();
                items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_new), ResourceUtil.getDrawable(R.drawable.toolbar_add_note),
                        (view, tag) -> openNote(new FVNoteItem())).setPinned(true));
                return items;
            }
        };
    }

    @Override
    protected FileContentWidget createContentWidget() {
        return new PinnedSectionWidget(context) {
            @Override
            protected int getSpanCount2() {
                return 1;
            }

            @Override
            protected BrowserView createFileLoader() {
                return new BaseFileListPresenter() {
                    @Override
                    public void openPath(String path) {
                        currentPath = path;
                        if (path == null || !path.startsWith("note://")) return;
                        FVNoteItem root = new FVNoteItem();
                        if (path.length() > 7) root.putExtra("keyword_id", Long.parseLong(path.substring(7)));
                        navigateTo(root);
                    }
                };
            }

            @Override
            protected void configureAdapter(SelectableListController controller) {
                controller.setAdapter(noteAdapter);
                noteAdapter.setItemClickListener(keywordHighlight);
            }

            @Override
            public void handleItemClick(Object item) {
                openNote((FVNoteItem) item);
            }

            @Override
            public void openFile(ExtraItem item) {
                openNote((FVNoteItem) item);
            }
        };
    }
}
