/*
 * Shows a floating list of workflows in two modes chosen by sharedMode: the shared catalogue and
 * the signed-in user's own uploads. The catalogue is fetched page by page from WorkflowRepository
 * with an optional search keyword and sort code. The inner adapter keeps no data of its own and
 * reads the repository list for the current mode on every call, so each mode switch or cache clear
 * is followed by notifyDataSetChanged. Repository callbacks post back through FooApp.mainHandler
 * before touching views. Views are looked up in initViews, called from onFinishInflate.
 */
package com.galnono.android.modules.autotask;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FooEditText;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerHelper;
import com.simplecityapps.recyclerview_fastscroll.views.RecyclerViewFastScrollerHelper;

import account.AccountHelper;

import app.dialogs.SortChoiceDialog;
import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.sort.ViewSortUtil;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;

import workflow.PropertyEditDialog;
import workflow.TaskUtils;
import workflow.WorkflowProperty;
import workflow.WorkflowRepository;

import workflow2.Workflow;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * The listeners kept in fields are shared by every row the adapter binds, so they read the row's
 * WorkflowProperty from the clicked view's tag instead of holding one.
 */
public class WorkflowShareUI extends FooInternalUI {

    TextView titleText;
    ImageView backButton;
    ImageView moreButton;
    ImageView searchButton;
    ImageView queryButton;
    ImageView sortButton;
    ImageView menuButton;
    /**
     * Shown while a fetch is running and hidden by refreshRunnable or loadCallback. It is also the
     * anchor whose TaskContext hosts the login dialog.
     */
    ProgressBar progressBar;
    LinearLayout titleLayout;
    LinearLayout inputBarLayout;
    FooEditText inputBarInput;
    LinearLayout inputBarCleanButton;
    RecyclerView recyclerView;
    /**
     * Created in initViews; the field listeners below use it, so none of them may run before
     * onFinishInflate.
     */
    ShareWorkflowAdapter adapter;

    /**
     * When true, rows come from getWorkflows() and carry the import icon. When false, rows come
     * from getMyWorkflows() and show their review state. It starts true to match the title set in
     * initViews.
     */
    boolean sharedMode = true;

    /**
     * Serves as both the anchor and the width of the overflow menu.
     */
    View mainContent = null;

    /**
     * null while no search is active. It is sent with every shared-list fetch, including the
     * next-page requests made from onBindViewHolder.
     */
    String searchKeyword = null;

    /**
     * Swaps the title bar for the search input. The keyboard request is posted 200 ms later rather
     * than made at once, so it comes after the focus request.
     */
    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AndroidUtils.setVisibilitySafe(titleLayout, GONE);
            AndroidUtils.setVisibilitySafe(inputBarLayout, VISIBLE);
            inputBarInput.requestFocus();//获取焦点 
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputBarInput, 0);
                }
            }, 200);
        }
    };

    /**
     * Closes the search bar and hides the keyboard. isBackHandled calls this with a null view, so
     * the body must not use v.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AndroidUtils.setVisibilitySafe(titleLayout, VISIBLE);
            AndroidUtils.setVisibilitySafe(inputBarLayout, GONE);

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputBarInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Only a search that actually ran needs undoing; closing an unused bar leaves the list
            // as it is.
            if (AndroidUtils.isEmpty(searchKeyword)) {
                return;
            }
            searchKeyword = null;
            // Order matters here. The cache is cleared and the adapter told before refreshList
            // runs, because refreshList fetches only when the shared list is empty and the
            // repository reports it has finished.
            WorkflowRepository.clearCache(false);
            adapter.notifyDataSetChanged();
            refreshList();
        }
    };

    /**
     * One instance serves every shared row and reads the row from the icon's tag.
     */
    View.OnClickListener importClickListener = new ImportClickListener(this);

    /**
     * Deletes one of the user's unpublished uploads after confirmation. Rows without a positive
     * propertyId are ignored.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final WorkflowProperty workflowItem = (WorkflowProperty) v.getTag();
            if (workflowItem == null || workflowItem.propertyId <= 0) {
                return;
            }

            String title = ResourceUtil.getString(StringIds.action_delete);
            String content = ResourceUtil.getString(StringIds.delete_confirm);

            TaskContext menu = FloatWindowManager.getUICreatorOf(v);
            final MessageDialog dialog = new MessageDialog(FooApp.context, title, content, menu);
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(StringIds.action_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.showProgress(true);
                    // The callback carries the success flag in value. UI changes are posted to
                    // mainHandler rather than made inside the callback.
                    WorkflowRepository.deleteWorkflow(workflowItem.propertyId, new DataCallback() {
                        @Override
                        public void onData(Object key, Object value) {
                            boolean success = (boolean) value;
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure only a toast is shown and the dialog stays open.
                                    if (!success) {
                                        ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
                                        return;
                                    }

                                    dialog.dismiss();
                                    // The adapter re-reads getMyWorkflows() to redraw.
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            });
            dialog.show();
        }
    };

    /**
     * Hides the progress bar and redraws from the repository. Fetch callbacks post it, and the
     * query button also runs it directly.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            AndroidUtils.setVisibilitySafe(progressBar, GONE);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Callback for fetchWorkflows, with the success flag in value. A failed fetch only hides the
     * progress bar and keeps the rows already shown.
     */
    DataCallback loadCallback = new DataCallback() {
        @Override
        public void onData(Object key, Object value) {
            boolean success = (boolean) value;
            if (success) {
                FooApp.mainHandler.post(refreshRunnable);
            } else {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtils.setVisibilitySafe(progressBar, GONE);
                    }
                });
            }
        }
    };

    /**
     * Opens a property dialog for the tapped row. A throwaway Workflow is built only to carry the
     * name and WorkflowProperty the dialog takes. The edit buttons are hidden and confirm just
     * closes the dialog.
     */
    View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WorkflowProperty workflowItem = (WorkflowProperty) v.getTag();
            if (workflowItem == null || workflowItem.propertyId <= 0) {
                return;
            }

            Workflow w = new Workflow();
            w.name = workflowItem.propertyName;
            w.properties = workflowItem;

            TaskContext menu = FloatWindowManager.getUICreatorOf(v);
            String title = ResourceUtil.getString(StringIds.property);
            PropertyEditDialog dialog = new PropertyEditDialog(FooApp.context, title, menu, w, false);
            dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setEditButtonsVisible(false);
            dialog.show();
        }
    };

    /**
     * The child views do not exist yet here; they are looked up in onFinishInflate.
     */
    public WorkflowShareUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds child views and listeners. Several listeners refer to fields assigned further down
     * (inputBarInput, inputBarCleanButton, queryButton), but they read them only when invoked,
     * after this method has finished.
     */
    private void initViews() {
        ImageView ibAccess = (ImageView) findViewById(R.id.title_bar_access);
        // The access button dismisses the whole UI.
        ibAccess.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleText = (TextView) findViewById(R.id.tv_title);
        // The title is the platform name followed by the experimental label in parentheses. The
        // same string is rebuilt when the menu switches back to shared mode.
        titleText.setText(ResourceUtil.getString(StringIds.task_share_platform)
                + ResourceUtil.getString(StringIds.parentheses_left) + ResourceUtil.getString(StringIds.experimental) + ResourceUtil.getString(StringIds.parentheses_right));
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        recyclerView = (RecyclerView) findViewById(R.id.wf_share_task_view);
        mainContent = findViewById(R.id.main_content_layout);

        moreButton = (ImageView) findViewById(R.id.v_toolbar_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overflow menu with two mode entries. Each returns early when its mode is already
                // active, so picking the current mode does nothing.
                ListPopup menu = FloatWindowManager.getUICreatorOf(moreButton).create(FooApp.context);

                List<PluginMenuItem> items = new ArrayList<>();

                items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.task_share_platform) + ResourceUtil.getString(StringIds.parentheses_left)
                        + ResourceUtil.getString(StringIds.experimental) + ResourceUtil.getString(StringIds.parentheses_right), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        if (sharedMode) {
                            return;
                        }
                        sharedMode = true;
                        titleText.setText(ResourceUtil.getString(StringIds.task_share_platform) + ResourceUtil.getString(StringIds.parentheses_left)
                                + ResourceUtil.getString(StringIds.experimental) + ResourceUtil.getString(StringIds.parentheses_right));
                        // refreshList fetches only if the shared cache is empty; otherwise it just
                        // redraws the rows loaded earlier.
                        refreshList();
                    }
                }));
                items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.my_wf_upload), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        if (!sharedMode) {
                            return;
                        }
                        // loadMyWorkflows leaves the mode unchanged when no account is signed in.
                        loadMyWorkflows();
                    }
                }));

                menu.setWidthAndAnchorMode(mainContent.getWidth(), -1);
                menu.setItems(items);
                menu.showAt(mainContent);
            }
        });

        // Passing null still makes the root view clickable, so taps on empty areas are taken by it
        // instead of passing through to what lies behind.
        setOnClickListener(null);

        recyclerView.setLayoutManager(new LinearLayoutManager(FooApp.context));
        recyclerView.setHasFixedSize(true);

        // The saved sort code for this screen seeds the adapter; the sort dialog writes the same
        // key.
        adapter = new ShareWorkflowAdapter(ViewSortUtil.getSortCode("VIEW_SORT_SHARED_WORKFLOW"));

        // Stable ids are the rows' propertyId values from getItemId, so one id must not appear
        // twice in the same list.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);


        FastScrollerBar fastScrollerView = (FastScrollerBar) findViewById(R.id.fast_scroll_view);
        RecyclerViewFastScrollerHelper fastScrollerHelper = new RecyclerViewFastScrollerHelper(recyclerView, fastScrollerView);
        fastScrollerView.setFastScrollerHelper(fastScrollerHelper);
        fastScrollerHelper.setScrollMode(FastScrollerHelper.ScrollMode.FLING);

        searchButton = (ImageView) findViewById(R.id.title_bar_search);
        searchButton.setOnClickListener(searchClickListener);
        // Tapping the title opens search just like the search icon does.
        titleText.setOnClickListener(searchClickListener);

        backButton = (ImageView) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(backClickListener);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        inputBarLayout = (LinearLayout) findViewById(R.id.input_layout);

        queryButton = (ImageView) findViewById(R.id.title_bar_search_go);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputBarInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String keyword = inputBarInput.getText().toString();
                // An empty query, or the active one again compared ignoring case, starts nothing.
                // For example, with searchKeyword "Video", typing "video" is a no-op.
                if (AndroidUtils.isEmpty(keyword) || AndroidUtils.equalsIgnoreCaseNullable(searchKeyword, keyword)) {
                    return;
                }

                searchKeyword = keyword;
                // Clearing the cache lets refreshList fetch the first page for the new keyword.
                // refreshRunnable redraws at once, before that fetch starts and shows the progress
                // bar again.
                WorkflowRepository.clearCache(false);
                refreshRunnable.run();

                refreshList();
            }
        });

        inputBarInput = (FooEditText) findViewById(R.id.title_bar_input);
        inputBarInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the input holds text.
                AndroidUtils.setVisibilitySafe(inputBarCleanButton, AndroidUtils.isEmpty(s.toString()) ? GONE : VISIBLE);
            }
        });
        inputBarInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the query button and is consumed; other
                // actions get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    queryButton.callOnClick();
                    return true;
                }
                return false;
            }
        });

        inputBarCleanButton = (LinearLayout) findViewById(R.id.title_bar_input_clean);
        inputBarCleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText triggers the watcher above, which hides this button; the active
                // searchKeyword is not changed.
                inputBarInput.setText("");
            }
        });
        // Starts hidden because the input starts empty and the watcher has not fired yet.
        inputBarCleanButton.setVisibility(GONE);

        sortButton = (ImageView) findViewById(R.id.title_bar_sort);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen code is saved under this screen's key and applied through
                // setSortCode, which may refetch or re-sort.
                SortChoiceDialog dialog = new SortChoiceDialog(FooApp.context, "VIEW_SORT_SHARED_WORKFLOW", new SortChoiceDialog.OnSortSelectedListener() {
                    @Override
                    public void onSortSelected(int code) {
                        ViewSortUtil.setIntSetting("VIEW_SORT_SHARED_WORKFLOW", code);
                        adapter.setSortCode(code);
                    }
                }, FloatWindowManager.getUICreatorOf(sortButton), false, false, false,
                        true, false, false, true);
                dialog.renameOption(50, ResourceUtil.getString(StringIds.action_download));
                dialog.show();
            }
        });

        menuButton = (ImageView) findViewById(R.id.title_bar_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title menu with pinned refresh and language entries; the language dialog reuses
                // this menu's TaskContext.
                TaskContext menu = FloatWindowManager.getUICreatorOf(menuButton);
                ListPopup listPopup = menu.create(FooApp.context);
                List<PluginMenuItem> items = new ArrayList<>();

                items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh),
                        ResourceUtil.getDrawable(R.drawable.toolbar_refresh),
                        new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View v, String action) {
                                reload();
                            }
                        }).setPinned(true));

                items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.language),
                        ResourceUtil.getDrawable(R.drawable.toolbar_language),
                        new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View v, String action) {
                                showLanguageChoice(menu);
                            }
                        }).setPinned(true));

                listPopup.setItems(items);
                listPopup.showAt(menuButton);
            }
        });
    }

    /**
     * Refetches the list for the current mode. clearCache gets true only in my-uploads mode. The
     * adapter is told before the refetch, so it stops binding rows from the old contents.
     */
    private void reload() {
        WorkflowRepository.clearCache(!sharedMode);
        adapter.notifyDataSetChanged();
        if (sharedMode) {
            refreshList();
        } else {
            loadMyWorkflows();
        }
    }

    /**
     * Index 0 shows workflows in all languages and index 1 only the current language. The
     * preference wf_show_all_lang is true exactly when index 0 applies.
     */
    private void showLanguageChoice(TaskContext menu) {
        ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringIds.language), menu);
        List<String> items = new ArrayList<>();
        items.add(ResourceUtil.getString(StringIds.all));
        items.add(ResourceUtil.getString(StringIds.current)
                + StoragePaths.separator + ResourceUtil.getString(StringIds.language) + "(" + ResourceUtil.getString(StringIds.containen) + ")");

        int defaultChoice = AppSettings2.getInstance().getBoolean("wf_show_all_lang", false) ? 0 : 1;
        // Picking a radio item does nothing by itself; the choice is read on confirm.
        dialog.setSingleChoiceItems(items, defaultChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setShowRadio(true);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selected = dialog.getCurrentChoice();
                dialog.dismiss();
                // Confirming the choice already in effect changes nothing. For example, a false
                // preference gives default 1; picking 0 stores true and reloads.
                if (selected == defaultChoice) {
                    return;
                }

                AppSettings2.getInstance().setBooleanPref("wf_show_all_lang", selected == 0);
                reload();
            }
        });
        dialog.show();
    }

    /**
     * While the search bar is open, back closes it and undoes any search instead of leaving the
     * screen.
     */
    @Override
    public boolean isBackHandled() {
        if (inputBarLayout != null && inputBarLayout.getVisibility() == VISIBLE) {
            backClickListener.onClick(null);
            return true;
        }
        return super.isBackHandled();
    }

    /**
     * Switches to the user's uploads. Without a signed-in account only the login dialog appears,
     * and sharedMode keeps its value.
     */
    public void loadMyWorkflows() {
        AccountHelper.AccountInfo account = AccountHelper.loadAccount(false);
        if (account == null) {
            AccountHelper.showLoginDialog(FloatWindowManager.getUICreatorOf(progressBar), null);
            return;
        }
        sharedMode = false;
        // Redraw at once, since the adapter now reads getMyWorkflows().
        adapter.notifyDataSetChanged();
        AndroidUtils.setVisibilitySafe(progressBar, VISIBLE);
        titleText.setText(ResourceUtil.getString(StringIds.my_wf_upload));

        // Resolves the account's numeric id first; the callback carries it in value.
        AccountHelper.checkAccountId(account, false, new DataCallback() {
            @Override
            public void onData(Object key, Object value) {
                int accountId = (int) value;
                // A zero or negative id is treated as a network failure. A toast is shown and
                // refreshRunnable hides the progress bar, leaving whatever getMyWorkflows() holds.
                if (accountId <= 0) {
                    ToastUtils.show(StringIds.network_error, Toast.LENGTH_LONG);
                    FooApp.mainHandler.post(refreshRunnable);
                    return;
                }

                WorkflowRepository.fetchMyWorkflows(accountId, new DataCallback() {
                    @Override
                    public void onData(Object key, Object value) {
                        // The fetched list is sorted in place with the adapter's current sort code
                        // before the redraw is posted.
                        TaskUtils.sortFiles(WorkflowRepository.getMyWorkflows(), adapter.getSortCode());
                        FooApp.mainHandler.post(refreshRunnable);
                    }
                });
            }
        });
    }

    /**
     * Forces shared mode. The first page is requested only when the shared list is empty and
     * isFinished() is true; otherwise the cached rows are redrawn. Later pages are requested from
     * onBindViewHolder.
     */
    public void refreshList() {
        sharedMode = true;
        if (WorkflowRepository.getWorkflows().size() == 0 && WorkflowRepository.isFinished()) {
            adapter.notifyDataSetChanged();
            AndroidUtils.setVisibilitySafe(progressBar, VISIBLE);
            WorkflowRepository.fetchWorkflows(searchKeyword, adapter.getSortCode(), loadCallback);
            return;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Holds one row's views. The icon is themed once at creation because every row shows the same
     * image; position records the last bound index.
     */
    public class ShareWfItemHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView infoText;
        public ImageView icon1;
        public ImageView icon2;
        public TextView icon1Text;
        public TextView icon2Text;
        public ImageView rightIcon;
        public TextView titleText;
        public int position;

        public ShareWfItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.share_wf_item_icon);
            infoText = itemView.findViewById(R.id.share_wf_item_info);
            icon1 = itemView.findViewById(R.id.share_wf_item_icon_1);
            icon2 = itemView.findViewById(R.id.share_wf_item_icon_2);
            icon1Text = itemView.findViewById(R.id.share_wf_item_icon_1_text);
            icon2Text = itemView.findViewById(R.id.share_wf_item_icon_2_text);
            rightIcon = itemView.findViewById(R.id.share_wf_item_right_icon);
            icon.setBgByTheme(true, ThemeColorMap.getThemeColor(R.drawable.home_assignment));
            icon.setImageBitmap(AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_assignment)));
            titleText = itemView.findViewById(R.id.share_wf_item_title);
        }
    }


    /**
     * Holds only the sort code. Counts, ids and rows come from the repository list chosen by
     * sharedMode on every call.
     */
    public class ShareWorkflowAdapter extends RecyclerView.Adapter {
        public int sortCode;

        ShareWorkflowAdapter(int code) {
            sortCode = code;
        }

        public int getSortCode() {
            return sortCode;
        }

        /**
         * An unchanged code does nothing. In shared mode the code is passed to fetchWorkflows, so
         * the cache is cleared and the list refetched. In my-uploads mode the loaded list is
         * sorted locally, scrolled to the top and redrawn.
         */
        public void setSortCode(int code) {
            if (code == sortCode) return;
            sortCode = code;
            if (sharedMode) {
                WorkflowRepository.clearCache(false);
                adapter.notifyDataSetChanged();
                refreshList();
            } else {
                recyclerView.scrollToPosition(0);
                TaskUtils.sortFiles(WorkflowRepository.getMyWorkflows(), code);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            if (sharedMode) {
                return WorkflowRepository.getWorkflows().size();
            }
            return WorkflowRepository.getMyWorkflows().size();
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the same list getItemCount uses, which keeps them in step with the
            // mode.
            return sharedMode ? ((WorkflowProperty) WorkflowRepository.getWorkflows().get(position)).propertyId : ((WorkflowProperty) WorkflowRepository.getMyWorkflows().get(position)).propertyId;
        }

        /**
         * Holders are recycled across modes, so each branch sets the visibility, tag, listener and
         * enabled state of every view it uses.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ShareWfItemHolder shareHolder = (ShareWfItemHolder) holder;
            shareHolder.position = position;

            WorkflowProperty workflowItem = (WorkflowProperty) (sharedMode ? WorkflowRepository.getWorkflows().get(position) :
                    WorkflowRepository.getMyWorkflows().get(position));

            shareHolder.titleText.setText(workflowItem.propertyName);
            shareHolder.titleText.setTextColor(ResourceUtil.getColor2(R.color.plugin_text_color));
            // The holder tag is only a default. Rows with an active right icon overwrite it with
            // their WorkflowProperty, which the click listeners read.
            shareHolder.rightIcon.setTag(shareHolder);
            FrameLayout.LayoutParams flayoutParams = (FrameLayout.LayoutParams) shareHolder.icon1Text.getLayoutParams();
            if (sharedMode) {
                AccountHelper.AccountInfo account = AccountHelper.loadAccount(false);
                // Signed-out users always get an enabled icon, whose click leads to the login
                // prompt. When signed in, versionState 1, which is set after a successful import,
                // disables the icon; any other state keeps it enabled.
                boolean enabled = account == null || workflowItem.versionState != 1;

                AndroidUtils.setVisibilitySafe(shareHolder.rightIcon, VISIBLE);
                // State 2 shows the update icon and makes ImportClickListener treat the click as
                // an upgrade.
                shareHolder.rightIcon.setImageResource(workflowItem.versionState == 2 ?
                        R.drawable.toolbar_update : R.drawable.toolbar_download);
                shareHolder.rightIcon.setOnClickListener(importClickListener);
                AndroidUtils.setImageEnabled(shareHolder.rightIcon, enabled);
                shareHolder.rightIcon.setTag(workflowItem);

                AndroidUtils.setVisibilitySafe(shareHolder.infoText, GONE);

                AndroidUtils.setVisibilitySafe(shareHolder.icon1, VISIBLE);
                AndroidUtils.setVisibilitySafe(shareHolder.icon2, GONE);
                AndroidUtils.setVisibilitySafe(shareHolder.icon2Text, VISIBLE);

                // order is shown as the counter next to icon1; a successful import increments it
                // locally.
                shareHolder.icon1Text.setText(workflowItem.order + "");
                shareHolder.icon2Text.setText(workflowItem.userName);


                // Shared rows indent the counter 22 dp to clear the visible icon1, while
                // my-uploads rows use 0. The params are reassigned only when the value differs, to
                // avoid needless layout passes.
                if (flayoutParams.leftMargin != ViewDimens.dpToPx(22)) {
                    flayoutParams.leftMargin = ViewDimens.dpToPx(22);
                    shareHolder.icon1Text.setLayoutParams(flayoutParams);
                }
            } else {
                AndroidUtils.setVisibilitySafe(shareHolder.infoText, VISIBLE);
                // Re-enables the icon in case this holder was drawn disabled in shared mode.
                AndroidUtils.setImageEnabled(shareHolder.rightIcon, true);

                // reviewState 1 means published and cannot be deleted. 0 means under review (grey)
                // and any other value means rejected (pink); both show a delete icon.
                if (workflowItem.reviewState == 1) {
                    AndroidUtils.setVisibilitySafe(shareHolder.rightIcon, GONE);
                    shareHolder.infoText.setText(StringIds.upload_wf_published);
                    shareHolder.infoText.setTextColor(ResourceUtil.getColor2(R.color.bk_blue));
                } else {
                    AndroidUtils.setVisibilitySafe(shareHolder.rightIcon, VISIBLE);
                    shareHolder.rightIcon.setImageResource(R.drawable.toolbar_delete);
                    shareHolder.rightIcon.setTag(workflowItem);
                    shareHolder.rightIcon.setOnClickListener(deleteClickListener);
                    shareHolder.infoText.setText(workflowItem.reviewState == 0 ? StringIds.upload_wf_review : StringIds.upload_wf_rejected);
                    shareHolder.infoText.setTextColor(ResourceUtil.getColor2(workflowItem.reviewState == 0 ? R.color.text_ff888888 : R.color.bk_pink));
                }

                AndroidUtils.setVisibilitySafe(shareHolder.icon1, GONE);
                AndroidUtils.setVisibilitySafe(shareHolder.icon2, GONE);
                AndroidUtils.setVisibilitySafe(shareHolder.icon2Text, GONE);

                // In this mode the counter text shows priority passed through formatDate.
                shareHolder.icon1Text.setText(AndroidUtils.formatDate(workflowItem.priority));

                if (flayoutParams.leftMargin != 0) {
                    flayoutParams.leftMargin = 0;
                    shareHolder.icon1Text.setLayoutParams(flayoutParams);
                }
            }

            // Reaching the last loaded item fetches the next page
            if (sharedMode && position >= WorkflowRepository.getWorkflows().size() - 1 && WorkflowRepository.isFinished()) {
                // Example: with 20 rows loaded, binding position 19 (19 >= 20 - 1) while
                // isFinished() is true asks for the next page with the same keyword and sort code.
                // loadCallback redraws when that page arrives.
                AndroidUtils.setVisibilitySafe(progressBar, VISIBLE);
                WorkflowRepository.fetchWorkflows(searchKeyword, adapter.getSortCode(), loadCallback);
            }

            // The whole row opens the detail dialog in both modes.
            shareHolder.itemView.setTag(workflowItem);
            shareHolder.itemView.setOnClickListener(detailClickListener);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View itemView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.share_wf_item, parent, false);
            ShareWfItemHolder holder = new ShareWfItemHolder(itemView);
            return holder;
        }
    }

    /**
     * Children exist only after inflation, so views and listeners are bound here rather than in
     * the constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }
}
