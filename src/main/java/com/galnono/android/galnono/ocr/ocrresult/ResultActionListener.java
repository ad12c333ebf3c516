/*
 * Carries out the action the user picks on an OCR or screenshot result, with one
 * ScreenshotActionListener method per action, working on the panel and service given at
 * construction. Most actions first close the panel with onConfirm or dismissPanel. They then run
 * panel.pendingAction and null it so the same hook doesn't run again, and finally hand off to an
 * intent, the service, a plugin or a search. Work that needs an image file saves the
 * ImageCandidate first and continues in a small Runnable, and follow-up work is posted to the
 * panel's handler. The search_click_times and search_long_clicked preferences are shared between
 * search and searchLong.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.util2.AndroidVersion;
import android.content.ClipData;
import android.content.Context;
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
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.gesture.LangSelectDialog;
import com.galnono.android.modules.note.NoteContentUtils;
import com.galnono.android.plugin.MainInterface;

import app.ai2.AiSession;
import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.dialogs.FilePropertyDialog;
import app.dialogs.PathPickerDialog2;
import app.image.recognize.ImageRecognizer;
import app.item.FileItem2;
import app.model.TaskContext;
import app.qrcode.QrCodeHelper;
import app.realtime.search.RealTimeSearchEngine;
import app.screenshot.ScreenshotActionListener;
import app.search3.BaseSearchEngine;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.translate2.TranslateEngine;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import ocr.zoom.OCRImageZoomView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class ResultActionListener implements ScreenshotActionListener {
    final OcrResultPanel panel;
    final FVMainUIService service;

    ResultActionListener(OcrResultPanel panel, FVMainUIService service) {
        this.panel = panel;
        this.service = service;
    }

    @Override
    public void startIntent(CandidateData candidate, Intent intent) {
        panel.onConfirm(false);
        if (intent != null && intent.getData() != null) {
            String scheme = intent.getData().getScheme();
            if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                OcrResultPanel.callOpenSearchUrl(panel, intent.getDataString(), null, null);
                return;
            }
        }
        if (panel.pendingAction != null) {
            panel.pendingAction.run();
            panel.pendingAction = null;
        }
        service.setLaunchingApp(true);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
        // startActivitySafe is used instead of a bare startActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidUtils.startActivitySafe(panel.getContext(), intent);
    }

    @Override
    public void upgrade() {
        // Closes the panel and runs the pending hook, then opens this package's store page through
        // a VIEW intent on the application context; setAnimated is called only when the plugin
        // interface is set.
        panel.dismissPanel(false, true);
        if (panel.pendingAction != null) {
            panel.pendingAction.run();
            panel.pendingAction = null;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(AndroidUtils.getMarketUrl("com.galnono.android.galnono")));
        AndroidUtils.startActivitySafe(FooApp.context, intent);
        MainInterface ui = FooApp.WebWidgetHelper;
        if (ui != null) {
            ui.setAnimated(true, true);
        }
    }

    @Override
    public void call(CandidateData candidate) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(33);
        }
        panel.onConfirm(false);
        if (panel.pendingAction != null) {
            panel.pendingAction.run();
            panel.pendingAction = null;
        }
        service.setLaunchingApp(true);
        // ACTION_DIAL with a tel: URI opens the dialer pre-filled with the candidate text and does
        // not place the call itself.
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + candidate.text));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidUtils.startActivitySafe(panel.getContext(), intent);
    }

    @Override
    public void refresh(CandidateData candidate) {
        // Re-runs recognition on the bitmap currently shown in the image panel after finishing the
        // old session. The candidate is disabled and shows the loading string until
        // OcrTaskCallback reports back for this same candidate.
        OcrResultPanel.setUpdating(panel, true);
        service.isOcrRefreshing = true;
        OcrResultPanel.callFinishSession(panel);
        ImageRecognizer recognizer = ImageRecognizer.create();
        recognizer.setListener(new OcrTaskCallback(this, candidate));
        recognizer.process(panel.imagePanel.getCurrentItem().bitmap);
        candidate.enabled = false;
        String loading = ResourceUtil.getString(R.string.loading);
        candidate.title = null;
        if (candidate.text != null && candidate.enabled && !candidate.text.equals(loading)) {
            candidate.title = candidate.text;
        }
        candidate.text = loading;
        // Only this candidate's row is redrawn, so the other results keep their content during the
        // re-run.
        OcrResultPanel.getResultAdapter(panel).refreshItem(candidate);
    }

    @Override
    public void send(CandidateData candidate) {
        // Sharing needs a file. A candidate with no filePath, or with needsSave set, is saved
        // first and ShareTextTask runs after the save; otherwise the task is posted to the panel
        // handler. A non-image candidate fails the cast, and the catch makes the call do nothing.
        try {
            panel.onConfirm(false);
            if (panel.pendingAction != null) {
                panel.pendingAction.run();
                panel.pendingAction = null;
            }
            ImageCandidate imgCandidate = (ImageCandidate) candidate;
            Runnable task = new ShareTextTask(this, imgCandidate);
            if (AndroidUtils.isEmpty(imgCandidate.filePath) || imgCandidate.needsSave) {
                imgCandidate.saveThen(task);
            } else {
                OcrResultPanel.getHandler(panel).post(task);
            }
        } catch (Exception e) { }
    }

    @Override
    public void copyImage(CandidateData candidate) {
        // Uses the same save-then-run scheme as send, with CopyTextAction, but the panel is not
        // confirmed here.
        try {
            ImageCandidate imgCandidate = (ImageCandidate) candidate;
            Runnable task = new CopyTextAction(this, imgCandidate);
            if (AndroidUtils.isEmpty(imgCandidate.filePath) || imgCandidate.needsSave) {
                imgCandidate.saveImageInternal(task, false, null, null, true);
            } else {
                OcrResultPanel.getHandler(panel).post(task);
            }
        } catch (Exception e) { }
    }

    @Override
    public void copyImageLong(CandidateData candidate) {
        // A variant that uses saveImage and CopyTextNotifyTask, saving only when there is no file
        // yet or needsSave is set.
        try {
            ImageCandidate imgCandidate = (ImageCandidate) candidate;
            Runnable task = new CopyTextNotifyTask(this, imgCandidate);
            if (AndroidUtils.isEmpty(imgCandidate.filePath) || imgCandidate.needsSave) {
                imgCandidate.saveImage(task, false, null);
            } else {
                OcrResultPanel.getHandler(panel).post(task);
            }
        } catch (Exception e) { }
    }

    @Override
    public void paste(CandidateData candidate, boolean translate, boolean force) {
        // There are two paths. A forced paste without translation, or any paste from a compact
        // panel, shows loading and runs ShowMainUiRunnable on a new thread; everything else closes
        // the panel and opens the text through the service's openUrl. For example, on a full panel
        // paste(c, false, true) takes the thread and paste(c, true, true) takes openUrl.
        if ((force && !translate) || (panel instanceof CompactOcrResultPanel)) {
            panel.setLoading(true);
            new Thread(new ShowMainUiRunnable(this, candidate, translate)).start();
        } else {
            panel.onConfirm(false);
            if (panel.pendingAction != null) {
                panel.pendingAction.run();
                panel.pendingAction = null;
            }
            FVMainUIService.getInstance().openUrl(candidate.text, translate);
        }
    }

    @Override
    public void share(CandidateData candidate, boolean translate) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(30);
        }
        // Unlike most actions, this dismisses the panel instead of confirming it, then lets the
        // candidate run its own search with the translate flag.
        panel.dismissPanel(false, true);
        if (panel.pendingAction != null) {
            panel.pendingAction.run();
            panel.pendingAction = null;
        }
        candidate.search(translate);
    }

    @Override
    public void search(CandidateData candidate) {
        // Image candidates (visible) go straight to the default image engine, and the panel is
        // dismissed first only in debug builds.
        if (candidate.visible) {
            if (FooApp.debugEnabled) {
                panel.dismissPanel(false, true);
            }
            BaseSearchEngine imageEngine = SearchManager.getInstance().getDefaultImageEngine();
            OcrResultPanel.callFinishWithResult(panel, candidate, imageEngine);
            return;
        }
        SearchEngine defaultEngine = SearchManager.getInstance().getDefaultEngine();
        boolean clicked = AppSettings2.getInstance().getBoolean("search_long_clicked", false);
        int clickTimes = AppSettings2.getInstance().getIntPref("search_click_times", 0);
        Context ctx = panel.getContext();
        // For text, the counter starts at 0 and is bumped on each search while search_long_clicked
        // is false. The search that finds it at 11, the twelfth, shows this hint instead of
        // searching. Because a shown hint doesn't bump the counter, the hint keeps appearing while
        // search_long_clicked stays false.
        if (!clicked && clickTimes > 10) {
            MessageDialog dlg = new MessageDialog(ctx, ctx.getString(R.string.action_hint),
                    ctx.getString(R.string.search_long_click_hint), panel.getUICreator());
            // The dialog is made non-cancelable and ignores outside taps, leaving the next step to
            // the two button listeners.
            dlg.setCancelable(false);
            dlg.setEnableOutsideDismiss(false);
            dlg.setPositiveButton(ctx.getString(R.string.button_continue), new ContinueSearchClickListener(this, dlg, clicked, candidate, defaultEngine));
            dlg.setNegativeButton(ctx.getString(R.string.button_try_hint_function), new LongClickSearchListener(this, dlg, candidate));
            dlg.show();
            return;
        }
        if (!clicked) {
            AppSettings2.getInstance().setIntPref("search_click_times", clickTimes + 1);
        }
        // Real-time search is used only when it is available and not blocked for this text, and
        // only when the default engine's raw name is not chatgpt (compared ignoring case).
        if (RealTimeSearchEngine.isAvailable2() && !RealTimeSearchEngine.isBlockedFor(candidate.text)
                && (defaultEngine == null || !defaultEngine.getRawName().equalsIgnoreCase("chatgpt"))) {
            // When ChatGPT is the real-time default, an enabled AiSession finishes with the
            // default engine; otherwise the chatgpt real-time engine searches and reports to
            // OcrProgressCallback.
            if (RealTimeSearchEngine.isChatGptDefault()) {
                if (AiSession.isEnabled()) {
                    OcrResultPanel.callFinishWithResult(panel, candidate, defaultEngine);
                    return;
                }
                RealTimeSearchEngine.getEngine("chatgpt").startSearch(candidate.text, new OcrProgressCallback(this));
                return;
            }
            // Other real-time results show in a TextSearchResultPanel, stored as the panel's
            // aiPanel so that WebSearchCallback can reach and dismiss it.
            OcrResultPanel.setAiPanel(panel, new TextSearchResultPanel(panel.getContext(), candidate.text));
            OcrResultPanel.getAiPanel(panel).setListener(new WebSearchCallback(this, candidate));
            OcrResultPanel.getAiPanel(panel).show(candidate.text);
            return;
        }
        LogUtil.logError("OCRResultPanel", "RealTimeSearchEngine is blocked");
        // In the fallback, the default engine is passed on only when it is the chatgpt engine;
        // otherwise null is passed.
        SearchEngine engine = (defaultEngine == null || !defaultEngine.getRawName().equalsIgnoreCase("chatgpt")) ? null : defaultEngine;
        OcrResultPanel.callFinishWithResult(panel, candidate, engine);
    }

    @Override
    public void setWallpaper(CandidateData candidate) {
        Intent intent = new Intent(FooApp.context, MainUIShadowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_activity_request", 15);
        // The same key, 15, is used for the pending bitmap and for the start_activity_request
        // extra, and the bitmap is stored before the shadow activity is started.
        ShadowActivity.putPendingData(15, candidate.bitmap);
        ShadowActivity.startShadowActivity(intent, false);
        panel.onConfirm(false);
        if (panel.pendingAction != null) {
            panel.pendingAction.run();
            panel.pendingAction = null;
        }
    }

    @Override
    public void showProperty(CandidateData candidate) {
        // Only visible candidates are handled, and they are read as ImageCandidate for the file
        // path shown in the property dialog.
        if (candidate.visible) {
            FileItem2 item = FileItem2.create(((ImageCandidate) candidate).filePath);
            new FilePropertyDialog(panel.getContext(), item, panel.getUICreator()).show();
        }
    }

    @Override
    public void setMainIcon(CandidateData candidate) {
        // Asks for confirmation before replacing the floating icon; ConfirmIconClickListener does
        // the work, and tapping outside dismisses the dialog without any change.
        Context ctx = panel.getContext();
        MessageDialog dlg = new MessageDialog(ctx, ctx.getString(R.string.setting_main_icon),
                ctx.getString(R.string.setting_main_icon_dialog_msg), panel.getUICreator());
        dlg.setEnableOutsideDismiss(true);
        dlg.setDefaultNegativeButton();
        dlg.setPositiveButton(R.string.button_confirm, new ConfirmIconClickListener(this, dlg, candidate));
        dlg.show();
    }

    @Override
    public void runActionSet(String actionName, CandidateData candidate) {
        // SaveResultTask is posted, so the action set runs on the handler after this call returns.
        OcrResultPanel.getHandler(panel).post(new SaveResultTask(this, actionName, candidate));
    }

    @Override
    public void shareToApp(ResolveInfo info, CandidateData candidate) {
        // Null candidates are ignored; the panel refresh is posted, so it runs after the text
        // processor has been started.
        if (candidate == null) return;
        OcrResultPanel.getHandler(panel).post(new RefreshPanelTask4(this));
        AndroidUtils.startTextProcessor(info, candidate.text);
    }

    @Override
    public void openSettings(int action) {
        panel.onConfirm(false);
        if (panel.pendingAction != null) {
            panel.pendingAction.run();
            panel.pendingAction = null;
        }
        // When the service is not ready, the main UI is switched in first, before its main view is
        // asked to show the settings page for this action.
        if (!service.isReady()) {
            service.switchToMain(false, true, null);
        }
        service.getMainView().showSettingsType(false, false, action);
    }

    @Override
    public void gif(CandidateData candidate) {
        OcrResultPanel.callShowImageSlices(panel, candidate);
    }

    @Override
    public void translate(CandidateData candidate) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(31);
        }
        // Null candidates are logged and ignored, but only after the action has been reported.
        if (candidate == null) {
            LogUtil.logErrorForce("OCRResultPanel", "getSearchUrl error");
            return;
        }
        // With the OCR translate engine, the text is handled inside the panel, which stays open;
        // otherwise the text is sent as a result and the panel is confirmed.
        if (TranslateEngine.isOcrTranslateInstance()) {
            OcrResultPanel.callHandleSearchText(panel, candidate.text);
        } else {
            OcrResultPanel.callSendTextResult(panel, candidate.text);
            panel.onConfirm(false);
        }
    }

    @Override
    public void searchPhone(CandidateData candidate) {
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(32);
        }
        panel.onConfirm(false);
        // All whitespace is removed before the search URL is built, so "12 34 56" becomes
        // "123456", and the stripped text is also passed along.
        String text = candidate.text.replaceAll("\\s*", "");
        String url = SearchManager.getInstance().formatSearchUrl(text);
        OcrResultPanel.callOpenSearchUrl(panel, url, text, null);
    }

    @Override
    public void zoomIn(CandidateData candidate) {
        // Shows the candidate text through the service, handing it RefreshPanelTask as the
        // callback.
        service.showText(candidate.text, new RefreshPanelTask(this), null);
    }

    @Override
    public void saveLong(CandidateData candidate) {
        // Only image candidates can be saved.
        if (candidate == null || !(candidate instanceof ImageCandidate)) {
            return;
        }
        boolean pathExists = true;
        String oldPath = AppSettings2.getInstance().getStringPref("s_shot_location", PathUtils2.getDefaultSaveDir());
        // When the remembered s_shot_location folder can't be found, the default save folder is
        // offered instead and pathExists=false is passed to the picker.
        if (PathUtils2.findFile(oldPath) == null) {
            LogUtil.logErrorForce("OCRResultPanel", "old path not exist " + oldPath);
            pathExists = false;
            oldPath = PathUtils2.getDefaultSaveDir();
        }
        PathPickerDialog2.openDialog(ResourceUtil.getString(R.string.setting_def_save_location),
                oldPath, new SaveScreenshotCallback(this, candidate), false,
                panel.getUICreator(), true, pathExists);
    }

    @Override
    public void afterSave(CandidateData candidate) {
        // Button visibility is updated only while the text layout is hidden.
        if (OcrResultPanel.getTextLayout(panel).getVisibility() != View.VISIBLE) {
            OcrResultPanel.callUpdateButtonVisibility(panel);
        }
    }

    @Override
    public void searchLong(CandidateData candidate) {
        if (candidate != null) {
            TaskContext taskContext;
            // Image candidates open the AI engine chooser, which gets the app-wide UI creator for
            // a compact panel and the panel's own creator otherwise, with RunPendingRunnable as
            // its completion. Text candidates start processing in the panel.
            if (candidate.visible) {
                if ((panel instanceof CompactOcrResultPanel)) {
                    taskContext = FooApp.uiCreator;
                } else {
                    taskContext = panel.getUICreator();
                }
                service.selectAiEngine(candidate, true, new RunPendingRunnable(this), panel.getFloatWnd(), taskContext);
            } else {
                OcrResultPanel.callStartProcessing(panel, candidate);
            }
            // Setting search_long_clicked stops search() from counting clicks and showing its
            // hint.
            if (!AppSettings2.getInstance().getBoolean("search_long_clicked", false)) {
                AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
            }
        }
    }

    @Override
    public void showQrCode(CandidateData candidate) {
        if (candidate == null) return;
        // Encodes the candidate text as a QR bitmap and shows it as the only item of a new compact
        // panel, separate from this one.
        Bitmap bitmap = new QrCodeHelper().generateQrCode(candidate.text);
        CompactOcrResultPanel qrPanel = new CompactOcrResultPanel(OcrResultPanel.getUiService(panel));
        ImageCandidate img = new ImageCandidate(bitmap, null);
        List<CandidateData> list = new ArrayList<>();
        list.add(img);
        qrPanel.showResult(list, new RefreshPanelTask2(this), null);
    }

    @Override
    public void openImage(CandidateData candidate, boolean run) {
        View.OnClickListener listener = new OpenImageEditorListener(this, candidate);
        // When run is true, the editor listener fires at once with a null view; otherwise a
        // zoom-view popup is shown with the listener attached.
        if (run) {
            listener.onClick(null);
        } else {
            OcrResultPanel.setPopupPanel(panel, new OCRImageZoomView(panel.getContext(),
                    OcrResultPanel.getWindowManager(panel), candidate));
            OcrResultPanel.getPopupPanelFrom(panel).show(listener);
        }
    }

    @Override
    public void searchSimilar(CandidateData candidate) {
        OcrResultPanel.setAiPanel(panel, new TextSearchResultPanel(panel.getContext(), candidate.text));
        OcrResultPanel.getAiPanel(panel).setListener(new SimilarSearchCallback(this, candidate));
        try {
            OcrResultPanel.getAiPanel(panel).setSearchEngine(RealTimeSearchEngine.getEngine("Similar"));
            String url = candidate.text;
            String host = new URL(url).getHost();
            String domain = host;
            String[] parts = host.split("\\.");
            if (parts.length > 2) {
                domain = parts[parts.length - 2] + "." + parts[parts.length - 1];
            }
            OcrResultPanel.getAiPanel(panel).show(domain);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void copy(CandidateData candidate) {
        if (candidate != null) {
            String text = candidate.text;
            // On Android 10 and later, non-empty text is also added to ClipboardMgr; null text is
            // written as an empty clip.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && !TextUtils.isEmpty(text)) {
                ClipboardMgr.addTextClipAndGet(text);
            }
            OcrResultPanel.getClipboardManager(panel).setPrimaryClip(
                    ClipData.newPlainText(null, text == null ? "" : text));
        }
        // The toast runnable is posted in every case, even for a null candidate, and it also
        // confirms the panel.
        OcrResultPanel.getHandler(panel).postDelayed(new CopyToastRunnable(this), 100L);
    }

    @Override
    public void recordArea(CandidateData candidate) {
        // recordArea, recordGif and longScreenshot differ only in which service method receives
        // the candidate bounds; each confirms with true and does nothing for a null candidate.
        if (candidate != null) {
            FVMainUIService svc = service;
            if (svc != null) {
                svc.sendExcludeRegion(candidate.bounds);
                panel.onConfirm(true);
            }
        }
    }

    @Override
    public void note(CandidateData candidate) {
        if (candidate != null) {
            // Image candidates are saved as a bitmap note and others as a text note; a toast
            // reports success or failure.
            boolean ok = candidate.visible ?
                    NoteContentUtils.saveBitmapNote(candidate.bitmap) :
                    NoteContentUtils.saveTextNote(candidate.text);
            if (ok) {
                ToastUtils.show(ResourceUtil.getFormattedString(R.string.file_create_success,
                        ResourceUtil.getString(R.string.note)), Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void copyLong(CandidateData candidate) {
        // Writes only the system clipboard, with no clipboard-history entry, toast or panel
        // confirmation, unlike copy.
        if (candidate != null) {
            String text = candidate.text;
            OcrResultPanel.getClipboardManager(panel).setPrimaryClip(
                    ClipData.newPlainText(null, text == null ? "" : text));
        }
    }

    @Override
    public void changeLanguage(CandidateData candidate) {
        // Ignores the candidate and opens the language picker with the app-wide UI creator.
        new LangSelectDialog(panel.getContext(), FooApp.uiCreator).show();
    }

    @Override
    public void openFolder(CandidateData candidate) {
        panel.onConfirm(false);
        if (panel.pendingAction != null) {
            panel.pendingAction.run();
            panel.pendingAction = null;
        }
        // Opens the file plugin at the image file's parent folder, passing the file itself as
        // url_pos_file.
        TypedMap map = new TypedMap();
        ImageCandidate imgC = (ImageCandidate) candidate;
        map.putValue("url", PathUtils2.getParentPath(imgC.filePath));
        map.putValue("url_pos_file", imgC.filePath);
        FooApp.WebWidgetHelper.openPlugin("file", map);
    }

    @Override
    public void runWorkflow(String name, CandidateData candidate) {
        if (candidate == null) return;
        // The panel refresh is posted first. Image candidates are saved and LoadImageTask runs
        // after the save, while text candidates run it right away on this thread.
        OcrResultPanel.getHandler(panel).post(new RefreshPanelTask3(this));
        Runnable task = new LoadImageTask(this, name, candidate);
        if (candidate.visible) {
            ((ImageCandidate) candidate).saveImage(task, false, null);
        } else {
            task.run();
        }
    }

    @Override
    public void recordGif(CandidateData candidate) {
        if (candidate != null) {
            FVMainUIService svc = service;
            if (svc != null) {
                svc.sendRegionToRemote(candidate.bounds);
                panel.onConfirm(true);
            }
        }
    }

    @Override
    public void longScreenshot(CandidateData candidate) {
        if (candidate != null) {
            FVMainUIService svc = service;
            if (svc != null) {
                svc.sendTouchRegion(candidate.bounds);
                panel.onConfirm(true);
            }
        }
    }

    @Override
    public void pasteWithOptions(CandidateData candidate, boolean run) {
        // Force is always false here, so a full panel goes to openUrl and only a compact panel
        // takes the thread path.
        paste(candidate, run, false);
    }

    @Override
    public void searchWiki(CandidateData candidate) {
        // Chinese locales search baike.baidu and all others search Wikipedia; the results go to
        // WikiResultCallback.
        RealTimeSearchEngine.getEngine(LocaleUtils.isChineseLocale() ? "baike.baidu" : "Wikipedia")
                .startSearch(candidate.text, new WikiResultCallback(this));
    }

    @Override
    public void translateLong(CandidateData candidate) {
        OcrResultPanel.callHandleCandidate(panel, candidate);
    }

}
