/*
 * Shows a multi-choice dialog of OCR languages in which each row is ready, downloadable or in
 * STATE_PROGRESS, limits how many can be chosen, and saves the checked codes to AppSettings2 on
 * confirm. The constructor builds LangItem rows from OcrLanguages and sorts them. When a saved
 * language is installed, or the data directory exists, it binds a TessOcrClient and marks the rows
 * the service reports. Tapping a downloadable row asks the same client to fetch it, and
 * ocrListener then updates that row's percentage and state from the service callbacks. Most
 * service actions check isBound and either run at once or bind first, and dismiss detaches the
 * listener and releases the client.
 */
package com.galnono.android.gesture;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.MultiChoiceDialog;
import com.galnono.android.dialog.ProgressMultiChoiceDialog;
import com.galnono.android.galnono.service.ocrservice.ILangDownloadCallback;
import com.galnono.android.galnono.service.ocrservice.TessOcrClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util2.ArrayUtils;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.ocr2.OcrDownloadHelper;
import app.ocr2.TessOcr;
import app.ocr3.OcrEngine;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

public class LangSelectDialog extends ProgressMultiChoiceDialog {

    /**
     * Raw list of LangItem rows; sortLangs reorders it in place and LangSelectAdapter reads it by
     * adapter position, so row positions always follow the latest sort.
     */
    private List items = new ArrayList();

    /**
     * Row model adding a language code and a preferred flag to ProgressItem; the inherited state
     * is tested against STATE_NORMAL, STATE_PROGRESS and STATE_DOWNLOAD by the predicates below.
     */
    private class LangItem extends ProgressItem {
        public boolean marked = false;
        public boolean preferred = false;
        public String moreLabel;
        public String langCode;

        public LangItem(String langCode, String langName, boolean checked, int state) {
            super(langName, checked, state);
            this.langCode = langCode;
            // Starts with no status text; ocrListener later fills message with a percentage and
            // clears it when a download succeeds or fails.
            message = null;
        }

        /**
         * True for STATE_PROGRESS, the state set after a download request is accepted or the
         * service reports the code; such rows cannot be toggled.
         */
        public boolean isDownloaded() {
            return this.state == ProgressItem.STATE_PROGRESS;
        }

        public boolean isReady() {
            return this.state == ProgressItem.STATE_NORMAL;
        }

        public boolean isNotDownloaded() {
            return this.state == ProgressItem.STATE_DOWNLOAD;
        }

        /**
         * Sets moreLabel whatever the flag value; preferred itself only affects the order chosen
         * by sortLangs.
         */
        public void setPreferred(boolean set) {
            preferred = set;
            moreLabel = ResourceUtil.getString(StringResources.more);
        }
    }

    /**
     * Language codes saved in AppSettings2 when the dialog was built; they decide which rows start
     * checked.
     */
    private String[] ocrLangs = null;
    /**
     * Created lazily by ensureOcrService and shared by the download, refresh, warning and confirm
     * paths.
     */
    private TessOcrClient ocrService = null;

    /**
     * Receives per-language download events from the OCR client; each handler finds the row by
     * code, and any exception, including the one raised when a code has no row, is printed and
     * that update dropped.
     */
    private ILangDownloadCallback.LangDownloadCallbackStub ocrListener = new ILangDownloadCallback.LangDownloadCallbackStub() {

        @Override
        public void onLangStart(String lang) {
        }

        @Override
        public void onLangProgress(String lang, long totalSize, long downloadedSize) {
            // Guards the division; with 30 of 120 bytes done the integer math gives 3000 / 120 =
            // 25, shown as 25%, and 50 of 120 gives 41%.
            if (totalSize > 0) {
                try {
                    LangItem langItem = findLangItem(lang);
                    langItem.message = downloadedSize * 100 / totalSize + "%";
                    // Only the text changes, so the row keeps its position and just that one is
                    // redrawn.
                    refreshItem(items.indexOf(langItem));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLangSuccess(String lang) {
            try {
                LangItem langItem = findLangItem(lang);
                langItem.message = "";
                langItem.setState(ProgressItem.STATE_NORMAL);
                // The row moves into the ready group, so the list is resorted and fully redrawn
                // rather than redrawing one position.
                sortLangs();
                refreshItems();
                LogUtil.logError("LangSelectDialog", "#######downloadCompleted " + lang);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLangError(String lang) {
            try {
                LangItem langItem = findLangItem(lang);
                langItem.message = "";
                // STATE_DOWNLOAD is not STATE_NORMAL, so a row that was already non-ready keeps
                // its place under sortLangs and only a redraw is done.
                langItem.setState(ProgressItem.STATE_DOWNLOAD);
                refreshItems();
                LogUtil.logError("LangSelectDialog", "#######downloadErrro " + lang);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public LangSelectDialog(Context context, TaskContext taskContext) {
        super(context, ResourceUtil.getString(StringResources.character_recognition), taskContext);

        ocrLangs = AppSettings2.getInstance().getTessOcrLangs();

        // The list must be filled and sorted before setItems2 hands it to the base dialog.
        items.clear();
        items.addAll(loadLanguages());
        sortLangs();

        setItems2(items);
        setCancelable(true);
        setPositiveButton(StringResources.button_confirm, v -> onConfirm());
        // Cancel closes straight away only when no row is in STATE_PROGRESS; otherwise the user
        // first sees the download warning.
        setNegativeButton(StringResources.button_cancel, v -> {
            if (getCheckedLangs().length > 0) {
                showDownloadWarning(FloatWindowManager.getUICreatorOf(v));
            } else {
                dismiss();
            }

        });
        // Every tap goes through onLangClicked, whose return value decides whether the checkbox
        // toggles.
        setItemClickInterceptor(new ChoiceDialog.ItemClickInterceptor() {

            @Override
            public boolean canSelect(int index, Object item) {
                return onLangClicked((ChoiceItem) item);
            }

        });
        
        // The service is bound at construction only when at least one saved language has installed
        // data.
        final String[] installed = TessOcr.filterInstalled(ocrLangs);
        if (installed != null && installed.length > 0) {
            ensureOcrService();
            // True only when every saved language is installed, e.g. 2 of 2; with 1 of 2 it is
            // false and the downloading toast below is skipped.
            final boolean needsDownload = installed.length > 0 && installed.length == ocrLangs.length;

            final Runnable initRunnable = new Runnable() {
                @Override
                public void run() {
                    // A first result of -1 together with needsDownload shows the data-downloading
                    // toast; in every case the rows are then synced with the service's language
                    // list.
                    final int[] ret = ocrService.checkLanguages();
                    if (ret[0] == -1 && needsDownload) {
                        ToastUtils.show(StringResources.ocr_data_downloading, Toast.LENGTH_LONG);
                    }
                    refreshDownloadingLangs();
                    LogUtil.logError("LangSelectDialog", "########## LangSelectDialog init tesseract service ret "
                            + ret[0]);
                }
            };

            ocrService.bind(new Runnable() {
                @Override
                public void run() {
                    // While the service is recognizing, the data check is skipped and initRunnable
                    // runs at once; otherwise OcrDownloadHelper is given initRunnable as its
                    // follow-up.
                    if (!ocrService.isRecognizing()) {
                        OcrDownloadHelper.ensureDataReadyOrSkip(installed, initRunnable, false, taskContext);
                    } else {
                        initRunnable.run();
                    }
                }
            });
        } else {
            // With no installed saved language, a sync is still tried when the OCR data directory
            // exists.
            if (TessOcr.dataDirExists()) {
                LogUtil.logError("LangSelectDialog", "##########to get downloaing langs");
                refreshDownloadingLangs();
            }
        }
    }

    /**
     * Builds one row per known language. A language the shared engine supports is ready; one it
     * lacks becomes downloadable only when installed data is found for it among the saved or all
     * codes, and otherwise stays STATE_NORMAL. A row starts checked when its code is among the
     * saved languages.
     */
    private List loadLanguages() {
        List langItemList = new ArrayList<>();
        ArrayList langs = OcrLanguages.getInstance().getAllLanguageItems();

        String[] localLangs = TessOcr.filterInstalled(ocrLangs);
        String[] localAll = TessOcr.filterInstalled(getLangCodes(langs));

        OcrEngine engine = OcrEngine.getSharedEngine();

        for (int i = 0; i < langs.size(); i++) {

            OcrLanguages.LanguageItem lang = (OcrLanguages.LanguageItem) langs.get(i);
            int state = ProgressItem.STATE_NORMAL;
            if (engine.supportsAll(new String[]{lang.code})) {
                state = ProgressItem.STATE_NORMAL;
            } else {
                boolean needDownload = false;
                if (containsLang(localLangs, lang.code)) {
                    needDownload = true;
                } else if (containsLang(localAll, lang.code)) {
                    needDownload = true;
                }

                if (needDownload) {
                    state = ProgressItem.STATE_DOWNLOAD;
                }
            }

            LangItem item = new LangItem(lang.code, lang.displayName, containsLang(ocrLangs, lang.code),
                    state);
            item.tag = lang.code;
            // Languages OcrLanguages reports as missing are flagged preferred, which sortLangs
            // places after the others in the same group.
            item.setPreferred(OcrLanguages.getInstance().isLanguageMissing(lang.code));
            langItemList.add(item);
        }
        return langItemList;
    }

    /**
     * Returns tags of checked rows in current list order, so the saved order follows sortLangs
     * rather than the order of tapping.
     */
    private String[] getSelectedLangs() {
        ArrayList checked = new ArrayList();
        for (ChoiceItem item : (List<MultiChoiceDialog.ChoiceItem>) items) {
            if (item.checked) {
                checked.add((String) item.tag);
            }
        }
        return (String[]) checked.toArray(new String[0]);
    }

    /**
     * Linear search by code; returns null for a null or unknown code, which updateRunnable checks
     * and the callbacks let fall into their catch.
     */
    private LangItem findLangItem(String lang) {
        if (lang != null) {
            for (ChoiceItem item : (List<MultiChoiceDialog.ChoiceItem>) items) {
                LangItem langItem = (LangItem) item;
                if (lang.equals(langItem.langCode)) {
                    return langItem;
                }
            }
        }
        return null;
    }

    /**
     * Collects codes of rows in STATE_PROGRESS, whatever their checkbox; the cancel button and the
     * three-download limit count them.
     */
    private String[] getCheckedLangs() {
        ArrayList checked = new ArrayList();
        for (ChoiceItem item : (List<MultiChoiceDialog.ChoiceItem>) items) {
            LangItem langItem = (LangItem) item;
            if (!langItem.isDownloaded()) {
                continue;
            }
            checked.add((String) item.tag);
        }
        return (String[]) checked.toArray(new String[0]);
    }

    private String[] getLangCodes(ArrayList langs) {
        String[] ret = new String[langs.size()];
        for (int i = 0; i < langs.size(); i++) {
            ret[i] = ((OcrLanguages.LanguageItem) langs.get(i)).code;
        }
        return ret;
    }

    /**
     * Creates the client once and attaches ocrListener; a client that already exists keeps its
     * current callback, including the null left by dismiss.
     */
    private void ensureOcrService() {
        if (ocrService == null) {
            ocrService = new TessOcrClient();
            ocrService.setCallback(ocrListener);
        }
    }

    /**
     * Exact, case-sensitive match of lang against each entry; lang must not be null since equals
     * is called on it.
     */
    private boolean containsLang(String[] langs, String lang) {
        for (String l : langs) {
            if (lang.equals(l)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only for a row that is neither in STATE_PROGRESS nor STATE_DOWNLOAD and passes
     * the limit, letting the base dialog toggle it. A tap on a STATE_DOWNLOAD row starts its
     * download and returns false, so it stays unchecked until it is ready and tapped again.
     */
    private boolean onLangClicked(ChoiceItem item) {
        LangItem langItem = (LangItem) item;
        if (langItem.isDownloaded()) {
            return false;
        }

        // Limit of three: checking a fourth ready row is refused while three are checked, and
        // starting a download is refused while three rows are in STATE_PROGRESS. Unchecking a
        // checked row passes the first test.
        if ((!item.checked && langItem.isReady() && getSelectedLangs().length >= 3)
                || (langItem.isNotDownloaded() && getCheckedLangs().length >= 3)) {
            ToastUtils.show(StringResources.ocr_max_languages, Toast.LENGTH_LONG);
            return false;
        }

        if (langItem.isNotDownloaded()) {
            ensureOcrService();

            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // If the client accepts the request the row turns to STATE_PROGRESS and later
                    // updates arrive through ocrListener; a false result only shows a
                    // failed-download toast.
                    boolean ret = ocrService.areLanguagesReady(new String[] { langItem.langCode });

                    if (ret) {
                        langItem.setState(ProgressItem.STATE_PROGRESS);
                        refreshItem(items.indexOf(item));
                    } else {
                        ToastUtils.show(ResourceUtil.getString(StringResources.action_download) + "-"
                                + ResourceUtil.getString(StringResources.task_fail), Toast.LENGTH_LONG);
                    }
                    LogUtil.logError("LangSelectDialog", "########## start download lang " + langItem.langCode + " " + ret);
                }
            };

            // An unbound client is bound first and the same recognizing check then runs from the
            // bind callback.
            if (ocrService.isBound()) {
                if (!ocrService.isRecognizing()) {
                    OcrDownloadHelper.ensureDataReadyOrSkip(new String[]{langItem.langCode}, r, false, uiCreator);
                } else {
                    r.run();
                }
            } else {
                ocrService.bind(new Runnable() {
                    @Override
                    public void run() {
                        if (!ocrService.isRecognizing()) {
                            OcrDownloadHelper.ensureDataReadyOrSkip(new String[]{langItem.langCode}, r, false, uiCreator);
                        } else {
                            r.run();
                        }
                    }
                });

            }

            return false;
        }

        return true;
    }

    /**
     * Saves the checked codes and closes before any service work, so the setting is stored
     * whatever the service step does. Only when the set changed is the client asked to check the
     * new languages, after which it is released and a toast says the change applies on the next
     * operation.
     */
    private void onConfirm() {
        String[] oldLangs = AppSettings2.getInstance().getTessOcrLangs();
        final String[] newLangs = getSelectedLangs();
        AppSettings2.getInstance().setTessOcrLangs(newLangs);
        // dismiss detaches ocrListener from an existing client, so the later checkLanguages call
        // cannot update this dialog's rows.
        dismiss();
        if (!ArrayUtils.isSameArray(oldLangs, newLangs)) {
            ensureOcrService();

            final Runnable afterInitRun = new Runnable() {
                @Override
                public void run() {
                    int[] ret = ocrService.checkLanguages();

                    ToastUtils.show(StringResources.take_effect_on_next_operation, Toast.LENGTH_LONG);

                    LogUtil.logError("LangSelectDialog", "########## LangSelectDialog init tesseract service ret1 "
                            + ret[0]);
                    ocrService.release();
                }
            };

            if (ocrService.isBound()) {
                if (!ocrService.isRecognizing()) {
                    OcrDownloadHelper.ensureDataReadyOrSkip(newLangs, afterInitRun, false, uiCreator);
                } else {
                    afterInitRun.run();
                }
            } else {
                ocrService.bind(new Runnable() {
                    @Override
                    public void run() {
                        if (!ocrService.isRecognizing()) {
                            OcrDownloadHelper.ensureDataReadyOrSkip(newLangs, afterInitRun, false, uiCreator);
                        } else {
                            afterInitRun.run();
                        }
                    }
                });
            }
        }
    }

    /**
     * Non-cancelable prompt shown on cancel while rows are in STATE_PROGRESS. Its cancel button
     * calls prepare on the client, binding first when needed, then closes both dialogs; continue
     * just closes both. Either path ends in this dialog's dismiss, which releases the client.
     */
    private void showDownloadWarning(TaskContext taskContext) {
        MessageDialog dialog = new MessageDialog(FooApp.context,
                FooApp.context.getString(StringResources.action_hint), FooApp.context.getString(StringResources.ocr_downloading_msg), taskContext);
        dialog.setPositiveButton(StringResources.button_confirm, v -> {

        });
        dialog.setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ocrService != null) {
                    if (ocrService.isBound()) {
                        ocrService.prepare();
                    } else {
                        ocrService.bind(new Runnable() {
                            @Override
                            public void run() {
                                ocrService.prepare();
                            }
                        });
                    }
                }
                dialog.dismiss();
                LangSelectDialog.this.dismiss();
            }
        });
        dialog.setPositiveButton(StringResources.button_continue, v -> {
                dialog.dismiss();
                LangSelectDialog.this.dismiss();
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void dismiss() {
        if (ocrService != null) {
            ocrService.setCallback(null);
            ocrService.release();
        }
        fvDialog.dismiss();
    }

    /**
     * Asks the client for its language list and puts matching rows in STATE_PROGRESS; codes with
     * no row are written to FileLogger. A null list leaves the rows unchanged, and any exception
     * is printed and ignored.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String[] downloading = ocrService.getLanguages();
                if (downloading != null) {
                    for (String s : downloading) {
                        LangItem langItem = findLangItem(s);
                        if (langItem == null) {
                            FileLogger.log("UpdateDownloadingLangs error " + s);
                        }

                        if (langItem != null && langItem.getState() != ProgressItem.STATE_PROGRESS) {
                            langItem.setState(ProgressItem.STATE_PROGRESS);
                        }
                    }
                    LogUtil.logError("LangSelectDialog", "##########mUpdateDownloadingLangsRunnable");
                    refreshItems();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Ready rows come first; within each group non-preferred rows precede preferred ones, then
     * titles follow String.compareTo order. For example a ready English row precedes every
     * downloadable row, and a downloadable preferred Arabic row follows a downloadable
     * non-preferred Zulu row.
     */
    private void sortLangs() {
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                LangItem item1 = (LangItem) o1;
                LangItem item2 = (LangItem) o2;
                if (item1.state == ProgressItem.STATE_NORMAL && item2.state != ProgressItem.STATE_NORMAL) {
                    return -1;
                } else if (item1.state != ProgressItem.STATE_NORMAL && item2.state == ProgressItem.STATE_NORMAL) {
                    return 1;
                } else if (item1.preferred && !item2.preferred) {
                    return 1;
                } else if (!item1.preferred && item2.preferred) {
                    return -1;
                }
                return item1.title.compareTo(item2.title);

            }
        });
    }

    /**
     * Runs updateRunnable now when the client is bound, otherwise passes it as the bind callback.
     */
    private void refreshDownloadingLangs() {
        ensureOcrService();

        if (ocrService.isBound()) {
            updateRunnable.run();
        } else {
            ocrService.bind(updateRunnable);
        }
    }

    @Override
    protected void createAdapter() {
        adapter = new LangSelectAdapter(mContext);
    }

    public class LangSelectAdapter extends ProgressMultiListViewAdapter {

        public LangSelectAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(ChoiceDialog.ItemViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            LangItem langItem = (LangItem) items.get(position);

            View contentLayout = holder.itemView.findViewById(R.id.content_layout);
            TextView text = (TextView) holder.itemView.findViewById(R.id.common_dialog_item_centertext);
            ProgressBar pbProgress = (ProgressBar) holder.itemView.findViewById(R.id.common_dialog_item_progress);
            TextView tvProgress = (TextView) holder.itemView.findViewById(R.id.common_dialog_item_progress_text);
            ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.common_dialog_item_img);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            imageView.setEnabled(true);
            imageView.setColorFilter(null);
            imageView.setImageResource(R.drawable.toolbar_delete);
            CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.common_dialog_item_checkbox);

            contentLayout.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);

            if (langItem.isReady()) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new DeleteClickListener(langItem));
                checkBox.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes a ready language's data after the user confirms in a message dialog.
     */
    private class DeleteClickListener implements View.OnClickListener {

        private LangItem lang;

        public DeleteClickListener(LangItem langItem) {
            lang = langItem;
        }

        @Override
        public void onClick(View v) {

            MessageDialog dlg = new MessageDialog(mContext, ResourceUtil.getString(StringResources.action_hint),
                    ResourceUtil.getString(StringResources.delete_confirm), FooApp.uiCreator);
            dlg.setDefaultNegativeButton();
            dlg.setPositiveButton(StringResources.button_confirm, v1 -> {
                dlg.dismiss();

                // Skips rows no longer in the list. Installed data is removed, the row becomes
                // downloadable and is resorted out of the ready group, and a checked row is
                // unchecked and the remaining selection saved at once, without waiting for
                // confirm.
                int pos = items.indexOf(lang);
                if (pos >= 0) {
                    if (TessOcr.isLangInstalled(lang.langCode)) {
                        TessOcr.deleteLangData(lang.langCode);
                    }
                    lang.setState(ProgressItem.STATE_DOWNLOAD);
                    sortLangs();
                    adapter.notifyDataSetChanged();

                    if (lang.checked) {
                        lang.checked = false;
                        String[] selectedLangs = getSelectedLangs();
                        AppSettings2.getInstance().setTessOcrLangs(selectedLangs);
                    }
                }

            });

            dlg.show();
        }

    }
}
