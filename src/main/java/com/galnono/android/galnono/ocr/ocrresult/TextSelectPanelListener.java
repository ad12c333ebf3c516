/*
 * Handles the actions chosen in a text result panel on behalf of a TextResultDialog, such as
 * share, copy, translate, search, dial, workflow, note and QR code. Most handlers first confirm or
 * dismiss the dialog and call resumeRemote when the dialog is not standalone. They then hand the
 * candidate's text to another component. Work that has to wait is posted as small runnables to the
 * dialog's handler or to FooApp.mainHandler. Many interface methods have empty bodies, so those
 * actions do nothing here.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.util2.AndroidVersion;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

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
 * Keeps the dialog that raised the actions and the main UI service that is used to launch apps and
 * to switch to and query the main view.
 */
class TextSelectPanelListener implements ScreenshotActionListener {
    final FVMainUIService service;
    final TextResultDialog dialog;

    TextSelectPanelListener(TextResultDialog dialog, FVMainUIService service) {
        this.dialog = dialog;
        this.service = service;
    }

    @Override
    public void share(CandidateData candidateData, boolean openDirectly) {
        // The order here is finishAction, then the pending finishRunnable, then dismissal and
        // resumeRemote, and only then the candidate's own search. The runnable is cleared after it
        // runs, so this path runs it at most once.
        TextResultDialog.finishAction(this.dialog);
        if (this.dialog.finishRunnable != null) {
            this.dialog.finishRunnable.run();
            this.dialog.finishRunnable = null;
        }
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(30);
        }
        this.dialog.dismissPanel(false, true);
        if (!this.dialog.standalone) {
            this.dialog.mainService.resumeRemote();
        }
        candidateData.search(openDirectly);
    }

    @Override
    public void runWorkflow(String pluginName, CandidateData data) {
        // A null candidate is ignored. Otherwise loading is ended through a posted
        // FinishLoadingRunnable. A workflow starts only if one is found for the plugin name and it
        // is not already running, so repeated taps do not start it twice.
        if (data != null) {
            TextResultDialog.getHandler(this.dialog).post(new FinishLoadingRunnable(this));
            Workflow w = WorkflowManager2.findWorkflow(pluginName);
            if (w != null && !WorkflowManager.getInstance().isWorkflowRunning(w)) {
                WfData wfData;
                // A visible candidate is passed by file path and must be an ImageCandidate for the
                // cast to succeed; any other candidate passes its text.
                if (data.visible) {
                    wfData = new FileCondition(((ImageCandidate) data).filePath);
                } else {
                    wfData = new Text(data.text);
                }
                WorkflowManager.getInstance().startWorkflow(w, wfData);
            }
        }
    }

    @Override
    public void runActionSet(String pluginName, CandidateData data) {
        // The plugin command runs later on the dialog's handler, not inside this callback.
        TextResultDialog.getHandler(this.dialog).post(new PluginCommandRunnable(this, pluginName, data));
    }

    @Override
    public void send(CandidateData data) {
    }

    @Override
    public void searchSimilar(CandidateData data) {
    }

    @Override
    public void refresh(CandidateData data) {
    }

    @Override
    public void recordGif(CandidateData data) {
    }

    @Override
    public void changeLanguage(CandidateData data) {
        // A standalone dialog builds the language picker with the app-wide FooApp.uiCreator; any
        // other dialog uses its own UI creator.
        if (this.dialog.standalone) {
            new LangSelectDialog(this.dialog.getContext(), FooApp.uiCreator).show();
        } else {
            new LangSelectDialog(this.dialog.getContext(), this.dialog.getUICreator()).show();
        }
    }

    @Override
    public void translateLong(CandidateData data) {
    }

    @Override
    public void recordArea(CandidateData data) {
    }

    @Override
    public void longScreenshot(CandidateData data) {
    }

    @Override
    public void openImage(CandidateData data, boolean autoShow) {
    }

    @Override
    public void showProperty(CandidateData data) {
    }

    @Override
    public void saveLong(CandidateData data) {
    }

    @Override
    public void afterSave(CandidateData data) {
        // A finished save confirms the dialog with false, the same call that the translate and
        // intent paths make.
        this.dialog.onConfirm(false);
    }

    @Override
    public void openFolder(CandidateData data) {
    }

    @Override
    public void shareToApp(ResolveInfo resolveInfo, CandidateData data) {
        if (data != null) {
            // Dismissal is only posted, so the text processor is started before the panel goes
            // away.
            TextResultDialog.getHandler(this.dialog).post(new DismissPanelRunnable(this));
            AndroidUtils.startTextProcessor(resolveInfo, data.text);
        }
    }

    @Override
    public void pasteWithOptions(CandidateData data, boolean autoShow) {
        // Behaves like paste with quick search turned off.
        paste(data, autoShow, false);
    }

    @Override
    public void paste(CandidateData data, boolean autoShow, boolean bQuickSearch) {
        // OpenTextRunnable takes the quick-search flag before autoShow, which is the reverse of
        // this method's parameter order.
        TextResultDialog.getHandler(this.dialog).post(new OpenTextRunnable(this, data, bQuickSearch, autoShow));
    }

    @Override
    public void showQrCode(CandidateData data) {
        if (data != null) {
            // A null bitmap from the QR helper ends the action with an unsupported toast.
            Bitmap b = new QrCodeHelper().generateQrCode(data.text);
            if (b == null) {
                ToastUtils.show(R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
                return;
            }
            // The QR bitmap is shown in a new compact panel as a one-item candidate list, with a
            // HidePanelRunnable passed along with it.
            OcrResultPanel panel = new CompactOcrResultPanel(this.dialog.mainService);
            ImageCandidate c = new ImageCandidate(b, null);
            List<CandidateData> list = new ArrayList();
            list.add(c);
            panel.showResult(list, new HidePanelRunnable(this), null);
        }
    }

    @Override
    public void searchWiki(CandidateData data) {
    }

    @Override
    public void copyImageLong(CandidateData data) {
    }

    @Override
    public void copyImage(CandidateData data) {
    }

    @Override
    public void setWallpaper(CandidateData data) {
    }

    @Override
    public void gif(CandidateData data) {
    }

    @Override
    public void copy(CandidateData data) {
        String text = data.text;
        // The copy happens at once unless the edit button is GONE and the text differs from
        // originalText. For example, with originalText "abc", text "abd" and the button gone, the
        // copy takes the 200 ms delayed path.
        if (this.dialog.editButton.getVisibility() != View.GONE || text.equals(this.dialog.originalText)) {
            // On API 29 (Android 10) and later, non-empty text is also recorded with ClipboardMgr
            // before it goes to the system clipboard.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && !TextUtils.isEmpty(text)) {
                ClipboardMgr.setLastCopiedText(text);
            }
            // Null text is stored as an empty string, so the clip always holds a value.
            TextResultDialog.getClipboardManager(this.dialog).setPrimaryClip(ClipData.newPlainText(null, text == null ? "" : text));
        } else {
            // The text was edited, wait until the edit is applied before copying
            FooApp.mainHandler.postDelayed(new SetClipRunnable(this, text), 200);
        }
        // The copied feedback always fires after 100 ms. For edited text, that is before the 200
        // ms delayed copy.
        TextResultDialog.getHandler(this.dialog).postDelayed(new CopiedRunnable(this), 100);
    }

    @Override
    public void setMainIcon(CandidateData data) {
    }

    @Override
    public void note(CandidateData data) {
        if (data != null) {
            // The boolean returned by saveNote chooses between the success toast, formatted with
            // the note label, and the failure toast.
            if (NoteContentUtils.saveNote(data.text)) {
                ToastUtils.show(ResourceUtil.getFormattedString(R.string.file_create_success, ResourceUtil.getString(R.string.note)), Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void copyLong(CandidateData data) {
        String text = data.text;
        // Uses the same copy-now-or-later rule as copy, but calls the older setText and skips the
        // last-copied record and the copied feedback.
        if (this.dialog.editButton.getVisibility() != View.GONE || text.equals(this.dialog.originalText)) {
            TextResultDialog.getClipboardManager(this.dialog).setText(text == null ? "" : text);
        } else {
            FooApp.mainHandler.postDelayed(new SetTextClipRunnable(this, text), 200);
        }
    }

    public void searchUrl(String query) {
        // The listener is attached before translate is called, so the callback is in place for any
        // result. A true return shows loading and waits for SelectionTranslateCallback. A false
        // return falls back to translateOrSearch and confirms the dialog at once.
        TranslateEngine engine = TranslateEngine.chooseEngine();
        engine.setListener(new SelectionTranslateCallback(this, engine, query));
        if (engine.translate(query)) {
            this.dialog.setLoading(true);
        } else {
            this.dialog.translateOrSearch(query);
            this.dialog.onConfirm(false);
        }
    }

    @Override
    public void translate(CandidateData data) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(31);
        }
        // With the OCR translate instance active, non-null text goes through searchUrl and
        // resumeRemote is skipped. A null candidate falls through and is only logged.
        if (TranslateEngine.isOcrTranslateInstance() && data != null) {
            searchUrl(data.text);
            return;
        }
        if (!this.dialog.standalone) {
            this.dialog.mainService.resumeRemote();
        }
        if (data == null) {
            LogUtil.logError("TextSelectPanel", "getSearchUrl error");
        } else {
            this.dialog.translateOrSearch(data.text);
            this.dialog.onConfirm(false);
        }
    }

    @Override
    public void call(CandidateData data) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(33);
        }
        this.dialog.dismissPanel(false, true);
        if (!this.dialog.standalone) {
            this.dialog.mainService.resumeRemote();
        }
        // The service is flagged as launching an app before the dialer starts with the candidate
        // text appended to tel:.
        this.service.setLaunchingApp(true);
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + data.text));
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
        // non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidUtils.startActivitySafe(this.dialog.getContext(), intent);
        // finishAction runs here after the dialer has been started, whereas share runs it first.
        TextResultDialog.finishAction(this.dialog);
    }

    @Override
    public void zoomIn(CandidateData data) {
        TextResultDialog.editCandidate(this.dialog, data);
    }

    @Override
    public void startIntent(CandidateData data, Intent intent) {
        // The dialog is confirmed and the remote resumed even when the intent is null and the
        // method returns right after.
        this.dialog.onConfirm(false);
        if (!this.dialog.standalone) {
            this.dialog.mainService.resumeRemote();
        }
        if (intent == null) {
            return;
        }
        // An intent without a data URI is started directly as a new task.
        if (intent.getData() == null) {
            this.service.setLaunchingApp(true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidUtils.startActivitySafe(this.dialog.getContext(), intent);
        } else {
            // http and https URIs open through openUrl with no query. Any other scheme, or no
            // scheme, starts the intent as a new task. For example, a tel: URI is started, while
            // an https URI goes to openUrl.
            String scheme = intent.getData().getScheme();
            if (scheme == null || !scheme.equals("http")) {
                if (scheme == null || !scheme.equals("https")) {
                    this.service.setLaunchingApp(true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AndroidUtils.startActivitySafe(this.dialog.getContext(), intent);
                    return;
                }
                TextResultDialog.openUrl(this.dialog, intent.getDataString(), null);
                return;
            }
            TextResultDialog.openUrl(this.dialog, intent.getDataString(), null);
        }
    }

    @Override
    public void searchPhone(CandidateData data) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(32);
        }
        this.dialog.dismissPanel(false, true);
        if (!this.dialog.standalone) {
            this.dialog.mainService.resumeRemote();
        }
        // All whitespace is removed before the search URL is built, so "12 34 56" becomes
        // "123456". The cleaned word is also passed to openUrl.
        String word = data.text.replaceAll("\\s*", "");
        String url = SearchManager.getInstance().formatSearchUrl(word);
        TextResultDialog.openUrl(this.dialog, url, word);
    }

    @Override
    public void search(CandidateData data) {
        SearchEngine mSearchEngine = SearchManager.getInstance().getDefaultEngine();
        // Until the first long click, each plain click raises search_click_times. Clicks seeing
        // counts 0 to 10 search, so the twelfth click sees 11 and shows the hint dialog instead.
        boolean longClicked = AppSettings2.getInstance().getBoolean("search_long_clicked", false);
        int clickTimes = AppSettings2.getInstance().getIntPref("search_click_times", 0);
        if (longClicked || clickTimes <= 10) {
            if (!longClicked) {
                AppSettings2.getInstance().setIntPref("search_click_times", clickTimes + 1);
            }
            // Real-time search needs all of the following: the dialog allows it, no search is
            // running, the engine is available and not blocked for this text, and the default
            // engine is not named chatgpt. The searching flag is set first, so a second tap fails
            // the isSearching check.
            if (TextResultDialog.canRealTimeSearch(this.dialog) && !TextResultDialog.isSearching(this.dialog) && RealTimeSearchEngine.isAvailable2() && !RealTimeSearchEngine.isBlockedFor(data.text) && (mSearchEngine == null || !mSearchEngine.getRawName().equalsIgnoreCase("chatgpt"))) {
                TextResultDialog.setSearching(this.dialog, true);
                // With ChatGPT as the real-time default, an enabled AiSession searches through the
                // dialog. Otherwise the chatgpt engine searches the dialog's current candidate
                // text rather than data.text.
                if (RealTimeSearchEngine.isChatGptDefault()) {
                    if (AiSession.isEnabled()) {
                        TextResultDialog.startSearch(this.dialog, data, mSearchEngine);
                        return;
                    }
                    RealTimeSearchEngine.getEngine("chatgpt").startSearch(TextResultDialog.getCurrentCandidate(this.dialog).text, new RealTimeSearchCallback(this));
                    return;
                }
                // The new search panel is stored on the dialog before its listener is set and it
                // is shown, and every later call reads it back through the getter.
                TextResultDialog.setSearchResultPanel(this.dialog, new TextSearchResultPanel(this.dialog.getContext(), data.text));
                TextResultDialog.getSearchResultPanel(this.dialog).setListener(new TextSearchCallback(this, data));
                TextResultDialog.getSearchResultPanel(this.dialog).show(data.text);
                return;
            }
            LogUtil.logDebug("TextSelectPanel", "RealTimeSearchEngine is blocked");
            // Only a ChatGPT engine is passed on
            if (mSearchEngine == null || !mSearchEngine.getRawName().equalsIgnoreCase("chatgpt")) {
                mSearchEngine = null;
            }
            // This path confirms the dialog with true, unlike translate's false, before the search
            // starts with either the chatgpt engine or null.
            this.dialog.onConfirm(true);
            TextResultDialog.startSearch(this.dialog, data, mSearchEngine);
            return;
        }
        // The search button was clicked often without a long click: suggest the long click function
        MessageDialog askDialog = new MessageDialog(this.dialog.getContext(), this.dialog.getContext().getString(R.string.action_hint), this.dialog.getContext().getString(R.string.search_long_click_hint), this.dialog.getUICreator());
        // Back and outside taps are disabled, so the hint closes only through continuing the
        // search or trying the long-click function.
        askDialog.setCancelable(false);
        askDialog.setEnableOutsideDismiss(false);
        askDialog.setPositiveButton(this.dialog.getContext().getString(R.string.button_continue), new SearchConfirmClickListener(this, askDialog, longClicked, data, mSearchEngine));
        askDialog.setNegativeButton(this.dialog.getContext().getString(R.string.button_try_hint_function), new LongClickConfirmClickListener(this, askDialog, data));
        askDialog.show();
    }

    @Override
    public void searchLong(CandidateData data) {
        // The engine list is shown, and the first long click is stored once. From then on, search
        // stops counting clicks and never shows the hint.
        TextResultDialog.showSearchEngines(this.dialog, data);
        if (!AppSettings2.getInstance().getBoolean("search_long_clicked", false)) {
            AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
        }
    }

    @Override
    public void openSettings(int event) {
        this.dialog.onConfirm(false);
        if (!this.dialog.standalone) {
            this.dialog.mainService.resumeRemote();
        }
        // If the main view is not ready, it is switched to first with no extras, so that
        // showSettingsType has a view to act on; event is passed through unchanged.
        if (!this.service.isReady()) {
            this.service.switchToMain(false, true, null);
        }
        this.service.getMainView().showSettingsType(false, false, event);
    }

    @Override
    public void upgrade() {
    }
}
