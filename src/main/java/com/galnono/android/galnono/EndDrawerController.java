/*
 * Runs the search panel inside the end-side drawer of a plugin window. The panel has a search bar
 * fed by the soft keyboard or by a handwriting gesture panel with a candidate strip, a three-entry
 * recent-search list kept in preferences, and a grouped result list. Each input change increments
 * searchId and calls startSearch, which runs every enabled category on a pool or on its own
 * thread. SearchRunnable hands each category's results to a SearchTask, which posts them to the
 * main thread and merges them into the parallel lists searchResultSources, searchResultGroups and
 * searchResultLimits that ResultDataListener exposes to SearchResultPanel. Every stage compares
 * its captured id with searchId and drops work from an older search. Drawer open and close events
 * call onSearchPanelToggled, which either keeps the typed text or copies in the current plugin's
 * data path.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.task.CancelChecker;
import callback.ReceiverCallback;
import app.capture.CandidateData;
import app.client.base.GroupListSource;
import app.dialogs.FilePropertyDialog;
import app.source.LocalFile;
import app.backup.FileActions;
import fileview.FileListListener;
import app.sort.ChildItem;
import app.sort.GroupItem;
import app.media.MediaStoreFile;
import app.item.BookmarkItem;
import app.item.ExtraItem;
import app.item.HistoryFile;
import app.ocr2.RecognizeListener;
import app.search2.AppSearchProvider;
import app.search2.BaseCategory;
import app.search2.BookmarkCategory;
import app.search2.CalculatorCategory;
import app.search2.ClipboardSearchPlugin;
import app.search2.FileSearchPlugin;
import app.search2.HistorySearchPlugin;
import app.search2.MusicSearchPlugin;
import app.search2.PictureSearchPlugin;
import app.search2.TagFileSearchPlugin;
import app.search2.VideoSearchPlugin;
import app.search2.WebSearchProvider;
import app.search3.SearchManager;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.ArrayUtils;
import app.util2.FileTypes;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.model.FloatWindowManager;
import app.model.TaskContext;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.MultiChoiceDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.DispatchTouchListenableLinearLayout;
import com.galnono.android.fooclasses.FVDrawerLayout;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooPluginWndUI;
import com.galnono.android.gesture.FVCandidateAdapter;
import com.galnono.android.gesture.FVCandidateHWAdapter;
import com.galnono.android.gesture.FVLinearLayoutManager;
import com.galnono.android.gesture.GesturePanel;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.modules.fs.ui.FvGridLayoutManager;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.ui.expandable.MyAddRemoveExpandableItemAdapter;
import com.galnono.android.widget.FVSearchBarWidget;
import com.galnono.android.widget.multimenu.MultiMenuLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EndDrawerController {
   /**
    * Data path that onSearchPanelToggled last copied into the search bar; input equal to it is not
    * treated as text the user typed.
    */
   private String lastPluginTitle;

   private DrawerLayout drawerLayout;

   private View rootView = null;

   private GesturePanel gesturePanel;

   private FrameLayout gesturePanelContainer;

   /**
    * The plugin's isLocked value at the moment its data path was last copied into the bar; the
    * next opening's replacement test reads it.
    */
   private boolean pluginWindowFlag;

   /**
    * Wall-clock milliseconds of the last input change or range change, compared with the plugin's
    * getSearchDelay() in onSearchPanelToggled.
    */
   private long lastSearchTime;

   private SearchResultPanel resultController;

   private FooPluginWndUI pluginWindow = null;

   private Context context;

   /**
    * Thread pool created by the latest startSearch; the next search calls shutdownNow on it, which
    * interrupts the searches still running.
    */
   ExecutorService searchExecutor = null;

   /**
    * Trimmed keyword of the latest startSearch; the range dialog re-runs the search with it and
    * ResultDataListener.getTitle returns it.
    */
   private String searchKeyword = null;

   /**
    * Index i of this list, searchResultGroups and searchResultLimits all describe the same
    * category, so the three must always change together and keep equal lengths. collectSources
    * swaps in new list objects, so code must read these fields each time rather than keep a
    * reference.
    */
   private List<BaseCategory> searchResultSources = new ArrayList<>();

   private List<List<ChildItem>> searchResultGroups = new ArrayList<>();

   private List<Integer> searchResultLimits = new ArrayList<>();

   /**
    * Incremented once per search; SearchTask, SearchRunnable and the CancelChecker each keep the
    * value they started with and stop once it differs from this field.
    */
   private int searchId = 0;

   private FVSearchBarWidget searchBar;

   private View searchHistoryView;

   private View historyDivider;

   private View historyDot1;

   private View historyDot2;

   private View historyDot3;

   private TextView historyText1;

   private TextView historyText2;

   private TextView historyText3;

   private View historyDelete1;

   private View historyDelete2;

   private View historyDelete3;

   /**
    * Set by a long press on history row 1; while set, the next click on that row deletes its entry
    * instead of searching. refresh clears all three flags.
    */
   private boolean historyDeleteMode1;

   private boolean historyDeleteMode2;

   private boolean historyDeleteMode3;

   /**
    * Direct references to the history, bookmark, app and file categories held in searchRanges.
    * They are used for the empty-keyword search, package removal, long-click redirects and the
    * no-result placeholder.
    */
   private HistorySearchPlugin searchRange1;

   private BookmarkCategory searchRange2;

   private AppSearchProvider searchRange4;

   private FileSearchPlugin searchRange8;

   /**
    * All eleven categories in default result order, built by initSearchRanges.
    */
   private List<BaseCategory> searchRanges;

   private DispatchTouchListenableLinearLayout slidingBlock = null;

   private final int panelHeight = 260;

   private final boolean skipFocus = false;

   /**
    * When a package is removed, deletes its entry from the app result group currently on screen.
    * Registered in the constructor under listener id 6 and removed in finalize.
    */
   private ReceiverCallback packageReceiver = new ReceiverCallback() {
      @Override
      public void onReceive(Context context, Intent intent) {
         try {
            if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
               LogUtil.logDebug("NAVIKeywordUI", "package removed");
               // The data URI of a package-removed broadcast has the form package:<name>, so the
               // scheme-specific part is the package name.
               final String packageName = intent.getData().getSchemeSpecificPart();
               // The result lists are read and written on the main thread, so the removal is
               // posted there rather than done on the receiver's thread.
               FooApp.mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        if (searchResultSources == null || searchResultSources.size() <= 0) {
                           return;
                        }
                        if (searchResultGroups == null || searchResultGroups.size() <= 0) {
                           return;
                        }
                        // The app group is found by the identity of searchRange4 in the current
                        // sources; a negative index means no app results are shown and nothing is
                        // done.
                        int pos = searchResultSources.indexOf(searchRange4);
                        if (pos < 0 || pos >= searchResultGroups.size()) {
                           return;
                        }
                        // The cast assumes the app group holds only AppSearchItem entries; only
                        // the first entry matching the package is removed, then the empty state is
                        // refreshed.
                        for (Iterator iter = searchResultGroups.get(pos).iterator(); iter.hasNext(); ) {
                           AppSearchProvider.AppSearchItem app = (AppSearchProvider.AppSearchItem) iter.next();
                           if (app.item.packageName.equals(packageName)) {
                              LogUtil.logDebug("NAVIKeywordUI", "find package " + packageName);
                              iter.remove();
                              resultController.updateEmptyState();
                              return;
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               });
            }
            return;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   };

   /**
    * range_ids, range_icons and range_titles are parallel: index i gives the id, dialog icon and
    * title of the i-th category in searchRanges. The id forms the preference key "searchRange_" +
    * id, so the file category's switch is "searchRange_8".
    */
   private static final int[] range_ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

   private static final int[] range_icons = {R.drawable.foo_task_calculator, R.drawable.home_history, R.drawable.home_favorite, R.drawable.home_web,
           R.drawable.home_app, R.drawable.home_pic, R.drawable.home_music, R.drawable.home_video, R.drawable.home_file, R.drawable.home_keywords,
           R.drawable.foo_clipboard};

   private static final int[] range_titles = {R.string.calculator, R.string.history, R.string.favorite, R.string.web_plugin_name, R.string.app_plugin_name,
           R.string.picture_plugin_name, R.string.music_plugin_name, R.string.video_plugin_name, R.string.file_plugin_name, R.string.search_keywords,
           R.string.clipboard};

   /**
    * History entries are joined into one preference string with this separator and split on it at
    * load, so an entry that contains it reloads as two entries.
    */
   private static final String SEARCH_HISTORY_SPLIT = "####";

   private static final String KEY_SEARCH_HISTORY = "sch_history";

   /**
    * Static, so it is shared by every controller. Most recent entry first, never more than three
    * entries, and mirrored to the KEY_SEARCH_HISTORY preference.
    */
   private static LinkedList searchHistory = new LinkedList();
   MultiMenuLayout multiMenu;
   FrameLayout resultBlock;
   private View rangeSettingView;
   private RecyclerView candidateList = null;
   private FrameLayout.LayoutParams candidateParams = null;
   private FVCandidateHWAdapter candidateAdapter = null;
   /**
    * Posted with a delay by showCandidateList so that the candidate strip closes by itself.
    */
   private Runnable hideCandidatesTask = new Runnable() {
      @Override
      public void run() {
         hideCandidateList();
      }
   };
   private View inputTypeSwitch;
   /**
    * Set by openDrawer and reset to false when the panel opens.
    */
   private boolean pendingDrawerOpen = false;
   /**
    * Text last inserted from a gesture or a chosen candidate; passed back to promoteCandidate with
    * the next gesture's keywords.
    */
   private String currentQuery;
   private RecognizeListener gestureListener = new RecognizeListener() {

      @Override
      public void onStart() {
      }

      // An empty recognition closes the symbol grid if it is open; otherwise it becomes ".", so a
      // bare tap inserts a dot. After the grid is closed the list is still empty and nothing is
      // inserted. Otherwise the first element of the adapter's result goes into the bar, and any
      // further elements are shown as a strip for 5 seconds.
      @Override
      public void onGestureResult(Gesture g, ArrayList keywords, Bitmap thumbnail) {
         if (keywords == null || keywords.size() == 0) {
            if (checkGridCandidateShown()) {
               hideCandidateList();
            } else {
               keywords = new ArrayList<>();
               keywords.add(".");
            }
         }
         if (keywords != null && keywords.size() > 0) {
            // The previous query is passed so the adapter can build the candidate list from it;
            // element 0 of the result is what gets inserted.
            ArrayList newKeywords = candidateAdapter.promoteCandidate(currentQuery, keywords);
            currentQuery = (String) newKeywords.get(0);
            searchBar.insertInputText((String) newKeywords.get(0));
            if (newKeywords.size() > 1) {
               candidateAdapter.setCandidates(newKeywords);
               showCandidateListTimed();
            }
            if (!searchBar.isInputFocused()) {
               searchBar.requestFocus();
            }
         }
      }

      @Override
      public void onProgress(int p) {
         // Codes 1 and 2 clear the input with false and true, the same pair the panel's delete
         // button sends on click and on long click.
         if (1 == p) {
            searchBar.clearInput(false);
         } else if (2 == p) {
            searchBar.clearInput(true);
         }
         if (!searchBar.isInputFocused()) {
            searchBar.requestFocus();
         }
      }
   };

   /**
    * The view tree must contain the sliding block, search bar, candidate list, gesture panel,
    * result block and history views. initSearchBar runs first because the later init methods call
    * searchBar, and initHistoryViews runs last because its refresh needs the history views.
    */
   public EndDrawerController(Context ctx, FooPluginWndUI window, DrawerLayout dl, View root) {
      context = ctx;
      pluginWindow = window;
      drawerLayout = dl;
      rootView = root;
      slidingBlock = (DispatchTouchListenableLinearLayout) root.findViewById(R.id.sliding_block);
      slidingBlock.setOnDispatchTouchEventListener(new DispatchTouchListenableLinearLayout.OnDispatchTouchEventListener() {
         @Override
         public void dispatchTouchEvent(MotionEvent event) {
            // Only a touch-down matters. A touch-down outside the candidate strip closes it, but
            // an open symbol grid stays until a symbol is picked or it is hidden explicitly.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
               return;
            }
            if (isTouchInCandidateList(event) || checkGridCandidateShown()) {
               return;
            }
            hideCandidateList();
         }
      });
      // Setting a listener makes the block clickable, so taps on its empty area are consumed by
      // the block.
      slidingBlock.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
         }
      });
      dl.addDrawerListener(new DrawerLayout.DrawerListener() {
         @Override
         public void onDrawerSlide(View drawerView, float slideOffset) {
         }

         @Override
         public void onDrawerOpened(View drawerView) {
            // The drawer layout reports every drawer; only the drawer whose view is this panel's
            // root toggles the search panel.
            if (drawerView == root) {
               clearGesturePanel();
               gesturePanel.setShowDownloadToast(true);
               onSearchPanelToggled(true);
            }
         }

         @Override
         public void onDrawerClosed(View drawerView) {
            if (drawerView == root) {
               gesturePanel.setShowDownloadToast(false);
               onSearchPanelToggled(false);
            }
         }

         @Override
         public void onDrawerStateChanged(int newState) {
         }
      });
      initSearchBar();
      initCandidateList();
      initGesturePanel();
      initResultList();
      initSearchRanges();
      initHistoryViews();
      ((FVDrawerLayout) dl).setFvDrawerListener(new FVDrawerLayout.OnFvDrawerListener() {
         int threshold = ViewDimens.dpToPx(24);
         int[] location = new int[2];

         // Returns true only when the touch lands on the visible gesture panel and at least 24 dp
         // from its leading edge. hitTestView fills location, and in right-to-left layouts the
         // distance is measured from the panel's width instead. For example, with 24 dp equal to
         // 72 px, location[0] = 40 in a left-to-right layout gives false.
         @Override
         public boolean onTouchAt(int x, int y) {
            if (gesturePanelContainer == null || gesturePanelContainer.getVisibility() != View.VISIBLE ||
                    !AndroidUtils.hitTestView(x, y, gesturePanelContainer, location)) {
               return false;
            }

            if (LocaleUtils.isRtl) {
               if (gesturePanelContainer.getWidth() - location[0] < threshold) {
                  return false;
               }
            } else if (location[0] < threshold) {
               return false;
            }

            return true;
         }
      });

      // The id 6 here must match the id used to remove this listener in finalize.
      FooActionReceiver.addListener(6, packageReceiver);
   }

   private void setGesturePanelHeight(int height) {
      gesturePanelContainer.getLayoutParams().height = height;
      gesturePanelContainer.requestLayout();
   }

   /**
    * The candidate strip closes after 5000 ms unless something calls showCandidateList again
    * first.
    */
   private void showCandidateListTimed() {
      showCandidateList(5000);
   }

   private void showCandidateList(int timeout) {
      candidateList.setVisibility(View.VISIBLE);
      // Any earlier pending hide is removed first, so an old timer cannot close the list that was
      // just shown. A timeout of zero or less keeps the list open until hideCandidateList is
      // called.
      FooApp.mainHandler.removeCallbacks(hideCandidatesTask);
      if (timeout > 0)
         FooApp.mainHandler.postDelayed(hideCandidatesTask, timeout);
   }

   /**
    * Records the keyword and closes the drawer without animation, so hide runs openSearchQuery at
    * once, inside this call.
    */
   private void runSearchFor(final String key) {
      addSearchHistory(key);
      hide(new Runnable() {
         @Override
         public void run() {
            pluginWindow.openSearchQuery(key);
         }
      }, false);
   }

   // soft input mode hides the gesture panel, gesture mode hides the soft keyboard and shows the panel
   private void setSoftInputMode(boolean softInput) {
      if (softInput) {
         gesturePanelContainer.setVisibility(View.GONE);
      } else {
         searchBar.hideSoftInput();
         gesturePanelContainer.setVisibility(View.VISIBLE);
      }
   }

   private void clearGesturePanel() {
      gesturePanel.clear(false);
   }

   /**
    * True only while the symbol grid installed by configureCandidateLayout(false) is on screen;
    * the gesture strip uses a linear layout manager.
    */
   private boolean checkGridCandidateShown() {
      return candidateList.isShown() && candidateList.getLayoutManager() instanceof FvGridLayoutManager;
   }

   /**
    * Horizontal mode gives a 48 dp single-row strip. Grid mode gives an 8-column, 96 dp grid whose
    * height is capped so that the grid plus 120 dp fits in the floating window. For example, at
    * one pixel per dp in a window 200 px tall, 96 + 120 > 200, so the grid gets 200 - 120 = 80 px.
    */
   private void configureCandidateLayout(boolean horizontal) {
      if (horizontal) {
         FVLinearLayoutManager layoutManager = new FVLinearLayoutManager(context);
         layoutManager.setOrientation(RecyclerView.HORIZONTAL);
         candidateList.setLayoutManager(layoutManager);
         candidateParams.height = ViewDimens.dpToPx(48);
      } else {
         candidateList.setLayoutManager(new FvGridLayoutManager(context, 8));
         candidateParams.height = ViewDimens.dpToPx(96);
         int extra = ViewDimens.dpToPx(120);
         // candidateList must belong to a floating window known to FloatWindowManager, or there is
         // no window height to cap against.
         WindowManager.LayoutParams layoutParams = FloatWindowManager.getWindowOf(candidateList).getWndParams();
         if (candidateParams.height + extra > layoutParams.height) {
            candidateParams.height = layoutParams.height - extra;
         }
      }
   }

   private void initCandidateList() {
      candidateList = rootView.findViewById(R.id.candidate_list);
      candidateParams = (FrameLayout.LayoutParams) candidateList.getLayoutParams();
      configureCandidateLayout(true);
      candidateAdapter = new FVCandidateHWAdapter(context);
      candidateList.setAdapter(candidateAdapter);
      candidateAdapter.setListener(new FVCandidateAdapter.OnItemClickListener() {
         @Override
         public void onItemClick(CandidateData candidate) {
            // Symbols are appended to the current input; any other candidate replaces the whole
            // input.
            if (candidateAdapter.isSymbol(candidate.text)) {
               searchBar.insertInputText(candidate.text);
            } else {
               searchBar.clearInput(false);
               searchBar.insertInputText(candidate.text);
            }
            hideCandidateList();
            currentQuery = candidate.text;
         }
      });
   }

   private void initGesturePanel() {
      gesturePanelContainer = (FrameLayout) rootView.findViewById(R.id.v_gesture_panel);
      // The gesture panel takes the "keyboard_height" preference as its height, with
      // AppSettings2.columnWidth as the default.
      int keyboardHeight = AppSettings2.getInstance().getIntPref("keyboard_height", AppSettings2.columnWidth);
      setGesturePanelHeight(keyboardHeight);
      gesturePanel = (GesturePanel) rootView.findViewById(R.id.gesture_panel);
      gesturePanel.setShowDownloadToast(false);
      inputTypeSwitch = rootView.findViewById(R.id.v_input_type_switch);
      ImageView switchIcon = inputTypeSwitch.findViewById(R.id.iv_input_type_switch);
      inputTypeSwitch.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // isSoftInputDisabled is true in gesture mode, so a click in that mode switches to the
            // keyboard and shows the gesture icon for switching back. The other branch hides the
            // keyboard and shows the panel. The choice is saved under "search_soft_input".
            if (searchBar.isSoftInputDisabled()) {
               switchIcon.setImageResource(R.drawable.toolbar_gesture);
               setSoftInputMode(true);
               AppSettings2.getInstance().setBooleanPref("search_soft_input", true);
               searchBar.setSoftInputEnable(true);
               searchBar.requestFocus();
               searchBar.showSoftInput2();
            } else {
               switchIcon.setImageResource(R.drawable.toolbar_gesture_click);
               AppSettings2.getInstance().setBooleanPref("search_soft_input", false);
               searchBar.setSoftInputEnable(false);
               setSoftInputMode(false);
               searchBar.requestFocus();
               // The height is read again because the preference can change after init; only a
               // positive value is applied, and only when it differs from the current height.
               int height = AppSettings2.getInstance().getIntPref("keyboard_height", AppSettings2.columnWidth);
               if (height > 0) {
                  if (gesturePanelContainer.getHeight() != height) {
                     setGesturePanelHeight(height);
                  }
               }
            }
         }
      });

      gesturePanel.setGestureListener(gestureListener, false);
      gesturePanel.setScrollPartEnabled(true);
      // With no saved choice the panel starts in soft keyboard mode.
      boolean softInput = AppSettings2.getInstance().getBoolean("search_soft_input", true);
      setSoftInputMode(softInput);
      searchBar.setSoftInputEnable(softInput);
      switchIcon.setImageResource(softInput ? R.drawable.toolbar_gesture : R.drawable.toolbar_gesture_click);

      // The delete button sends clearInput(false) on click and clearInput(true) on long click,
      // matching the gesture codes 1 and 2 in onProgress.
      ImageView imageView = gesturePanelContainer.findViewById(R.id.gesture_panel_delete);
      imageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            searchBar.clearInput(false);
            if (!searchBar.isInputFocused()) {
               searchBar.requestFocus();
            }
         }
      });
      imageView.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            searchBar.clearInput(true);
            if (!searchBar.isInputFocused()) {
               searchBar.requestFocus();
            }
            return true;
         }
      });
      gesturePanelContainer.findViewById(R.id.punc_1).setOnClickListener(view -> searchBar.insertInputText("."));
      gesturePanelContainer.findViewById(R.id.punc_2).setOnClickListener(view -> searchBar.insertInputText("@"));
      gesturePanelContainer.findViewById(R.id.punc_3).setOnClickListener(view -> searchBar.insertInputText(":"));
      gesturePanelContainer.findViewById(R.id.punc_4).setOnClickListener(view -> searchBar.insertInputText("/"));
      gesturePanelContainer.findViewById(R.id.punc_5).setOnClickListener(view -> searchBar.insertInputText("-"));
      // The full symbol set is shown as a grid with no timeout; hideCandidateList later restores
      // the horizontal strip.
      gesturePanelContainer.findViewById(R.id.iv_menu).setOnClickListener(view -> {
         ArrayList symbols = new ArrayList<>(Arrays.asList(FVCandidateHWAdapter.symbols));
         candidateAdapter.setCandidates(symbols);
         // switch to grid mode and show
         configureCandidateLayout(false);
         showCandidateList(-1);
      });
   }

   private void initSearchBar() {
      searchBar = (FVSearchBarWidget) rootView.findViewById(R.id.input_layout);
      refreshSearchEngine();
      searchBar.setSearchBarCallback(new FVSearchBarWidget.SearchBarCallback() {
         // Input length before this change; a shorter new text means a deletion, which closes the
         // candidate strip.
         int lastLength = 0;

         @Override
         public void onInputChanged(String text) {
            if (text.length() < lastLength) {
               // delete string, hide candidate list
               hideCandidateList();
            }
            lastLength = text.length();

            lastSearchTime = System.currentTimeMillis();
            // The id is incremented before the search starts, so every task of an earlier search
            // sees a mismatch and stops.
            searchId++;
            startSearch(text.trim(), searchId);
         }

         @Override
         public void onBackClick() {
            hide(null, true);
         }

         @Override
         public void onSearchLongClick() {
            if (FVMainUIService.getInstance() != null && FVMainUIService.getInstance().isImeShown())
               searchBar.hideSoftInput();
            FVMainUIService.getInstance().selectSearchEngine(new CandidateData(searchBar.getTitleBarInputText().trim()), false, null,
                    FloatWindowManager.getWindowOf(rootView));
         }

         @Override
         public void onBackLongClick() {
         }

         @Override
         public void onSearch() {
            // The first presses search at once and are counted. Once the counter exceeds 10, a
            // hint dialog offers either continuing or trying engine selection. Trace: a stored 10
            // passes (10 ≤ 10) and becomes 11; the next press sees 11 and gets the dialog.
            // Choosing the hint sets "search_long_clicked", after which presses neither count nor
            // show the dialog.
            final boolean isLongClicked = AppSettings2.getInstance().getBoolean("search_long_clicked", false);
            int searchCount = AppSettings2.getInstance().getIntPref("search_click_times", 0);
            final String key = searchBar.getTitleBarInputText().trim();

            if (isLongClicked || searchCount <= 10) {
               searchCount++;
               if (!isLongClicked) {
                  AppSettings2.getInstance().setIntPref("search_click_times", searchCount);
               }

               if (FooApp.actionHandler != null)
                  FooApp.actionHandler.performAction(36);
               runSearchFor(key);
            } else {
               searchBar.hideSoftInput();
               final MessageDialog dialog = new MessageDialog(context, context.getString(R.string.action_hint),
                       context.getString(R.string.search_long_click_hint), FloatWindowManager.getUICreatorOf(rootView));
               dialog.setCancelable(false);
               dialog.setEnableOutsideDismiss(false);
               dialog.setPositiveButton(context.getString(R.string.button_continue), new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     dialog.dismiss();
                     if (!isLongClicked) {
                        // Continuing resets the counter to 1, which allows ten more direct
                        // searches (counter 1 to 10) before the dialog shows again.
                        AppSettings2.getInstance().setIntPref("search_click_times", 1);
                     }
                     if (FooApp.actionHandler != null)
                        FooApp.actionHandler.performAction(36);
                     addSearchHistory(key);
                     // Unlike runSearchFor, this path opens the query without closing the drawer.
                     pluginWindow.openSearchQuery(key);
                  }
               });

               dialog.setNegativeButton(context.getString(R.string.button_try_hint_function), new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     dialog.dismiss();
                     FVMainUIService.getInstance().selectSearchEngine(new CandidateData(key), false, null,
                             FloatWindowManager.getWindowOf(rootView));
                     AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
                  }
               });
               dialog.show();
            }

         }

         @Override
         public void onInputClick() {
            // In gesture mode a tap on the input brings back the panel after back or scrolling has
            // hidden it.
            boolean softInput = searchBar.isSoftInputDisabled();
            if (softInput && EndDrawerController.this.gesturePanelContainer.getVisibility() != View.VISIBLE) {
               EndDrawerController.this.gesturePanelContainer.setVisibility(View.VISIBLE);
            }
         }
      });
      rangeSettingView = rootView.findViewById(R.id.v_input_range_setting);
      AndroidUtils.setVisibilitySafe(rangeSettingView, View.VISIBLE);
      rangeSettingView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            showSearchRangeDialog(FloatWindowManager.getUICreatorOf(view));
         }
      });
   }

   private void initHistoryViews() {
      searchHistoryView = rootView.findViewById(R.id.v_search_history);
      historyDivider = rootView.findViewById(R.id.v_search_history_line);
      historyDot1 = searchHistoryView.findViewById(R.id.v_sch_h_v1);
      historyDot2 = searchHistoryView.findViewById(R.id.v_sch_h_v2);
      historyDot3 = searchHistoryView.findViewById(R.id.v_sch_h_v3);
      historyDelete1 = searchHistoryView.findViewById(R.id.iv_d1);
      historyDelete2 = searchHistoryView.findViewById(R.id.iv_d2);
      historyDelete3 = searchHistoryView.findViewById(R.id.iv_d3);
      historyText1 = searchHistoryView.findViewById(R.id.v_sch_h_k1);
      // A long press arms delete mode for row 1 and shows its delete icon; the next click on the
      // row then removes entry 0 and saves the list.
      historyText1.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View p1) {
            historyDeleteMode1 = true;
            historyDelete1.setVisibility(View.VISIBLE);
            return true;
         }
      });

      historyText1.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View p1) {
            if (historyDeleteMode1) {
               // Rows 1 to 3 show searchHistory entries 0 to 2 in order (see refresh), so the row
               // number fixes the index removed here.
               searchHistory.remove(0);
               AppSettings2.getInstance().setStringPref(KEY_SEARCH_HISTORY, ArrayUtils.join(searchHistory, SEARCH_HISTORY_SPLIT));
               historyDeleteMode3 = false;
               historyDeleteMode2 = false;
               historyDeleteMode1 = false;
               refresh();
               return;
            }
            searchBar.setTitleBarInputText(historyText1.getText().toString());
            runSearchFor(historyText1.getText().toString());

         }
      });
      historyText2 = searchHistoryView.findViewById(R.id.v_sch_h_k2);
      historyText2.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View p1) {
            historyDeleteMode2 = true;
            historyDelete2.setVisibility(View.VISIBLE);
            return true;
         }
      });
      historyText2.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View p1) {
            if (historyDeleteMode2) {
               searchHistory.remove(1);
               AppSettings2.getInstance().setStringPref(KEY_SEARCH_HISTORY, ArrayUtils.join(searchHistory, SEARCH_HISTORY_SPLIT));
               historyDeleteMode3 = false;
               historyDeleteMode2 = false;
               historyDeleteMode1 = false;
               refresh();
               return;
            }
            searchBar.setTitleBarInputText(historyText2.getText().toString());
            runSearchFor(historyText2.getText().toString());
         }
      });
      historyText3 = searchHistoryView.findViewById(R.id.v_sch_h_k3);
      historyText3.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View p1) {
            historyDeleteMode3 = true;
            historyDelete3.setVisibility(View.VISIBLE);
            return true;
         }
      });
      historyText3.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View p1) {
            if (historyDeleteMode3) {
               searchHistory.remove(2);
               AppSettings2.getInstance().setStringPref(KEY_SEARCH_HISTORY, ArrayUtils.join(searchHistory, SEARCH_HISTORY_SPLIT));
               historyDeleteMode3 = false;
               historyDeleteMode2 = false;
               historyDeleteMode1 = false;
               refresh();
               return;
            }
            searchBar.setTitleBarInputText(historyText3.getText().toString());
            runSearchFor(historyText3.getText().toString());
         }
      });

      // The static list is reloaded from the preference each time a controller is built. Only the
      // first three stored entries are kept; if more were stored, the trimmed list is written back
      // on the work handler. Example: "a####b####c####d" loads as [a, b, c] and is saved again as
      // "a####b####c".
      searchHistory.clear();
      String sh = AppSettings2.getInstance().getStringPref(KEY_SEARCH_HISTORY, null);
      if (sh != null) {
         String[] hs = sh.split(SEARCH_HISTORY_SPLIT);
         for (int i = 0; i < hs.length && i < 3; i++) {
            searchHistory.add(hs[i]);
         }
         if (hs.length > 3) {
            FooApp.workHandler.post(new Runnable() {
               @Override
               public void run() {
                  AppSettings2.getInstance().setStringPref(KEY_SEARCH_HISTORY, ArrayUtils.join(searchHistory, SEARCH_HISTORY_SPLIT));
               }
            });
         }
      }

      refresh();
   }

   /**
    * The order of this list is the default result order. Each category's isCacheable combines its
    * module switch in GalnoNoMainUI with the user's range preference, which defaults to enabled.
    * Ranges 1, 2, 4 and 8 are kept in fields for direct use elsewhere.
    */
   void initSearchRanges() {
      searchRanges = new LinkedList<>();
      searchRanges.add(new CalculatorCategory(range_ids[0]) {
         @Override
         public boolean isCacheable() {
            // The calculator, web and clipboard categories depend only on their range preference.
            return AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[0], true);
         }
      });
      searchRange1 = (HistorySearchPlugin) new HistorySearchPlugin(range_ids[1]) {
         @Override
         public boolean isCacheable() {
            return GalnoNoMainUI.historyEnabled && AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[1], true);
         }
      };
      searchRanges.add(searchRange1);
      searchRange2 = (BookmarkCategory) new BookmarkCategory(range_ids[2]) {
         @Override
         public boolean isCacheable() {
            return GalnoNoMainUI.bookmarkEnabled && AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[2], true);
         }
      };
      searchRanges.add(searchRange2);
      searchRanges.add(new WebSearchProvider(range_ids[3]) {
         @Override
         public boolean isCacheable() {
            return AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[3], true);
         }
      });
      searchRange4 = (AppSearchProvider) new AppSearchProvider(range_ids[4]) {
         @Override
         public boolean isCacheable() {
            return GalnoNoMainUI.appEnabled && AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[4], true);
         }
      };
      searchRanges.add(searchRange4);
      searchRanges.add(new PictureSearchPlugin(range_ids[5]) {
         @Override
         public boolean isCacheable() {
            return GalnoNoMainUI.pictureEnabled && AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[5], true);
         }
      });
      searchRanges.add(new MusicSearchPlugin(range_ids[6]) {
         @Override
         public boolean isCacheable() {
            return GalnoNoMainUI.musicEnabled && AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[6], true);
         }
      });
      searchRanges.add(new VideoSearchPlugin(range_ids[7]) {
         @Override
         public boolean isCacheable() {
            return GalnoNoMainUI.videoEnabled && AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[7], true);
         }
      });
      searchRange8 = (FileSearchPlugin) new FileSearchPlugin(range_ids[8]) {
         @Override
         public boolean isCacheable() {
            return GalnoNoMainUI.fileEnabled && AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[8], true);
         }
      };
      searchRanges.add(searchRange8);
      // Tagged-file search shares the fileEnabled switch with file search but has its own range
      // preference, id 9.
      searchRanges.add(new TagFileSearchPlugin(range_ids[9]) {
         @Override
         public boolean isCacheable() {
            return GalnoNoMainUI.fileEnabled && AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[9], true);
         }
      });
      searchRanges.add(new ClipboardSearchPlugin(range_ids[10]) {
         @Override
         public boolean isCacheable() {
            return AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[10], true);
         }
      });
   }

   /**
    * Builds the result panel. A click on a category header opens that category's plugin with
    * pluginAction 2 and the current input; the header menu opens it the same way with "search_all"
    * set. Both close the drawer without animation, so the plugin opens inside hide.
    */
   private void initResultList() {
      resultBlock = (FrameLayout) rootView.findViewById(R.id.search_result_block);
      multiMenu = rootView.findViewById(R.id.v_internal_multi_menu);
      resultBlock.removeAllViews();
      resultController = new SearchResultPanel(resultBlock, new ResultDataListener(), this) {
         @Override
         void onItemClick(BaseCategory item) {
            Runnable r = new Runnable() {
               @Override
               public void run() {
                  TypedMap param = new TypedMap();
                  param.putValue("pluginAction", 2);
                  param.putValue("keyword", searchBar.getTitleBarInputText());
                  FooApp.WebWidgetHelper.openPlugin(item.getKey(), param);
               }
            };
            hide(r, false);
         }

         @Override
         void onItemMenu(BaseCategory item) {
            Runnable r = new Runnable() {
               @Override
               public void run() {
                  TypedMap param = new TypedMap();
                  param.putValue("pluginAction", 2);
                  param.putValue("keyword", searchBar.getTitleBarInputText());
                  param.putValue("search_all", Boolean.TRUE);
                  FooApp.WebWidgetHelper.openPlugin(item.getKey(), param);
               }
            };
            hide(r, false);
         }
      };
      RecyclerView rv = resultController.getRecyclerView();
      // As soon as the result list starts dragging or settling, the gesture panel or keyboard is
      // hidden to free space.
      rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
               case RecyclerView.SCROLL_STATE_DRAGGING:
               case RecyclerView.SCROLL_STATE_SETTLING:
                  hideGesturePanelOrInput();
                  break;
               case RecyclerView.SCROLL_STATE_IDLE:
                  break;
            }
         }
      });
      resultController.listView.setItemListener(new MyAddRemoveExpandableItemAdapter.ItemActionListener() {

         // When canSelect is false, multi-select is left: the menu is hidden and the selection
         // cleared. Otherwise the group's category supplies a menu widget. Its model reports a
         // copy of the selected items and clears them on refresh, and its holder removes the
         // loaded files from this group. Returns false when the category has no menu.
         @Override
         public boolean onSelectGroupMode(boolean canSelect, int groupPosition) {
            if (!canSelect) {
               multiMenu.setVisibility(View.GONE);
               resultController.getCallback().clearSelection();
               return true;
            }
            AbsMultiMenuWidget w = searchResultSources.get(groupPosition).getMenu();
            if (w != null) {
               w.setMenuModel(new NoOpFileView() {
                  @Override
                  public List getSelectedItems() {
                     List items = resultController.listView.getItems();
                     return new ArrayList(items);
                  }

                  @Override
                  public void refresh() {
                     resultController.listView.setAllSelected(false);
                  }
               });
               w.setMenuHolder(new FileListListener() {
                  @Override
                  public void onFilesAdded(String path, List files) {
                  }

                  @Override
                  public void onFilesLoaded(String path, List files) {
                     // removeResults removes the files from both the group and the selection, then
                     // refreshes the empty state.
                     resultController.getCallback().removeResults(groupPosition, files);
                     w.setMenuVisible(false);
                  }

                  @Override
                  public void onItemUpdated(String path, ExtraItem file) {
                     resultController.updateEmptyState();
                  }

                  @Override
                  public void onFilesRemoved(String path, List files) {
                  }

                  @Override
                  public void onPathChanged(String path) {
                  }
               });
               multiMenu.setMultiMenuProvider(w);
               multiMenu.setVisibility(View.VISIBLE);
               return true;
            }
            return false;
         }

         @Override
         public void onSelectionChanged(int groupPosition) {
            AbsMultiMenuWidget w = searchResultSources.get(groupPosition).getMenu();
            if (w != null) {
               w.setMenuVisible(false);
            }
            hideGesturePanelOrInput();
         }

         // Clipboard and calculator entries are handled with the drawer left open. Every other
         // type first closes the drawer without animation, so the runnable runs at once and reads
         // pluginWindow.isFullScreen() right away. An APK in a media path, or any APK local file,
         // opens a property dialog instead of being launched.
         protected void handleItemAction(final Object tag) {
            if (tag == null) {
               return;
            }

            if (tag instanceof FVClipboardItem) {
               FVMainUIService.getInstance().openClipboardItem((FVClipboardItem) tag, null, false);
               return;
            }

            if (tag instanceof CalculatorCategory.HistoryEntry) {
               CalculatorCategory.HistoryEntry entry = (CalculatorCategory.HistoryEntry) tag;
               // Shows the entry's text and title joined as text, a newline, "=" and then the
               // title.
               String str = entry.getText() + "\n=" + entry.getTitle();
               FVMainUIService.getInstance().showText(str, null, null);
               CalculatorCategory.saveHistory();
               return;
            }

            Runnable r = new Runnable() {

               @Override
               public void run() {

                  boolean openInFloatWindow = !pluginWindow.isFullScreen();

                  if (tag instanceof AppSearchProvider.AppSearchItem) {
                     AppCache.AppItem app = ((AppSearchProvider.AppSearchItem) tag).item;
                     AndroidUtils.launchActivity(FooApp.context, app.packageName, app.activityName);
                     if (FooApp.isForeground) {
                        FooApp.WebWidgetHelper.setAnimated(true, false);
                     }
                     AppCache.recordUsage(app.packageName, app.activityName, 0);
                     if (FooApp.actionHandler != null)
                        FooApp.actionHandler.performAction(10);
                  } else if (tag instanceof KeywordResultItem) {
                     KeywordResultItem foo = (KeywordResultItem) tag;

                     // Keyword results of kind 1 open their path as a URL, kind 2 opens a folder
                     // and kind 4 opens a file; any other kind does nothing.
                     if (1 == foo.getKind()) {
                        KeywordList.onKeywordSelected(foo);
                        if (0 != foo.count && FooApp.actionHandler != null) {
                           FooApp.actionHandler.runAction(foo.count);
                        }

                        GalnoNoMainUI.getInstance().openUrl(foo.path, null, foo.title, true, null, openInFloatWindow);
                     } else if (2 == foo.getKind()) {
                        FileActions.openByType("folder", foo.getLocation(), openInFloatWindow, false);
                     } else if (4 == foo.getKind()) {
                        if (PathUtils2.isMediaPath(foo.getLocation()) && FileTypes.isApkFile(foo.getLocation())) {
                           FilePropertyDialog.showPropertyDialog(context, LocalFile.fromPath(foo.getLocation()),
                                   FloatWindowManager.getUICreatorOf(rootView));
                        } else {
                           FileActions.openByType("file", foo.getLocation(), openInFloatWindow, false);
                        }
                     }
                  } else if (tag instanceof HistoryFile) {
                     HistoryFile historyFile = (HistoryFile) tag;
                     if ("file".equals(historyFile.getType()) && PathUtils2.isMediaPath(historyFile.getLocation())
                             && FileTypes.isApkFile(historyFile.getLocation())) {
                        FilePropertyDialog.showPropertyDialog(context, LocalFile.fromPath(historyFile.getLocation()),
                                FloatWindowManager.getUICreatorOf(rootView));
                     } else {
                        FileActions.openBookmarkWith((HistoryFile) tag, openInFloatWindow);
                     }
                  } else if (tag instanceof BookmarkItem) {
                     BookmarkItem bookmarkItem = (BookmarkItem) tag;
                     if ("file".equals(bookmarkItem.type) && PathUtils2.isMediaPath(bookmarkItem.getLocation())
                             && FileTypes.isApkFile(bookmarkItem.getLocation())) {
                        FilePropertyDialog.showPropertyDialog(context, LocalFile.fromPath(bookmarkItem.getLocation()),
                                FloatWindowManager.getUICreatorOf(rootView));
                     } else {
                        FileActions.openDbItemWith((BookmarkItem) tag, openInFloatWindow, false);
                     }
                  } else if (tag instanceof MediaStoreFile) {
                     MediaStoreFile mediaStoreFile = (MediaStoreFile) tag;
                     if (PathUtils2.isMediaPath(mediaStoreFile.getIdentifier()) && FileTypes.isApkFile(mediaStoreFile.getIdentifier())) {
                        FilePropertyDialog.showPropertyDialog(context, LocalFile.fromPath(mediaStoreFile.getIdentifier()),
                                FloatWindowManager.getUICreatorOf(rootView));
                     } else {
                        FileActions.openFile(((MediaStoreFile) tag).getIdentifier());
                     }
                  } else if (tag instanceof LocalFile) {
                     LocalFile f = (LocalFile) tag;
                     if (f.isDirectory2()) {
                        FileActions.openWithTypeAndFlag("folder", f.getIdentifier(), openInFloatWindow);
                     } else if (FileTypes.isApkFile(f.getIdentifier())) {
                        FilePropertyDialog.showPropertyDialog(context, f,
                                FloatWindowManager.getUICreatorOf(rootView));
                     } else {
                        FileActions.openFile(f.getIdentifier());
                     }
                  }

               }
            };
            hide(r, false);
         }

         @Override
         public void onItemClick(ChildItem item) {
            handleItemAction(item);
         }

         // The keyboard is hidden before any dialog. For a kind 1 keyword item with non-empty
         // input, a confirm dialog maps the lowercased input to the item's path as the default
         // URL. Bookmark and history items open their whole category, as a header click would.
         @Override
         public void onItemLongClick(final ChildItem item) {
            if (FVMainUIService.getInstance() != null && FVMainUIService.getInstance().isImeShown())
               searchBar.hideSoftInput();
            if (item instanceof KeywordResultItem) {
               final KeywordResultItem keywordResultItem = (KeywordResultItem) item;
               if (1 == keywordResultItem.getKind()) {
                  final String key = searchBar.getTitleBarInputText();
                  if (!AndroidUtils.isEmpty(key)) {
                     MessageDialog dialog = new MessageDialog(context, context.getString(R.string.set_default_url, key), FloatWindowManager.getUICreatorOf(pluginWindow));
                     dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View p1) {
                           KeywordList.setDefaultKeyUrlMapping(key.toLowerCase(), keywordResultItem.path);
                           dialog.dismiss();
                        }
                     });
                     dialog.setDefaultNegativeButton();
                     dialog.show();
                     return;
                  }
               }
            } else if (item instanceof BookmarkItem) {
               resultController.onItemClick(searchRange2);
            } else if (item instanceof HistoryFile) {
               resultController.onItemClick(searchRange1);
            }
         }
      });
   }

   /**
    * An empty history hides the rows and the divider and returns before the delete flags are
    * touched. Otherwise the flags and delete icons are reset, a row's dot shows only when that row
    * has an entry, and a row's text is set only when it differs.
    */
   public void refresh() {
      int size = searchHistory.size();
      if (size <= 0) {
         searchHistoryView.setVisibility(View.GONE);
         historyDivider.setVisibility(View.GONE);
         return;
      }
      historyDeleteMode3 = false;
      historyDeleteMode2 = false;
      historyDeleteMode1 = false;
      historyDelete1.setVisibility(View.GONE);
      historyDelete2.setVisibility(View.GONE);
      historyDelete3.setVisibility(View.GONE);
      searchHistoryView.setVisibility(View.VISIBLE);
      historyDivider.setVisibility(View.VISIBLE);
      historyDot1.setVisibility(size >= 1 ? View.VISIBLE : View.INVISIBLE);
      historyDot2.setVisibility(size >= 2 ? View.VISIBLE : View.INVISIBLE);
      historyDot3.setVisibility(size >= 3 ? View.VISIBLE : View.INVISIBLE);
      if (size >= 1) {
         if (!historyText1.getText().equals(searchHistory.get(0))) {
            historyText1.setText((String) searchHistory.get(0));
         }

         if (size >= 2) {

            if (!historyText2.getText().equals(searchHistory.get(1))) {
               historyText2.setText((String) searchHistory.get(1));
            }

            if (size >= 3) {
               if (!historyText3.getText().equals(searchHistory.get(2))) {
                  historyText3.setText((String) searchHistory.get(2));
               }
            }
         }
      }

   }

   /**
    * Static, so it can be called without a controller; it does not update the rows, which the next
    * refresh does. Example: [b, c, d] plus "c" removes c, leaving [b, d] with size 2 < 3, and
    * gives [c, b, d]. Adding "e" to [c, b, d] drops d and gives [e, c, b].
    */
   public static void addSearchHistory(String key) {
      if (key != null) {
         key = key.trim();
      } else {
         return;
      }
      if ("".equals(key)) {
         return;
      }
      if (searchHistory.contains(key)) {
         searchHistory.remove(key);
      }
      while (searchHistory.size() >= 3) {
         searchHistory.removeLast();
      }
      searchHistory.addFirst(key);

      // The joined list is saved on the work handler; the in-memory list is already updated when
      // this method returns.
      FooApp.workHandler.post(new Runnable() {
         @Override
         public void run() {
            AppSettings2.getInstance().setStringPref(KEY_SEARCH_HISTORY, ArrayUtils.join(searchHistory, SEARCH_HISTORY_SPLIT));
         }
      });

   }

   /**
    * Opening reloads the plugin and closing resumes it. On open the method focuses the bar, shows
    * the panel or keyboard for the current mode, then either keeps the typed text or replaces it
    * with the plugin's data path. On close it hides the keyboard and resets any armed delete row.
    */
   private void onSearchPanelToggled(boolean isShow) {
      if (isShow) {
         pluginWindow.reloadPlugin();
      } else {
         pluginWindow.resumePlugin();
      }

      if (isShow) {

         searchBar.updateClearButton();
         pendingDrawerOpen = false;
         searchBar.requestFocus();
         if (searchBar.isSoftInputDisabled()) {
            if (gesturePanelContainer.getVisibility() != View.VISIBLE)
               gesturePanelContainer.setVisibility(View.VISIBLE);
         } else {
            searchBar.showSoftInput2();
         }

         PluginBase plugin = pluginWindow.getCurrentWindowPlugin();
         String inputText = searchBar.getTitleBarInputText();

         // keep the current input when it was typed after the plugin's last update
         boolean keepInput = !TextUtils.isEmpty(inputText)
                 && (plugin == null || !plugin.isLocked()
                 || plugin.getSearchDelay() > 0 && plugin.getSearchDelay() <= lastSearchTime)
                 && (lastPluginTitle == null || !lastPluginTitle.equals(inputText));
         // For example, a locked plugin with getSearchDelay() = 0 and input "abc" fails the middle
         // clause, so the input is not kept and the replacement test below runs.
         if (!keepInput) {
            if (plugin != null) {
               String key = plugin.getDataPath();
               if (key == null) {
                  key = "";
               }
               // && binds tighter than ||, so the path replaces the input either when the input is
               // empty, or when the path differs and both pluginWindowFlag clauses hold. After a
               // replacement the method returns early, so no search is started and refresh is
               // skipped.
               if (TextUtils.isEmpty(inputText)
                       || !key.equals(inputText)
                       && (!pluginWindowFlag || plugin.getSearchDelay() <= 0 || plugin.getSearchDelay() > lastSearchTime)
                       && (!pluginWindowFlag || plugin.isLocked())) {
                  pluginWindowFlag = plugin.isLocked();
                  lastPluginTitle = key;
                  searchBar.setTitleBarInputText(key);
                  if (!AndroidUtils.isEmpty(key)) {
                     searchBar.selectAllInput();
                     // Only a locked plugin's path is added to the search history.
                     if (plugin.isLocked())
                        addSearchHistory(key);
                  }
                  return;
               }
            }
            // An empty bar with no replacement starts the empty search, which queries only history
            // and bookmarks.
            if (TextUtils.isEmpty(inputText)) {
               ++searchId;
               startSearch("", searchId);
            }
         }

         if (!AndroidUtils.isEmpty(inputText)) {
            searchBar.selectAllInput();
         }
         refresh();
      } else {
         try {
            searchBar.hideSoftInput();
         } catch (Exception e) {
         }
         // Closing the panel while a row is armed for deletion restores the normal rows.
         if (historyDeleteMode1 || historyDeleteMode2 || historyDeleteMode3) {
            refresh();
         }
      }
   }

   public static void loadKeywords() {
      // Called for its effect of loading the current keyword list; the returned list is not used.
      KeywordList.getCurrentKeywordList();
   }

   /**
    * An empty or null keyword is the "search_all" case: only history and bookmarks are searched,
    * silently, with no progress bar, and calculator history is saved. Otherwise every category in
    * searchRanges is searched, with the current plugin's category first.
    */
   private void startSearch(final String keyword, int id) {
      this.searchKeyword = keyword;
      final boolean search_all = TextUtils.isEmpty(keyword);
      // Only a non-empty keyword shows the progress bar; finishSearch hides it in both cases.
      if (!search_all)
         searchBar.setProgressVisible(true);
      else
         CalculatorCategory.saveHistory();
      new Thread(new Runnable() {
         public void run() {
            SearchTask task = null;

            try {
               List<BaseCategory> sources;
               if (search_all) {
                  sources = new LinkedList();
                  sources.add(searchRange1);
                  sources.add(searchRange2);
               } else {
                  sources = searchRanges;
                  // The plugin's category is moved to the front of a new list, so searchRanges
                  // keeps its order. A plugin id "file" matches the category key "file_search".
                  PluginBase plugin = pluginWindow.getCurrentWindowPlugin();
                  if (plugin != null) {
                     String type = plugin.getItemInfo().id;
                     if ("file".equals(type)) {
                        type = "file_search";
                     }
                     for (BaseCategory item : searchRanges) {
                        if (item.getKey().equals(type)) {
                           sources = new LinkedList<>();
                           sources.addAll(searchRanges);
                           sources.remove(item);
                           sources.add(0, item);
                        }
                     }
                  }
               }

               // Workers of the previous search are interrupted even before the id check stops
               // them.
               if (searchExecutor != null) {
                  searchExecutor.shutdownNow();
               }

               ExecutorService executor = null;
               // keyword is null only when the range dialog re-runs before any search has set
               // searchKeyword; then no pool is made and the pooled categories are skipped.
               if (keyword != null) {
                  int threadNum = Runtime.getRuntime().availableProcessors();
                  // The pool size is the core count capped at 5; for example, 8 cores give 5
                  // threads and 2 cores give 2.
                  if (threadNum > 5)
                     threadNum = 5;
                  executor = Executors.newFixedThreadPool(threadNum);
                  searchExecutor = executor;
               }

               task = new SearchTask(id, search_all, sources);

               List<BaseCategory> asyncSearch = new LinkedList<>();

               // Categories whose isCacheable is false are skipped. The calculator, tagged-file
               // and web categories are collected for this thread; all others are submitted to the
               // pool. A newer search ends the loop, and the finally block still calls
               // finishSearch, which returns on the id mismatch.
               for (BaseCategory item : sources) {
                  if (id != searchId) {
                     return;
                  }

                  if (item.isCacheable()) {
                     if (keyword != null && (!(item instanceof CalculatorCategory)) &&
                             !(item instanceof TagFileSearchPlugin) && !(item instanceof WebSearchProvider)) {
                        if (executor != null) {
                           executor.submit(new SearchRunnable(task, item, keyword, id));
                        }
                        continue;
                     }
                     asyncSearch.add(item);
                  }
               }

               // the remaining sources are searched on this thread
               for (BaseCategory item : asyncSearch) {
                  // Inline categories run one after another while the pooled ones run in parallel;
                  // a newer search skips the remaining inline ones.
                  if (id != searchId) {
                     continue;
                  }
                  new SearchRunnable(task, item, keyword, id).run();
               }

               // Waiting up to 60 seconds lets the pooled searches call addResults first. Their
               // main-thread posts are therefore queued before finishSearch's post, which then
               // sees every pending batch.
               if (executor != null) {
                  executor.shutdown();
                  if (!executor.isTerminated()) {
                     if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                        LogUtil.logError("NAVIKeywordUI", "search thread time out");
                     }
                  } else
                     LogUtil.logDebug("NAVIKeywordUI", "search thread termainated");
               }


            } catch (Throwable e) {
               e.printStackTrace();
            } finally {
               // finishSearch runs even after an early return or an exception, as long as the task
               // was created.
               if (task != null)
                  task.finishSearch();
            }

         }
      }).start();

   }

   public void refreshSearchEngine() {
      SearchManager.getInstance().showDefaultIcon(searchBar.getSearchButtonImageView(), false);
   }

   /**
    * LOCK_MODE_LOCKED_CLOSED closes the end drawer and stops it from being swiped open.
    */
   public void setDrawerEnabled(boolean enabled) {
      if (enabled) {
         drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
      } else {
         drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
      }
   }

   public void setSearchText(String text) {
      searchBar.setTitleBarInputText(text);
   }

   /**
    * With animation, r runs 260 ms later, after the close animation. Without it (including e-ink
    * mode), r runs before this method returns and before the selection is cleared.
    */
   public void hide(final Runnable r, boolean animate) {
      hideCandidateList();
      animate = animate && !AppSettings2.getInstance().isEInkMode();
      drawerLayout.closeDrawer(Gravity.END, animate);
      if (r != null) {
         if (animate)
            FooApp.mainHandler.postDelayed(r, 260);
         else
            r.run();
      }
      resultController.listView.setAllSelected(false);
      CalculatorCategory.saveHistory();
   }

   /**
    * Connects the three result lists to the expandable list. getItemType returns how many children
    * a group shows, min(result count, limit); for example, 7 results with limit 3 show 3 and the
    * calculator's limit of 10 shows up to 10. selectedItems is separate from the groups and holds
    * no duplicates.
    */
   public class ResultDataListener extends GroupListSource {

      private List<ChildItem> selectedItems = new ArrayList<>();

      @Override
      public void reset() {
         selectedItems.clear();
      }

      @Override
      public GroupItem getItemAt(int index) {
         return searchResultSources.get(index).getTitleProvider();
      }

      @Override
      public int getItemCount() {
         return searchResultSources.size();
      }

      @Override
      public int getItemType(int index) {
         return Math.min(searchResultGroups.get(index).size(), searchResultLimits.get(index));
      }

      @Override
      public ChildItem getItem(int groupPosition, int childPosition) {
         return searchResultGroups.get(groupPosition).get(childPosition);
      }


      @Override
      public List getItems() {
         return selectedItems;
      }

      @Override
      public boolean isSelected(int groupPosition, int childPosition) {
         return contains(getItem(groupPosition, childPosition));
      }

      @Override
      public boolean contains(ChildItem o) {
         return selectedItems.contains(o);
      }

      @Override
      public void setSelected(boolean selected, int groupPosition, int childPosition) {
         ChildItem item = searchResultGroups.get(groupPosition).get(childPosition);
         if (selected) {
            if (!selectedItems.contains(item))
               selectedItems.add(item);
         } else {
            // An item is removed only when the selection is non-empty.
            if (selectedItems.size() > 0)
               selectedItems.remove(item);
         }
      }

      @Override
      public boolean isEmpty() {
         return true;
      }

      public void clearSelection() {
         selectedItems.clear();
      }


      @Override
      public String getTitle() {
         return searchKeyword;
      }

      public BaseCategory getResultItem(int position) {
         return searchResultSources.get(position);
      }

      /**
       * Removal errors are printed, and the empty state is refreshed either way.
       */
      public void removeResults(int position, List files) {
         try {
            searchResultGroups.get(position).removeAll(files);
            selectedItems.removeAll(files);
         } catch (Exception e) {
            e.printStackTrace();
         }
         resultController.updateEmptyState();
      }

      public int getResultLimit(int position) {
         return searchResultLimits.get(position);
      }

      public int getResultCount(int position) {
         return searchResultGroups.get(position).size();
      }

      /**
       * Changing a group's limit changes the child count that getItemType reports for it.
       */
      public void setResultLimit(int pos, int limit) {
         searchResultLimits.set(pos, limit);
      }
   }

   /**
    * Lists every range with its current preference and snapshots those values. On confirm, only
    * the entries whose checked state changed are written; any change re-runs the search with
    * searchKeyword under a new id. The icon binder indexes range_icons by dialog position, so the
    * dialog must keep the items in range_ids order.
    */
   public void showSearchRangeDialog(TaskContext taskContext) {
      searchBar.hideSoftInput();
      MultiChoiceDialog dialog = new MultiChoiceDialog(context, ResourceUtil.getString(R.string.action_choose), taskContext);
      final List<MultiChoiceDialog.ChoiceItem> items = new ArrayList<>();
      final List<Boolean> orignList = new ArrayList<>();
      boolean checked;
      for (int i = 0; i < range_ids.length; i++) {
         checked = AppSettings2.getInstance().getBoolean("searchRange_" + range_ids[i], true);
         MultiChoiceDialog.ChoiceItem item = new MultiChoiceDialog.ChoiceItem(getRangeTitle(range_titles[i]), checked);
         item.tag = range_ids[i];
         items.add(item);
         orignList.add(checked);
      }

      dialog.setItems2(items);

      dialog.setCheckable(true, new MultiChoiceDialog.ItemBinder() {
         @Override
         public void bind(ImageView t, int position, MultiChoiceDialog.ChoiceItem obj) {
            t.setImageBitmap(ResourceUtil.getBitmap(range_icons[position]));
            if (t instanceof CircleImageView) {
               ((CircleImageView) t).setBgByTheme(true, ThemeColorMap.getThemeColor(range_icons[position]));
            }
         }
      });

      dialog.setDefaultNegativeButton();

      dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            dialog.dismiss();
            boolean setChanged = false;
            for (int i = 0; i < items.size(); i++) {
               MultiChoiceDialog.ChoiceItem item = items.get(i);
               if (item.checked != orignList.get(i)) {
                  AppSettings2.getInstance().setBooleanPref("searchRange_" + ((Integer) item.tag).intValue(), item.checked);
                  setChanged = true;
               }
            }

            if (setChanged) {
               lastSearchTime = System.currentTimeMillis();
               searchId++;
               startSearch(searchKeyword, searchId);
            }
         }
      });
      dialog.show();
   }

   /**
    * The keywords range is labelled as the file keyword string followed by its own title in
    * parentheses.
    */
   String getRangeTitle(int id) {
      String title = ResourceUtil.getString(id);
      if (id == R.string.search_keywords) {
         title = ResourceUtil.getString(R.string.file_plugin_keyword) + "(" + title + ")";
      }
      return title;
   }

   /**
    * Removes the package listener once the controller is garbage collected.
    */
   @Override
   protected void finalize() throws Throwable {
      super.finalize();
      FooActionReceiver.removeListener(6, packageReceiver);
   }

   /**
    * Back is handled in this order: first leave selection mode, then hide a visible gesture panel,
    * then close the drawer. Returns false when the drawer is closed and no selection is active, so
    * the caller can handle back.
    */
   public boolean handleBack() {
      if (resultController.listView.isExpanded()) {
         resultController.listView.setAllSelected(false);
         return true;
      }
      if (isOpen()) {
         if (gesturePanelContainer.getVisibility() == View.VISIBLE) {
            gesturePanelContainer.setVisibility(View.GONE);
            return true;
         }
         drawerLayout.closeDrawer(Gravity.END, !AppSettings2.getInstance().isEInkMode());
         return true;
      }
      return false;
   }

   /**
    * Also puts back the horizontal strip after the symbol grid, so the next gesture candidates
    * show in a single row.
    */
   public void hideCandidateList() {
      if (candidateList != null) {
         candidateList.setVisibility(View.GONE);
         if (candidateList.getLayoutManager() instanceof FvGridLayoutManager) {
            configureCandidateLayout(true);
         }
      }
   }

   /**
    * Hides only one of the two: the gesture panel if it is visible, otherwise the keyboard.
    */
   protected void hideGesturePanelOrInput() {
      if (gesturePanelContainer.getVisibility() == View.VISIBLE) {
         gesturePanelContainer.setVisibility(View.GONE);
      } else {
         searchBar.hideSoftInput();
      }
   }

   public boolean isOpen() {
      return drawerLayout.isDrawerOpen(Gravity.END);
   }

   /**
    * Only the vertical band is tested, using raw screen Y, so a touch at any X within the list's
    * rows counts as inside.
    */
   public boolean isTouchInCandidateList(MotionEvent e) {
      float y = e.getRawY();
      if (!candidateList.isShown()) {
         return false;
      }
      int[] location = new int[2];
      candidateList.getLocationOnScreen(location);
      int top = location[1];
      if (y >= top && y <= top + candidateList.getHeight()) {
         return true;
      }
      return false;
   }

   public void openDrawer() {
      pendingDrawerOpen = true;
      drawerLayout.openDrawer(Gravity.END, !AppSettings2.getInstance().isEInkMode());
   }

   /**
    * Only refreshes the search bar's clear button.
    */
   public void showSoftInput() {
      searchBar.updateClearButton();
   }

   /**
    * Holds the state of one search. Results that arrive within a batch are collected in the
    * pending lists. startTime and currentSource control batching, addedCount counts non-empty
    * deliveries, and hasResults records whether this search has already replaced the previous
    * search's lists.
    */
   private class SearchTask {
      final List pendingSources = new ArrayList<>();
      final List pendingGroups = new ArrayList<>();
      final List pendingLimits = new ArrayList<>();
      List<BaseCategory> sources = null;
      long startTime = System.currentTimeMillis();
      int addedCount = 0;
      boolean hasResults = false;
      int taskId;
      boolean silent;
      private BaseCategory currentSource;

      public SearchTask(int id, boolean silent, List<BaseCategory> sources) {
         taskId = id;
         this.silent = silent;
         this.sources = sources;
      }

      /**
       * Rebuilds the three lists in this task's source order, so groups appear in category order
       * whatever order they arrived in. lastIndexOf makes a later delivery from a category win,
       * and categories that are not in sources drop out. The file category always stays, with an
       * empty group and limit 3, while its range is on. Example: file results arrive, then history
       * results, and the lists become [history, file].
       */
      private void collectSources() {
         List<BaseCategory> source = new ArrayList<>();
         List<List<ChildItem>> group = new ArrayList<>();
         List<Integer> limit = new ArrayList<>();

         for (BaseCategory item : sources) {
            int pos = searchResultSources.lastIndexOf(item);
            if (pos >= 0 && pos < searchResultGroups.size()) {
               source.add(item);
               group.add(searchResultGroups.get(pos));
               limit.add(searchResultLimits.get(pos));
            } else {
               if (item instanceof FileSearchPlugin && AppSettings2.getInstance().getBoolean("searchRange_8", true)) {
                  source.add(item);
                  group.add(new ArrayList<ChildItem>());
                  limit.add(3);
               }
            }

         }

         searchResultSources = source;
         searchResultGroups = group;
         searchResultLimits = limit;
      }

      /**
       * Synchronized because pool threads deliver results concurrently. Empty results and results
       * from an old search are ignored and do not count toward addedCount.
       */
      public synchronized void addResults(final BaseCategory source, final List results) {
         if (results == null || results.size() <= 0) {
            return;
         }
         if (taskId != searchId) {
            return;
         }

         ++addedCount;

         // The first delivery flushes at once because currentSource is still null. A later
         // delivery from the same category within 100 ms goes to the pending lists, while a
         // different category flushes the pending entries together with itself. In silent mode
         // everything waits for finishSearch. Flushed calculator results get limit 10, while
         // pending entries always get 3.
         FooApp.mainHandler.post(new Runnable() {
            public void run() {
               // results of the same source arriving within 100ms are batched
               if ((currentSource != source || System.currentTimeMillis() - startTime >= 100) && !silent) {
                  List sources = new ArrayList(pendingSources);
                  List groups = new ArrayList(pendingGroups);
                  List limits = new ArrayList(pendingLimits);
                  pendingSources.clear();
                  pendingGroups.clear();
                  pendingLimits.clear();

                  sources.add(source);
                  groups.add(results);
                  limits.add(source instanceof CalculatorCategory ? 10 : 3);

                  boolean hasResultPrev = hasResults;
                  hasResults = true;

                  startTime = System.currentTimeMillis();
                  currentSource = source;
                  if (taskId != searchId) {
                     return; // new search started
                  }

                  // The first flush of a search clears the previous search's results, so old
                  // results stay on screen until new ones arrive.
                  if (!hasResultPrev) {
                     searchResultSources.clear();
                     searchResultGroups.clear();
                     searchResultLimits.clear();
                  }

                  searchResultSources.addAll(sources);
                  searchResultGroups.addAll(groups);
                  searchResultLimits.addAll(limits);
                  collectSources();
                  resultController.updateEmptyState();
               } else {
                  pendingSources.add(source);
                  pendingGroups.add(results);
                  pendingLimits.add(3);
               }
            }
         });

      }

      /**
       * Runs on the search thread. With no results, it clears the lists, adds the file category as
       * a placeholder with limit 0 when the search is not silent and its range is on, and hides
       * the progress bar. Otherwise it posts a final flush of the pending batches.
       */
      public void finishSearch() {
         if (taskId != searchId) { // new search started
            return;
         }
         if (addedCount <= 0) {
            FooApp.mainHandler.post(new Runnable() {
               public void run() {
                  if (taskId != searchId) {
                     return; // new search started
                  }

                  searchResultSources.clear();
                  searchResultGroups.clear();
                  searchResultLimits.clear();
                  // if no result, always show file search category
                  if (!silent && AppSettings2.getInstance().getBoolean("searchRange_8", true)) {
                     searchResultSources.add(searchRange8);
                     searchResultGroups.add(new ArrayList<ChildItem>());
                     searchResultLimits.add(0);
                  }
                  resultController.updateEmptyState();
                  searchBar.setProgressVisible(false);
               }
            });
            return;
         }
         // hasResults is read now; if no flush has replaced the lists yet, the final flush clears
         // the previous search's results first.
         final boolean resultTmp = hasResults;
         FooApp.mainHandler.post(new Runnable() {
            public void run() {
               if (taskId != searchId) {
                  return; // new search started
               }

               if (pendingSources.size() > 0) {
                  if (!resultTmp) {
                     searchResultSources.clear();
                     searchResultGroups.clear();
                     searchResultLimits.clear();
                  }
                  searchResultSources.addAll(pendingSources);
                  searchResultGroups.addAll(pendingGroups);
                  searchResultLimits.addAll(pendingLimits);
                  collectSources();
                  resultController.updateEmptyState();
               }

               searchBar.setProgressVisible(false);
            }
         });
      }
   }

   /**
    * Runs one category's search. Its CancelChecker reports cancellation once searchId has moved
    * on, and every throwable is caught so that one failing category does not stop the others.
    */
   private class SearchRunnable implements Runnable {

      private SearchTask task;

      /**
       * This field shadows the outer searchId; the checker reaches the outer field through
       * EndDrawerController.this.
       */
      private int searchId;

      private String keyword;

      private BaseCategory source;

      public SearchRunnable(SearchTask task, BaseCategory source, String keyword, int searchId) {
         this.task = task;
         this.source = source;
         this.keyword = keyword;
         this.searchId = searchId;
      }

      @Override
      public void run() {
         try {
            CancelChecker checker = new CancelChecker() {
               @Override
               public boolean isCancelled() {
                  return searchId != EndDrawerController.this.searchId;
               }
            };
            List results = source.search(keyword, checker);
            task.addResults(source, results);
         } catch (Throwable e) {
         }

      }
   }

}
