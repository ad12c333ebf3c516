/*
 * Shows one clipboard entry in a floating panel with buttons for all items, search, share, paste
 * and a "more" menu. Every button hands the entry stored by setText to the
 * ClipboardActionListener, and a click on the panel itself calls the ExitListener. The "more" menu
 * is built on each tap: phone-number entries get search, call and SMS items, other text gets
 * translate. An "open" item is added when resolveIntent finds an intent that an installed app can
 * handle, and a settings item always comes last. setText and setOnItemClickListener should run
 * before the menu is used, since showActions reads data.text and calls the listener without a null
 * check.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.capture.CandidateData;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.WindowContent;
import app.search3.SearchManager;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.ArrayUtils;
import app.util2.DisplayUtil;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ViewDimens;
import app.view.ExitListener;

public class ClipboardFloatUI extends FrameLayout implements WindowContent {
    MenuImageView allButton;
    TextView textView;
    MenuImageView searchButton;
    MenuImageView shareButton;
    MenuImageView pasteButton;
    MenuImageView menuButton;
    private ClipboardActionListener listener;
    /**
     * Holds the entry last passed to setText; every button forwards this object, so it is null
     * until setText runs.
     */
    private CandidateData item;
    ExitListener exitListener;

    public ClipboardFloatUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean isInFloatWin) {

    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A click on the panel background, meaning any spot not covered by a child that handles
        // clicks, closes the panel through notifyExit.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyExit();
            }
        });
        allButton = findViewById(R.id.iv_clipboard_all);
        allButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAllClick();
                }
            }
        });
        textView = findViewById(R.id.tv_text);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTextClick(item);
                }
            }
        });
        searchButton = findViewById(R.id.iv_search);
        searchButton.setDrawText(ResourceUtil.getString(R.string.action_search));
        SearchManager.getInstance().showDefaultIcon(searchButton, false);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSearch(item);
                }
            }
        });
        // Returning true consumes the long press, so no ordinary click follows it.
        searchButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onSearchLongClick(item);
                }
                return true;
            }
        });

        shareButton = findViewById(R.id.iv_share);
        shareButton.setDrawText(ResourceUtil.getString(R.string.action_share));
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Share and paste pass false on a tap and true on a long press, which selects
                    // the showAll variant of the callback.
                    listener.onShare(item, false);
                }
            }
        });
        shareButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onShare(item, true);
                }
                return true;
            }
        });

        pasteButton = findViewById(R.id.iv_paste);
        pasteButton.setDrawText(ResourceUtil.getString(R.string.action_mode_paste));
        pasteButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        pasteButton.setCornerIconSize(ViewDimens.dpToPx(4));

        // Paste is offered only when StoragePaths.modernStorage is true; otherwise the button is
        // hidden and gets no listeners.
        if (StoragePaths.modernStorage) {
            pasteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPaste(item, false);
                    }
                }
            });
            pasteButton.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onPaste(item, true);
                    }
                    return true;
                }
            });
        } else {
            pasteButton.setVisibility(GONE);
        }
        menuButton = findViewById(R.id.iv_menu);
        menuButton.setDrawText(ResourceUtil.getString(R.string.more));
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped button is passed on as the anchor for the popup menu.
                showActions(view, item);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // The listener sees each touch first; returning true takes the gesture away from the child
        // buttons, and the rest of it goes to this panel's own touch handling.
        if (listener != null && listener.onInterceptTouch(motionEvent)) {
            return true;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    public void setOnExitListener(ExitListener listener) {
        exitListener = listener;
    }

    public void setOnItemClickListener(ClipboardActionListener listener) {
        this.listener = listener;
    }

    public void setText(CandidateData data) {
        item = data;
        textView.setText(data.text);
        // The share button's corner badge is an app icon chosen by ShareUtils for a plain-text
        // share intent built from the new text.
        shareButton.setCornerBitmap(ShareUtils.getAppIcon(ShareUtils.buildTextIntent(data.text, null)));
    }

    /**
     * Maps a URI scheme to an intent action: "tel" dials, "smsto" and "mailto" send to the
     * address, and any other non-null scheme views. The comparison is case-sensitive, so "TEL"
     * falls through to ACTION_VIEW.
     */
    private String getActionForScheme(String scheme) {
        if (scheme == null) {
            return null;
        }
        if (scheme.equals("tel")) {
            return Intent.ACTION_DIAL;
        }
        if (scheme.equals("smsto")) {
            return Intent.ACTION_SENDTO;
        }
        if (scheme.equals("mailto")) {
            return Intent.ACTION_SENDTO;
        }
        return Intent.ACTION_VIEW;
    }

    /**
     * Menu order is either the three phone items or the translate item, then "open" when
     * resolvable, then settings. The intent is resolved once, when the menu is built.
     */
    private void showActions(View view, CandidateData data) {
        ArrayList<PluginMenuItem> list = new ArrayList<>();
        if (ArrayUtils.isPhoneNumber(data.text)) {
            list.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_search_tel), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String str) {
                    listener.onSearchTel(data);
                }
            }));
            list.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_call), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String str) {
                    listener.onCall(data);
                }
            }));
            list.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_send_sms), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String str) {
                    // The SMS intent puts the raw clipboard text after "smsto:" as the recipient.
                    Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + data.text));
                    listener.onOpenIntent(data, it);
                }
            }));
        } else {
            list.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_translate), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String str) {
                    listener.onTranslate(data);
                }
            }).setLongClickListener(new PluginMenuItem.MenuItemLongClickListener() {
                @Override
                public void onLongClick(View view, String str) {
                    listener.onTranslateLongClick(data);
                }
            }));
        }

        Intent intent = resolveIntent(data.text);
        if (intent != null) {
            list.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_open), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String str) {
                    listener.onOpenIntent(data, intent);
                }
            }));
        }

        list.add(new PluginMenuItem(ResourceUtil.getString(R.string.menu_setting), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String str) {
                listener.onOpenSettings(100);
            }
        }));

        ListPopup popup = FloatWindowManager.getUICreatorOf(view).create(getContext());
        popup.setItems(list);
        popup.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(100), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Menu width is capped at four fifths of the display, for example 864 px on a display 1080
        // px wide.
        popup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
        popup.showAt(view, getRootView());

    }

    public void notifyExit() {
        // The field is read once, so the null check and the call use the same listener.
        ExitListener listener = this.exitListener;
        if (listener != null) {
            listener.onExit();
        }
    }

    /**
     * Builds an intent for text that looks like a URI, an email address or a file path, and
     * returns it only if some app can handle it. A scheme such as "tel:123" gives ACTION_DIAL.
     * Text with any colon gets a scheme from Uri.parse, so "note: hi" yields an ACTION_VIEW
     * candidate with scheme "note", and the handler query drops it if no app takes that scheme.
     * Text with no scheme is tried as an email address, then as a file path. Null or unmatched
     * text returns null.
     */
    public Intent resolveIntent(String text) {
        if (text == null) {
            return null;
        }
        Intent intent = null;
        Intent candidate = null;
        try {
            Uri uri = Uri.parse(text);
            String scheme = uri.getScheme();
            if (!AndroidUtils.isEmpty(scheme)) {
                String actionForScheme = getActionForScheme(scheme);
                if (actionForScheme != null) {
                    candidate = new Intent(actionForScheme, uri);
                } else {
                    candidate = null;
                }
            } else {
                // A bare email address becomes an ACTION_SENDTO intent by prefixing "mailto:".
                if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    candidate = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + text));
                } else if (PathUtils2.isFilePath(text)) {
                    int code = FileTypes.getTypeCode(text);
                    // A type code of -1 means FileTypes does not recognise the extension, so no
                    // intent is built for that path.
                    if (code != -1) {
                        File file = new File(text);
                        candidate = new Intent(Intent.ACTION_VIEW);
                        Uri fromFile = Uri.fromFile(file);
                        // The file URI gets the MIME type mapped from its type code, so the
                        // handler query below matches apps that open that type.
                        candidate.setDataAndType(fromFile, FileTypes.getMimeType(FileTypes.getMimeTypeOfCode(code)));
                    } else {
                        candidate = null;
                    }
                } else {
                    candidate = null;
                }
            }
        } catch (Exception e) {
            // An exception is only printed; the code then continues with whatever candidate holds
            // at that point.
            e.printStackTrace();
        }

        // only offer the intent if some app can handle it
        if (candidate != null) {
            List<AppCache.AppItem> handlers = AppCache.queryIntent(FooApp.context, candidate, 0);
            // A null or empty handler list leaves intent null, so the "open" menu item is not
            // shown.
            if (handlers != null && handlers.size() > 0) {
                intent = candidate;
            }
        } else {
            intent = candidate;
        }
        return intent;
    }

    /**
     * Callbacks the panel raises for each user action. The CandidateData argument is the entry
     * from setText, and showAll is true when the action came from a long press.
     */
    public interface ClipboardActionListener {
        boolean onInterceptTouch(MotionEvent motionEvent);

        void onShare(CandidateData data, boolean showAll);

        void onTextClick(CandidateData data);

        void onAllClick();

        void onOpenSettings(int page);

        void onTranslate(CandidateData data);

        void onTranslateLongClick(CandidateData data);

        void onSearch(CandidateData data);

        void onSearchLongClick(CandidateData data);

        void onSearchTel(CandidateData data);

        void onCall(CandidateData data);

        void onPaste(CandidateData data, boolean showAll);

        void onOpenIntent(CandidateData data, Intent intent);
    }
}
