/*
 * Builds the action toolbar for selected clipboard entries and carries out each action on the
 * selection held by menuModel. The constructor creates one MenuItem2 per action, with a click
 * handler and sometimes a long-click handler. buildMenuItems chooses which buttons are listed, and
 * each inner action class answers isAvailable for a given selection. Handlers read the selection
 * when clicked and send text or paths to the main UI service, the search manager, Android intents
 * or the share helpers. Several handlers then move the first entry's createTime to now on the work
 * handler, so it sorts to the top of the newest-first clipboard listing.
 */
package app.search2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.simpleorm.OrmEntity;

import java.util.ArrayList;
import java.util.List;

import app.backup.FileActions;
import app.capture.CandidateData;
import app.model.FloatWindowManager;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.translate.TranslateEngine;
import app.util2.ArrayUtils;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;

public class ClipboardToolbar extends AbsMultiMenuWidget {
    /**
     * A single list instance that buildMenuItems clears and refills on every call, so each call
     * returns the same object.
     */
    private List items;
    /**
     * The context given at construction, used for engine pickers and the share title. Dialogs,
     * intents and the translate selector use FooApp.context instead.
     */
    private Context context;

    /**
     * Every button is created once in the constructor and reused each time buildMenuItems runs.
     */
    private MenuItem2 deleteButton;
    private MenuItem2 shareButton;
    private MenuItem2 searchButton;
    private MenuItem2 mergeButton;
    private MenuItem2 searchTelButton;
    private MenuItem2 callButton;
    private MenuItem2 smsButton;
    private MenuItem2 translateButton;

    public ClipboardToolbar(Context context) {
        this.context = context;
        items = new ArrayList();
        // A click searches with the engine left null. A long click lets the user choose an engine
        // first, then runs the same routing through openItems.
        searchButton = new SearchAction(R.drawable.toolbar_search, ResourceUtil.getString(R.string.action_search), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FVClipboardItem> items = menuModel.getSelectedItems();
                if (items == null || items.isEmpty()) {
                    return;
                }
                if (items.isEmpty()) {
                    return;
                }

                // Only the first entry picks the route. If it is an image, its textOrUri alone is
                // searched as text. Otherwise every selected entry is joined with spaces and
                // searched as content.
                if (items.get(0).isImage()) {
                    FVMainUIService.getInstance().searchText(items.get(0).textOrUri, null);
                } else {
                    String text = joinTexts(items);
                    FVMainUIService.getInstance().searchContent(new CandidateData(text), null);
                }
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final List<FVClipboardItem> items = menuModel.getSelectedItems();
                // An all-text selection gets an engine list picker. A mix of text and other types
                // does nothing, but the long click is still consumed.
                if (isAllText(items)) {
                    SearchManager.getInstance().pickDefaultEngineList(getContext(ClipboardToolbar.this), new SearchManager.EngineSelectListener() {
                        @Override
                        public void onEngineSelected(SearchEngine engine) {
                            openItems(items, engine);
                        }
                    }, FooApp.uiCreator);
                } else if (isAllFiles(items) && items.size() == 1) {
                    SearchManager.getInstance().pickDefaultEngine(getContext(ClipboardToolbar.this), new SearchManager.EngineSelectListener() {
                        @Override
                        public void onEngineSelected(SearchEngine engine) {
                            openItems(items, engine);
                        }
                    }, FooApp.uiCreator);
                }
                return true;
            }
        });
        // Click and long click differ only in the alwaysAsk flag passed to share.
        shareButton = new ShareAction(R.drawable.toolbar_share, ResourceUtil.getString(R.string.action_share), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(false);
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                share(true);
                return true;
            }
        });
        // A click always goes through the confirmation dialog first, because confirm is passed as
        // true.
        this.deleteButton = new DeleteAction(R.drawable.toolbar_delete, ResourceUtil.getString(R.string.action_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FVClipboardItem> items = menuModel.getSelectedItems();
                delete5(items, true);
            }
        });
        this.mergeButton = new MergeAction(R.drawable.toolbar_merge, ResourceUtil.getString(R.string.action_merge), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                merge();
            }
        });
        this.searchTelButton = new SearchTelAction(R.drawable.toolbar_search_phone, ResourceUtil.getString(R.string.action_search_tel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchTel();
            }
        });
        this.callButton = new CallAction(R.drawable.toolbar_call, ResourceUtil.getString(R.string.action_call), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
        this.smsButton = new SmsAction(R.drawable.toolbar_sms, ResourceUtil.getString(R.string.action_send_sms), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
        // A click passes a null engine to translateWithEngine. A long click shows an engine
        // selector anchored to the clicked view and casts the chosen engine to TranslateEngine.
        this.translateButton = new TranslateAction(R.drawable.toolbar_translate, ResourceUtil.getString(R.string.action_translate), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                translate(null);
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SearchManager.getInstance().showEngineSelector(FooApp.context, ResourceUtil.getString(R.string.msg_tranlate_by), new SearchManager.EngineSelectListener() {
                    @Override
                    public void onEngineSelected(SearchEngine engine) {
                        translate((TranslateEngine) engine);
                    }
                }, FloatWindowManager.getUICreatorOf(v));
                return true;
            }
        });
    }

    /**
     * Returns a text intent when every item is plain text, or a file intent over all paths when
     * every item is a file. It returns null for empty or mixed selections, which turns share into
     * a no-op.
     */
    private Intent createShareIntent(List<FVClipboardItem> items, boolean onlyFile) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        if (isAllText(items)) {
            return ShareUtils.buildTextIntent(joinTexts(items), null);
        }

        if (isAllFiles(items)) {
            List<String> pathList = new ArrayList<>();
            for (FVClipboardItem item : items) {
                pathList.add(item.textOrUri);
            }
            return FileActions.createShareIntent(pathList, onlyFile);
        }
        return null;
    }

    /**
     * Static accessor so the anonymous listeners in the constructor can reach the stored context.
     */
    static Context getContext(ClipboardToolbar clipboardToolbar) {
        return clipboardToolbar.context;
    }

    /**
     * Removes every whitespace character from the first entry, so "555 123" becomes "555123". It
     * then turns that into a search URL and opens it.
     */
    void searchTel() {
        List<FVClipboardItem> items = menuModel.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        String text = items.get(0).textOrUri.replaceAll("\\s*", "");
        String url = SearchManager.getInstance().formatSearchUrl(text);
        FVMainUIService.getInstance().openUrl(url, text, null);
        // The timestamp bump runs on the work handler and only when exactly one entry is selected.
        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (items.size() == 1) {
                    items.get(0).createTime = System.currentTimeMillis();
                    items.get(0).update();
                }
            }
        });

        // refresh runs right away on the calling thread, after the update has been posted.
        menuModel.refresh();
    }

    void sendSms() {
        List<FVClipboardItem> items = menuModel.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        // The first entry's raw textOrUri becomes the smsto: recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + items.get(0).textOrUri));
        AndroidUtils.startActivitySafe(FooApp.context, intent);
        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (items.size() == 1) {
                    items.get(0).createTime = System.currentTimeMillis();
                    items.get(0).update();
                }
            }
        });
        menuModel.refresh();
        // After handing off to the SMS app, the main UI switches to icon mode.
        FVMainUIService.getInstance().switchToIconMode(true, true);
    }

    void translate(TranslateEngine te) {
        List<FVClipboardItem> items = menuModel.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        String text = joinTexts(items);
        // te may be null, which is what the plain click handler passes.
        FVMainUIService.getInstance().translateWithEngine(text, null, te);


        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (items.size() == 1) {
                    items.get(0).createTime = System.currentTimeMillis();
                    items.get(0).update();
                }
            }
        });
    }

    /**
     * Joins the textOrUri of every item with single spaces, so entries a, b and c give "a b c". It
     * returns null for a null or empty list.
     */
    protected String joinTexts(List<FVClipboardItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (FVClipboardItem item : items) {
            text.append(item.textOrUri);
            text.append(" ");
        }
        // Cuts off the one trailing space left by the loop. The list is non-empty here, so the
        // builder holds at least one character.
        text = new StringBuilder(text.toString().substring(0, text.toString().length() - 1));
        return text.toString();
    }

    protected void share(boolean alwaysAsk) {
        // This path always passes onlyFile as true.
        Intent intent = createShareIntent(menuModel.getSelectedItems(), true);
        if (intent == null) {
            return;
        }
        ShareUtils.shareIntentVia(intent, true, context.getString(R.string.action_share_via), alwaysAsk, null);
    }

    /**
     * Search, share and delete are always listed. One entry whose text is a phone number adds
     * search-by-number, call and SMS. Any other selection, including an empty one, adds translate
     * and merge instead.
     */
    @Override
    public List buildMenuItems(List clipboardItems) {
        items.clear();

        items.add(searchButton);
        items.add(shareButton);
        items.add(deleteButton);

        if (clipboardItems.size() == 1 && ArrayUtils.isPhoneNumber(((FVClipboardItem) clipboardItems.get(0)).textOrUri)) {
            items.add(searchTelButton);
            items.add(callButton);
            items.add(smsButton);
        }else{
            items.add(translateButton);
            items.add(mergeButton);
        }
        return items;
    }

    /**
     * True only for a non-empty list in which every item reports isFile.
     */
    protected boolean isAllFiles(List<FVClipboardItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (FVClipboardItem item : items) {
            if (!item.isFile()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Type 0 counts as plain text here, and any other type makes the result false. A null or empty
     * list also gives false.
     */
    protected boolean isAllText(List<FVClipboardItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (FVClipboardItem item : items) {
            if (item.type != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * With confirm true, this only shows a dialog whose confirm button calls back with confirm
     * false. With confirm false, the entries are deleted at once.
     */
    protected void delete5(final List<FVClipboardItem> toDelete, boolean confirm) {
        if (toDelete == null || toDelete.isEmpty()) {
            return;
        }
        if (confirm) {
            // Pinned entries are only counted for the dialog text. They are deleted like any other
            // entry.
            int pinedCount = 0;
            for (FVClipboardItem item : toDelete) {
                if (item.isPinned) {
                    pinedCount++;
                }
            }
            final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_delete),
                    ResourceUtil.getString(R.string.delete_confirm), FooApp.uiCreator);


            dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    delete5(toDelete, false);
                }
            });

            // Builds a summary such as "<total>:3 <pinned>:1" with labels from resources. The
            // pinned part is left out when nothing is pinned.
            StringBuilder extLinkSb = new StringBuilder(ResourceUtil.getString(R.string.total_size));
            extLinkSb.append(":");
            extLinkSb.append(toDelete.size());
            if (pinedCount > 0) {
                extLinkSb.append(" ");
                extLinkSb.append(ResourceUtil.getString(R.string.pinned));
                extLinkSb.append(":");
                extLinkSb.append(pinedCount);
            }

            dialog.setExtLink(extLinkSb.toString(), ResourceUtil.getColor2(R.color.text_dialog_content), false, null);
            dialog.setDefaultNegativeButton();
            dialog.show();
            return;
        }

        List<FVClipboardItem> list = new ArrayList<>();
        // A single entry is deleted through its own delete call. Several entries go in one batch
        // statement whose where clause reads "id = 1 or id = 2" and so on, built from their ids.
        if (toDelete.size() == 1) {
            toDelete.get(0).delete();
            list.add(toDelete.get(0));
        } else {
            List<String> whereArgs = new ArrayList<>();
            for (FVClipboardItem item : toDelete) {
                whereArgs.add("id = " + item.getId());
                list.add(item);
            }
            OrmEntity.batchDelete(FVClipboardItem.class, ArrayUtils.join(whereArgs, " or "), null);
        }
        // The removed entries are passed to the menu holder before the model refreshes.
        if (menuHolder != null) {
            menuHolder.onFilesLoaded(null, (List) list);
        }
        menuModel.refresh();
    }

    void call() {
        List<FVClipboardItem> items = menuModel.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call
        // itself.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + items.get(0).textOrUri));
        AndroidUtils.startActivitySafe(FooApp.context, intent);

        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (items.size() == 1) {
                    items.get(0).createTime = System.currentTimeMillis();
                    items.get(0).update();
                }
            }
        });
        menuModel.refresh();
        FVMainUIService.getInstance().switchToIconMode(true, true);
    }

    /**
     * Keeps the first selected entry, replaces its text with all selected texts joined by spaces
     * and sets its createTime to now. It then deletes every other entry one by one, so selecting
     * "a", "b" and "c" leaves a single entry "a b c".
     */
    void merge() {
        List<FVClipboardItem> items = menuModel.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        FVClipboardItem item = items.get(0);
        item.createTime = System.currentTimeMillis();
        item.textOrUri = joinTexts(items);
        item.update();

        List<FVClipboardItem> list = new ArrayList<>();
        for (int i = 1; i < items.size(); i++) {
            items.get(i).delete();
            list.add(items.get(i));
        }
        // Only the deleted entries are reported to the holder. The rewritten first entry is not in
        // that list.
        if (menuHolder != null) {
            menuHolder.onFilesLoaded(null, (List) list);
        }
    }

    /**
     * Uses the same image-or-text routing as the search click, but with the engine the user chose.
     */
    protected void openItems(List<FVClipboardItem> items, SearchEngine engine) {
        if (items == null || items.isEmpty()) {
            return;
        }

        if (items.get(0).isImage()) {
            FVMainUIService.getInstance().searchText(items.get(0).textOrUri, engine);
            return;
        }
        String text = joinTexts(items);
        FVMainUIService.getInstance().searchContent(new CandidateData(text), engine);
    }

    class DeleteAction extends MenuItem2 {
        DeleteAction(int iconId, String title, View.OnClickListener listener) {
            super(iconId, title, listener);
        }

        /**
         * Available whenever at least one entry is selected.
         */
        @Override
        public boolean isAvailable(List items) {
            return items.size() > 0;
        }
    }

    class ShareAction extends MenuItem2 {

        ShareAction(int iconId, String title, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
            super(iconId, title, listener, longClickListener);
        }

        /**
         * A single entry always counts as shareable. Two or more must be all plain text or all
         * files, the two cases createShareIntent can build.
         */
        @Override
        public boolean isAvailable(List items) {
            int count = items.size();
            if (count >= 2) {
                boolean allText = isAllText(items);
                boolean allFiles = isAllFiles(items);
                return allText || allFiles;
            } else
                return count > 0;
        }

        @Override
        public void bindView(MenuImageView imageView, List clipboards) {

        }
    }

    class SearchAction extends MenuItem2 {


        SearchAction(int iconId, String title, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
            super(iconId, title, listener, longClickListener);
        }

        @Override
        public boolean isAvailable(List items) {
            // Either exactly one image, or one or more plain-text entries. && binds tighter than
            // ||, so each side is a separate case.
            return items.size() == 1 && ((FVClipboardItem) items.get(0)).isImage() || items.size() > 0 && ClipboardToolbar.this.isAllText(items);
        }

        @Override
        public void bindView(MenuImageView imageView, List clipboards) {
            // The icon shows the default engine for images or for text, chosen by the first
            // selected entry.
            SearchManager.getInstance().showDefaultIcon(imageView, ((FVClipboardItem) clipboards.get(0)).isImage());
        }
    }

    class TranslateAction extends MenuItem2 {
        TranslateAction(int iconId, String title, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
            super(iconId, title, listener, longClickListener);
        }

        /**
         * Needs at least one entry, and every entry must be plain text.
         */
        @Override
        public boolean isAvailable(List items) {
            boolean allText = isAllText(items);
            return items.size() > 0 && allText;
        }

        @Override
        public void bindView(MenuImageView imageView, List clipboards) {
            SearchManager.getInstance().showTranslateIcon(imageView);
        }
    }

    class CallAction extends MenuItem2 {
        CallAction(int iconId, String title, View.OnClickListener listener) {
            super(iconId, title, listener);
        }

        @Override
        public boolean isAvailable(List items) {
            return items.size() > 0;
        }
    }

    class MergeAction extends MenuItem2 {
        MergeAction(int iconId, String title, View.OnClickListener listener) {
            super(iconId, title, listener);
        }

        /**
         * Merging needs two or more entries, all plain text.
         */
        @Override
        public boolean isAvailable(List items) {
            return items.size() >= 2 && isAllText(items);
        }
    }

    class SearchTelAction extends MenuItem2 {
        SearchTelAction(int iconId, String title, View.OnClickListener listener) {
            super(iconId, title, listener);
        }

        /**
         * Only needs a selection. buildMenuItems lists this button only for a single phone-number
         * entry.
         */
        @Override
        public boolean isAvailable(List items) {
            return items.size() > 0;
        }
    }

    class SmsAction extends MenuItem2 {
        SmsAction(int iconId, String title, View.OnClickListener listener) {
            super(iconId, title, listener);
        }

        @Override
        public boolean isAvailable(List items) {
            return items.size() > 0;
        }
    }
}
