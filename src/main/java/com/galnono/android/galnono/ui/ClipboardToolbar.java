/*
 * Builds the clipboard page toolbar as a fixed list of menu items: search, share, delete, pin, an
 * optional add-to-note entry and a more button. Each item pairs an icon and label with click
 * handlers that call into the ClipboardPage2 presenter. Each item's isAvailable decides whether it
 * applies to the current selection, and some items also change their icon, text or corner image to
 * match it. buildMenuItems ignores its argument and returns the list assembled once in the
 * constructor. The more button opens a popup whose entries are picked from the selection at the
 * moment it is shown.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.note.FVNoteItem;
import com.galnono.android.plugin.PluginMenuItem;

import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.translate.TranslateEngine;
import app.util2.ArrayUtils;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;

public class ClipboardToolbar extends AbsMultiMenuWidget {
    private Context context;
    private ClipboardPage2 presenter;

    private MenuItem2 searchItem;
    private MenuItem2 shareItem;
    private MenuItem2 deleteItem;
    private MenuItem2 pinItem;
    private MenuItem2 addNoteItem;
    /**
     * Toolbar entries in display order, filled once in the constructor and returned by
     * buildMenuItems.
     */
    private List items;

    public ClipboardToolbar(Context context, ClipboardPage2 presenter) {
        this.context = context;
        this.presenter = presenter;
        this.items = new ArrayList<>();

        String searchText = ResourceUtil.getString(R.string.action_search);
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the presenter's clipboard items with the flag true and does nothing when
                // that gives null or an empty list; otherwise they go to processItems with a null
                // second argument.
                List<FVClipboardItem> list = presenter.getClipboardItems(true);
                if (list == null || list.isEmpty())
                    return;

                presenter.processItems(list, null);
            }
        };
        OnLongClickListener longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Unlike the short click, the long press hands the items to openItems2 without
                // checking them for null or empty.
                presenter.openItems2(presenter.getClipboardItems(true));
                return true;
            }
        };
        searchItem = new SearchItem(R.drawable.toolbar_search, searchText, clickListener, longClickListener);

        String shareText = ResourceUtil.getString(R.string.action_share);
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short and long press both share and differ only in the boolean passed to
                // shareItems.
                presenter.shareItems(false);
            }
        };
        longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                presenter.shareItems(true);
                return true;
            }
        };
        shareItem = new ShareItem(R.drawable.toolbar_share, shareText, clickListener, longClickListener);

        String deleteText = ResourceUtil.getString(R.string.action_delete);
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete asks for items with the flag false, where search asks with true, and
                // passes true as the second argument.
                presenter.deleteItems(presenter.getClipboardItems(false), true);
            }
        };
        deleteItem = new DeleteItem(R.drawable.toolbar_delete, deleteText, clickListener);

        String pinText = ResourceUtil.getString(R.string.action_pin);
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles pinning in the presenter; PinItem switches its icon and text according
                // to whether every selected item is pinned.
                presenter.togglePinned();
            }
        };
        pinItem = new PinItem(R.drawable.toolbar_pin, pinText, clickListener);

        // The label is the add_to format string filled with the note string.
        String addNoteText = ResourceUtil.getFormattedString(R.string.add_to, ResourceUtil.getString(R.string.note));
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves one new note per selected item, holding its textOrUri and the current
                // time, then clears the selection and shows a long toast joined from resource
                // strings and StoragePaths.separator.
                List<FVClipboardItem> items = (List<FVClipboardItem>) menuModel.getSelectedItems();
                for (FVClipboardItem item : items) {
                    FVNoteItem note = new FVNoteItem();
                    note.setContent(item.textOrUri);
                    note.createTime = System.currentTimeMillis();
                    note.save();
                }
                menuModel.clearSelection();
                ToastUtils.show(ResourceUtil.getString(R.string.task_success) + " " + ResourceUtil.getString(R.string.colon)
                        + " " + ResourceUtil.getString(R.string.action_add) + StoragePaths.separator + ResourceUtil.getString(R.string.note), Toast.LENGTH_LONG);
            }
        };
        addNoteItem = new AddNoteItem(R.drawable.toolbar_add_note, addNoteText, clickListener);

        // With note entries shown there are six items, otherwise five, and the more button is
        // always last.
        items.clear();
        items.add(searchItem);
        items.add(shareItem);
        items.add(deleteItem);
        items.add(pinItem);
        if (!FooApp.noteHidden)
            items.add(addNoteItem);

        items.add(new MoreItem(R.drawable.toolbar_menu, ResourceUtil.getString(R.string.more), new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag(1);
                if (tag != null && ((Boolean) tag)) {
                    showMoreMenu(v);
                } else {
                    showMoreMenu(v);
                }
            }
        }));
    }

    @Override
    public List buildMenuItems(List list) {
        return items;
    }

    class MoreItem extends MenuItem2 {
        /**
         * Available only for a non-null, nonempty selection in which every item is text.
         */
        MoreItem(int iconRes, String text, OnClickListener clickListener) {
            super(iconRes, text, clickListener);
        }

        @Override
        public boolean isAvailable(List selected) {
            if (selected == null || selected.size() <= 0)
                return false;
            if (!presenter.allText(selected))
                return false;
            return true;
        }

        @Override
        public boolean isMoreButton() {
            return true;
        }
    }

    class AddNoteItem extends MenuItem2 {
        AddNoteItem(int iconRes, String text, OnClickListener clickListener) {
            super(iconRes, text, clickListener);
        }

        @Override
        public boolean isAvailable(List selected) {
            // Needs a non-null selection; it must be nonempty and all text.
            if (selected.size() < 1)
                return false;
            if (!presenter.allText(selected))
                return false;
            return true;
        }
    }

    class DeleteItem extends MenuItem2 {
        DeleteItem(int iconRes, String text, OnClickListener clickListener) {
            super(iconRes, text, clickListener);
        }

        @Override
        public boolean isAvailable(List selected) {
            if (selected.size() <= 0)
                return false;
            return true;
        }
    }

    class ShareItem extends MenuItem2 {
        ShareItem(int iconRes, String text, OnClickListener clickListener, OnLongClickListener longClickListener) {
            super(iconRes, text, clickListener, longClickListener);
        }

        @Override
        public boolean isAvailable(List selected) {
            int size = selected.size();
            if (size >= 2) {
                boolean allText = presenter.allText(selected);
                boolean allFiles = presenter.allFiles(selected);
                return allText || allFiles;
            } else
                return size > 0;
        }

        @Override
        public void bindView(MenuImageView iv, List selected) {
            iv.setCornerBitmap(presenter.getShareBitmap());
        }
    }

    class SearchItem extends MenuItem2 {
        SearchItem(int iconRes, String text, OnClickListener clickListener, OnLongClickListener longClickListener) {
            super(iconRes, text, clickListener, longClickListener);
        }

        @Override
        public boolean isAvailable(List selected) {
            if (selected.size() == 1 && ((FVClipboardItem) selected.get(0)).isImage())
                return true;

            if (selected.size() > 0 && presenter.allText(selected))
                return true;
            return false;
        }

        @Override
        public void bindView(MenuImageView iv, List selected) {
            SearchManager.getInstance().showDefaultIcon(iv, ((FVClipboardItem) selected.get(0)).isImage());
        }
    }

    class PinItem extends MenuItem2 {
        PinItem(int iconRes, String text, OnClickListener clickListener) {
            super(iconRes, text, clickListener);
        }

        @Override
        public boolean isAvailable(List selected) {
            if (selected.size() > 0)
                return true;
            return false;
        }

        @Override
        public int getIconRes(List selected) {
            if (presenter.isAllPinned(selected))
                return R.drawable.toolbar_unpin;

            return R.drawable.toolbar_pin;
        }

        @Override
        public String getText(List selected) {
            // When all are pinned, the text becomes cancel and pin joined by
            // StoragePaths.separator.
            if (presenter.isAllPinned(selected))
                return ResourceUtil.getString(R.string.button_cancel)
                        + StoragePaths.separator + ResourceUtil.getString(R.string.action_pin);
            return ResourceUtil.getString(R.string.action_pin);
        }
    }

    /**
     * All six candidate entries are built on every call, and only those that suit the current
     * selection are added to the popup.
     */
    public void showMoreMenu(View anchor) {
        List items = new ArrayList();

            PluginMenuItem searchTelItem = new PluginMenuItem(ResourceUtil.getString(R.string.action_search_tel), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String tag) {
                    presenter.searchText();
                }
            });

            PluginMenuItem callItem = new PluginMenuItem(ResourceUtil.getString(R.string.action_call), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String tag) {
                    presenter.dialNumber();
                }
            });

            PluginMenuItem smsItem = new PluginMenuItem(ResourceUtil.getString(R.string.action_send_sms), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String tag) {
                    presenter.sendSms();
                }
            });

            // A short press shares to an app with no engine; a long press opens an engine selector
            // and passes the chosen engine, cast to TranslateEngine, to shareToApp.
            PluginMenuItem translateItem = new PluginMenuItem(ResourceUtil.getString(R.string.action_translate), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String tag) {
                    presenter.shareToApp(null);
                }
            }).setLongClickListener(new PluginMenuItem.MenuItemLongClickListener() {
                @Override
                public void onLongClick(View v, String tag) {
                    SearchManager.getInstance().showEngineSelector(FooApp.context, ResourceUtil.getString(R.string.msg_tranlate_by), new SearchManager.EngineSelectListener() {
                        @Override
                        public void onEngineSelected(SearchEngine engine) {
                            presenter.shareToApp((TranslateEngine) engine);
                        }
                    }, FloatWindowManager.getUICreatorOf(v));
                }
            });

            PluginMenuItem combineItem = new PluginMenuItem(ResourceUtil.getString(R.string.action_merge), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String tag) {
                    // The history is refreshed right after the merge.
                    presenter.mergeItems();
                    presenter.refreshHistory();
                }
            });

            PluginMenuItem addKeyWords = new PluginMenuItem(ResourceUtil.getString(R.string.action_add) + StoragePaths.separator + ResourceUtil.getString(R.string.search_keywords), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String tag) {
                    presenter.editKeywords(presenter.getClipboardItems(false));
                }
            });

            ListPopup popup = FloatWindowManager.getUICreatorOf(anchor).create(context);

            // Exactly one item whose textOrUri is a phone number gets phone search, call, SMS and
            // add keywords. Otherwise an all-text selection gets translate, then merge only for
            // two or more items, then add keywords; three text items therefore give translate,
            // merge and add keywords. Any other selection leaves the popup list empty.
            List selected = menuModel.getSelectedItems();
            if (selected.size() == 1 && ArrayUtils.isPhoneNumber(((FVClipboardItem)selected.get(0)).textOrUri)) {
                items.add(searchTelItem);
                items.add(callItem);
                items.add(smsItem);
                items.add(addKeyWords);
            } else if (presenter.allText(selected)) {
                items.add(translateItem);
                if (selected.size() >= 2) {
                    items.add(combineItem);
                }
                items.add(addKeyWords);
            }

            popup.setItems(items);
            popup.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), -1);
            // Caps the width at four fifths of the display, so a 1080 px wide display gives 864
            // px.
            popup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
            popup.showAt(anchor, null);
    }

}
