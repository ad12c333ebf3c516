/*
 * Shows web search results for a keyword in a floating window and reports the user's actions to a
 * TextSearchListener. The constructor creates the window, inflates the layout and wires up the
 * title bar and the result list. show(text) resets and centres the window, then calls search,
 * which runs the chosen or default RealTimeSearchEngine. Non-empty results are turned into
 * TextSearchItem rows by fillItems in the shared items list, which the adapter reads when binding.
 * An empty or null result calls onNoResult and closes the window. A progress bar is only revealed
 * if results have not arrived within one second.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.capture.CandidateData;
import app.model.DeviceInfo;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.WindowContent;
import app.realtime.search.RealTimeSearchEngine;
import app.search3.SearchManager;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.DispatchTouchListenableFrameLayout;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.gesture.FVCandidateAdapter;
import com.galnono.android.gesture.FVLinearLayoutManager;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;
import com.galnono.android.widget.FVBaseActionBarWidget;

import java.util.ArrayList;
import java.util.List;

public class TextSearchResultPanel implements WindowContent {
    protected LinearLayout contentPanel;
    protected FVBaseActionBarWidget titleBarView;
    protected FooFloatWndUI floatWindow;
    /**
     * Starts as DeviceInfo.getMinScreenSize() and is used in show() both as the window width and
     * to compute the horizontal centring offset.
     */
    protected int panelWidth = DeviceInfo.getMinScreenSize();
    private Handler handler = null;
    protected TaskContext uiCreator = null;
    private ListPopup popupMenu = null;

    /**
     * A single result row: title goes to CandidateData's constructor, title2 holds the result URL,
     * summary holds the URL and summary text joined by fillItems, and source holds the result's
     * extra field.
     */
    public static class TextSearchItem extends CandidateData {
        public String summary;
        public String title2;
        public String source;

        public TextSearchItem(String title, String title2, String summary, String source) {
            super(title);
            this.summary = summary;
            this.title2 = title2;
            this.source = source;
        }
    }

    public interface TextSearchListener {
        void onItemClick(TextSearchItem item);

        /**
         * yandex is true only when the engine returned an empty, non-null list and its name equals
         * "Yandex" ignoring case.
         */
        void onNoResult(RealTimeSearchEngine engine, boolean yandex);

        void onSearchClick();

        void onSearchLongClick();

        void onSettings();
    }

    private RecyclerView candidateList;
    private FVCandidateAdapter adapter;
    private TextSearchListener listener;
    private FVBaseActionBarWidget titleBar;
    private TextView titleText;
    private MenuImageView searchButton;
    private MenuImageView menuButton;
    private RealTimeSearchEngine searchEngine;
    protected ProgressBar progressBar = null;

    protected FrameLayout rootView = null;
    protected Context context = null;

    /**
     * Shared with the adapter: fillItems refills it in place and onBindViewHolder casts each
     * element to TextSearchItem, so it must only hold that type.
     */
    protected ArrayList items = new ArrayList();
    /**
     * Posted with a one-second delay by showProgress(true) and cancelled by any later showProgress
     * call.
     */
    protected Runnable showProgressRunnable;
    private String keyword;

    public TextSearchResultPanel(Context context, String keyword) {
        this.showProgressRunnable = new Runnable() {
            @Override
            public void run() {
                TextSearchResultPanel.this.progressBar.setVisibility(View.VISIBLE);
            }
        };
        this.context = context;
        this.keyword = keyword;
        // Bound to the looper of the constructing thread, so the progress callbacks run there.
        handler = new Handler();
        floatWindow = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(context);
        uiCreator = floatWindow.getUICreator();
        popupMenu = floatWindow.getUICreator().create(context);

        rootView = (DispatchTouchListenableFrameLayout) ThemeLayoutInflater.from(context).inflate(R.layout.text_search_result, null);
        // A 240 dp minimum height keeps the panel a usable size before any results arrive.
        rootView.setMinimumHeight(ViewDimens.dpToPx(240));
        progressBar = rootView.findViewById(R.id.progressbar);

        titleBarView = rootView.findViewById(R.id.v_title_bar);
        contentPanel = rootView.findViewById(R.id.content_panel);
        contentPanel.setTag(StoragePaths.marker);
        // The title bar is set up first; initResultList relies on uiCreator, which is already
        // assigned from the float window above.
        initTitleBar();
        initResultList();
    }

    private void initResultList() {
        candidateList = rootView.findViewById(R.id.candidate_text_list);
        final FVLinearLayoutManager layoutMgr = new FVLinearLayoutManager(context);
        layoutMgr.setOrientation(RecyclerView.VERTICAL);
        candidateList.setLayoutManager(layoutMgr);
        candidateList.addItemDecoration(new SpaceItemDecoration(ViewDimens.dpToPx(4)));
        adapter = new FVCandidateAdapter(context) {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Reuses the file detail row layout and hides its count field, which has no
                // meaning for a search result.
                View v = ThemeLayoutInflater.from(TextSearchResultPanel.this.context).inflate(R.layout.foo_file_item_detail, parent, false);
                v.findViewById(R.id.foo_file_item_count).setVisibility(View.GONE);
                return new ItemDetailViewHolder(v, null);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int pos) {
                ImageView iv = holder.itemView.findViewById(R.id.item_img);
                iv.setImageResource(R.drawable.home_web);
                iv.setColorFilter(Color.BLACK);
                TextSearchItem item = (TextSearchItem) items.get(pos);
                holder.item = item;

                TextView tv2 = holder.itemView.findViewById(R.id.item_txt);
                tv2.setText(item.text);

                View lineSummary = holder.itemView.findViewById(R.id.foo_file_item_line2);
                lineSummary.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                TextView summaryView = holder.itemView.findViewById(R.id.foo_file_item_size);
                // The second line is hidden when a result has neither URL nor summary text, so
                // empty rows collapse to the title alone.
                lineSummary.setVisibility(TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);
                summaryView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                summaryView.setSingleLine(false);
                // Allows the summary to wrap over up to four lines instead of being cut to one.
                summaryView.setMaxLines(4);
                summaryView.setText(item.summary);
            }

            class ItemDetailViewHolder extends ViewHolder {
                public ImageView thumbnail;
                public ItemDetailViewHolder(View view, CandidateData data) {
                    super(view, data);
                    thumbnail = view.findViewById(R.id.image_thumbnail);
                }
            }
        };
        adapter.setCallback(this.uiCreator);
        candidateList.setAdapter(adapter);
        // Removing the item animator stops change animations when the whole list is replaced by a
        // new search.
        candidateList.setItemAnimator(null);
        adapter.setListener(new FVCandidateAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CandidateData data) {
                if (listener != null) {
                    listener.onItemClick((TextSearchItem) data);
                }
                // The panel closes after every item click, whether or not a listener is set.
                dismiss2();
            }
        });
    }

    private void initTitleBar() {
        titleBar = rootView.findViewById(R.id.v_title_bar);
        titleBar.setMenuFlag(4, false);

        rootView.findViewById(R.id.text_title_bar_done).setOnClickListener(v -> dismiss2());

        titleText = rootView.findViewById(R.id.text_title_bar_text);
        titleText.setText(keyword);

        searchButton = rootView.findViewById(R.id.text_title_search);
        searchButton.setDrawText(ResourceUtil.getString(R.string.action_search));
        searchButton.setCornerBitmapAlpha(255);
        searchButton.setCornerTextAlpha(255);
        SearchManager.getInstance().showDefaultIcon(searchButton, false);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchClick();
                }
            }
        });
        searchButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so a normal click is not also delivered.
                if (listener != null) {
                    listener.onSearchLongClick();
                }
                return true;
            }
        });

        menuButton = rootView.findViewById(R.id.text_title_menu);
        menuButton.setDrawText(ResourceUtil.getString(R.string.more));
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
    }

    /**
     * Shows the delayed progress indicator, then runs the search on searchEngine, or on the
     * default engine when none was set.
     */
    private void search(String keyword) {
        showProgress(true);
        final RealTimeSearchEngine engine = searchEngine != null ? searchEngine : RealTimeSearchEngine.getDefaultEngine();
        engine.startSearch(keyword, new RealTimeSearchEngine.SearchListener() {
            @Override
            public void onStart() {
                RealTimeSearchEngine.SearchListener.super.onStart();
            }

            @Override
            public void onMessage(String message) {
                RealTimeSearchEngine.SearchListener.super.onMessage(message);
            }

            @Override
            public void onResults(List results) {
                showProgress(false);
                // Both a null and an empty list count as no result; the listener is told and the
                // window is closed without touching the adapter.
                if (results == null || results.size() == 0) {
                    if (listener != null) {
                        boolean isYandex = results != null && engine.getName().equalsIgnoreCase("Yandex");
                        listener.onNoResult(engine, isYandex);
                    }
                    TextSearchResultPanel.this.floatWindow.dismiss();
                    return;
                }

                // fillItems replaces the contents of items before the same list is handed to the
                // adapter, so rows from an earlier search do not remain.
                fillItems(engine, results);
                adapter.setItems(items);
            }

            @Override
            public void onFinish(String message, boolean hasResult) {
                RealTimeSearchEngine.SearchListener.super.onFinish(message, hasResult);
            }
        });

    }

    /**
     * Builds a one-item menu each time it opens; choosing Settings closes this panel and the popup
     * before notifying the listener.
     */
    private void showMenu(View v) {
        List<PluginMenuItem> menuList = new ArrayList<>();
        menuList.add(new PluginMenuItem(context.getString(R.string.menu_setting), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String method) {
                dismiss2();
                popupMenu.dismiss();
                if (listener != null) {
                    listener.onSettings();
                }
            }
        }));
        popupMenu.setItems(menuList);
        popupMenu.setLayout(-2, ViewDimens.dpToPx(120), -2);
        // Limits the popup to four fifths of the display width, for example 864 px on a 1080 px
        // wide screen.
        popupMenu.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
        popupMenu.showAt(v, rootView);
    }

    /**
     * Clears items and adds one row per result, keeping the results' order.
     */
    private void fillItems(RealTimeSearchEngine engine, List<RealTimeSearchEngine.SearchResult> results) {
        items.clear();
        for (RealTimeSearchEngine.SearchResult r : results) {
            String txt2 = "";
            if (!TextUtils.isEmpty(r.url) && engine.getName() != "Baidu") {
                txt2 += r.url;
            }

            if(!TextUtils.isEmpty(r.summary)) {
                // A newline is only inserted when the URL part is longer than one character. For
                // example, URL "ab" and summary "x" give "ab\nx", while an empty URL gives just
                // "x".
                if (txt2.length() > 1) {
                    txt2 += "\n";
                }
                txt2 += r.summary;
            }
            // The combined text becomes the row summary, so when a URL is present it is shown
            // above the summary text.
            items.add(new TextSearchItem(r.title, r.url, txt2, r.extra));
        }
    }

    public void dismiss2() {
        floatWindow.dismiss();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onConfigurationChanged2(Configuration oldConfig, boolean configChange) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean handleBack() {
        // Back always closes the panel and reports the key as handled.
        dismiss2();
        return true;
    }

    public boolean isShowing() {
        return floatWindow.isShown();
    }

    public void setListener(TextSearchListener listener) {
        this.listener = listener;
    }

    public void setSearchEngine(RealTimeSearchEngine searchEngine) {
        this.searchEngine = searchEngine;
    }

    /**
     * If the window is already showing, it is locked and the old rows are cleared at once, so
     * stale results are not visible while the new search runs.
     */
    public void show(String text) {
        if (floatWindow.isShown()) {
            floatWindow.setLocked(true);
            items.clear();
            adapter.setItems(items);
        }
        rootView.setOnTouchListener(null);
        contentPanel.setBackground(null);
        contentPanel.setPadding(0, 0, 0, 0);
        floatWindow.setContentContainerBg(ResourceUtil.getDrawable(R.drawable.board_bg));
        titleBarView.setEnableTitleDragMove(true);

        Point p = FooApp.WebWidgetHelper.getScreenSize(true);
        // Measuring with an unspecified size gives the panel's natural height, which is needed
        // below to centre it vertically.
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        floatWindow.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Center the window on the screen
        floatWindow.getWndParams().width = panelWidth;
        // For example, a 1920 px wide screen with panelWidth 1080 gives x = 420. The vertical
        // offset is computed the same way from the measured height.
        floatWindow.getWndParams().x = (p.x - panelWidth) / 2;
        floatWindow.getWndParams().y = (p.y - rootView.getMeasuredHeight()) / 2;
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the window height follows the content as
        // results fill in.
        floatWindow.getWndParams().height = -2;
        floatWindow.getWndParams().windowAnimations = 0;
        floatWindow.getWndParams().layoutAnimationParameters = null;
        floatWindow.showWindow(8);
        // The search starts only after the window is shown, so no-result handling can dismiss a
        // window that is already on screen.
        search(text);
    }

    public void openInMainUi() {
        // The main UI is switched in first when it is not ready, because the settings call below
        // needs its main view.
        if (!FVMainUIService.getInstance().isReady()) {
            FVMainUIService.getInstance().switchToMain(false, true, null);
        }
        FVMainUIService.getInstance().getMainView().showSettingsType(false, false, 206);
    }

    // The progress bar only appears if the search takes longer than a second
    protected void showProgress(final boolean show) {
        // Cancelling first means a search that finishes within a second never shows the bar. For
        // example, results at 400 ms remove the pending show before it runs.
        this.handler.removeCallbacks(this.showProgressRunnable);
        if (show) {
            this.handler.postDelayed(this.showProgressRunnable, 1000);
        } else {
            // Hiding is posted through the same handler, so it runs on the handler's thread even
            // when results arrive on another thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    TextSearchResultPanel.this.progressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
