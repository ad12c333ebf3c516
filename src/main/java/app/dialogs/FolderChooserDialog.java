/*
 * Provides the full-screen chooser shell shared by the chooser dialogs. It inflates the folder
 * chooser layout, places the subclass's file widget in it, and wires the back, folder name, more,
 * menu and create buttons to abstract hooks. Construction calls setupViews, which calls
 * setupFileView while the base constructor is still running, so the subclass must assign fileView
 * there. A search mode swaps the folder bar for a text field whose watcher filters the list, and
 * back leaves that mode before anything else. A jump-to menu lists the widget's sections and
 * scrolls to the one picked.
 */
package app.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FooEditText;

import java.util.ArrayList;
import java.util.List;

import app.talretro.StringIds;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.FooApp;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class FolderChooserDialog extends StandardDialog {

    /**
     * Handed to setupFileView during construction.
     */
    protected String initialPath;
    protected FooEditText searchInput;
    protected View rootView;
    protected boolean initialized = false;
    protected MenuImageView createButton;
    protected MenuImageView menuButton;
    protected TextView folderNameView = null;
    protected LinearLayout folderLayout;

    protected FileContentWidget fileView;
    /**
     * Holds the current watcher so that a new search session can remove the old one first.
     */
    private TextWatcher searchWatcher;

    public FolderChooserDialog(Context context, String title, TaskContext host, String initialPath) {
        super(context, title, host);
        this.initialPath = initialPath;
        setupViews();
    }

    /**
     * Builds a popup with one item per section of the list; does nothing when the widget reports
     * no sections.
     */
    private void showJumpToMenu(View view) {
        final List<SelectableListController.ItemInfo> section = fileView.collectSections();
        if (section == null || section.size() <= 0) {
            return;
        }
        final ListPopup popup = FloatWindowManager.getUICreatorOf(rootView).create(mContext);
        List<PluginMenuItem> itemList = new ArrayList<>();
        // pos holds the first visible item's info and is shared with the callbacks of every item
        // below, which overwrite it with the picked section's start and end.
        final int[] pos = fileView.getFirstVisibleItemInfo();
        // Example with sections ending at 5, 12 and 20: pos[1] = 8 matches the first pair and
        // becomes 5, while pos[1] = 25 matches no pair and, at the last index, becomes 20. With a
        // single section the loop does not run.
        if (pos != null && pos[0] == -1) {
            // align the visible position with the section it falls in
            for (int i = 0; i < section.size() - 1; i++) {
                if (pos[1] >= section.get(i).end && pos[1] <= section.get(i + 1).end) {
                    pos[1] = section.get(i).end;
                    break;
                }
                if (i == section.size() - 2) {
                    pos[1] = section.get(i + 1).end;
                }
            }
        }
        for (final SelectableListController.ItemInfo s : section) {
            PluginMenuItem item = new PluginMenuItem(s.name, new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String action) {
                    fileView.scrollToSection(s);
                    // Recording the chosen section's bounds lets isSelectable mark it, and
                    // resetPosition repositions the popup.
                    if (pos != null) {
                        pos[0] = s.start;
                        pos[1] = s.end;
                        popup.resetPosition();
                    }
                }
            }) {
                @Override
                public boolean isSelectable() {
                    // True only for the section whose start and end equal pos, which holds a
                    // section's bounds once one is picked.
                    return pos != null && pos[0] == s.start && pos[1] == s.end;
                }
            };
            itemList.add(item);
        }
        popup.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is at most half the display width.
        popup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) / 2);
        popup.setItems(itemList);
        popup.show(fileView.getContentView(), fileView.getContentView(), false);
    }

    @Override
    public boolean handleBack() {
        // Back first closes the search bar and consumes the event; only outside search does the
        // base dialog handle it.
        if (isSearchShowing()) {
            setSearchMode(false);
            return true;
        }
        return super.handleBack();
    }

    protected abstract boolean shouldShowCreateButton();

    protected abstract void setupFileView(String initialPath);

    /**
     * Makes the sub layout visible and appends the view to it; each call adds another child.
     */
    public void addToSubLayout(View view, FrameLayout.LayoutParams params) {
        FrameLayout subLayout = rootView.findViewById(R.id.sub_layout);
        subLayout.setVisibility(View.VISIBLE);
        subLayout.addView(view, params);
    }

    public void hideSoftInput() {
        // Acts only in search mode; any exception from the input method service is ignored.
        if (isSearchShowing()) {
            try {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Builds a pinned toolbar item whose action opens the jump-to popup; it reports itself as not
     * clickable.
     */
    protected PluginMenuItem createJumpToItem() {
        return new PluginMenuItem(ResourceUtil.getString(StringIds.scroll_to), ResourceUtil.getDrawable(R.drawable.toolbar_jumpto), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String action) {
                showJumpToMenu(view);
            }
        }) {
            @Override
            public boolean isClickable() {
                return false;
            }
        }.setPinned(true);
    }

    protected abstract boolean hasMoreMenu();

    protected abstract void onCreateClicked(View view);

    protected boolean shouldShowMenuButton() {
        return true;
    }

    protected abstract void showMenu(ViewFactory menuFactory);

    protected abstract void showMoreMenu(ViewFactory menuFactory, View anchor);

    protected abstract void refreshContent();

    protected void setupViews() {
        // Guards against running twice, since it is called from the constructor.
        if (initialized)
            return;
        initialized = true;
        setFullScreen(true);
        rootView = ThemeLayoutInflater.from(mContext).inflate(R.layout.folder_chooser, null);
        folderNameView = rootView.findViewById(R.id.tv_folder_name);
        // Runs while the base constructor is still executing, so subclass field initializers and
        // constructor bodies have not run yet. The next line needs fileView to have been set by
        // this call.
        setupFileView(initialPath);
        ((FrameLayout) rootView.findViewById(R.id.content_view)).addView(fileView.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setBodyView(rootView);
        if (fileView instanceof PinnedSectionWidget) {
            ((PinnedSectionWidget) fileView).setGroupPadding(true);
        }
        setDefaultNegativeButton();
        setSmallBottomBtnStyle();
        setEnableOutsideDismiss(true);
        View backView = rootView.findViewById(R.id.iv_back);
        // Outside search, back is offered to the file loader first and dismisses the dialog only
        // when the loader does not handle it; FileChooserDialog replaces this listener.
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isSearchShowing()) {
                    setSearchMode(false);
                    return;
                }
                if (!fileView.getFileLoader().handleBack()) {
                    dismiss();
                }
            }
        });
        folderLayout = rootView.findViewById(R.id.v_folder);
        createButton = rootView.findViewById(R.id.iv_create);
        menuButton = rootView.findViewById(R.id.iv_menu);
        searchInput = rootView.findViewById(R.id.title_bar_input);
        int inputTextColor = ResourceUtil.getColor2(R.color.chooser_dlg_search_text);
        // A zero color leaves the layout's text color in place.
        if (inputTextColor != 0) {
            searchInput.setTextColor(inputTextColor);
        }
        rootView.findViewById(R.id.v_folder_name).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSearchMode(true);
            }
        });
        // Without a more menu, both the more button and its divider line are hidden.
        if (hasMoreMenu()) {
            folderLayout.findViewById(R.id.v_toolbar_more).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMoreMenu(getMenuCreator(), folderLayout);
                }
            });
        } else {
            rootView.findViewById(R.id.v_toolbar_more).setVisibility(View.GONE);
            rootView.findViewById(R.id.v_line).setVisibility(View.GONE);
        }
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMenu(getMenuCreator());
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCreateClicked(v);
            }
        });
    }

    protected boolean isSearchShowing() {
        // Search mode is read from the search bar's visibility, not from a separate flag.
        return rootView.findViewById(R.id.v_search_internal).getVisibility() == View.VISIBLE;
    }

    @Override
    public void show(FrameLayout.LayoutParams params, boolean useTopMargin, boolean useBottomMargin) {
        // Button visibility is recomputed from the hooks on each show, before the base dialog
        // opens.
        if (shouldShowMenuButton()) {
            menuButton.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.GONE);
        }
        if (shouldShowCreateButton()) {
            createButton.setVisibility(View.VISIBLE);
        } else {
            createButton.setVisibility(View.GONE);
        }
        super.show(params, useTopMargin, useBottomMargin);
    }

    /** Shows or hides the folder bar above the list. */
    protected void setShowToolbar(boolean show) {
        folderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void setSearchMode(boolean searchMode) {
        if (searchMode) {
            rootView.findViewById(R.id.v_search_internal).setVisibility(View.VISIBLE);
            folderLayout.setVisibility(View.GONE);
            // Buttons are hidden only when the hooks say they are shown, and are brought back
            // under the same test when search ends.
            if (shouldShowCreateButton())
                createButton.setVisibility(View.GONE);
            if (shouldShowMenuButton())
                menuButton.setVisibility(View.GONE);
            final View clearButton = rootView.findViewById(R.id.title_bar_input_clean);
            // A tap deletes the selected text; a long press clears the whole field.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.deleteSelection();
                }
            });
            clearButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    searchInput.setText("");
                    return true;
                }
            });

            // Removing the previous watcher keeps repeated searches from stacking several filters
            // on the same field.
            if (searchWatcher != null) {
                searchInput.removeTextChangedListener(searchWatcher);
            }
            searchWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                }

                public void afterTextChanged(Editable arg0) {
                    String newText = searchInput.getText().toString();
                    // An empty query hides the clear button; the text is passed to filterByKeyword
                    // either way.
                    if (newText == null || newText.length() == 0) {
                        clearButton.setVisibility(View.GONE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    fileView.filterByKeyword(newText);
                }
            };
            searchInput.addTextChangedListener(searchWatcher);

            searchInput.requestFocus();

            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchInput, 0);
        } else {
            rootView.findViewById(R.id.v_search_internal).setVisibility(View.GONE);
            folderLayout.setVisibility(View.VISIBLE);
            if (shouldShowCreateButton())
                createButton.setVisibility(View.VISIBLE);
            if (shouldShowMenuButton())
                menuButton.setVisibility(View.VISIBLE);

            // Clearing the text fires the still-registered watcher, so the list filter is reset
            // with an empty keyword.
            searchInput.setText(null);
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
