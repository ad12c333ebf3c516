/*
 * Shows the text candidates from a screenshot result as editable list rows and drives a shared
 * toolbar that acts on the one selected row. setItems rebuilds the rows. A candidate flagged
 * visible becomes the image item, and the QR decoder adds or updates an extra editable row with
 * its decoded text. URLs found in the other candidates add up to three placeholder rows, whose
 * titles are fetched off-screen by web loaders kept per URL in a static table. Tapping a row in
 * onBindViewHolder selects it. refreshToolbarState then rewires every button, choosing a
 * phone-number layout or the default one. Buttons and popup entries forward to the
 * ScreenshotActionListener, and the popup they open is created in setCallback.
 */
package com.galnono.android.gesture.ocrresult;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import callback.ActionListener;
import callback.WebViewCallback;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.gesture.FVCandidateAdapter;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVWebWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import app.capture.CandidateData;
import app.image.recognize.ImageRecognizer;
import app.model.ListPopup;
import app.model.TaskContext;
import app.qrcode.QrCodeHelper;
import app.realtime.search.RealTimeSearchEngine;
import app.screenshot.ScreenshotActionListener;
import app.search3.SearchManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.DisplayUtil;
import app.util2.FileTypes;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.UriUtils;
import app.util2.ViewDimens;
import workflow.WorkflowManager2;
import workflow2.Workflow;
import tts.TtsEngine;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Subclasses supply the rest of the adapter contract and can follow selection through
 * onItemSelected. Row state lives in the inherited items list, and the fields below track which of
 * those rows has a special role.
 */
public abstract class OCRTextResultAdapter extends FVCandidateAdapter {
    /**
     * Maps a URL string to its WebThumbnailLoader. Because it is static, every adapter instance
     * shares it, and it is cleared only when setItems receives an empty list. A URL already
     * present here gets no new placeholder row in createWebTitleItems.
     */
    private static Hashtable loaderCache = new Hashtable();
    /**
     * Static, yet reassigned by each constructor to a Handler on the constructing thread's looper.
     * Removals, title updates and popup repositioning are all posted through it.
     */
    private static Handler uiHandler;
    private ScreenshotActionListener actionListener;
    private TtsEngine ttsEngine;
    private CandidateData selectedItem;
    private ListPopup popupMenu = null;
    private View anchorView = null;
    /**
     * Gates the note entry in both popup menus. refreshToolbarState sets it back to true on each
     * call.
     */
    private boolean noteEnabled = true;
    /**
     * Decodes the bitmap of the image candidate. The constructor's result callback turns each
     * decoded string into the editable row held in editItem.
     */
    private QrCodeHelper imageRecognizer = null;

    /**
     * Counts the placeholders created since the last reset, which happens when setItems receives
     * an empty list. createWebTitleItems stops adding placeholders once three exist.
     */
    private int webTitleCount = 0;
    /**
     * The visible candidate from the last setItems call. It is kept across calls only while its
     * checked flag is set, and its bitmap is what gets decoded.
     */
    private CandidateData imageItem = null;
    /**
     * The row that holds decoded QR text. setItems appends it to the end of every rebuilt list,
     * and setItemIcon gives it its own icon.
     */
    private CandidateData editItem = null;
    /**
     * setItems reinserts this row right after the selected row when it is missing from the current
     * list. setItemIcon gives it the online-translate icon.
     */
    private CandidateData translationItem = null;
    MenuImageView searchButton;
    MenuImageView shareButton;
    MenuImageView copyButton;
    private MenuImageView pasteButton;
    MenuImageView translateButton;
    MenuImageView moreButton;
    /**
     * Set only through setOnlineMode. It must be true before any row shows the refresh button.
     */
    private boolean onlineMode = false;
    private Context hostContext;
    /**
     * A placeholder row for one URL found in a candidate. Its visible text starts as the loading
     * string, and the URL lives in webTitle. The row stays disabled until loadWebTitle copies in a
     * fetched title.
     */
    public class WebTitleEntry extends CandidateData {
        public String webTitle;

        public WebTitleEntry(String url) {
            super(ResourceUtil.getString(StringResources.loading));
            this.webTitle = url;
            enabled = false;
        }
    }

    /**
     * Registered as a listener on a WebThumbnailLoader. Each callback only rebinds the row's
     * current item, and the rebind then reads the loader state again through loadWebTitle.
     */
    public class TextViewHolder extends ViewHolder implements ThumbnailListener {
        public ImageView thumbnailView;

        public TextViewHolder(View itemView, CandidateData item) {
            super(itemView, item);
            // The measured size of this view sets the crop size of a captured thumbnail when this
            // holder is the loader's first listener.
            thumbnailView = (ImageView) itemView.findViewById(R.id.image_thumbnail);
        }

        @Override
        public void onLoadFailed() {
            // After a failure the loader is finished with no title, so the rebind reaches the
            // branch of loadWebTitle that removes the row.
            refreshItem(this.item);
        }

        @Override
        public void onTitleChanged(String title) {
            refreshItem(this.item);
        }

        @Override
        public void onThumbnailChanged(Bitmap thumbnail) {
            refreshItem(this.item);
        }
    }

    /**
     * Callbacks a WebThumbnailLoader sends to each registered holder. The loader stores listeners
     * as plain objects and casts them to this interface when it notifies them.
     */
    public interface ThumbnailListener {
        void onLoadFailed();

        void onTitleChanged(String title);

        void onThumbnailChanged(Bitmap thumbnail);
    }

    /**
     * A one-shot flag set by markPendingFocus. The next bind clears it and posts hideKeyboard.
     */
    private boolean pendingFocus = false;

    /**
     * The anchor must already contain the six toolbar views, because they are looked up only here.
     * The decoder created here reports results at any later time, so its callback checks state
     * again when it runs.
     */
    public OCRTextResultAdapter(Context context, View anchor) {
        super(context);
        hostContext = context;
        uiHandler = new Handler();
        anchorView = anchor;
        searchButton = anchorView.findViewById(R.id.text_icon_search);
        shareButton = anchorView.findViewById(R.id.text_icon_share);
        copyButton = anchorView.findViewById(R.id.text_icon3);
        pasteButton = anchorView.findViewById(R.id.text_icon4);
        translateButton = anchorView.findViewById(R.id.text_icon5);
        moreButton = anchorView.findViewById(R.id.text_icon6);
        imageRecognizer = new QrCodeHelper(new QrCodeHelper.ResultListener() {
            @Override
            public void onResult(String result) {
                // The result is moved to the main thread because it mutates items and sends
                // adapter notifications.
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // A result is ignored when no image item is set, for example after the
                        // list was cleared. The first result appends the edit row at the end, and
                        // later results overwrite its text and refresh only that row.
                        if (imageItem != null && result != null) {
                            imageItem.label = result;
                            if (editItem == null) {
                                editItem = new CandidateData(result, null, false);
                                items.add(editItem);
                                notifyItemInserted(items.size() - 1);
                            } else {
                                editItem.text = result;
                                int index = items.indexOf(editItem);
                                notifyItemChanged(index);
                            }

                            if (actionListener != null) {
                                // When the decoded row is the only row, it becomes the selection
                                // so the toolbar switches from disabled to usable. afterSave
                                // receives the row on every accepted result.
                                if (items.size() == 1) {
                                    selectedItem = editItem;
                                    refreshToolbarState();
                                }
                                actionListener.afterSave(editItem);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns a new list, possibly empty but not null, holding one WebTitleEntry per new URL.
     * Because of the post-increment and the short-circuit, only URLs missing from the cache
     * advance the counter. For example, four new URLs with the counter at 0 yield three entries
     * and leave it at 4. The cache is filled later, by getWebLoader during binding, so a URL
     * repeated within one call gets one entry per occurrence.
     */
    private ArrayList createWebTitleItems(String text) {
        ArrayList items = new ArrayList();
        ArrayList urls = findUrls(text);
        if (urls != null && urls.size() > 0) {
            for (String url : (ArrayList<String>) urls) {
                if (!loaderCache.containsKey(url) && webTitleCount++ < 3) {
                    LogUtil.logDebug("OCRTextResultAdapter", "add new web title url " + url);
                    items.add(new WebTitleEntry(url));
                }
            }
        }
        return items;
    }

    /**
     * Picks the button layout from the selected text. Text that isPhoneNumber accepts gets the
     * phone layout, and any other text gets the default one.
     */
    private void updateToolbarForSelection() {
        if (selectedItem == null) return;
        if (isPhoneNumber(selectedItem.text)) {
            setupPhoneToolbar();
        } else {
            setupDefaultToolbar();
        }
    }

    /**
     * Sets the phone layout. The translate slot becomes phone search and the more button opens the
     * phone menu. Copy and paste are wired as in the default layout, but the paste button's
     * visibility and color filter are left as the default layout last set them.
     */
    private void setupPhoneToolbar() {
        copyButton.setImageResource(R.drawable.toolbar_copy);
        copyButton.setDrawText(ResourceUtil.getString(StringResources.action_copy));
        copyButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        copyButton.setCornerIconSize(ViewDimens.dpToPx(4));
        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.copy(selectedItem);
                }
            }
        });
        copyButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.copyLong(selectedItem);
                }
                return true;
            }
        });

        pasteButton.setImageResource(R.drawable.toolbar_paste);
        pasteButton.setDrawText(ResourceUtil.getString(StringResources.action_mode_paste));
        pasteButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        pasteButton.setCornerIconSize(ViewDimens.dpToPx(4));
        // The ActionListener splits clicks. A single click calls paste(item, false, true), a
        // double click calls pasteWithOptions(item, false), and a long press below calls
        // pasteWithOptions(item, true).
        pasteButton.setOnClickListener(new ActionListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.paste(selectedItem, false, true);
                }
            }

            @Override
            public void onDoubleClick() {
                if (actionListener != null && selectedItem != null) {
                    actionListener.pasteWithOptions(selectedItem, false);
                }
            }
        });
        pasteButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.pasteWithOptions(selectedItem, true);
                }
                return true;
            }
        });

        translateButton.setImageResource(R.drawable.toolbar_search_phone);
        translateButton.setDrawText(ResourceUtil.getString(StringResources.action_search_tel));
        // Removes the corner badge that the default layout may have drawn on this button.
        translateButton.setCornerBitmap(null);
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.searchPhone(selectedItem);
                }
            }
        });
        // Long press is switched off instead of the listener being replaced. The default layout
        // turns it back on before attaching its own listener.
        translateButton.setLongClickable(false);

        moreButton.setImageResource(R.drawable.toolbar_menu);
        moreButton.setDrawText(ResourceUtil.getString(StringResources.more));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneMenu(moreButton);
            }
        });
        moreButton.setLongClickable(false);
    }

    /**
     * Sets the default layout. It restores the copy and paste corners and the translate action,
     * and sets the more button to open the text menu. Corner alpha is reset to full, since other
     * states may have dimmed it.
     */
    private void setupDefaultToolbar() {
        copyButton.setDrawText(ResourceUtil.getString(StringResources.action_copy));
        copyButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        copyButton.setCornerIconSize(ViewDimens.dpToPx(4));
        copyButton.setCornerBitmapAlpha(255);
        copyButton.setCornerTextAlpha(255);
        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.copy(selectedItem);
                }
            }
        });
        copyButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.copyLong(selectedItem);
                }
                return true;
            }
        });

        // The paste button is shown only when StoragePaths.modernStorage is true and hidden
        // otherwise.
        pasteButton.setVisibility(StoragePaths.modernStorage ? View.VISIBLE : View.GONE);
        // Clears any tint left on the paste icon before the icon is set again.
        pasteButton.clearColorFilter();
        pasteButton.setImageResource(R.drawable.toolbar_paste);
        pasteButton.setDrawText(ResourceUtil.getString(StringResources.action_mode_paste));
        pasteButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        pasteButton.setCornerIconSize(ViewDimens.dpToPx(4));
        pasteButton.setOnClickListener(new ActionListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.paste(selectedItem, false, true);
                }
            }

            @Override
            public void onDoubleClick() {
                if (actionListener != null && selectedItem != null) {
                    actionListener.pasteWithOptions(selectedItem, false);
                }
            }
        });
        pasteButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.pasteWithOptions(selectedItem, true);
                }
                return true;
            }
        });

        translateButton.setImageResource(R.drawable.toolbar_translate);
        translateButton.setDrawText(ResourceUtil.getString(StringResources.action_translate));
        // SearchManager adds its own decoration to the translate button after the plain icon and
        // label are set.
        SearchManager.getInstance().showTranslateIcon(translateButton);
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.translate(selectedItem);
                }
            }
        });
        // Long press has to be turned back on here because the phone layout disables it on this
        // same button.
        translateButton.setLongClickable(true);
        translateButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (selectedItem != null) {
                    actionListener.translateLong(selectedItem);
                }
                return true;
            }
        });

        moreButton.setImageResource(R.drawable.toolbar_menu);
        moreButton.setDrawText(ResourceUtil.getString(StringResources.more));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextMenu(moreButton);
            }
        });
        moreButton.setLongClickable(false);
    }

    /**
     * Uses the anchor's window token, so it has an effect only while the anchor is attached. Any
     * exception, such as a missing service, is swallowed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) hostContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(anchorView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Enables or disables all six buttons together, with one exception. When the selected row is
     * the decoded edit row, translate stays disabled even while the others are enabled. Selecting
     * the decoded QR row therefore leaves five buttons at full alpha and translate at half.
     */
    private void setToolbarEnabled(boolean enabled) {
        setViewEnabled(searchButton, enabled);
        setViewEnabled(shareButton, enabled);
        setViewEnabled(copyButton, enabled);
        setViewEnabled(pasteButton, enabled);
        if (selectedItem == editItem && enabled) {
            setViewEnabled(translateButton, false);
        } else {
            setViewEnabled(translateButton, enabled);
        }

        setViewEnabled(moreButton, enabled);
    }


    /**
     * Dims a disabled view to half opacity alongside the enabled flag, so the state is visible as
     * well as enforced.
     */
    private void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        v.setAlpha(enabled ? 1f : 0.5f);
    }


    /**
     * The holder is registered before the state checks, so a load started or already running here
     * reports back to it. A cached title enables the row at once. A finished loader with no title
     * means the load failed, so the row is dropped once the list has finished binding.
     */
    private void loadWebTitle(TextViewHolder vh, String text) {
        // Each URL has one shared loader, so several rows or binds for the same URL see the same
        // state.
        WebThumbnailLoader loader = getWebLoader(text);
        loader.addListener(vh);
        if (loader.title != null) {
            vh.item.text = loader.title;
            vh.item.enabled = true;
        } else {
            // Starts a title-only load only while the loader is idle. While a load is in progress
            // nothing happens here, and the holder waits for a callback to trigger the next bind.
            if (!loader.finished && !loader.loading) {
                loader.load(text, true);
            } else if (loader.finished) {
                // The item is captured now, because by the time the posted removal runs the holder
                // may have been rebound to a different row.
                final CandidateData item = vh.item;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeItem(item);
                    }
                });
            }
        }
    }

    /**
     * Builds the phone menu in this order: call, SMS, an optional note, up to five action sets,
     * matching text workflows, then installed text processors. A separator is set on the last
     * entry before each extra group. The menu needs popupMenu, which setCallback creates.
     */
    private void showPhoneMenu(View base) {
        if (actionListener == null || selectedItem == null) return;
        final ArrayList menuItems = new ArrayList();
        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_call), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String action) {
                actionListener.call(selectedItem);
            }
        }));
        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_send_sms), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String action) {
                // Builds the SMS target from the raw row text. For example, "+1 555" becomes
                // "smsto:+1 555", and no cleanup is applied.
                Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + selectedItem.text));
                actionListener.startIntent(selectedItem, intent);
            }
        }));
        if (noteEnabled) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.note), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String action) {
                    actionListener.note(selectedItem);
                }
            }));
        }
        int count = 0;
        List actionList = ActionSetManager.getFileActionSets();
        // Marks the last existing entry so a separator appears before the action sets. Only the
        // first five sets are listed, so eight sets yield five entries.
        if (actionList != null && actionList.size() > 0) {
            ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
            for (int i = 0; i < actionList.size() && i < 5; i++) {
                menuItems.add(new PluginMenuItem(((ActionList) actionList.get(i)).name, new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        // Passes on the action string that PluginMenuItem hands the callback,
                        // together with the selection as it stands at click time.
                        actionListener.runActionSet(action, selectedItem);
                    }
                }));

            }
            // Records that the action-set group exists. In that case the workflow entries that
            // follow get no extra separator and share the group.
            count++;
        }
        List workflows = WorkflowManager2.listMatchingWorkflows("text/*");
        if (workflows != null && workflows.size() > 0) {
            if (count == 0) {
                ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
            }
            for (int i = 0; i < workflows.size(); i++) {
                menuItems.add(new PluginMenuItem(((Workflow) workflows.get(i)).name, new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        actionListener.runWorkflow(action, selectedItem);
                    }
                }));

            }
        }
        // Each installed text processor gets one entry labelled with its app label. An entry whose
        // label fails to load is skipped without notice. The loop index is copied into a final
        // variable so each callback shares to its own app.
        final List infos = AndroidUtils.getTextProcessors();
        if (infos != null && infos.size() > 0) {
            ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
            PackageManager pm = FooApp.context.getPackageManager();
            for (int i = 0; i < infos.size(); i++) {
                try {
                    final int index = i;
                    menuItems.add(new PluginMenuItem(((ResolveInfo) infos.get(i)).loadLabel(pm).toString(), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String action) {
                            actionListener.shareToApp((ResolveInfo) infos.get(index), selectedItem);
                        }
                    }));
                } catch (Exception e) {
                }
            }
        }
        // The popup is filled, given a preferred width of 178 dp, and anchored on the more button.
        popupMenu.setItems(menuItems);
        popupMenu.setPreferredWidthDp(178);
        popupMenu.showAt(base, null);
    }

    /**
     * Builds the text menu in this order: change language, settings, optional note, wiki, similar,
     * voice, QR code and open, then the same action-set, workflow and text-processor groups as the
     * phone menu. Similar is listed only when the text contains a URL and the realtime engine is
     * not blocked. Voice needs a TTS engine, and open needs a resolvable intent.
     */
    private void showTextMenu(View base) {
        if (actionListener == null || selectedItem == null) return;

        {
            final ArrayList menuItems = new ArrayList();
            // The intent is resolved once, when the menu is built, and the open entry reuses it
            // even if the row is edited afterwards.
            final Intent intent = createIntentForItem(selectedItem);
            List actionList = ActionSetManager.getFileActionSets();
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.menu_change_language), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String action) {
                    actionListener.changeLanguage(selectedItem);
                }
            }));
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.menu_setting), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String action) {
                    actionListener.openSettings(100);
                }
            }));
            if (noteEnabled) {
                menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.note), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        actionListener.note(selectedItem);
                    }
                }));
            }
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.wiki), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String action) {
                    actionListener.searchWiki(selectedItem);
                }
            }));
            // A URL in the selected text is the condition for offering a similar search.
            if (UriUtils.extractUrls(selectedItem.text, null).size() > 0) {
                if (!RealTimeSearchEngine.isBlocked()) {
                    menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.similar), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String action) {
                            actionListener.searchSimilar(selectedItem);
                        }
                    }));
                }
            }
            if (ttsEngine != null) {
                menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.voice), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        // Both values are checked again at click time, because setItems can
                        // release the engine and clear the selection while the menu is open.
                        if (selectedItem != null && ttsEngine != null) {
                            ttsEngine.speak(selectedItem.text);
                        }
                    }
                }));
            }
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.qrcode), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String action) {
                    if (actionListener != null) {
                        actionListener.showQrCode(selectedItem);
                    }
                }
            }));

            if (intent != null) {
                menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_open), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        actionListener.startIntent(selectedItem, intent);
                    }
                }));
            }
            int count = 0;
            if (actionList != null && actionList.size() > 0) {
                ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
                for (int i = 0; i < actionList.size() && i < 5; i++) {
                    menuItems.add(new PluginMenuItem(((ActionList) actionList.get(i)).name, new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String action) {
                            actionListener.runActionSet(action, selectedItem);
                        }
                    }));

                }
                count++;
            }
            List workflows = WorkflowManager2.listMatchingWorkflows("text/*");
            if (workflows != null && workflows.size() > 0) {
                if (count == 0) {
                    ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
                }
                for (int i = 0; i < workflows.size(); i++) {
                    menuItems.add(new PluginMenuItem(((Workflow) workflows.get(i)).name, new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String action) {
                            actionListener.runWorkflow(action, selectedItem);
                        }
                    }));

                }
            }

            final List infos = AndroidUtils.getTextProcessors();
            if (infos != null && infos.size() > 0) {
                ((PluginMenuItem) menuItems.get(menuItems.size() - 1)).setDivider(true);
                PackageManager pm = FooApp.context.getPackageManager();
                for (int i = 0; i < infos.size(); i++) {
                    try {
                        final int index = i;
                        menuItems.add(new PluginMenuItem(((ResolveInfo) infos.get(i)).loadLabel(pm).toString(), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View v, String action) {
                                actionListener.shareToApp((ResolveInfo) infos.get(index), selectedItem);
                            }
                        }));
                    } catch (Exception e) {
                    }
                }
            }
            popupMenu.setItems(menuItems);
            popupMenu.setPreferredWidthDp(178);
            popupMenu.showAt(base, null);

        }
    }

    /** A tapped row became the selected one (records: the row count); subclasses follow it. */
    protected void onItemSelected(CandidateData item, int index, int records) {
    }

    /**
     * Runs after every selection change and on every keystroke in a row, through that row's
     * TextWatcher. With no selection it disables the whole toolbar and stops. Otherwise it enables
     * the buttons and rewires search and share. It also resets corner opacity, then hands the
     * remaining buttons to the phone or default layout.
     */
    private void refreshToolbarState() {
        if (selectedItem == null) {
            setToolbarEnabled(false);
            return;
        }
        setToolbarEnabled(true);

        noteEnabled = true;
        searchButton.setImageResource(R.drawable.toolbar_search);
        searchButton.setDrawText(ResourceUtil.getString(StringResources.action_search));
        searchButton.setCornerBitmapAlpha(255);
        searchButton.setCornerTextAlpha(255);
        updateSearchIcon();
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.search(selectedItem);
                }
            }
        });

        searchButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The keyboard is hidden before the long-press search is dispatched.
                hideKeyboard();
                if (actionListener != null && selectedItem != null) {
                    actionListener.searchLong(selectedItem);
                }
                return true;
            }
        });

        shareButton.setImageResource(R.drawable.toolbar_share);
        shareButton.setDrawText(ResourceUtil.getString(StringResources.action_share));
        shareButton.setCornerBitmapAlpha(255);
        shareButton.setCornerTextAlpha(255);
        if (selectedItem != null) {
            // The share badge shows the icon ShareUtils picks for a plain-text share of the
            // current text, so it follows edits.
            shareButton.setCornerBitmap(ShareUtils.getAppIcon(ShareUtils.buildTextIntent(selectedItem.text, null)));
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.share(selectedItem, false);
                }
            }
        });

        shareButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null && selectedItem != null) {
                    actionListener.share(selectedItem, true);
                }
                return true;
            }
        });


        // Restores full corner opacity on the three buttons the layout methods rewire next.
        copyButton.setCornerBitmapAlpha(255);
        copyButton.setCornerTextAlpha(255);
        pasteButton.setCornerBitmapAlpha(255);
        pasteButton.setCornerTextAlpha(255);
        translateButton.setCornerBitmapAlpha(255);
        translateButton.setCornerTextAlpha(255);
        updateToolbarForSelection();
    }

    /**
     * Returns null, not an empty list, both for null text and when no URL is found, so callers
     * must check for null. The cast relies on extractUrls returning an ArrayList.
     */
    private ArrayList findUrls(String text) {
        if (text == null)
            return null;

        ArrayList found = (ArrayList) UriUtils.extractUrls(text, null);
        if (found.size() == 0) {
            return null;
        }
        return found;
    }

    /**
     * Maps a URI scheme to an intent action. "tel" maps to DIAL, and both "smsto" and "mailto" map
     * to SENDTO. Any other non-null scheme falls through to VIEW, so "https" and "sms" both become
     * VIEW.
     */
    private String resolveIntentAction(String scheme) {
        if (scheme == null)
            return null;
        if (scheme.equals("tel")) {
            return "android.intent.action.DIAL";
        } else if (scheme.equals("smsto")) {
            return "android.intent.action.SENDTO";
        } else if (scheme.equals("mailto")) {
            return "android.intent.action.SENDTO";
        }
        return "android.intent.action.VIEW";
    }


    /**
     * Fetches the TTS singleton only while none is held. Because setItems releases the engine and
     * nulls this field on an empty list, the next non-empty list initializes it again. Errors are
     * logged and shown as a long task-failed toast.
     */
    void initTts() {
        if (ttsEngine == null) {
            ttsEngine = TtsEngine.getInstance();
            if (ttsEngine != null) {
                ttsEngine.init();
                ttsEngine.setListener(new TtsEngine.Listener() {
                    @Override
                    public void onError() {
                        LogUtil.logError("OCRTextResultAdapter", "TTSEngine error");
                        ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }
                });
            }
        }
    }

    /**
     * False both before any list is set and after setItems clears the rows to null.
     */
    public boolean hasCandidates() {
        return items != null && items.size() > 0;
    }


    /**
     * text must not be null. The whole string must consist of an optional leading plus sign,
     * digits, whitespace, parentheses and hyphens, with at least 3 digits. For example,
     * "+1 (555) 010-0000" matches, but "7" and "--" do not.
     */
    public boolean isPhoneNumber(String text) {
        // The pattern is compiled again on each call, and matches() requires the entire string to
        // fit. For example, "12" fails with two digits, "(0) 1-2" passes, and "555 0100 x2" fails
        // on the letter.
        Pattern p = Pattern.compile("\\+?[\\s()-]*(\\d[\\s()-]*){3,}");
        if (p.matcher(text).matches()) {
            return true;
        }
        return false;
    }

    /**
     * Finds the row with indexOf, which compares by equals. An item no longer in the list is
     * ignored, and exceptions are only printed.
     */
    public void refreshItem(CandidateData item) {
        try {
            if (items != null) {
                int index = items.indexOf(item);
                if (index >= 0) {
                    notifyItemChanged(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds every row, because the bind decides between single-line and multi-line text from the
     * screen size and orientation.
     */
    public void handleConfigChange(Configuration newConfig) {
        notifyDataSetChanged();
    }

    /**
     * Items not in the list are ignored; a removed row is notified.
     */
    public void removeItem(CandidateData item) {
        if (items == null)
            return;
        // indexOf finds the first row equal to the item, and only that row is removed.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * The flag takes effect on the next bind, not right away.
     */
    public void markPendingFocus() {
        pendingFocus = true;
    }

    public void setActionListener(ScreenshotActionListener l) {
        actionListener = l;
    }

    public void setItemIcon(CandidateData item, ImageView vi) {
        if (item.sticky) {
            if (item.fromHistory) {
                vi.setImageResource(R.drawable.circle_key_ocr);
            } else {
                vi.setImageResource(R.drawable.circle_key_beta);
            }
        } else if (item == editItem) {
            vi.setImageResource(R.drawable.circle_key_code);
        } else if (item instanceof WebTitleEntry) {
            vi.setImageResource(R.drawable.circle_key_web_title);
        } else if (item.text != null && URLUtil.isNetworkUrl(item.text)) {
            vi.setImageResource(R.drawable.circle_key_web);
        } else if (item.text != null && isPhoneNumber(item.text)) {
            vi.setImageResource(R.drawable.circle_key_phone);
        } else if (item == translationItem) {
            vi.setImageResource(R.drawable.circle_translate_online);
        } else {
            vi.setImageResource(R.drawable.circle_key_word);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // The whole bind runs inside one try block. If any step throws, the exception is
            // printed and the row stays partly bound.
            final EditText rv = (EditText) holder.view.findViewById(R.id.result_text);
            LogUtil.logError("OCRTextResultAdapter", "bindView:" + position + ", rootView:" + rv.getRootView());

            ImageView vi = (ImageView) holder.view.findViewById(R.id.candidate_type);
            // Large screens and portrait get multi-line text capped at three visible lines, and
            // landscape on smaller screens gets one line.
            if (DisplayUtil.isLargeScreen(FooApp.context) || DisplayUtil.isPortrait()) {
                rv.setSingleLine(false);
                rv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                rv.setMaxLines(3);
            } else {
                rv.setSingleLine(true);
                rv.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            final CandidateData candidate = items.get(position);
            // The holder was created without an item, so it is attached here. Loader callbacks and
            // refreshItem depend on this being the bound candidate.
            holder.item = candidate;
            // Pressing an unselected row consumes ACTION_DOWN, so the EditText gets no focus or
            // cursor. An ACTION_UP within 300 ms then selects the row. A 200 ms tap selects it,
            // while a 500 ms press does nothing. Once a row is selected, its events go to the
            // EditText for editing.
            rv.setOnTouchListener(new View.OnTouchListener() {
                boolean waitUpAction = false;
                boolean selected = false;
                long time = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action == MotionEvent.ACTION_DOWN) {
                        waitUpAction = false;
                        if (selectedItem != null) {
                            LogUtil.logError("OCRTextResultAdapter", "##### select " + selectedItem.text + ", candidate " + candidate.text);
                        }
                        time = System.currentTimeMillis();
                        // Records whether this row was already selected when the press began, so
                        // that ACTION_UP can tell a selecting tap from an editing tap.
                        selected = selectedItem != null && selectedItem == candidate;
                        if (!selected) {
                            LogUtil.logError("OCRTextResultAdapter", "##### select " + selected);
                            return true;
                        }

                    } else if (action == MotionEvent.ACTION_UP) {
                        if (System.currentTimeMillis() - time < 300) {
                            waitUpAction = true;
                        }

                        if (waitUpAction && !selected) {
                            if (selectedItem != null) {
                                // Rebinds the old selection to drop its highlight and the new one
                                // to gain highlight and focus. The toolbar is then refreshed and
                                // subclasses are told.
                                notifyItemChanged(items.indexOf(selectedItem));
                            }
                            selectedItem = candidate;
                            notifyItemChanged(items.indexOf(candidate));
                            refreshToolbarState();
                            onItemSelected(candidate, items.indexOf(candidate), items.size());
                            LogUtil.logError("OCRTextResultAdapter", "#####" + rv.getText().toString() + "up ");
                            return true;
                        }
                    }

                    // When a selected row has more than three lines, the parent is told not to
                    // intercept, so drags scroll the text instead of the list. The request is
                    // released on ACTION_UP.
                    if (selected && ((EditText) v).getLineCount() > 3) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (action == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    return false;
                }

            });

            // Every bind of a placeholder checks its loader again. This is how a fetched title or
            // a failure reaches the row.
            if (candidate instanceof WebTitleEntry) {
                loadWebTitle((TextViewHolder) holder, ((WebTitleEntry) candidate).webTitle);
            }

            View zoomInView = holder.view.findViewById(R.id.image_zoom_in);
            // The zoom button appears on rows whose visible flag is false and that are enabled, so
            // a placeholder gets it only after its title arrives.
            if ((!candidate.visible) && candidate.enabled) {
                zoomInView.setVisibility(View.VISIBLE);
                zoomInView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.zoomIn(candidate);
                        }
                    }
                });
            } else {
                zoomInView.setVisibility(View.GONE);
            }

            View refreshView = holder.view.findViewById(R.id.image_refresh);
            // Refresh is offered only on sticky rows not taken from history, and only in online
            // mode. Beyond that, either the region must be supported or the internet reachable.
            if ((!candidate.visible) && candidate.sticky && onlineMode && !candidate.fromHistory) {
                if (LocaleUtils.isSupportedRegion() || NetworkUtil.isInternetReachable()) {
                    refreshView.setVisibility(View.VISIBLE);
                    refreshView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (actionListener != null) {
                                actionListener.refresh(candidate);
                            }
                        }
                    });
                } else {
                    refreshView.setVisibility(View.GONE);
                }
            } else {
                refreshView.setVisibility(View.GONE);
            }

            setItemIcon(candidate, vi);

            // The previous watcher, kept in the view tag, is detached before setText. Otherwise a
            // recycled view would write the new text into the candidate it showed before and
            // refresh the toolbar for it.
            if (rv.getTag() != null) {
                rv.removeTextChangedListener((TextWatcher) rv.getTag());
            }

            // Rows taken from history show their stored history text instead of the current text.
            rv.setText(candidate.fromHistory ? candidate.historyText : candidate.text);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Edits are written back into the candidate, and into historyText for history
                    // rows. The toolbar is refreshed afterwards, so typing digits can switch it to
                    // the phone layout.
                    candidate.text = s.toString();
                    if (candidate.fromHistory)
                        candidate.historyText = candidate.text;
                    refreshToolbarState();
                }
            };
            rv.setTag(watcher);
            rv.addTextChangedListener(watcher);

            // The match uses equals. Focus is requested through a post, so it runs after the row
            // has been laid out.
            if (candidate.equals(selectedItem)) {
                holder.view.setBackgroundResource(R.drawable.cb_ocr_result_select);
                final EditText finalRv = rv;
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finalRv.requestFocus();
                    }
                });
            } else {
                holder.view.setBackgroundResource(R.color.transparent);
            }

            // Disabled rows, such as placeholders still waiting for a title, are dimmed and not
            // editable.
            if (!candidate.enabled) {
                setViewEnabled(rv, false);
            } else {
                setViewEnabled(rv, true);
            }
            // This post goes to the same main handler after the focus request above, so the
            // keyboard is hidden after that request has run.
            if (pendingFocus) {
                pendingFocus = false;
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the bitmap. It does nothing when there is no image item, and it triggers no
     * rebind.
     */
    public void setThumbnail(Bitmap thumbnailBitmap) {
        if (imageItem != null) {
            imageItem.bitmap = thumbnailBitmap;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row is inflated without a parent, so its layout params are set here to full width
        // and wrapped height.
        LinearLayout itemLayout = (LinearLayout) ThemeLayoutInflater.from(context).inflate(R.layout.candidate_result_item, null);
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new TextViewHolder(itemLayout, null);
    }

    /**
     * Rebinds only the first sticky row, then stops.
     */
    public void notifyLoadingChanged() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).sticky) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Replaces or merges the row list. A null or empty list resets all row state, clears the
     * shared loader cache and the placeholder counter, releases TTS and returns without notifying.
     * Exceptions are printed, which can leave the list partly updated.
     */
    @Override
    public void setItems(List list) {
        try {
            if (list == null || list.size() == 0) {
                items = null;
                imageItem = null;
                editItem = null;
                selectedItem = null;
                translationItem = null;
                loaderCache.clear();
                webTitleCount = 0;
                if (ttsEngine != null) {
                    ttsEngine.release();
                    ttsEngine = null;
                }
                return;
            }

            initTts();

            // A checked image item is kept, and the new visible candidate is then not decoded
            // again. Otherwise the image item is cleared and picked again from the new list.
            final int saveImage = imageItem != null && imageItem.checked ? 1 : 0;
            if (saveImage == 0)
                imageItem = null;

            // Keep mode applies when the current first row is sticky or from history and still
            // disabled. In that case the new results are merged into the existing list instead of
            // replacing it.
            boolean keep = items != null && items.size() > 0
                    && (items.get(0).sticky || items.get(0).fromHistory)
                    && !items.get(0).enabled;
            ArrayList<CandidateData> withUrl = new ArrayList<CandidateData>();
            ArrayList webItems = null;
            for (int i = 0; i < list.size(); i++) {
                CandidateData candidate = (CandidateData) list.get(i);
                // Visible candidates never become rows. Without a kept image, each one starts a QR
                // decode with FooApp.uiCreator, and the last one seen becomes the image item.
                if (candidate.visible) {
                    if (saveImage == 0) {
                        imageRecognizer.startDecode(candidate.bitmap, FooApp.uiCreator);
                        imageItem = candidate;
                        candidate.adapter = this;
                    }
                    continue;
                }
                withUrl.add(candidate);
                // Outside keep mode, each candidate's placeholders follow it directly. In keep
                // mode, only the enabled sticky or history candidate contributes placeholders, and
                // a later match overwrites an earlier one.
                if (!keep) {
                    ArrayList arr = createWebTitleItems(candidate.text);
                    if (arr.size() > 0)
                        withUrl.addAll(arr);
                } else if ((candidate.sticky || candidate.fromHistory) && candidate.enabled) {
                    webItems = createWebTitleItems(candidate.text);
                }
            }

            // The decoded row is carried over to the end of the rebuilt list.
            if (editItem != null) {
                withUrl.add(editItem);
            }

            // The first new row becomes the selection if it is enabled, unless the current
            // selection is still in the new list. If "abc" is selected and present again, it stays
            // selected.
            CandidateData selectCandidate = null;
            if (withUrl.size() > 0) {
                selectCandidate = withUrl.get(0);
            }
            if (selectCandidate != null && selectCandidate.enabled) {
                if (selectedItem == null || !withUrl.contains(selectedItem))
                    selectedItem = selectCandidate;
            }
            // the translation entry follows the selected item
            if(selectedItem != null){
                if(translationItem != null && items != null && !items.contains(translationItem)){
                    // indexOf returns -1 when the selection is absent, so the index becomes 0 and
                    // nothing is inserted. This affects only the current list, which the steps
                    // below may replace.
                    int index = items.indexOf(selectedItem) + 1;
                    if(index > 0){
                        items.add(index,translationItem);
                    }
                }
            }
            // The toolbar is refreshed before the list is swapped, so it reflects the selection
            // chosen above.
            refreshToolbarState();

            // In keep mode only the first new row is used. If that row is neither sticky nor from
            // history, the old placeholder row is removed, and if no rows remain the whole new
            // list takes over. Otherwise the new row replaces the placeholder in place, and any
            // web placeholders are inserted right after it.
            if (keep && withUrl.size() > 0) {
                if (!withUrl.get(0).sticky && !withUrl.get(0).fromHistory) {
                    this.items.remove(0);
                    if (this.items.size() > 0) {
                        notifyItemRemoved(0);
                        if (selectedItem == null) {
                            selectedItem = items.get(0);
                        }
                        notifyItemChanged(0);
                    } else {
                        this.items = withUrl;
                        notifyDataSetChanged();
                    }
                } else {
                    this.items.set(0, withUrl.get(0));
                    notifyItemChanged(0);
                    if (webItems != null && webItems.size() > 0) {
                        this.items.addAll(1, webItems);
                        notifyDataSetChanged();
                    }
                }
            } else {
                this.items = withUrl;
                notifyDataSetChanged();
            }

            // An open popup is repositioned through a post, so the move happens after the list
            // change has been laid out.
            if (popupMenu.isShowing()) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        popupMenu.resetPosition();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the default realtime engine's icon when that engine is available and not blocked.
     * Otherwise SearchManager's default search icon is used.
     */
    public void updateSearchIcon() {
        if (RealTimeSearchEngine.isAvailable2() && !RealTimeSearchEngine.isBlocked()) {
            RealTimeSearchEngine.setEngineIcon(searchButton, RealTimeSearchEngine.getDefaultEngine());
        } else {
            SearchManager.getInstance().showDefaultIcon(searchButton, false);
        }
    }

    /**
     * Each call replaces the popup with a new one from the TaskContext, built on the host context.
     * Both menus and setItems use this popup.
     */
    @Override
    public void setCallback(TaskContext callback) {
        super.setCallback(callback);
        popupMenu = callback.create(hostContext);
    }


    /**
     * A request for online mode is honored only when a newly created ImageRecognizer reports
     * support. Otherwise the mode is turned off.
     */
    public void setOnlineMode(boolean online) {
        if (online && ImageRecognizer.create().isSupported()) {
            onlineMode = true;
        } else {
            onlineMode = false;
        }
    }

    public int getCandidateCount() {
        return items == null ? 0 : items.size();
    }

    public CandidateData getSelectedItem() {
        return selectedItem;
    }

    /**
     * Fetches one URL's title or thumbnail with an off-screen web widget. The title becomes
     * non-null once fetched, and finished becomes true only on failure or timeout. The thumbnail
     * is stored in fields inherited from PluginEntry.
     */
    public class WebThumbnailLoader extends PluginBase.PluginEntry {
        boolean loading = false;
        private boolean finished = false;
        public String title;
        public Bitmap thumbnail;
        /**
         * Written by the timeout task on the main handler and read in page callbacks. Volatile
         * makes the write visible across threads.
         */
        volatile boolean timedOut = false;
        private ArrayList listeners = new ArrayList();

        /**
         * Fires 10 seconds after load starts. If the page is still loading, the loader is marked
         * timed out and every listener is told it failed.
         */
        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    timedOut = true;
                    notifyLoadFailed();
                }
            }
        };

        public WebThumbnailLoader() {
            super(null);
        }


        /**
         * A page counts as ready only when it did not fail and some URL finished loading. That URL
         * must also not be about:blank, compared without regard to case.
         */
        boolean isPageReady(FVWebWidget w) {
            if (w.isLoadFailed() || w.getLastFinishedUrl() == null) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(w.getLastFinishedUrl())) {
                return false;
            }
            return true;
        }

        /**
         * Draws the widget into an RGB_565 bitmap and crops it to the first listener's thumbnail
         * size, offset by the inherited sortOrder. The result and a timestamp in seconds are
         * stored while holding the loader's lock. The full-size bitmap is recycled in every path,
         * and the method returns false when there is no listener to size against.
         */
        boolean captureThumbnail(FVWebWidget webView, String url) {
            try {
                Point size = getThumbnailSize();
                if (size != null) {
                    Bitmap bm = ImageUtils.createViewBitmap(webView, Bitmap.Config.RGB_565);
                    if (bm == null) {
                        return false;
                    }
                    try {
                        Bitmap bm2 = ImageUtils.cropToRatioWithOffset(bm, size.x, size.y, sortOrder);
                        synchronized (this) {
                            this.icon = bm2;
                            this.lastModified = System.currentTimeMillis() / 1000;
                        }
                        return true;
                    } catch (Exception e2) {
                        LogUtil.logError("OCRTextResultAdapter", "create thumbnail failed 2");
                        e2.printStackTrace();
                        return false;
                    } finally {
                        bm.recycle();
                    }
                }
            } catch (Exception e) {
                LogUtil.logError("OCRTextResultAdapter", "Exception when create thumbnail");
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Takes the size from the first registered holder's measured thumbnail view. It returns
         * null when no listener exists and can return zero sizes before that view is measured.
         */
        private Point getThumbnailSize() {
            if (listeners.size() > 0) {
                TextViewHolder vh = (TextViewHolder) listeners.get(0);
                return new Point(vh.thumbnailView.getMeasuredWidth(), vh.thumbnailView.getMeasuredHeight());
            }

            return null;

        }

        /**
         * Finished is set before listeners run, so a rebind triggered by their callbacks sees the
         * failure and removes the row.
         */
        final void notifyLoadFailed() {
            finished = true;
            for (Object o : listeners) {
                ((ThumbnailListener) o).onLoadFailed();
            }
        }

        final void notifyThumbnail(Bitmap bitmap) {
            thumbnail = bitmap;
            for (Object o : listeners) {
                ((ThumbnailListener) o).onThumbnailChanged(bitmap);
            }
        }

        /**
         * The title is stored before listeners are notified, so a rebind triggered by a listener
         * already reads it in loadWebTitle.
         */
        final void notifyTitle(String title) {
            LogUtil.logError("OCRTextResultAdapter", "##############onttitle recerived " + title);
            this.title = title;
            for (Object o : listeners) {
                ((ThumbnailListener) o).onTitleChanged(title);
            }
        }

        /**
         * Duplicates are rejected by equals. Listeners stay registered for the loader's lifetime,
         * so a recycled holder keeps receiving callbacks and rebinds whatever item it holds at
         * that time.
         */
        public void addListener(ThumbnailListener l) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }

        /**
         * Does nothing once finished or while a load is running. It inflates and initializes a web
         * widget without attaching it. loadTitle chooses between reading the page title and
         * capturing a thumbnail.
         */
        public void load(final String url, final boolean loadTitle) {
            if (finished) {
                return;
            } else if (loading) {
                return;
            }

            final FVWebWidget webWidget = (FVWebWidget) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.web_widget, null);
            webWidget.setAllowPermission(true);
            webWidget.init();
            webWidget.setCallback(new WebViewCallback() {
                // Titles that arrive before TitleCaptureTask has run are ignored. After it runs,
                // each new title is posted to listeners.
                boolean titleReady = false;

                @Override
                public void onProgressChanged(WebView view, int progress) {

                }

                // Runs on the work handler three seconds after the page finishes, in thumbnail
                // mode, and captures off the main thread. The result is delivered and the web view
                // destroyed on uiHandler, and the inherited flag is cleared in finally whatever
                // the outcome.
                class IconUpdateTask implements Runnable {
                    final WebView view;

                    IconUpdateTask(WebView view) {
                        this.view = view;
                    }

                    @Override
                    public void run() {
                        try {
                            if (!isPageReady(webWidget)) {
                                notifyLoadFailed();
                            } else {
                                final boolean ret = captureThumbnail(webWidget, url);
                                LogUtil.logError("OCRTextResultAdapter", "create thumbnail ret:" + ret);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret) {
                                            notifyThumbnail(icon);
                                        } else {
                                            notifyLoadFailed();
                                        }

                                        webWidget.clearWeb();
                                        try {
                                            view.destroy();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } finally {
                            flag = false;
                        }
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if (titleReady) {
                        uiHandler.post(new TitleUpdateTask(title));
                    }
                }

                class TitleUpdateTask implements Runnable {
                    final String title;

                    TitleUpdateTask(String title) {
                        this.title = title;
                    }

                    @Override
                    public void run() {
                        notifyTitle(title);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String title, Bitmap icon) {
                    // In title-only mode, images are neither loaded nor fetched, since only the
                    // title is needed.
                    if (loadTitle) {
                        view.getSettings().setLoadsImagesAutomatically(false);
                        view.getSettings().setBlockNetworkImage(true);
                    }
                }

                @Override
                public void onClose() {

                }

                // Runs 600 ms after the page finishes. It reads the page title, opens later title
                // updates, and then destroys the view.
                class TitleCaptureTask implements Runnable {
                    final WebView view;

                    TitleCaptureTask(WebView view) {
                        this.view = view;
                    }

                    @Override
                    public void run() {
                        titleReady = true;
                        notifyTitle(view.getTitle());
                        try {
                            view.destroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url, int statusCode) {
                    // A finish that arrives after the timeout is ignored, because the loader has
                    // already reported failure.
                    if (timedOut) {
                        LogUtil.logError("OCRTextResultAdapter", "load finish timeout");
                        return;
                    } else {
                        loading = false;
                        FooApp.mainHandler.removeCallbacks(timeoutTask);
                        // Stops the timeout first. A network error status then fails the load, and
                        // any other status schedules the title or thumbnail step.
                        if (AndroidUtils.isNetworkErrorCode(statusCode)) {
                            notifyLoadFailed();
                        } else {
                            LogUtil.logError("OCRTextResultAdapter", "onPageFinished");
                            if (loadTitle) {
                                uiHandler.postDelayed(new TitleCaptureTask(view), 600);
                            } else {
                                Runnable task = new IconUpdateTask(view);
                                FooApp.workHandler.postDelayed(task, 3000);
                            }
                        }
                    }
                }

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength, String extra) {

                }

                @Override
                public void onReceivedIcon(WebView webView, Bitmap bitmap) {

                }

                @Override
                public void onDataReceived(byte[] data) {

                }
            });

            // The widget is measured and laid out at full screen size, so the page renders at that
            // size without being attached to a window.
            Point wh = FooApp.WebWidgetHelper.getScreenSize(true);
            webWidget.measure(View.MeasureSpec.makeMeasureSpec(wh.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(wh.y, View.MeasureSpec.EXACTLY));
            webWidget.layout(0, 0, wh.x, wh.y);
            webWidget.setInThumbnailMode(true);
            webWidget.loadUrl(url);
            // Any earlier timeout is cancelled before a new 10-second one is armed. The loading
            // flags are set only after the load has been issued.
            FooApp.mainHandler.removeCallbacks(timeoutTask);
            FooApp.mainHandler.postDelayed(timeoutTask, 10000);
            loading = true;
            timedOut = false;
        }

    }

    /**
     * Creates and caches a loader on the first lookup for a URL. A key in the cache therefore
     * means a placeholder for that URL has been bound at least once.
     */
    public WebThumbnailLoader getWebLoader(String url) {
        WebThumbnailLoader ret = (WebThumbnailLoader) loaderCache.get(url);
        if (ret == null) {
            ret = new WebThumbnailLoader();
            loaderCache.put(url, ret);
        }

        return ret;
    }

    public Intent createIntentForText(String text) {
        if (text == null) return null;
        Intent intent = null;
        try {
            Uri uri = Uri.parse(text);
            String scheme = uri.getScheme();
            if (!AndroidUtils.isEmpty(scheme)) {
                String action = resolveIntentAction(scheme);
                if (action != null) {
                    intent = new Intent(action, uri);
                }
            } else if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                Uri emailUri = Uri.parse("mailto:" + text);
                intent = new Intent(Intent.ACTION_SENDTO, emailUri);
            } else if (PathUtils2.isFilePath(text)) {
                int type = FileTypes.getTypeCode(text);
                if (type != -1) {
                    Uri filename = Uri.fromFile(new File(text));
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(filename, FileTypes.getMimeType(FileTypes.getMimeTypeOfCode(type)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (intent != null) {
            // An intent that no activity resolves is dropped, so the open menu entry appears only
            // when something can handle the text.
            List list = AppCache.queryIntent(hostContext, intent, 0);
            if (list == null || list.size() == 0) {
                return null;
            }
        }
        return intent;
    }

    /**
     * Null items yield null. Otherwise the result depends only on the item's current text.
     */
    public Intent createIntentForItem(CandidateData item) {
        if (item == null) return null;
        return createIntentForText(item.text);
    }
}
