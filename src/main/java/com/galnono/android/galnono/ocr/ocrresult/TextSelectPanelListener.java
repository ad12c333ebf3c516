package com.galnono.android.galnono.ocr.ocrresult;

import app.util2.AndroidVersion;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.gesture.LangSelectDialog;
import com.galnono.android.modules.note.NoteContentUtils;

import app.ai2.AiSession;
import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.qrcode.QrCodeHelper;
import app.realtime.search.RealTimeSearchEngine;
import app.screenshot.ScreenshotActionListener;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.translate2.TranslateEngine;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.WfData;
import workflow2.Workflow;
import workflow3.FileCondition;
import workflow3.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the action callbacks of the text result dialog. UI steps are posted to the dialog's
 * handler. Actions with empty bodies do nothing here.
 */
class TextSelectPanelListener implements ScreenshotActionListener {
    final FVMainUIService service;
    final TextResultDialog dialog;

    TextSelectPanelListener(TextResultDialog dialog, FVMainUIService service) {
        this.dialog = dialog;
        this.service = service;
    }

    @Override
    public void onOpen(CandidateData candidateData, boolean openDirectly) {
        TextResultDialog.finishAction(this.dialog);
        // The stored open runnable is cleared after it runs, so a later open does not run it
        // again.
        if (this.dialog.pendingOpenRunnable != null) {
            this.dialog.pendingOpenRunnable.run();
            this.dialog.pendingOpenRunnable = null;
        }
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(30);
        }
        // The dialog is hidden and, outside standalone mode, the main UI is resumed before the
        // candidate opens.
        this.dialog.hide(false, true);
        if (!this.dialog.isStandalone) {
            this.dialog.mainUIService.resumeUI();
        }
        candidateData.open(openDirectly);
    }

    @Override
    public void onRunWorkflow(String pluginName, CandidateData data) {
        if (data != null) {
            // Only the posted step waits for the handler; the workflow below starts at once in
            // this call.
            TextResultDialog.getHandler(this.dialog).post(new RunWorkflowRunnable(this));
            Workflow w = WorkflowManager2.getWorkflow(pluginName);
            // An unknown workflow, or one already running, is not started again. The posted step
            // still runs.
            if (w != null && !WorkflowManager.getInstance().isRunning(w)) {
                WfData wfData;
                // Image candidates pass their file path as a file condition; all others pass their
                // text.
                if (data.isImage) {
                    wfData = new FileCondition(((ImageCandidate) data).filePath);
                } else {
                    wfData = new Text(data.text);
                }
                WorkflowManager.getInstance().run(w, wfData);
            }
        }
    }

    @Override
    public void onRunPlugin(String pluginName, CandidateData data) {
        TextResultDialog.getHandler(this.dialog).post(new PluginActionRunnable(this, pluginName, data));
    }

    @Override
    public void onShare(CandidateData data) {
    }

    @Override
    public void onSelectAll(CandidateData data) {
    }

    @Override
    public void onReadAloud(CandidateData data) {
    }

    @Override
    public void onSendSms(CandidateData data) {
    }

    @Override
    public void onSelectLanguage(CandidateData data) {
        // Standalone dialogs use the app-wide UI creator; others use the one from their content
        // view.
        if (this.dialog.isStandalone) {
            new LangSelectDialog(this.dialog.context, FooApp.uiCreator).show();
        } else {
            new LangSelectDialog(this.dialog.context, this.dialog.contentView.getUICreator()).show();
        }
    }

    @Override
    public void onTranslate(CandidateData data) {
    }

    @Override
    public void onSpeak(CandidateData data) {
    }

    @Override
    public void onShowMap(CandidateData data) {
    }

    @Override
    public void onEditText(CandidateData data, boolean autoShow) {
    }

    @Override
    public void onSendEmail(CandidateData data) {
    }

    @Override
    public void onSaveFile(CandidateData data) {
    }

    @Override
    public void onClose(CandidateData data) {
        this.dialog.dismiss(false);
    }

    @Override
    public void onAddContact(CandidateData data) {
    }

    @Override
    public void onOpenWith(ResolveInfo resolveInfo, CandidateData data) {
        if (data != null) {
            TextResultDialog.getHandler(this.dialog).post(new OpenWithRunnable(this));
            // The handler step is only posted, so openWith runs before it.
            AndroidUtils.openWith(resolveInfo, data.text);
        }
    }

    @Override
    public void onSearchResult(CandidateData data, boolean autoShow) {
        onShowSearchResult(data, autoShow, false);
    }

    @Override
    public void onShowSearchResult(CandidateData data, boolean autoShow, boolean bQuickSearch) {
        TextResultDialog.getHandler(this.dialog).post(new ShowSearchResultRunnable(this, data, bQuickSearch, autoShow));
    }

    @Override
    public void onShowQrCode(CandidateData data) {
        if (data != null) {
            // When no bitmap is generated, a toast reports the operation as unsupported and no
            // panel opens.
            Bitmap b = new QrCodeHelper().generateQrCode(data.text);
            if (b == null) {
                ToastUtils.show(R.string.msg_operation_unsupported, 1);
                return;
            }
            // The QR bitmap is shown alone, as a single image candidate in a compact panel.
            OcrResultPanel panel = new CompactOcrResultPanel(this.dialog.mainUIService);
            ImageCandidate c = new ImageCandidate(b, null);
            List<CandidateData> list = new ArrayList();
            list.add(c);
            panel.show(list, new QrCodeShowCallback(this), null);
        }
    }

    @Override
    public void onOpenWiki(CandidateData data) {
    }

    @Override
    public void onSaveImage(CandidateData data) {
    }

    @Override
    public void onCopyImage(CandidateData data) {
    }

    @Override
    public void onSetWallpaper(CandidateData data) {
    }

    @Override
    public void onAddCalendar(CandidateData data) {
    }

    @Override
    public void onCopy(CandidateData data) {
        String str = data.text;
        // The text is copied at once when there is no editor or the text still equals the
        // original.
        if (this.dialog.textEditor == null || str.equals(this.dialog.originalText)) {
            // From API 29 on, non-empty text is also recorded as the last copied text.
            if (AndroidVersion.getSdkInt() >= 29 && !TextUtils.isEmpty(str)) {
                ClipboardMgr.setLastCopiedText(str);
            }
            // A null text is copied as an empty string.
            TextResultDialog.getClipboardManager(this.dialog).setPrimaryClip(ClipData.newPlainText(null, str == null ? "" : str));
        } else {
            // The text was edited, wait until the edit is applied before copying
            FooApp.mainHandler.postDelayed(new DelayedCopyRunnable(this, str), 200);
        }
        // This runs 100 ms later in both branches, so for edited text it comes before the 200 ms
        // delayed copy.
        TextResultDialog.getHandler(this.dialog).postDelayed(new CopyDoneRunnable(this), 100);
    }

    @Override
    public void onFavorite(CandidateData data) {
    }

    @Override
    public void onSaveNote(CandidateData data) {
        if (data != null) {
            if (NoteContentUtils.saveNote(data.text)) {
                ToastUtils.show(ResourceUtil.format(R.string.file_create_success, ResourceUtil.getString(R.string.note)), 1);
            } else {
                ToastUtils.show(ResourceUtil.getString(R.string.task_fail), 1);
            }
        }
    }

    @Override
    public void onSetClipboardText(CandidateData data) {
        String str = data.text;
        // This follows the same rule as onCopy: set at once only with no editor or unchanged text,
        // otherwise after 200 ms.
        if (this.dialog.textEditor == null || str.equals(this.dialog.originalText)) {
            TextResultDialog.getClipboardManager(this.dialog).setText(str == null ? "" : str);
        } else {
            FooApp.mainHandler.postDelayed(new DelayedSetTextRunnable(this, str), 200);
        }
    }

    /**
     * If the translate engine takes the request, the dialog shows loading and the listener handles
     * the answer. If it refuses, a plain search opens and the dialog closes.
     */
    public void searchUrl(String query) {
        TranslateEngine engine = TranslateEngine.getInstance();
        // The listener is set before the request so it is in place when the answer arrives.
        engine.setListener(new SearchUrlListener(this, engine, query));
        if (engine.request(query)) {
            this.dialog.setLoading(true);
        } else {
            this.dialog.openSearch(query);
            this.dialog.dismiss(false);
        }
    }

    @Override
    public void onSearchUrl(CandidateData data) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(31);
        }
        // With translation enabled, the query goes through searchUrl and the main UI is not
        // resumed here.
        if (TranslateEngine.isEnabled()) {
            searchUrl(data.text);
            return;
        }
        if (!this.dialog.isStandalone) {
            this.dialog.mainUIService.resumeUI();
        }
        if (data == null) {
            LogUtil.error("TextSelectPanel", "getSearchUrl error");
        } else {
            this.dialog.openSearch(data.text);
            this.dialog.dismiss(false);
        }
    }

    @Override
    public void onDial(CandidateData data) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(33);
        }
        this.dialog.hide(false, true);
        if (!this.dialog.isStandalone) {
            this.dialog.mainUIService.resumeUI();
        }
        // The service is flagged as starting an activity before the launch.
        this.service.setStartingActivity(true);
        // DIAL opens the dialer with the number filled in but does not place the call. The text is
        // appended to "tel:" as it is.
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + data.text));
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from a
        // non-activity context.
        intent.addFlags(268435456);
        AndroidUtils.startActivity(this.dialog.context, intent);
        // Unlike onOpen, finishAction runs last here.
        TextResultDialog.finishAction(this.dialog);
    }

    @Override
    public void onEdit(CandidateData data) {
        TextResultDialog.editCandidate(this.dialog, data);
    }

    @Override
    public void onOpenIntent(CandidateData data, Intent intent) {
        this.dialog.dismiss(false);
        if (!this.dialog.isStandalone) {
            this.dialog.mainUIService.resumeUI();
        }
        if (intent == null || intent.getData() == null) {
            this.service.setStartingActivity(true);
            intent.addFlags(268435456);
            AndroidUtils.startActivity(this.dialog.context, intent);
        } else {
            // http and https URLs open through openUrl. Any other scheme, or no scheme, starts the
            // intent as an activity.
            String scheme = intent.getData().getScheme();
            if (scheme == null || !scheme.equals("http")) {
                if (scheme == null || !scheme.equals("https")) {
                    this.service.setStartingActivity(true);
                    intent.addFlags(268435456);
                    AndroidUtils.startActivity(this.dialog.context, intent);
                    return;
                }
                TextResultDialog.openUrl(this.dialog, intent.getDataString(), null);
                return;
            }
            TextResultDialog.openUrl(this.dialog, intent.getDataString(), null);
        }
    }

    @Override
    public void onSearchWord(CandidateData data) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(32);
        }
        this.dialog.hide(false, true);
        if (!this.dialog.isStandalone) {
            this.dialog.mainUIService.resumeUI();
        }
        // All whitespace is removed, so " new york " becomes "newyork".
        String word = data.text.replaceAll("\\s*", "");
        String url = SearchManager.getInstance().getSearchUrl(word);
        TextResultDialog.openUrl(this.dialog, url, word);
    }

    @Override
    public void onSearch(CandidateData data) {
        SearchEngine mSearchEngine = SearchManager.getInstance().getCurrentEngine();
        // Until search has been long-clicked once, clicks are counted. Stored counts 0 to 10 pass,
        // so the first 11 clicks search and the 12th and later show the hint.
        boolean longClicked = AppSettings2.getInstance().getBoolean("search_long_clicked", false);
        int clickTimes = AppSettings2.getInstance().getIntPref("search_click_times", 0);
        if (longClicked || clickTimes <= 10) {
            if (!longClicked) {
                AppSettings2.getInstance().setIntPref("search_click_times", clickTimes + 1);
            }
            // Real-time search needs all of these: the dialog allows it, no search is running, the
            // engine is enabled, the text is not blocked, and the current engine is not ChatGPT.
            if (TextResultDialog.canRealTimeSearch(this.dialog) && !TextResultDialog.isSearching(this.dialog) && RealTimeSearchEngine.isEnabled() && !RealTimeSearchEngine.isBlocked(data.text) && (mSearchEngine == null || !mSearchEngine.getName().equalsIgnoreCase("chatgpt"))) {
                // The flag is set before either branch, so a repeat click fails the isSearching
                // check.
                TextResultDialog.setSearching(this.dialog, true);
                // In AI mode, a ready session searches directly. Otherwise the ChatGPT engine
                // searches the current candidate's text with a login callback.
                if (RealTimeSearchEngine.isAiMode()) {
                    if (AiSession.isReady()) {
                        TextResultDialog.startSearch(this.dialog, data, mSearchEngine);
                        return;
                    }
                    RealTimeSearchEngine.getEngine("chatgpt").search(TextResultDialog.getCurrentCandidate(this.dialog).text, new ChatGptLoginCallback(this));
                    return;
                }
                // Results go to a new text search panel stored on the dialog.
                TextResultDialog.setSearchResultPanel(this.dialog, new TextSearchResultPanel(this.dialog.context, data.text));
                TextResultDialog.getSearchResultPanel(this.dialog).setSearchListener(new RealTimeSearchListener(this, data));
                TextResultDialog.getSearchResultPanel(this.dialog).search(data.text);
                return;
            }
            // This point is reached when any real-time condition fails, not only when the text is
            // blocked.
            LogUtil.info("TextSelectPanel", "RealTimeSearchEngine is blocked");
            // Only a ChatGPT engine is passed on
            if (mSearchEngine == null || !mSearchEngine.getName().equalsIgnoreCase("chatgpt")) {
                mSearchEngine = null;
            }
            // The dialog is dismissed before the search starts.
            this.dialog.dismiss(true);
            TextResultDialog.startSearch(this.dialog, data, mSearchEngine);
            return;
        }
        // The search button was clicked often without a long click: suggest the long click function
        MessageDialog askDialog = new MessageDialog(this.dialog.context, this.dialog.context.getString(R.string.action_hint), this.dialog.context.getString(R.string.search_long_click_hint), this.dialog.contentView.getUICreator());
        // The hint can't be closed by back or by an outside tap, so one of its two buttons must be
        // chosen.
        askDialog.setCancelable(false);
        askDialog.setEnableOutsideDismiss(false);
        askDialog.setPositiveButton(this.dialog.context.getString(R.string.button_continue), new SearchContinueListener(this, askDialog, longClicked, data, mSearchEngine));
        askDialog.setNegativeButton(this.dialog.context.getString(R.string.button_try_hint_function), new TryHintListener(this, askDialog, data));
        askDialog.show();
    }

    @Override
    public void onSearchLongClick(CandidateData data) {
        TextResultDialog.showSearchEngines(this.dialog, data);
        // Once set, this flag stops click counting and the hint for good.
        if (!AppSettings2.getInstance().getBoolean("search_long_clicked", false)) {
            AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
        }
    }

    @Override
    public void onShowMainUI(int event) {
        this.dialog.dismiss(false);
        if (!this.dialog.isStandalone) {
            this.dialog.mainUIService.resumeUI();
        }
        // The main UI is shown only if hidden, but its view is always reset.
        if (!this.service.isMainUIShown()) {
            this.service.showMainUI(false, true, null);
        }
        this.service.getMainUI().resetView();
    }

    @Override
    public void onCancel() {
    }
}
