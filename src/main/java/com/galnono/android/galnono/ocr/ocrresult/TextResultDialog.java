/*
 * Shows recognised or supplied text in a floating result panel, where the user can select
 * characters or segmented words and act on the selection. The constructor wires up the title bar,
 * the two selection views and the bottom toolbar. showInternal then loads the text, restores the
 * saved selection preferences and posts the real show to the handler. Each selection change builds
 * a new CandidateData in currentItem and rebuilds the toolbar, whose buttons hand that item to
 * actionListener for copy, paste, share, search, translate or AI use. dismissPanel closes the
 * window and runs the one-shot hooks that callers registered: the stop listener, the dismiss
 * callback and the parent panel.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.translate.TranslateEngine;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ActionListener;
import callback.DataCallback;
import callback.StatusCallback;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.RectText;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.fooclasses.DispatchTouchListenableFrameLayout;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVBaseActionBarWidget;
import com.galnono.android.widget.SeekBarBubble;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerHelper;
import com.simplecityapps.recyclerview_fastscroll.views.ScrollViewFastScrollerHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import app.capture.CandidateData;

import app.util2.ArrayUtils;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.DisplayUtil;
import app.util2.HttpUtils;
import app.util2.ImageUtils;
import app.util2.LanguageDetector;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.UriUtils;
import app.util2.ViewDimens;

import org.json.JSONArray;

import app.model.DeviceInfo;
import app.model.ListPopup;
import app.model.TaskContext;

import resultpanel.BaseResultPanel;

import app.search3.SearchEngine;
import app.search3.SearchManager;

import tts.TtsEngine;

import app.realtime.search.RealTimeSearchEngine;

import ui.SetDefaultDialog;

import app.view.ExitListener;

import app.ai2.AbstractAiClient;

import app.ai.AiChatTask;

import com.galnono.android.galnono.ai.chat.ChatPanel;

import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;

import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;

import workflow.WorkflowManager2;

import workflow2.Workflow;

import app.screenshot.ScreenshotActionListener;

import highlight.HighlightManager;

import app.capture.MediaProjectManager;

/**
 * Fields such as contentView, floatWnd, pinned, pinEnabled, context and uiCreator are not declared
 * here, so they come from BaseResultPanel. This class overrides show, createViews, handleBack and
 * the expand-state hooks of that base.
 */
public class TextResultDialog extends BaseResultPanel {
   /**
    * Called at most once per showing, from dismissPanel, and only when currentText differs from
    * originalText; dismissPanel then drops the reference.
    */
   public interface DismissCallback {
        void onDismiss(String text);
    }

    protected MenuImageView moreButton;
    protected MenuImageView removeSpaceButton;
    protected MenuImageView wordSelectButton;
    /**
     * Panel opened by the "similar" menu entry. ensureAndProcess dismisses it once a search engine
     * has been picked, so it does not stay behind the search.
     */
    private TextSearchResultPanel similarTask;
    /**
     * The selection the toolbar acts on. It is replaced on each selection change, and button and
     * menu callbacks read the field when clicked rather than capturing it, so they act on the
     * latest selection.
     */
    private CandidateData currentItem;
    /**
     * AI client used by explain and chat. updateAiIcon sets it, and it first runs during
     * construction through initAiButtons.
     */
    private AbstractAiClient currentEntry;
    private FVBaseActionBarWidget titleBar;
    private ImageView toggleModeButton;

    /**
     * Package-visible so that callers in this package can see it; showInternal overwrites it on
     * every showing.
     */
    TextResultDialog.DismissCallback dismissCallback;
    protected MenuImageView aiExplainButton;
    protected MenuImageView aiChatButton;
    /**
     * Whether the done button stays visible outside edit mode. When it is set, the done click
     * closes the panel; otherwise that click only leaves edit mode.
     */
    private boolean doneVisible;
    public FVMainUIService mainService = null;
    protected ScreenshotActionListener actionListener = null;
    ClipboardManager clipboardManager = null;
    private Handler handler = null;
    /**
     * originalText is the text as loaded. currentText follows selection, trimming and edits.
     * dismissPanel compares the two to decide whether the dismiss callback fires.
     */
    protected String originalText;
    protected String currentText;
    /**
     * Language class from LanguageDetector. segmentAndSelect uses it to choose between local word
     * splitting and remote segmentation.
     */
    private int languageType;
    protected MenuImageView menuButton;
    /**
     * Non-null while a remote segmentation request is running. Another request is refused with a
     * waiting toast until the thread's finally block clears it.
     */
    private Thread segmentThread;
    /**
     * These four flags mirror stored preferences: they are reloaded in the posted part of
     * showInternal and written back by the settings menu toggles.
     */
    private boolean mergeKeywords;
    private boolean inSelectOrder;
    private boolean keepPunctuation;
    private boolean trimSpaces;

    /**
     * normalSelectView shows plain selectable text and wordSelectView shows segmented words.
     * currentSelectView points at whichever is active and is switched only by setEditMode and
     * showWordMode.
     */
    protected SelectTextView normalSelectView = null;
    protected SelectTextView currentSelectView = null;
    protected WordSelectTextView wordSelectView = null;
    private FastScrollableTextScrollView textScrollView;
    private FastScrollerBar fastScrollBar;
    private View scrollViewLayout;
    private SelectTextView.SelectionListener selectChangeListener = null;
    /**
     * Output panel of the last AI explain task. It keeps the panel reachable after startAiExplain
     * returns.
     */
    private TextResultDialog aiPanel;

    private View candidateLayout;

    TextResultDialog self;

    private ListPopup popupMenu = null;

    protected MenuImageView selectAllButton = null;
    protected MenuImageView editButton = null;
    protected MenuImageView doneButton = null;
    protected TextView titleTextView = null;
    protected View buttonLayout = null;
    /**
     * Text displayed before spaces were stripped. A non-null value means remove-space mode is on,
     * which also stops onTextChanged2 from hiding or changing the remove-space button.
     */
    private String textBeforeRemoval = null;
    /**
     * whitespacePattern feeds removeWhitespace; digitPattern decides when the remove-space button
     * is offered.
     */
    private Pattern whitespacePattern = null;
    private Pattern digitPattern = null;
    private SeekBarBubble textSizePopup = null;
    /**
     * Kept for other classes in the package through getFinishListener.
     */
    RectText finishListener = null;
    /**
     * Whitespace that trimText cut from the ends, kept so that recoverTrim can put it back when
     * trimming is switched off; both are reset on each trim and recovery.
     */
    protected String trimHead = "";
    protected String trimTail = "";
    /**
     * Maps each trimmed placeholder token to the URL it replaced. replaceUrls clears and refills
     * it on each call, and restoreUrl reads it when words are rebuilt.
     */
    private HashMap urlPlaceholders = new HashMap();
    private TtsEngine voicePlayer;

    /**
     * Registered with addWidget each time the panel is shown and removed in dismissPanel.
     */
    private StatusCallback closeListener = null;
    /**
     * A panel that is closed together with this one, both from dismissPanel and from handleBack.
     */
    TextResultDialog parentPanel = null;
    private boolean translateEnabled = true;
    private boolean aiEnabled = true;
    protected ImageView ttsButton;
    private MenuImageView searchButton;
    private MenuImageView shareButton;
    boolean wordModeFlag;
    private MenuImageView copyButton;
    protected ProgressBar progressBar = null;
    private MenuImageView pasteButton;
    private MenuImageView translateButton;
    /**
     * When true, isValidWord keeps single punctuation tokens as words.
     */
    private boolean reservePunctuation = false;
    /**
     * Inserted between words in word mode; the offsets stored in WordRange include its length.
     */
    private String separator = " ";
    /**
     * The settings entry in the more menu appears only when this is zero or greater, so the
     * default of -1 hides it.
     */
    private int settingsId = -1;
    boolean menuEnabled = true;
    private boolean languageMenuEnabled = false;
    private boolean voiceMenuEnabled = true;
    private boolean settingMenuEnabled = true;
    private boolean qrMenuEnabled = true;
    private boolean noteMenuEnabled = true;
    private boolean wikiMenuEnabled = true;
    /**
     * When true, startAiChat sends the text even if it equals the item's historyText.
     */
    private boolean forceAiChat = true;
    /**
     * When iconTintEnabled is set, updateIconTint disables both AI buttons while iconDark is true.
     * onSelectionChanged2 sets iconDark when everything is selected, and setActive sets it from
     * outside.
     */
    private boolean iconTintEnabled = false;
    private boolean iconDark = true;

    /**
     * Posted 300 ms after the user lets go of the text-size seek bar, and cancelled when a new
     * drag starts, so the bubble closes only after the user pauses.
     */
    private Runnable hideSeekRunnable = new Runnable() {
        @Override
        public void run() {
            TextResultDialog.this.textSizePopup.dismiss();
        }
    };
    /**
     * Run by runPendingRunnable before an action leaves the panel. It is cleared after running
     * unless the panel is pinned, and always cleared on dismiss.
     */
    Runnable pendingRunnable = null;
    Runnable finishRunnable = null;
    /** Run once when the dialog is closed, to stop what still fills it (e.g. an AI answer). */
    private Runnable stopListener = null;
    /**
     * showProgress posts this with a one-second delay, so a task that finishes sooner cancels it
     * before the bar appears.
     */
    protected Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            TextResultDialog.this.progressBar.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Posted immediately by showProgress(false) after any pending show has been removed.
     */
    protected Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            TextResultDialog.this.progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Pass null for either view to use the one in the inflated layout. The call order matters:
     * initTitleBar reaches refreshButtons2 through initAiButtons before findViews has set
     * searchButton, and that method's null guard covers this case. In restricted mode, the QR,
     * note, voice, settings and language menus and pinning are all switched off.
     */
    public TextResultDialog(FVMainUIService fVMainUIService, WordSelectTextView wordSelectTextView, SelectTextView selectTextView) {
        // contentView must already exist when super returns, because the next lines look up views
        // in it.
        super(FooApp.context);
        this.mainService = fVMainUIService;
        this.self = this;
        this.progressBar = (ProgressBar) this.contentView.findViewById(R.id.progressbar);
        // Matches one whitespace character, hyphen, em dash or underscore; removeWhitespace
        // deletes every match.
        this.whitespacePattern = Pattern.compile("[\\s\\-—_]");
        // The nested brackets form a single character class of digits, star, plus, whitespace,
        // hyphen, em dash and underscore, repeated. A selection made only of those characters,
        // such as "400-820 8820", matches, while "ab 12" does not.
        this.digitPattern = Pattern.compile("[\\d*[\\s\\-—_]+\\d*]+");
        this.popupMenu = this.floatWnd.getUICreator().create(this.context);
        this.handler = new Handler();
        // The string is the standard clipboard service name.
        this.clipboardManager = (ClipboardManager) this.context.getSystemService("clipboard");
        this.buttonLayout = this.contentView.findViewById(R.id.button_layout);
        // Toolbar and menu actions are forwarded to this listener together with the current item.
        this.actionListener = new TextSelectPanelListener(this, fVMainUIService);
        this.closeListener = new DelayedStateCallback(this);
        // initSelectViews must run before initTitleBar, because the select-all handler reads
        // currentSelectView.
        initSelectViews(wordSelectTextView, selectTextView);
        initTitleBar();
        findViews();
        initTtsButton();
        if (FooApp.restricted) {
            this.qrMenuEnabled = false;
            this.noteMenuEnabled = false;
            this.voiceMenuEnabled = false;
            this.settingMenuEnabled = false;
            this.languageMenuEnabled = false;
            this.pinEnabled = false;
        }
    }

    /**
     * Looks up the six bottom toolbar buttons. Their icons and listeners are assigned later by
     * sendToolbarRefresh and the two setup methods.
     */
    private void findViews() {
        this.searchButton = (MenuImageView) this.contentView.findViewById(R.id.text_icon_search);
        this.shareButton = (MenuImageView) this.contentView.findViewById(R.id.text_icon_share);
        this.copyButton = (MenuImageView) this.contentView.findViewById(R.id.text_icon3);
        this.pasteButton = (MenuImageView) this.contentView.findViewById(R.id.text_icon4);
        this.translateButton = (MenuImageView) this.contentView.findViewById(R.id.text_icon5);
        this.moreButton = (MenuImageView) this.contentView.findViewById(R.id.text_icon6);
    }

    /**
     * A tap runs explain or chat with currentEntry. A long press first opens the model chooser;
     * chooseModel calls updateAiIcon before the callback, so the action uses the newly picked
     * client even when it is not saved as the default.
     */
    private void initAiButtons() {
        MenuImageView menuImageView = (MenuImageView) this.contentView.findViewById(R.id.text_title_bar_ai_explain);
        this.aiExplainButton = menuImageView;
        menuImageView.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
        this.aiExplainButton.setDrawText(ResourceUtil.getString(R.string.ai_explaination));
        this.aiExplainButton.setOnClickListener(view -> startAiExplain());
        this.aiExplainButton.setOnLongClickListener(view -> {
            chooseModel((id, extra) -> startAiExplain());
            return true;
        });
        MenuImageView menuImageView2 = (MenuImageView) this.contentView.findViewById(R.id.text_title_bar_ai_chat);
        this.aiChatButton = menuImageView2;
        menuImageView2.setDrawText(ResourceUtil.getString(R.string.ai_chat_hint));
        this.aiChatButton.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
        this.aiChatButton.setOnClickListener(view -> startAiChat());
        this.aiChatButton.setOnLongClickListener(view -> {
            chooseModel((id, extra) -> startAiChat());
            return true;
        });
        // Starts with the client type that is stored as the default.
        updateAiIcon(AbstractAiClient.getClientType());
    }

    /**
     * False before the first text-size request, because the bubble is only created lazily.
     */
    private boolean isTextSizeShowing() {
        SeekBarBubble seekBarBubble = this.textSizePopup;
        return seekBarBubble != null && seekBarBubble.isShowing();
    }

    /**
     * The whole selection must match, not just a part of it.
     */
    private boolean matchesDigitPattern(String text) {
        return this.digitPattern.matcher(text).matches();
    }

    /**
     * Both selection views share one listener, so toolbar state updates the same way in character
     * mode and word mode.
     */
    private void initSelectViews(WordSelectTextView wordSelectTextView, SelectTextView selectTextView) {
        this.candidateLayout = this.contentView.findViewById(R.id.candidate_ocr_text_layout);
        this.selectChangeListener = new SelectTextView.SelectionListener() {
            @Override
            public void onTextChanged2(String selectedText) {
                // The remove-space button is offered only for digit-like selections outside word
                // mode, and is left untouched while spaces are already removed so the user can
                // restore them.
                if (textBeforeRemoval == null) {
                    if (matchesDigitPattern(selectedText) && !isWordMode()) {
                        removeSpaceButton.setVisibility(View.VISIBLE);
                        removeSpaceButton.setImageResource(R.drawable.toolbar_remove_space);
                    } else {
                        removeSpaceButton.setVisibility(View.GONE);
                    }
                }
                // The select-all button flips to "unselect all" when everything is selected, so
                // the same button can undo the selection.
                if (currentSelectView.isAllSelected()) {
                    selectAllButton.setImageResource(R.drawable.toolbar_unselect);
                    selectAllButton.setDrawText(ResourceUtil.getString(R.string.action_mode_unselect_all));
                } else {
                    selectAllButton.setImageResource(R.drawable.toolbar_selectall);
                    selectAllButton.setDrawText(ResourceUtil.getString(R.string.action_mode_select_all));
                }
                // Every change replaces currentItem and rebuilds the toolbar, because the toolbar
                // layout depends on whether the new text looks like a phone number.
                currentItem = new CandidateData(selectedText);
                sendToolbarRefresh();
                // Outside word mode the selection becomes currentText, and the language is
                // detected again only when the text actually differs. A null currentText is left
                // as it is.
                if (!isWordMode()) {
                    String text = currentText;
                    if (text != null && !text.equals(selectedText)) {
                        currentText = selectedText;
                        languageType = LanguageDetector.detectLanguage(selectedText);
                    }
                }
            }

            @Override
            public void onLinkClick(String url) {
                TypedMap bundle = new TypedMap();
                bundle.putValue("url", url);
                FooApp.WebWidgetHelper.openPlugin("web", bundle);
                dismissPanel(false, true);
            }

            @Override
            public void onSelectionChanged2(List list) {
                if (currentSelectView.isAllSelected()) {
                    selectAllButton.setImageResource(R.drawable.toolbar_unselect);
                    selectAllButton.setDrawText(ResourceUtil.getString(R.string.action_mode_unselect_all));
                    // Drives updateIconTint: a full selection marks the AI icons dark.
                    iconDark = true;
                } else {
                    selectAllButton.setImageResource(R.drawable.toolbar_selectall);
                    selectAllButton.setDrawText(ResourceUtil.getString(R.string.action_mode_select_all));
                    iconDark = false;
                }
                currentItem = new CandidateData(joinWords(list));
                sendToolbarRefresh();
            }
        };
        // An externally supplied view replaces the layout's own view but still gets the shared
        // listener.
        SelectTextView selectTextView2 = (SelectTextView) this.contentView.findViewById(R.id.select_text_view);
        this.normalSelectView = selectTextView2;
        if (selectTextView != null) {
            this.normalSelectView = selectTextView;
        }
        this.normalSelectView.setOnChangeListener(selectChangeListener);

        WordSelectTextView wordSelectTextView2 = (WordSelectTextView) this.contentView.findViewById(R.id.word_select_text_view);
        this.wordSelectView = wordSelectTextView2;
        if (wordSelectTextView != null) {
            this.wordSelectView = wordSelectTextView;
        }
        this.wordSelectView.setOnChangeListener(selectChangeListener);

        FastScrollableTextScrollView fastScrollableTextScrollView = (FastScrollableTextScrollView) this.contentView.findViewById(R.id.select_text_scrollview);
        this.textScrollView = fastScrollableTextScrollView;
        FastScrollerBar fastScrollerBar = (FastScrollerBar) this.contentView.findViewById(R.id.fast_scroll_bar);
        this.fastScrollBar = fastScrollerBar;
        // The fast-scroll bar drives the text scroll view in fling mode; showInternal later links
        // the same bar and scroll view to the selection views.
        ScrollViewFastScrollerHelper fastScrollerHelper = new ScrollViewFastScrollerHelper(fastScrollableTextScrollView, fastScrollerBar);
        fastScrollerHelper.setScrollMode(FastScrollerHelper.ScrollMode.FLING);
        this.fastScrollBar.setFastScrollerHelper(fastScrollerHelper);
        this.scrollViewLayout = this.contentView.findViewById(R.id.scroll_view_layout);
    }

    private void initTitleBar() {
        FVBaseActionBarWidget fVBaseActionBarWidget = (FVBaseActionBarWidget) this.contentView.findViewById(R.id.v_title_bar);
        this.titleBar = fVBaseActionBarWidget;
        fVBaseActionBarWidget.setMenuFlag(4, false);
        // The title bar's exit closes the parent panel as well.
        this.titleBar.setOnExitListener(new ExitListener() {
            @Override
            public void onExit() {
                TextResultDialog.this.onConfirm(true);
            }
        });

        ImageView imageView = (ImageView) this.contentView.findViewById(R.id.v_toggle_mode);
        this.toggleModeButton = imageView;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored pin preference from the current pinned value, then re-shows on
                // the main thread so the title-bar drag mode and pin icon are refreshed.
                AppSettings2.getInstance().setBooleanPref("select_ret_window_pinned", !pinned);
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        TextResultDialog.this.show();
                    }
                });
            }
        });

        TextView textView = (TextView) this.contentView.findViewById(R.id.text_title_bar_text);
        this.titleTextView = textView;
        MenuImageView menuImageView = (MenuImageView) this.contentView.findViewById(R.id.text_title_bar_edit);
        this.editButton = menuImageView;
        menuImageView.setDrawText(ResourceUtil.getString(R.string.action_edit));
        this.editButton.setOnClickListener(view -> setEditMode(true));
        MenuImageView menuImageView2 = (MenuImageView) this.contentView.findViewById(R.id.text_title_bar_select_all);
        this.selectAllButton = menuImageView2;
        menuImageView2.setDrawText(ResourceUtil.getString(R.string.action_mode_select_all));
        // Toggles between clearing and selecting everything in whichever view is active.
        this.selectAllButton.setOnClickListener(view -> {
            if (currentSelectView.isAllSelected()) {
                currentSelectView.clearSelection();
                return;
            }
            currentSelectView.selectAll();
        });
        MenuImageView menuImageView3 = (MenuImageView) this.contentView.findViewById(R.id.text_title_bar_done);
        this.doneButton = menuImageView3;
        menuImageView3.setImageResource(R.drawable.toolbar_close);
        this.doneButton.setDrawText(ResourceUtil.getString(R.string.action_done));
        // The done button closes the panel only when it is meant as a close button and no editing
        // is going on; in edit mode or word mode it returns to normal selection.
        this.doneButton.setOnClickListener(view -> {
            if (doneVisible && !isEditMode()) {
                onConfirm(true);
                return;
            }
            setEditMode(false);
        });
        MenuImageView menuImageView4 = (MenuImageView) this.contentView.findViewById(R.id.text_title_bar_remove_space);
        this.removeSpaceButton = menuImageView4;
        menuImageView4.setDrawText(ResourceUtil.getFormattedString(R.string.rename_remove, ResourceUtil.getString(R.string.blank_space)));
        // Turns space removal on when it is off (textBeforeRemoval is null) and off when it is on.
        this.removeSpaceButton.setOnClickListener(view -> setRemoveSpacesState(textBeforeRemoval == null));
        MenuImageView menuImageView5 = (MenuImageView) this.contentView.findViewById(R.id.text_title_bar_word_select);
        this.wordSelectButton = menuImageView5;
        menuImageView5.setDrawText(ResourceUtil.getString(R.string.separate));
        this.wordSelectButton.setOnClickListener(view -> toggleWordMode());
        MenuImageView menuImageView6 = (MenuImageView) this.contentView.findViewById(R.id.text_title_bar_menu);
        this.menuButton = menuImageView6;
        menuImageView6.setDrawText(ResourceUtil.getString(R.string.more));
        this.menuButton.setOnClickListener(view -> showSettingsMenu(menuButton));
        initAiButtons();
    }

    /**
     * Edit mode is recognised by the hidden edit button. showWordMode hides that button too, so
     * word mode also counts as edit mode here.
     */
    private boolean isEditMode() {
        return this.editButton.getVisibility() == View.GONE;
    }

    private String identityText(String text) {
        return text;
    }

    /**
     * Null for a missing item; otherwise the item's text is treated as a link by buildIntent.
     */
    public Intent buildIntentFor(CandidateData candidateData) {
        if (candidateData == null) {
            return null;
        }
        return buildIntent(candidateData.text);
    }

    /**
     * Splits the text locally, drops invalid tokens and joins the rest with the separator,
     * recording one (offset, length) range per word. With tokens "hi" and "there" and a one-space
     * separator, the first range is (0,2), the offset becomes 3, the second range is (3,5), and
     * the result is "hi there". URLs are swapped for placeholders first so the splitter cannot
     * break them apart.
     */
    private String buildWordSpans(String text) {
        String joined = "";
        ArrayList<WordSelectTextView.WordRange> wordRanges = new ArrayList<>();
        String replaceUrls = replaceUrls(text);
        List splitWords = this.wordSelectView.splitWords(replaceUrls);
        int offset = 0;
        for (int i = 0; i < splitWords.size(); i++) {
            String word = (String) splitWords.get(i);
            if (isValidWord(word)) {
                // Placeholders are turned back into URLs before lengths are measured, so each
                // range covers the real URL.
                String identityText = identityText(restoreUrl(word));
                wordRanges.add(new WordSelectTextView.WordRange(offset, identityText.length()));
                joined = joined + identityText;
                if (i != splitWords.size() - 1) {
                    offset += identityText.length() + this.separator.length();
                    joined = joined + this.separator;
                }
            }
        }
        // The ranges are handed to the word view, which must match the returned string character
        // for character.
        this.wordSelectView.setWordList(wordRanges);
        return joined;
    }

    /**
     * Lists every AI client by name. Picking one optionally saves it as the default, refreshes the
     * icons and currentEntry, and then reports the client id to the callback with null extra data.
     */
    private void chooseModel(final DataCallback dataCallback) {
        final SetDefaultDialog setDefaultDialog = new SetDefaultDialog(this.context, this.uiCreator);
        setDefaultDialog.setTitle(ResourceUtil.getString(R.string.action_choose));
        final List clients = AbstractAiClient.createClients();
        ArrayList names = new ArrayList();
        Iterator it = clients.iterator();
        while (it.hasNext()) {
            names.add(((AbstractAiClient) it.next()).getName());
        }
        setDefaultDialog.setupCheckbox();
        setDefaultDialog.setItems(names, clients, new GridListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                setDefaultDialog.dismiss();
                AbstractAiClient aIClient = (AbstractAiClient) clients.get(i);
                // Without the checkbox the choice applies only to this action and the stored
                // default stays the same.
                if (setDefaultDialog.isDefaultChecked()) {
                    AbstractAiClient.setClientType(aIClient.getClientId());
                }
                updateAiIcon(aIClient.getClientId());
                if (dataCallback != null) {
                    dataCallback.onData(aIClient.getClientId(), null);
                }
            }
        });
        setDefaultDialog.show();
    }

    /**
     * Showing again recomputes the text height for the new screen size; an open text-size bubble
     * is told about the change as well.
     */
    public void onConfigChanged(Configuration configuration) {
        if (isShown()) {
            show();
        }
        if (isTextSizeShowing()) {
            this.textSizePopup.onConfigurationChanged(configuration);
        }
    }

    private String removeWhitespace(String text) {
        return this.whitespacePattern.matcher(text).replaceAll("");
    }

    /**
     * Text that is not a placeholder passes through unchanged, and a stored URL is trimmed.
     */
    private String restoreUrl(String text) {
        return urlPlaceholders.containsKey(text)
                ? ((String) urlPlaceholders.get(text)).trim()
                : text;
    }

    /**
     * Uses the standard input-method service name; a missing manager is skipped.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.context.getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.contentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A null URL is only logged and returns before the pending runnable runs. If the main UI is
     * not ready, it is opened with an action bundle whose runnable opens the URL once it is ready.
     */
    void performSearchUrl(String url, String keyword) {
        if (url == null) {
            LogUtil.logErrorForce("TextSelectPanel", "getSearchUrl error");
            return;
        }
        boolean ready = this.mainService.isReady();
        if (ready) {
            this.mainService.getMainView().openUrl(url, keyword, null, ready, null, false);
        } else {
            TypedMap bundle = new TypedMap();
            bundle.putValue("action", 3);
            bundle.putValue("actionRunnable", new Runnable() {
                @Override
                public void run() {
                    TextResultDialog.this.mainService.getMainView().openUrl(url, keyword, null, true, null, false);
                }
            });
            this.mainService.switchToMain(false, true, bundle);
        }
        // The pending runnable runs after the URL has been handed off on either branch.
        runPendingRunnable();
    }

    /**
     * Asks the user to pick a default search engine list, then searches, closes this panel without
     * its parent, and closes the similar-results panel if it is open.
     */
    void ensureAndProcess(final CandidateData candidateData) {
        TaskContext taskContext = FooApp.uiCreator;
        SearchManager.getInstance().pickDefaultEngineList(this.context, new SearchManager.EngineSelectListener() {
            @Override
            public void onEngineSelected(SearchEngine searchEngine) {
                TextResultDialog.this.processItem(candidateData, searchEngine);
                TextResultDialog.this.onConfirm(false);
                TextSearchResultPanel textSearchResultPanel = TextResultDialog.this.similarTask;
                if (textSearchResultPanel != null && textSearchResultPanel.isShowing()) {
                    TextResultDialog.this.similarTask.dismiss2();
                }
            }
        }, taskContext);
    }

    /**
     * Maps a link scheme to an intent action: tel gives DIAL, smsto and mailto give SENDTO, and
     * any other scheme, such as https, gives VIEW. A null scheme returns null.
     */
    private String getTagForLink(String scheme) {
        if (scheme == null) {
            return null;
        }
        if (scheme.equals("tel")) {
            return "android.intent.action.DIAL";
        }
        if (scheme.equals("smsto")) {
            return "android.intent.action.SENDTO";
        }
        if (scheme.equals("mailto")) {
            return "android.intent.action.SENDTO";
        }
        return "android.intent.action.VIEW";
    }

    /**
     * The button starts hidden. The TTS listener set in showInternal tints it while speech plays
     * and clears the tint on stop or error.
     */
    private void initTtsButton() {
        ImageView imageView = (ImageView) this.contentView.findViewById(R.id.text_title_bar_tts);
        this.ttsButton = imageView;
        imageView.setVisibility(View.GONE);
        this.ttsButton.clearColorFilter();
        this.ttsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CandidateData currentItem2 = TextResultDialog.this.getCurrentItem();
                if (currentItem2 != null && voicePlayer != null) {
                    voicePlayer.speak(currentItem2.text);
                }
            }
        });
    }

    /**
     * Each request creates a fresh bubble and places it at the vertical window position of the
     * toolbar. The remote-service calls are wrapped separately, so a failure in one does not stop
     * the other or the bubble.
     */
    private void showTextSizeSeek(boolean show) {
        if (show) {
            initTextSizeSeek();
            int[] location = new int[2];
            this.buttonLayout.getLocationInWindow(location);
            try {
                this.mainService.getRemoteService().onCandidateDialogShown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                FVMainUIService.getInstance().getRemoteService().onClose();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            this.textSizePopup.show(location[1], this.normalSelectView.getDipTextSize());
            return;
        }
        if (this.textSizePopup != null) {
            this.textSizePopup.dismiss();
        }
    }

    /**
     * Returns early while searchButton is still null during construction. A usable real-time
     * engine takes precedence over the default search engine icon.
     */
    private void refreshButtons2() {
        if (this.searchButton == null) {
            return;
        }
        SearchEngine defaultEngine = SearchManager.getInstance().getDefaultEngine();
        if (RealTimeSearchEngine.isAvailable2() && !RealTimeSearchEngine.isBlocked()) {
            RealTimeSearchEngine.setEngineIcon(this.searchButton, RealTimeSearchEngine.getDefaultEngine());
            return;
        }
        SearchManager.getInstance().showEngineIcon(this.searchButton, defaultEngine);
    }

    /**
     * Builds the bubble with a listener that applies the new size to both selection views, so
     * switching modes keeps the same size.
     */
    private void initTextSizeSeek() {
        SeekBarBubble seekBarBubble = new SeekBarBubble(this.contentView, 60, 12);
        this.textSizePopup = seekBarBubble;
        seekBarBubble.setSeekListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the seek bar starts at the minimum text size of 12dip
                int textSize = progress + 12;
                // With the 12dip offset, progress 6 gives 18dip. Values equal to the current size
                // are skipped to avoid relayouts while the thumb rests.
                if (textSize != TextResultDialog.this.normalSelectView.getDipTextSize()) {
                    TextResultDialog.this.normalSelectView.setDipTextSize(textSize);
                    TextResultDialog.this.wordSelectView.setDipTextSize(textSize);
                    TextResultDialog.this.textSizePopup.updateThumb(textSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels a pending hide so the bubble stays open while the user drags.
                FooApp.mainHandler.removeCallbacks(TextResultDialog.this.hideSeekRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FooApp.mainHandler.postDelayed(TextResultDialog.this.hideSeekRunnable, 300L);
            }
        });
        // Leaves the new bubble dismissed until showTextSizeSeek(true) continues and shows it.
        showTextSizeSeek(false);
    }

    /**
     * Rebuilds the search and share buttons with fresh listeners on each selection change, then
     * lets updateAiToolbar choose the copy/paste/translate layout.
     */
    private void sendToolbarRefresh() {
        updateIconTint();
        refreshSearchButton();
        this.shareButton.setImageResource(R.drawable.toolbar_share);
        this.shareButton.setDrawText(ResourceUtil.getString(R.string.action_share));
        this.shareButton.setCornerBitmapAlpha(255);
        this.shareButton.setCornerTextAlpha(255);
        CandidateData candidateData = this.currentItem;
        if (candidateData != null) {
            // The share button's corner shows the icon of the app that a plain text share of the
            // current text would go to; without an item the corner is left as it was.
            this.shareButton.setCornerBitmap(ShareUtils.getAppIcon(ShareUtils.buildTextIntent(candidateData.text, null)));
        }
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.share(currentItem, false);
                }
            }
        });
        this.shareButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (actionListener != null) {
                    actionListener.share(currentItem, true);
                }
                return true;
            }
        });
        this.pasteButton.setCornerBitmapAlpha(255);
        this.pasteButton.setCornerTextAlpha(255);
        this.copyButton.setCornerBitmapAlpha(255);
        this.copyButton.setCornerTextAlpha(255);
        // Runs last because it chooses between the two toolbar layouts based on the text that was
        // just selected.
        updateAiToolbar();
    }

    /**
     * Layout used for phone-number selections: the translate slot becomes a phone search, and
     * "more" opens the contact menu instead of the general menu.
     */
    private void setupTranslateToolbar() {
        this.copyButton.setImageResource(R.drawable.toolbar_copy);
        this.copyButton.setDrawText(ResourceUtil.getString(R.string.action_copy));
        this.copyButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        this.copyButton.setCornerIconSize(ViewDimens.dpToPx(4));
        this.copyButton.setCornerBitmapAlpha(255);
        this.copyButton.setCornerTextAlpha(255);
        this.copyButton.setOnClickListener(view -> {
            if (actionListener != null && currentItem != null) {
                actionListener.copy(currentItem);
            }
        });
        this.copyButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (actionListener != null && currentItem != null) {
                    actionListener.copyLong(currentItem);
                }
                return true;
            }
        });
        // Paste is offered only when modernStorage is set; otherwise the button and its spacer are
        // hidden so the toolbar closes up.
        if (StoragePaths.modernStorage) {
            this.pasteButton.setImageResource(R.drawable.toolbar_paste);
            this.pasteButton.setDrawText(ResourceUtil.getString(R.string.action_mode_paste));
            this.pasteButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
            this.pasteButton.setCornerIconSize(ViewDimens.dpToPx(4));
            // A single tap pastes, while a double tap or a long press opens paste options; the
            // long press passes true to pasteWithOptions.
            this.pasteButton.setOnClickListener(new ActionListener() {
                @Override
                public void onSingleClick(View view) {
                    if (actionListener != null && currentItem != null) {
                        actionListener.paste(currentItem, false, true);
                    }
                }

                @Override
                public void onDoubleClick() {
                    if (actionListener != null && currentItem != null) {
                        actionListener.pasteWithOptions(currentItem, false);
                    }
                }
            });
            this.pasteButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (actionListener != null && currentItem != null) {
                        actionListener.pasteWithOptions(currentItem, true);
                    }
                    return true;
                }
            });
        } else {
            this.pasteButton.setVisibility(View.GONE);
            this.contentView.findViewById(R.id.v_space4).setVisibility(View.GONE);
        }
        this.translateButton.setImageResource(R.drawable.toolbar_search_phone);
        this.translateButton.setDrawText(ResourceUtil.getString(R.string.action_search_tel));
        this.translateButton.setCornerBitmap(null);
        this.translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null && currentItem != null) {
                    actionListener.searchPhone(currentItem);
                }
            }
        });
        // The long-press translate action from the other layout is switched off here.
        this.translateButton.setLongClickable(false);
        this.moreButton.setImageResource(R.drawable.toolbar_menu);
        this.moreButton.setDrawText(ResourceUtil.getString(R.string.more));
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextResultDialog.this.showContactMenu(TextResultDialog.this.moreButton);
            }
        });
        this.moreButton.setLongClickable(false);
    }

    /**
     * Layout for ordinary text. It repeats the copy and paste setup of the phone layout, but its
     * translate and more buttons translate the text and open the general menu.
     */
    private void setupCopyToolbar() {
        this.copyButton.setImageResource(R.drawable.toolbar_copy);
        this.copyButton.setDrawText(ResourceUtil.getString(R.string.action_copy));
        this.copyButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        this.copyButton.setCornerIconSize(ViewDimens.dpToPx(4));
        this.copyButton.setCornerBitmapAlpha(255);
        this.copyButton.setCornerTextAlpha(255);
        this.copyButton.setOnClickListener(view -> {
            if (actionListener != null && currentItem != null) {
                actionListener.copy(currentItem);
            }
        });
        this.copyButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (actionListener != null && currentItem != null) {
                    actionListener.copyLong(currentItem);
                }
                return true;
            }
        });
        if (StoragePaths.modernStorage) {
            this.pasteButton.setImageResource(R.drawable.toolbar_paste);
            this.pasteButton.setDrawText(ResourceUtil.getString(R.string.action_mode_paste));
            this.pasteButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
            this.pasteButton.setCornerIconSize(ViewDimens.dpToPx(4));
            this.pasteButton.setOnClickListener(new ActionListener() {
                @Override
                public void onSingleClick(View view) {
                    if (actionListener != null && currentItem != null) {
                        actionListener.paste(currentItem, false, true);
                    }
                }

                @Override
                public void onDoubleClick() {
                    if (actionListener != null && currentItem != null) {
                        actionListener.pasteWithOptions(currentItem, false);
                    }
                }
            });
            this.pasteButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (actionListener != null && currentItem != null) {
                        actionListener.pasteWithOptions(currentItem, true);
                    }
                    return true;
                }
            });
        } else {
            this.pasteButton.setVisibility(View.GONE);
            this.contentView.findViewById(R.id.v_space4).setVisibility(View.GONE);
        }
        this.translateButton.setImageResource(R.drawable.toolbar_translate);
        this.translateButton.setDrawText(ResourceUtil.getString(R.string.action_translate));
        // Overrides the plain translate icon with the one for the configured translate engine.
        SearchManager.getInstance().showTranslateIcon(this.translateButton);
        this.translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null && currentItem != null) {
                    actionListener.translate(currentItem);
                }
            }
        });
        this.translateButton.setLongClickable(true);
        this.translateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (actionListener != null) {
                    actionListener.translateLong(currentItem);
                }
                return true;
            }
        });
        // In restricted mode the translate button and its spacer are hidden.
        if (FooApp.restricted) {
            this.translateButton.setVisibility(View.GONE);
            this.contentView.findViewById(R.id.v_space5).setVisibility(View.GONE);
        }
        this.moreButton.setImageResource(R.drawable.toolbar_menu);
        this.moreButton.setDrawText(ResourceUtil.getString(R.string.more));
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextResultDialog.this.showMoreMenu(TextResultDialog.this.moreButton);
            }
        });
        this.moreButton.setLongClickable(false);
    }

    /**
     * Does nothing until there is a selection. For example, "+1 (555) 123" gets the phone layout
     * and "hello" gets the copy layout.
     */
    private void updateAiToolbar() {
        CandidateData currentItem2 = this.currentItem;
        if (currentItem2 == null) {
            return;
        }
        if (isPhoneNumber(currentItem2.text)) {
            setupTranslateToolbar();
            return;
        }
        setupCopyToolbar();
    }

    /**
     * Both checks use matches(), so they cover the whole token. A token of only whitespace is
     * dropped, and a token that is a single character from the punctuation class is dropped unless
     * reservePunctuation is set; "," is dropped while "a," and ",," are kept.
     */
    private boolean isValidWord(String text) {
        if (Pattern.compile("\\s+|\t|\r|\n").matcher(text).matches()) {
            return false;
        }
        return reservePunctuation || !Pattern.compile("[`~!@#$%^&*()+=|':;',\"\\[\\].<>\u300a\u300b/?~\uff01\uffe5\u2026\u2026& amp;*\uff08\uff09\u2014\u00af_\ufe6a+|{}\u3010\u3011\ufe64\u3014\u3015\u3016\u3017\u20ac\u00a3\u00a2\u02c7\ufe6b\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f\u00a1\u2016|-]").matcher(text).matches();
    }

    /**
     * Creates the client for the id, crops its icon into a 50dp circle on white, and puts it in
     * the corner of both AI buttons. It also refreshes the search icon.
     */
    private void updateAiIcon(int i) {
        currentEntry = AbstractAiClient.createClient(i);
        Bitmap bitmapCircleCrop = ImageUtils.circleCrop(currentEntry.getIcon(),
                ViewDimens.dpToPx(50),
                ViewDimens.dpToPx(50),
                ResourceUtil.getColor2(R.color.white), null);
        this.aiExplainButton.setCornerBitmapAlpha(255);
        this.aiExplainButton.setCornerBitmap(bitmapCircleCrop);
        this.aiChatButton.setCornerBitmap(bitmapCircleCrop);
        this.aiChatButton.setCornerBitmapAlpha(255);
        refreshButtons2();
    }

    /**
     * Re-creates the search button's icon, label and listeners, then lets refreshButtons2 pick the
     * engine icon.
     */
    private void refreshSearchButton() {
        this.searchButton.setImageResource(R.drawable.toolbar_search);
        this.searchButton.setDrawText(ResourceUtil.getString(R.string.action_search));
        this.searchButton.setCornerBitmapAlpha(255);
        this.searchButton.setCornerTextAlpha(255);
        refreshButtons2();
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.search(currentItem);
                }
            }
        });
        this.searchButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Hides the soft keyboard before a long-press search so the chooser is not
                // covered.
                hideKeyboard();
                if (actionListener != null) {
                    actionListener.searchLong(currentItem);
                }
                return true;
            }
        });
    }

    /**
     * True when the whole string is an optional plus sign followed by at least three digits,
     * separated only by spaces, parentheses or hyphens. "+1 (555) 123" matches, while "12" and
     * "tel 123" do not.
     */
    public boolean isPhoneNumber(String url) {
        return !Pattern.compile(
                "\\+?[\\s()-]*(\\d[\\s()-]*){2,}\\d").matcher(url).matches()
                ? false
                : true;
    }

    /**
     * Runs the pending runnable first. An installed translate app receives the text directly and
     * this panel closes; otherwise handleTranslate picks the streaming or request path.
     */
    public void translateOrSearch(String query) {
        TranslateEngine translateEngine = SearchManager.getInstance().getDefaultTranslateEngine();
        runPendingRunnable();
        if (translateEngine.isAppInstalled()) {
            translateEngine.openInApp(query, null);
            if (this.mainService.isReady()) {
                this.mainService.switchToMain(true, false, null);
            }
            dismissPanel(false, true);
            return;
        }
        handleTranslate(query, null, translateEngine);
    }

    /**
     * Turning it on saves the displayed text and shows it with separators stripped, so "138
     * 0013-8000" becomes "13800138000". Turning it off restores the saved text if there is one and
     * clears it.
     */
    private void setRemoveSpacesState(boolean removed) {
        if (removed) {
            this.textBeforeRemoval = this.normalSelectView.getText().toString();
            String strRemoveWhitespace = this.removeWhitespace(this.textBeforeRemoval);
            this.normalSelectView.showSelectable(strRemoveWhitespace);
            this.removeSpaceButton.setImageResource(R.drawable.toolbar_removed_space);
            return;
        }
        if (this.textBeforeRemoval != null) {
            this.normalSelectView.showSelectable(this.textBeforeRemoval);
        }
        this.removeSpaceButton.setImageResource(R.drawable.toolbar_remove_space);
        this.textBeforeRemoval = null;
    }

    /**
     * Builds the phone-number menu: call and SMS, an optional note, up to five action sets,
     * workflows that match text, and text-processing apps. The divider goes on the last item
     * before each new group.
     */
    private void showContactMenu(View view) {
        if (actionListener != null) {
            if (currentItem == null) {
                return;
            }
            ArrayList menuItems = new ArrayList();
            String string = ResourceUtil.getString(R.string.action_call);
            menuItems.add(new PluginMenuItem(string, new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    TextResultDialog.this.actionListener.call(TextResultDialog.this.currentItem);
                }
            }));
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_send_sms), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    // SMS uses the smsto scheme with the selected text as the recipient.
                    Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + currentItem.text));
                    actionListener.startIntent(currentItem, intent);
                }
            }));
            if (noteMenuEnabled) {
                String string_note = ResourceUtil.getString(R.string.note);
                menuItems.add(new PluginMenuItem(string_note, new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view2, String id) {
                        actionListener.note(currentItem);
                    }
                }));
            }
            List actionSets = ActionSetManager.getFileActionSets();
            boolean dividerSet = false;
            // The list is never empty at this point because call and SMS are always added, so the
            // last item can take the divider.
            if (actionSets != null && actionSets.size() > 0) {
                ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
                // At most five action sets are listed.
                for (int i = 0; i < actionSets.size() && i < 5; i++) {
                    menuItems.add(new PluginMenuItem(((ActionList) actionSets.get(i)).name, new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View view2, String id) {
                            actionListener.runActionSet(id, currentItem);
                        }
                    }));
                }
                dividerSet = true;
            }
            List workflows = WorkflowManager2.listMatchingWorkflows("text/*");
            if (workflows != null && workflows.size() > 0) {
                // The workflow group reuses the divider set for action sets, so two groups are not
                // separated twice.
                if (!dividerSet) {
                    ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
                }
                for (int i = 0; i < workflows.size(); i++) {
                    menuItems.add(new PluginMenuItem(((Workflow) workflows.get(i)).name, new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View view2, String id) {
                            actionListener.runWorkflow(id, currentItem);
                        }
                    }));
                }
            }
            final List textProcessors = AndroidUtils.getTextProcessors();
            if (textProcessors != null && textProcessors.size() > 0) {
                ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
                final PackageManager packageManager = FooApp.context.getPackageManager();
                for (int i = 0; i < textProcessors.size(); i++) {
                    try {
                        // The index is copied into a final local so that each callback shares the
                        // app it was built for.
                        final int index = i;
                        menuItems.add(new PluginMenuItem(((ResolveInfo) textProcessors.get(i)).loadLabel(packageManager).toString(), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View view2, String id) {
                                actionListener.shareToApp((ResolveInfo) textProcessors.get(index), currentItem);
                            }
                        }));
                    } catch (Exception unused) {
                    }
                }
            }
            this.popupMenu.setItems(menuItems);
            this.popupMenu.setPreferredWidthDp(178);
            this.popupMenu.showAt(view, null);
        }
    }

    /**
     * Settings menu: text size plus toggles that each save their preference. Keep-punctuation
     * appears only in word mode, where it forces a new segmentation.
     */
    private void showSettingsMenu(View view) {
        List list = new ArrayList();
        list.add(new PluginMenuItem(this.context.getString(R.string.txt_size), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view2, String id) {
                showTextSizeSeek(!isTextSizeShowing());
                popupMenu.dismiss();
            }
        }));
        list.add(new CheckablePluginItem(this.context.getString(R.string.merge_keywords), mergeKeywords, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view2, String id) {
                mergeKeywords = !mergeKeywords;
                popupMenu.dismiss();
                // Re-joins the current selection so the change applies at once, without waiting
                // for the next selection event.
                currentItem = new CandidateData(joinWords(currentSelectView.getSelectionString()));
                AppSettings2.getInstance().setBooleanPref("text_select_merge_keyword", mergeKeywords);
            }
        }));
        list.add(new CheckablePluginItem(this.context.getString(R.string.in_select_order), inSelectOrder, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view2, String id) {
                inSelectOrder = !inSelectOrder;
                normalSelectView.setInSelectOrder(inSelectOrder);
                wordSelectView.setInSelectOrder(inSelectOrder);
                popupMenu.dismiss();
                AppSettings2.getInstance().setBooleanPref("text_select_order", inSelectOrder);
            }
        }));
        list.add(new CheckablePluginItem(this.context.getString(R.string.trim), trimSpaces, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view2, String id) {
                trimSpaces = !trimSpaces;
                popupMenu.dismiss();
                // Trimming saves the cut ends, and turning trimming off adds them back before the
                // text is shown again.
                if (trimSpaces) {
                    currentText = trimText(currentText);
                } else {
                    currentText = recoverTrim(currentText);
                }
                normalSelectView.showSelectable(currentText);
                AppSettings2.getInstance().setBooleanPref("text_select_trim", trimSpaces);
            }
        }));
        if (isWordMode()) {
            list.add(new CheckablePluginItem(this.context.getString(R.string.keep_punctuation), keepPunctuation, new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    keepPunctuation = !keepPunctuation;
                    normalSelectView.setInSelectOrder(inSelectOrder);
                    wordSelectView.setInSelectOrder(inSelectOrder);
                    setReservePunctuation(keepPunctuation);
                    popupMenu.dismiss();
                    AppSettings2.getInstance().setBooleanPref("text_select_reserve_punc", keepPunctuation);
                    if (isWordMode()) {
                        segmentAndSelect(true);
                    }
                }
            }));
        }
        list.add(new CheckablePluginItem(this.context.getString(R.string.mark_link),
                AppSettings2.getInstance().getBoolean("text_select_mark_link", true), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view2, String id) {
                // Reads the stored value rather than a field, so the toggle stays correct across
                // panels.
                boolean markLink = !AppSettings2.getInstance().getBoolean("text_select_mark_link", true);
                popupMenu.dismiss();
                AppSettings2.getInstance().setBooleanPref("text_select_mark_link", markLink);
                normalSelectView.showSelectable(currentText);
            }
        }));
        this.popupMenu.setItems(list);
        // -2 is the platform's WRAP_CONTENT size.
        this.popupMenu.setLayout(-2, ViewDimens.dpToPx(120), -2);
        // The popup is limited to four fifths of the display height, so a 2400 px display allows
        // 1920 px.
        this.popupMenu.setMaxWidth(DisplayUtil.getDisplayHeight(FooApp.context) * 4 / 5);
        this.popupMenu.showAt(view, this.contentView);
    }

    /**
     * The AI task supplies a TextResultDialog as its output; done is shown so it can be closed.
     * The task runs only when there is a current item.
     */
    private void startAiExplain() {
        AiChatTask aiChatTask = new AiChatTask(currentEntry.getClientId());
        aiPanel = aiChatTask.getOutputView();
        aiPanel.setIconTintEnabled(true);
        aiPanel.setDoneVisible(true);
        CandidateData item = getCurrentItem();
        if (item != null) {
            aiChatTask.setText(item.text);
            aiChatTask.execute();
        }
    }

    /**
     * The chat panel opens in every case, but the text is sent only when it differs from the
     * item's historyText or when forceAiChat is set.
     */
    private void startAiChat() {
        ChatPanel chatPanel = ChatPanel.show(true);
        CandidateData item = getCurrentItem();
        if (item != null && (!item.text.equals(item.historyText) || forceAiChat)) {
            chatPanel.switchModelType(currentEntry.getClientId());
            chatPanel.sendMessage(item.text);
        }
    }

    /**
     * General menu for non-phone text. Optional entries depend on the enable flags; "similar"
     * depends on a URL in the text, voice on a TTS engine, and "open" on an app that can handle
     * the text as a link. Action sets, workflows and text processors follow in their own groups.
     */
    private void showMoreMenu(View view) {
        if (actionListener == null || currentItem == null) {
            return;
        }
        ArrayList list = new ArrayList();
        if (languageMenuEnabled) {
            list.add(new PluginMenuItem(this.context.getString(R.string.menu_change_language), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    actionListener.changeLanguage(currentItem);
                }
            }));
        }
        if (settingMenuEnabled && settingsId >= 0) {
            list.add(new PluginMenuItem(this.context.getString(R.string.menu_setting), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    FooApp.WebWidgetHelper.showDialogFor(settingsId, null, floatWnd);
                }
            }));
        }
        if (noteMenuEnabled) {
            list.add(new PluginMenuItem(this.context.getString(R.string.note), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    actionListener.note(currentItem);
                }
            }));
        }
        if (wikiMenuEnabled) {
            list.add(new PluginMenuItem(this.context.getString(R.string.wiki), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    // The encyclopedia engine depends on whether the locale is Chinese.
                    RealTimeSearchEngine.getEngine(LocaleUtils.isChineseLocale() ? "baike.baidu" : "Wikipedia").startSearch(currentItem.text, new RealTimeSearchEngine.SearchListener() {
                        @Override
                        public void onResults(List results) {
                            // The first result's title is shown in a new movable panel with AI
                            // switched off; no results gives a not-found toast.
                            if (results != null && results.size() != 0) {
                                try {
                                    TextResultDialog panel = new TextResultDialog(mainService, null, null);
                                    panel.setTitle(currentItem.text);
                                    panel.setAiEnabled(false);
                                    panel.setPresetTextSize(18);
                                    panel.setToggleVisible(false);
                                    panel.floatWnd.setAdjustSizeIconVisibility(true);
                                    panel.floatWnd.setMovable(true);
                                    panel.setDoneVisible(true);
                                    panel.show(((RealTimeSearchEngine.SearchResult) results.get(0)).title, null, null);
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            ToastUtils.show(R.string.not_found, Toast.LENGTH_LONG);
                        }
                    });
                }
            }));
        }
        // Offered only when the text contains at least one URL and real-time search is allowed.
        if (UriUtils.extractUrls(currentItem.text, null).size() > 0 && !RealTimeSearchEngine.isBlocked()) {
            list.add(new PluginMenuItem(this.context.getString(R.string.similar), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    similarTask = new TextSearchResultPanel(context, currentItem.text);
                    similarTask.setListener(new TextSearchResultPanel.TextSearchListener() {
                        @Override
                        public void onNoResult(RealTimeSearchEngine engine, boolean z) {
                            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                            similarTask.dismiss2();
                        }

                        @Override
                        public void onItemClick(TextSearchResultPanel.TextSearchItem result) {
                            TypedMap bundle = new TypedMap();
                            bundle.putValue("url", result.title2);
                            if (!FVMainUIService.getInstance().isReady()) {
                                bundle.putValue("startByActivity", Boolean.TRUE);
                            }
                            FooApp.WebWidgetHelper.openPlugin("web", bundle);
                            TextResultDialog.this.onConfirm(true);
                        }

                        @Override
                        public void onSettings() {
                            similarTask.openInMainUi();
                            similarTask.dismiss2();
                            TextResultDialog.this.dismissPanel(false, true);
                        }

                        @Override
                        public void onSearchClick() {
                            if (actionListener != null) {
                                actionListener.search(currentItem);
                            }
                        }

                        @Override
                        public void onSearchLongClick() {
                            hideKeyboard();
                            if (actionListener != null) {
                                actionListener.searchLong(currentItem);
                            }
                        }
                    });
                    try {
                        similarTask.setSearchEngine(RealTimeSearchEngine.getEngine("Similar"));
                        String host = new URL((String) UriUtils.extractUrls(currentItem.text, null).get(0)).getHost();
                        String[] parts = host.split("\\.");
                        // search by the last two labels of the host name
                        String domain = parts.length > 2 ? parts[parts.length - 2] + "." + parts[parts.length - 1] : host;
                        similarTask.show(domain);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
        if (voiceMenuEnabled && voicePlayer != null) {
            list.add(new PluginMenuItem(this.context.getString(R.string.voice), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    CandidateData item = getCurrentItem();
                    if (item != null && voicePlayer != null) {
                        voicePlayer.speak(item.text);
                    }
                }
            }));
        }
        if (qrMenuEnabled) {
            list.add(new PluginMenuItem(ResourceUtil.getString(R.string.qrcode), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    if (actionListener != null) {
                        actionListener.showQrCode(currentItem);
                    }
                }
            }));
        }
        final Intent openIntent = buildIntentFor(currentItem);
        List actionSets = ActionSetManager.getFileActionSets();
        if (openIntent != null) {
            list.add(new PluginMenuItem(this.context.getString(R.string.action_open), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view2, String id) {
                    actionListener.startIntent(currentItem, openIntent);
                }
            }));
        }
        boolean hasActionSets = false;
        if (actionSets != null && actionSets.size() > 0) {
            ((PluginMenuItem) list.get(list.size() - 1)).setDivider(true);
            for (int i = 0; i < actionSets.size() && i < 5; i++) {
                list.add(new PluginMenuItem(((ActionList) actionSets.get(i)).name, new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view2, String id) {
                        actionListener.runActionSet(id, currentItem);
                    }
                }));
            }
            hasActionSets = true;
        }
        List workflows = WorkflowManager2.listMatchingWorkflows("text/*");
        if (workflows != null && workflows.size() > 0) {
            if (!hasActionSets) {
                ((PluginMenuItem) list.get(list.size() - 1)).setDivider(true);
            }
            for (int i = 0; i < workflows.size(); i++) {
                list.add(new PluginMenuItem(((Workflow) workflows.get(i)).name, new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view2, String id) {
                        actionListener.runWorkflow(id, currentItem);
                    }
                }));
            }
        }
        final List apps = AndroidUtils.getTextProcessors();
        if (apps != null && apps.size() > 0) {
            // A divider is added only when something comes before the app group.
            if (list.size() > 1) {
                ((PluginMenuItem) list.get(list.size() - 1)).setDivider(true);
            }
            PackageManager packageManager = FooApp.context.getPackageManager();
            for (int i = 0; i < apps.size(); i++) {
                try {
                    final int index = i;
                    list.add(new PluginMenuItem(((ResolveInfo) apps.get(i)).loadLabel(packageManager).toString(), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View view2, String id) {
                            actionListener.shareToApp((ResolveInfo) apps.get(index), currentItem);
                        }
                    }));
                } catch (Exception unused) {
                }
            }
        }
        this.popupMenu.setItems(list);
        this.popupMenu.setPreferredWidthDp(178);
        this.popupMenu.showAt(view, null);
    }

    /**
     * Runs the pending runnable, closes the panel, collapses the main UI to its icon unless the
     * panel is pinned, cleans the item's text in place, and starts the search.
     */
    private void processItem(CandidateData item, SearchEngine searchEngine) {
        runPendingRunnable();
        LogUtil.logStackTrace();
        dismissPanel(false, true);
        if (!pinned) {
            mainService.switchToIcon(true);
        }
        item.text = ArrayUtils.cleanText(item.text, false);
        mainService.searchContent(item, searchEngine);
    }

    /**
     * A pinned panel keeps the runnable so it runs again on the next action; otherwise it runs
     * once.
     */
    void runPendingRunnable() {
        Runnable runnable = this.pendingRunnable;
        if (runnable != null) {
            runnable.run();
            if (!this.pinned) {
                this.pendingRunnable = null;
            }
        }
    }

    // Replaces each URL with a numbered placeholder so that segmentation keeps it in one piece
    private String replaceUrls(String text) {
        // Clearing first ensures restoreUrl sees only the placeholders from this text.
        this.urlPlaceholders.clear();
        ArrayList urlStarts = new ArrayList();
        List urls = UriUtils.extractUrls(text, urlStarts);
        LogUtil.logError("URL", "urlPattern match text: " + text);
        StringBuilder sb = new StringBuilder();
        int length = 0;
        for (int i = 0; i < urls.size(); i++) {
            String url = (String) urls.get(i);
            int urlStart = (Integer) urlStarts.get(i);
            LogUtil.logError("URL", "   got url: " + url);
            // Each placeholder is numbered by position and padded with spaces so the splitter
            // treats it as a separate token; its trimmed form is the map key.
            String placeholder = String.format(" PLACEHOLDERfffREPLACEMENTvvvSTRING%d ", Integer.valueOf(i));
            // For "see X now", where the URL X starts at 4, this appends "see ", then the
            // placeholder, and moves length past the URL; the tail " now" is appended after the
            // loop.
            if (urlStart > length) {
                sb.append(text.substring(length, urlStart));
            }
            sb.append(placeholder);
            this.urlPlaceholders.put(placeholder.trim(), url);
            length = url.length() + urlStart;
        }
        if (length < text.length()) {
            sb.append(text.substring(length, text.length()));
        }
        LogUtil.logError("TextSelectPanel", "TextSegment replace " + sb.toString());
        return sb.toString();
    }

    /**
     * Switches to the word view and marks the word-select button as selected. The normal view is
     * made invisible rather than gone, and the mode is saved so that later showings open in word
     * mode.
     */
    private void showWordMode(String text) {
        this.removeSpaceButton.setVisibility(View.GONE);
        this.normalSelectView.setVisibility(View.INVISIBLE);
        this.wordSelectView.setVisibility(View.VISIBLE);
        // Stores the source text so segmentAndSelect can recognise the same text and skip a second
        // request.
        this.wordSelectView.text = this.currentText;
        this.wordSelectView.showSelectable(text);
        this.wordSelectView.resetTextSize();
        this.wordSelectView.resetSelectionState();
        this.currentSelectView = this.wordSelectView;
        this.editButton.setVisibility(View.GONE);
        this.wordSelectButton.setSelected(true);
        ThemeManager2.setTintColor(this.wordSelectButton, ResourceUtil.getColor2(R.color.filter_icon_select));
        AppSettings2.getInstance().setBooleanPref("text_select_word_mode", true);
    }

    /**
     * Adds back the saved ends and clears them; after a trim of "  abc \n", the text "abc" becomes
     * "  abc \n" again.
     */
    private String recoverTrim(String trimmed) {
        String text = trimHead + trimmed + trimTail;
        trimHead = "";
        trimTail = "";
        LogUtil.logError("TextSelectPanel", "recoverSettingTrim text: " + text);
        return text;
    }

    /**
     * Records what the trim removed: "  abc \n" returns "abc", with head "  " and tail " \n". Any
     * failure while locating the trimmed text only leaves the ends empty.
     */
    private String trimText(String text) {
        trimHead = "";
        trimTail = "";
        String trimmed = ArrayUtils.trim(text);
        try {
            int indexOf = text.indexOf(trimmed);
            if (indexOf > 0) {
                trimHead = text.substring(0, indexOf);
                LogUtil.logError("TextSelectPanel", "settingTrimText head " + indexOf);
            }
            int end = indexOf + trimmed.length();
            if (end < text.length()) {
                trimTail = text.substring(end);
                LogUtil.logError("TextSelectPanel", "settingTrimText tail " + end);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.logError("TextSelectPanel", "settingTrimText text: " + trimmed);
        return trimmed;
    }

    /**
     * Leaving word mode goes through setEditMode(false), which restores the normal view and resets
     * the toolbar.
     */
    private void toggleWordMode() {
        if (!isWordMode()) {
            startWordSelect();
            return;
        }
        setEditMode(false);
        AppSettings2.getInstance().setBooleanPref("text_select_word_mode", false);
    }

    private boolean isWordMode() {
        return this.wordSelectView.getVisibility() == View.VISIBLE;
    }

    /**
     * Caps the text area at the screen height minus the bars, 208dp of chrome (16dp more when
     * pinned) and an optional keyboard height. With density 1, a 2000 px screen, a 60 px status
     * bar, a 100 px nav bar and no keyboard, the cap is 2000-60-100-208 = 1632. Without a nav bar,
     * a further 50dp is subtracted, and a zero status bar counts as 70dp.
     */
    void adjustTextHeight(boolean withKeyboard) {
        int reserved = ViewDimens.dpToPx(208) + (pinned ? ViewDimens.dpToPx(16) : 0);
        int keyboardHeight = withKeyboard ? AppSettings2.getInstance().getIntPref("keyboard_height", AppSettings2.columnWidth) : 0;
        DisplayUtil.DisplayInfo screenInfo = DisplayUtil.getDisplayInfo(FooApp.context);
        int navBarHeight = FooApp.WebWidgetHelper.getNavBarHeight(true);
        int statusBarHeight = screenInfo.statusBarHeight;
        int topHeight = statusBarHeight == 0 ? ViewDimens.dpToPx(70) : statusBarHeight;
        int available = DisplayUtil.getDisplayHeight(FooApp.context) - topHeight - navBarHeight - reserved;
        int maxHeight = (navBarHeight <= 0 ? available - ViewDimens.dpToPx(50) : available) - keyboardHeight;
        textScrollView.setMaxHeight(maxHeight);
        normalSelectView.setVisibleHeight(maxHeight);
        wordSelectView.setVisibleHeight(maxHeight);
        textScrollView.requestLayout();
    }

    /**
     * After the engine is chosen, an installed app closes the panel as from the title bar;
     * otherwise the panel is confirmed without closing its parent.
     */
    void translateItem(CandidateData item) {
        mainService.selectTranslateEngine(item, true, new OcrResultCallback() {
            @Override
            public void onResult(TranslateEngine engine) {
                if (engine.isAppInstalled()) {
                    TextResultDialog.this.dismissPanel(false, true);
                    return;
                }
                TextResultDialog.this.onConfirm(false);
            }
        }, floatWnd);
    }

    /**
     * Streams the translation into a second panel. onStart creates it with a loading title and
     * progress, onPartial replaces its text and title as pieces arrive, and onResult shows the
     * message and closes it.
     */
    private void showTranslateInPanel(String text, TranslateEngine engine) {
        engine.translateStream(text, null, new TranslateEngine.TranslateCallback() {
            TextResultDialog panel;

            @Override
            public void onResult(String message) {
                ToastUtils.show(message, Toast.LENGTH_LONG);
                TextResultDialog resultPanel = panel;
                if (resultPanel != null) {
                    resultPanel.onConfirm(true);
                }
            }

            @Override
            public void onPartial(String result, boolean loading) {
                panel.setText(result);
                panel.setTitle(ResourceUtil.getString(loading ? R.string.loading : R.string.action_translate));
                panel.showProgress(false);
            }

            @Override
            public void onStart() {
                panel = new TextResultDialog(TextResultDialog.this.mainService, null, null);
                panel.setTranslateEnabled(false);
                panel.setAiEnabled(false);
                panel.setDoneVisible(true);
                panel.showWithProgress("", null, null, true);
                panel.setTitle(ResourceUtil.getString(R.string.loading));
            }
        });
    }

    /**
     * The listener runs once, when dismissPanel actually closes the window, and is then dropped.
     */
    public void setOnStopListener(Runnable listener) {
        this.stopListener = listener;
    }

    public void setDoneVisible(boolean visible) {
        this.doneVisible = visible;
        this.doneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setForceAiChat(boolean force) {
        this.forceAiChat = force;
    }

    /**
     * Has no effect unless tinting was enabled with setIconTintEnabled.
     */
    public void updateIconTint() {
        if (this.iconTintEnabled) {
            AndroidUtils.setViewEnabled(this.aiExplainButton, !this.iconDark);
            AndroidUtils.setViewEnabled(this.aiChatButton, !this.iconDark);
        }
    }

    public void setDefaultTextSize(int i) {
        SelectTextView selectTextView = this.normalSelectView;
        if (selectTextView != null) {
            selectTextView.setDefaultTextSizeDip(i);
        }
        SelectTextView selectTextView2 = this.wordSelectView;
        if (selectTextView2 != null) {
            selectTextView2.setDefaultTextSizeDip(i);
        }
    }

    public void setDoneText(String text) {
        this.doneButton.setDrawText(text);
    }

    public void setPresetTextSize(int i) {
        SelectTextView selectTextView = this.normalSelectView;
        if (selectTextView != null) {
            selectTextView.setPresetDipTextSize(i);
        }
        SelectTextView selectTextView2 = this.wordSelectView;
        if (selectTextView2 != null) {
            selectTextView2.setPresetDipTextSize(i);
        }
    }

    public void setSelectEnabled(boolean enabled) {
        this.normalSelectView.setTouchEnabled(enabled);
        this.wordSelectView.setTouchEnabled(enabled);
    }

    public void setSettingsId(int id) {
        this.settingsId = id;
    }

    public void setText(String text) {
        setText(text, false);
    }

    /**
     * Sets both texts, so a later dismiss reports a change only when the user edits after this
     * call.
     */
    public void setText(String text, boolean plain) {
        this.originalText = text;
        this.currentText = text;
        this.normalSelectView.showSelectableText(text, plain);
    }

    public void setTitle(String title) {
        this.titleTextView.setText(title);
    }

    /**
     * Passes fromTitleBar as false, so for a pinned panel with the toggle showing, a confirm
     * without the parent leaves it open and expanded.
     */
    @Override
    public void onConfirm(boolean alsoCloseParent) {
        dismissPanel(alsoCloseParent, false);
    }

    /**
     * Joins with a space, or with nothing when merging. With two or more words the result goes
     * through cleanText; ["New","York"] gives "New York" before cleaning. One word is returned as
     * it is, and an empty list gives "".
     */
    private String joinWords(List list) {
        String strX;
        String delimiter = this.mergeKeywords ? "" : " ";
        String joined = "";
        for (int i = 0; i < list.size(); i++) {
            joined = joined + ((String) list.get(i));
            if (i != list.size() - 1) {
                joined = joined + delimiter;
            }
        }
        if (list.size() > 1) {
            strX = ArrayUtils.cleanText(joined, true);
        } else {
            strX = joined;
        }
        return strX;
    }

    /**
     * Ordered close: a pinned panel only collapses (when asked from the title bar), and an open
     * text-size bubble alone is closed first. Only then does the window go and the one-shot hooks
     * run. Nothing happens when the panel is not shown.
     */
    public void dismissPanel(boolean alsoCloseParent, boolean fromTitleBar) {
        if (!isShown()) {
            return;
        }
        if (this.toggleModeButton.getVisibility() == View.VISIBLE && !alsoCloseParent && this.pinned) {
            if (fromTitleBar) {
                updateExpandState(false);
            }
            return;
        }
        if (isTextSizeShowing()) {
            this.textSizePopup.dismiss();
            return;
        }
        this.floatWnd.dismiss();
        // Stops whatever still fills this panel before other state is reset, and runs at most
        // once.
        if (this.stopListener != null) {
            this.stopListener.run();
            this.stopListener = null;
        }
        if (this.dismissCallback != null && this.currentText != null && !this.currentText.equals(this.originalText)) {
            this.dismissCallback.onDismiss(this.currentText);
            this.dismissCallback = null;
        }
        // Dropping the word list forces the next word-mode request to segment again instead of
        // reusing stale ranges.
        if (this.wordSelectView != null) {
            this.wordSelectView.wordList = null;
        }
        this.textBeforeRemoval = null;
        showProgress(false);
        HighlightManager.getInstance().clear();
        // Closing the parent with alsoCloseParent true lets a chain of panels close together.
        if (this.parentPanel != null) {
            this.parentPanel.onConfirm(true);
        }
        FooApp.WebWidgetHelper.removeWidget(this.closeListener);
        if (voicePlayer != null) {
            voicePlayer.release();
        }
        // A pinned panel's kept runnable is also dropped here, so it cannot outlive the panel.
        this.pendingRunnable = null;
    }

    @Override
    public boolean handleBack() {
        BaseResultPanel baseResultPanel = this.parentPanel;
        if (baseResultPanel != null && baseResultPanel.isShown()) {
            this.parentPanel.onConfirm(true);
            return true;
        }
        if (isTextSizeShowing()) {
            this.textSizePopup.dismiss();
            return true;
        }
        onConfirm(true);
        return true;
    }

    @Override
    protected boolean isExpanded() {
        return this.candidateLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void updateExpandState(boolean expanded) {
        super.updateExpandState(expanded);
        this.candidateLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    @Override
    protected View[] createViews() {
        DispatchTouchListenableFrameLayout dispatchTouchListenableFrameLayout = (DispatchTouchListenableFrameLayout) ThemeLayoutInflater.from(this.context).inflate(R.layout.text_select_result, null);
        this.contentView = dispatchTouchListenableFrameLayout;
        FVBaseActionBarWidget fVBaseActionBarWidget = (FVBaseActionBarWidget) dispatchTouchListenableFrameLayout.findViewById(R.id.ret_titlebar);
        this.actionBar = fVBaseActionBarWidget;

        LinearLayout linearLayout = (LinearLayout) this.contentView.findViewById(R.id.content_panel);
        this.containerView = linearLayout;
        linearLayout.setTag(StoragePaths.marker);
        return new View[]{this.contentView, this.actionBar, this.containerView};
    }

    public void show(String text, Runnable runnable, RectText rectText) {
        showWithCallbacks(text, runnable, rectText, null, null);
    }

    public void showWithCallbacks(String text, Runnable pendingRunnableIn, RectText listener, DismissCallback dismissCallbackIn, Runnable finishRunnableIn) {
        showInternal(text, pendingRunnableIn, listener, dismissCallbackIn, finishRunnableIn, false, false);
    }

    public void showWithFlag(String text, Runnable pendingRunnableIn, RectText listener, DismissCallback dismissCallbackIn, Runnable finishRunnableIn, boolean autoShare) {
        showInternal(text, pendingRunnableIn, listener, dismissCallbackIn, finishRunnableIn, autoShare, false);
    }

    /**
     * Trims the text if that preference is on, resets per-showing state, notifies the remote
     * service and loads the text. When textOnly is set, it stops after loading, so the window is
     * neither laid out nor shown. The posted block shows the window and restores the preferences
     * after the current message has been handled.
     */
    public void showInternal(String text, Runnable pendingRunnableIn, RectText listener, DismissCallback dismissCallbackIn, Runnable finishRunnableIn, boolean textOnly, boolean showLoading) {
        this.trimSpaces = AppSettings2.getInstance().getBoolean("text_select_trim", true);
        if (this.trimSpaces) {
            text = trimText(text);
        }
        this.originalText = text;
        this.currentText = text;
        this.languageType = LanguageDetector.detectLanguage(text);
        this.finishListener = listener;
        this.pendingRunnable = pendingRunnableIn;
        this.finishRunnable = finishRunnableIn;
        this.searching = false;
        this.dismissCallback = dismissCallbackIn;
        MediaProjectManager.getInstance().setKeepProjection(false);
        try {
            this.mainService.getRemoteService().onCandidateDialogShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setEditMode(false);
        LogUtil.logError("TextSelectPanel", "#######show " + text);
        this.normalSelectView.showSelectable(text);
        this.normalSelectView.setAutoSelect(false);
        this.normalSelectView.resetSelectionState();
        // Measuring with unspecified sizes gives the view its natural height before the height cap
        // is applied.
        this.normalSelectView.measure(0, 0);
        if (textOnly) {
            return;
        }
        adjustTextHeight(false);
        this.textScrollView.setScrollerbar(this.fastScrollBar);
        this.normalSelectView.setScrollview(this.textScrollView);
        this.wordSelectView.setScrollview(this.textScrollView);
        this.wordSelectView.setVisibility(View.GONE);
        this.selectAllButton.setImageResource(R.drawable.toolbar_selectall);
        this.textBeforeRemoval = null;
        // Resets the remove-space button and state, because textBeforeRemoval was just cleared.
        setRemoveSpacesState(false);
        showProgress(showLoading);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                TextResultDialog.this.show();
                sendToolbarRefresh();
                // Word mode is restored after show, so the segmentation result lands in a visible
                // panel.
                if (AppSettings2.getInstance().getBoolean("text_select_word_mode", false)) {
                    startWordSelect();
                }
                mergeKeywords = AppSettings2.getInstance().getBoolean("text_select_merge_keyword", false);
                inSelectOrder = AppSettings2.getInstance().getBoolean("text_select_order", false);
                keepPunctuation = AppSettings2.getInstance().getBoolean("text_select_reserve_punc", false);
                normalSelectView.setInSelectOrder(inSelectOrder);
                wordSelectView.setInSelectOrder(inSelectOrder);
                setReservePunctuation(keepPunctuation);
                FooApp.WebWidgetHelper.addWidget(closeListener);
                NetworkUtil.checkInternetAsync(null);
                // The TTS engine is fetched on every show; it is initialised and given a listener
                // only when voice is enabled.
                voicePlayer = TtsEngine.getInstance();
                if (voicePlayer != null && voiceMenuEnabled) {
                    voicePlayer.init();
                    voicePlayer.setListener(new TtsEngine.Listener() {
                        @Override
                        public void onError() {
                            ttsButton.clearColorFilter();
                            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onStart() {
                            ttsButton.setColorFilter(ResourceUtil.getColor2(R.color.color_ff0288d1));
                        }

                        @Override
                        public void onStop() {
                            ttsButton.clearColorFilter();
                        }
                    });
                }
            }
        });
    }

    public void setIconTintEnabled(boolean enabled) {
        this.iconTintEnabled = enabled;
        updateIconTint();
    }

    /**
     * Shows without dismiss or finish callbacks; the progress bar appears after a second if
     * showLoading is set.
     */
    public void showWithProgress(String text, Runnable runnable, RectText listener, boolean showLoading) {
        showInternal(text, runnable, listener, null, null, false, showLoading);
    }

    @Override
    protected void show() {
        adjustTextHeight(false);
        super.show();
        adjustTextHeight(false);
        this.titleBar.setEnableTitleDragMove(pinned);
        this.toggleModeButton.setImageResource(pinned ? R.drawable.toolbar_unpin : R.drawable.toolbar_pin);
    }

    /**
     * Disabled AI buttons are dimmed to half opacity but stay in place; setAiButtonsVisible
     * removes them instead.
     */
    public void setAiEnabled(boolean enabled) {
        this.aiEnabled = enabled;
        this.aiExplainButton.setEnabled(enabled);
        this.aiExplainButton.setAlpha(enabled ? 1.0F : 0.5F);
        this.aiChatButton.setEnabled(enabled);
        this.aiChatButton.setAlpha(enabled ? 1.0F : 0.5F);
    }

    public void setAiButtonsVisible(boolean visible) {
        this.aiExplainButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.aiChatButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setReservePunctuation(boolean reserve) {
        this.reservePunctuation = reserve;
    }

    public void setTranslateEnabled(boolean enabled) {
        this.translateEnabled = enabled;
        this.translateButton.setEnabled(enabled);
        this.translateButton.setAlpha(enabled ? 1.0F : 0.5F);
    }

    /**
     * Always starts from the normal view with the edit button visible. Entering edit mode hides
     * the title and word button and turns done into a back button; leaving it restores them and
     * clears the selection.
     */
    protected void setEditMode(boolean editing) {
        this.editButton.setVisibility(View.VISIBLE);
        this.normalSelectView.setVisibility(View.VISIBLE);
        this.wordSelectView.setVisibility(View.GONE);
        this.currentSelectView = this.normalSelectView;
        if (editing) {
            this.editButton.setVisibility(View.GONE);
            this.titleTextView.setVisibility(View.GONE);
            this.doneButton.setVisibility(View.VISIBLE);
            this.doneButton.setImageResource(R.drawable.toolbar_back);
            this.normalSelectView.setEditable(true);
            this.wordSelectButton.setVisibility(View.GONE);
            return;
        }
        this.editButton.setVisibility(View.VISIBLE);
        this.titleTextView.setVisibility(View.VISIBLE);
        if (!this.doneVisible) {
            this.doneButton.setVisibility(View.GONE);
        }
        this.doneButton.setImageResource(R.drawable.toolbar_close);
        this.normalSelectView.setEditable(false);
        this.normalSelectView.clearSelection();
        this.wordSelectButton.setVisibility(View.VISIBLE);
        this.wordSelectButton.clearColorFilter();
        this.wordSelectButton.setSelected(false);
    }

    /**
     * Removes both runnables first, so the last call wins: showing waits one second, while hiding
     * is posted at once.
     */
    public void showProgress(boolean show) {
        this.handler.removeCallbacks(this.showProgressRunnable);
        this.handler.removeCallbacks(this.hideProgressRunnable);
        if (show) {
            this.handler.postDelayed(this.showProgressRunnable, 1000L);
            return;
        }
        this.handler.post(this.hideProgressRunnable);
    }

    public void setLanguageMenuEnabled(boolean enabled) {
        languageMenuEnabled = enabled;
    }

    public void startWordSelect() {
        segmentAndSelect(false);
    }

    /**
     * Latin text is split locally and shown on the next handler turn. CJK text, or any text
     * without spaces, is segmented remotely: a matching earlier result is reused unless force is
     * set, no network gives a toast, and only one request runs at a time. Text that fits neither
     * branch is left as it is.
     */
    public void segmentAndSelect(final boolean force) {
        if (AndroidUtils.isBlank(currentText)) {
            return;
        }
        if (LanguageDetector.isLatinType(languageType)) {
            // Word ranges are built on the calling thread; only the switch to word mode is posted.
            final String spanned = buildWordSpans(currentText);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showWordMode(spanned);
                }
            });
            return;
        }
        if (LanguageDetector.isCjkType(languageType) || !currentText.contains(" ")) {
            if (wordSelectView.wordList != null && wordSelectView.text != null && wordSelectView.text.equals(currentText) && !force) {
                LogUtil.logError("TextSelectPanel", "########same text");
                showWordMode(wordSelectView.getText().toString());
                return;
            }
            if (!NetworkUtil.isNetworkConnected(context)) {
                ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
                return;
            }
            if (segmentThread != null) {
                ToastUtils.show(R.string.msg_waiting, Toast.LENGTH_LONG);
                return;
            }
            // words are segmented remotely, falling back to the backup server
            segmentThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The request carries the action name and the text with URLs swapped for
                        // placeholders, so URLs come back as single tokens.
                        BinaryBundle binaryBundle = new BinaryBundle();
                        binaryBundle.putString("action", "textSegment");
                        binaryBundle.putString("value", replaceUrls(currentText));
                        String response = HttpUtils.postForString("http://segment.example:37623/textseg", binaryBundle.toBytes());
                        // A null reply from the first server triggers one retry with the same
                        // bytes on the second.
                        if (response == null) {
                            response = HttpUtils.postForString("http://segment-backup.example:37623/textseg", binaryBundle.toBytes());
                        }

                        // The reply is read as a JSON array of word strings. A malformed or null
                        // reply falls into the catch block and shows a failure toast.
                        JSONArray jSONArray = new JSONArray(response);
                        String words = "";
                        ArrayList<WordSelectTextView.WordRange> arrayListWordList = new ArrayList<WordSelectTextView.WordRange>();
                        int intCurrentOffset = 0;
                        // Builds the words and ranges the same way as buildWordSpans: invalid
                        // tokens are skipped, placeholders are restored and separators are counted
                        // into the offsets.
                        for (int i = 0; i < jSONArray.length(); i++) {
                            String word = (String) jSONArray.get(i);
                            if (isValidWord(word)) {
                                word = identityText(restoreUrl(word));
                                words = words + word;
                                arrayListWordList.add(new WordSelectTextView.WordRange(intCurrentOffset, word.length()));
                                if (i != jSONArray.length() - 1) {
                                    words = words + separator;
                                    intCurrentOffset += separator.length() + word.length();
                                }
                            }
                        }
                        wordSelectView.setWordList(arrayListWordList);
                        final String segmented = words;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showWordMode(segmented);
                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                    } finally {
                        // Cleared on success and failure alike, so a failed request does not block
                        // later ones.
                        segmentThread = null;
                    }
                }
            });
            segmentThread.start();
        }
    }

    /**
     * 8 and 0 are the platform values for GONE and VISIBLE.
     */
    public void setToggleVisible(boolean visible) {
        toggleModeButton.setVisibility(!visible ? 8 : 0);
    }

    public CandidateData getCurrentItem() {
        return currentItem;
    }

    /**
     * Returns an intent only when some activity can handle it. A link with a scheme gets the
     * action from getTagForLink, so "tel:123" leads to DIAL. A bare email address becomes a mailto
     * SENDTO intent, and anything else, or a parse failure, gives null.
     */
    public Intent buildIntent(String link) {
        if (link == null) {
            return null;
        }
        Intent intent;
        try {
            Uri uri = Uri.parse(link);
            String scheme = uri.getScheme();
            if (!AndroidUtils.isEmpty(scheme)) {
                String action = getTagForLink(scheme);
                intent = action != null ? new Intent(action, uri) : null;
            } else if (Patterns.EMAIL_ADDRESS.matcher(link).matches()) {
                intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + link));
            } else {
                intent = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }
        if (intent != null) {
            List list = PackageUtils.queryActivities(this.context, intent, 0);
            if (list == null || list.size() == 0) {
                return null;
            }
        }
        return intent;
    }

    /**
     * A null engine falls back to the default. An installed app receives the text and the panel
     * closes. A streaming engine fills a new panel through showTranslateInPanel, and any other
     * engine is asked for a translation, with SearchResultCallback handling the reply.
     */
    protected void handleTranslate(String text, String targetLanguage, TranslateEngine translateEngine) {
        if (translateEngine == null) {
            translateEngine = SearchManager.getInstance().getDefaultTranslateEngine();
        }
        if (translateEngine.isAppInstalled()) {
            translateEngine.openInApp(text, null);
            if (this.mainService.isReady()) {
                this.mainService.switchToMain(true, false, null);
            }
            dismissPanel(false, true);
            return;
        }
        if (translateEngine.isStreaming()) {
            showTranslateInPanel(text, translateEngine);
            return;
        }
        String engineName = translateEngine.getName();
        translateEngine.requestTranslation(text, targetLanguage, new SearchResultCallback(this, engineName));
    }

    // Shown without the main UI around it; the action handler then leaves the main UI alone.
    boolean standalone;
    // Set while a real-time search runs, so a second click does not start another.
    private boolean searching;

    /**
     * Shows or hides the floating window's own loading indicator, separate from this panel's
     * progress bar.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            this.floatWnd.showLoading();
        } else {
            this.floatWnd.dismissLoading();
        }
    }

    TaskContext getUICreator() {
        return this.uiCreator;
    }

    Context getContext() {
        return this.context;
    }

    public void setEditable(boolean editable) {
        this.editButton.setEnabled(editable);
    }

    /**
     * 0 and 8 are the platform values for VISIBLE and GONE.
     */
    public void setTitleVisible(boolean visible) {
        this.titleTextView.setVisibility(visible ? 0 : 8);
    }

    /**
     * Switches only the icon; what the click does still depends on doneVisible and edit mode.
     */
    public void setBackVisible(boolean back) {
        this.doneButton.setImageResource(back ? R.drawable.toolbar_back : R.drawable.toolbar_close);
    }

    public void setSearchEnabled(boolean enabled) {
        this.searchButton.setEnabled(enabled);
    }

    public void setCopyEnabled(boolean enabled) {
        this.copyButton.setEnabled(enabled);
    }

    public void setShareVisible(boolean visible) {
        this.shareButton.setVisibility(visible ? 0 : 8);
    }

    /**
     * Package-level static accessors that expose private state and steps to other classes. Several
     * pairs are aliases that return or call the same thing.
     */
    static Handler getHandler(TextResultDialog d) {
        return d.handler;
    }

    static ClipboardManager getClipboardManager(TextResultDialog d) {
        return d.clipboardManager;
    }

    static TextResultDialog getParentPanel(TextResultDialog d) {
        return d.parentPanel;
    }

    static void setParentPanel(TextResultDialog d, TextResultDialog panel) {
        d.parentPanel = panel;
    }

    static TextSearchResultPanel getSimilarTask(TextResultDialog d) {
        return d.similarTask;
    }

    /**
     * Same field as getSimilarTask.
     */
    static TextSearchResultPanel getSearchResultPanel(TextResultDialog d) {
        return d.similarTask;
    }

    static void setSearchResultPanel(TextResultDialog d, TextSearchResultPanel panel) {
        d.similarTask = panel;
    }

    static RectText getFinishListener(TextResultDialog d) {
        return d.finishListener;
    }

    static TextResultDialog getSelf(TextResultDialog d) {
        return d.self;
    }

    static CandidateData getCurrentItemOf(TextResultDialog d) {
        return d.currentItem;
    }

    static CandidateData getCurrentCandidate(TextResultDialog d) {
        return d.currentItem;
    }

    static void runPendingAction(TextResultDialog d) {
        d.runPendingRunnable();
    }

    /**
     * Runs the pending runnable, exactly like runPendingAction.
     */
    static void finishAction(TextResultDialog d) {
        d.runPendingRunnable();
    }

    static void processItemFor(TextResultDialog d, CandidateData item, SearchEngine engine) {
        d.processItem(item, engine);
    }

    /**
     * Same as processItemFor: runs the pending runnable, closes the panel and searches.
     */
    static void startSearch(TextResultDialog d, CandidateData item, SearchEngine engine) {
        d.processItem(item, engine);
    }

    static void ensureAndProcessFor(TextResultDialog d, CandidateData item) {
        d.ensureAndProcess(item);
    }

    /**
     * Same as ensureAndProcessFor: opens the engine picker for the item.
     */
    static void showSearchEngines(TextResultDialog d, CandidateData item) {
        d.ensureAndProcess(item);
    }

    static void hideKeyboardFor(TextResultDialog d) {
        d.hideKeyboard();
    }

    static void openUrl(TextResultDialog d, String url, String keyword) {
        d.performSearchUrl(url, keyword);
    }

    /**
     * The item is ignored; this only enters edit mode.
     */
    static void editCandidate(TextResultDialog d, CandidateData item) {
        d.setEditMode(true);
    }

    /**
     * Reports the aiEnabled flag.
     */
    static boolean canRealTimeSearch(TextResultDialog d) {
        return d.aiEnabled;
    }

    static boolean isSearching(TextResultDialog d) {
        return d.searching;
    }

    static void setSearching(TextResultDialog d, boolean searching) {
        d.searching = searching;
    }

    /**
     * An active panel has light AI icons; the tint is applied at once if tinting is enabled.
     */
    static void setActive(TextResultDialog d, boolean active) {
        d.iconDark = !active;
        d.updateIconTint();
    }
}
