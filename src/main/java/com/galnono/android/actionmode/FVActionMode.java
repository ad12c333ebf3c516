/*
 * Supplies a custom ActionMode for text selection that shows its actions in an FVFloatActionWidget
 * instead of the system bar. obtain caches one instance per anchor view and type, and the
 * constructor asks the client callback to build the menu. attachWidget links the widget and loads
 * the selection, workflows and text processors; invalidate reruns onPrepareActionMode, maps
 * recognised menu titles to indexes and rebuilds the item lists. In the widget's floating action
 * type, actions are split between inline toolbar icons and an overflow popup. Widget clicks go
 * through choiceListener to performAction or the client's onActionItemClicked, and finish resets
 * state, notifies the callback and drops the cache entry.
 */
package com.galnono.android.actionmode;

import app.util2.FileTypes;
import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;

import choice.ChoiceAdapter;
import callback.ChoicesChangeListener;
import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.MainInterface;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVFloatActionWidget;
import com.galnono.android.widget.FVWebWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.ListPopup;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.DeviceUtils;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import workflow.WorkflowManager;
import workflow.WorkflowManager2;

import workflow2.Workflow;

import workflow3.Text;

import tts.TtsEngine;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVActionMode extends ActionMode implements MenuBuilder.Callback {
    /**
     * Set by attachWidget and used by most methods below, so attachWidget must run before
     * invalidate or any selection event.
     */
    FVFloatActionWidget floatWidget;
    /**
     * 0 for a primary mode and 1 for any non-zero requested type; it is compared against
     * ActionMode.TYPE_FLOATING, whose value is 1.
     */
    int modeType;
    private Context context;
    private ActionMode.Callback callback;
    /**
     * Holds the items the client callback creates; built with SHOW_AS_ACTION_IF_ROOM as default
     * and with this mode as its callback, so item selections and menu mode changes arrive here.
     */
    private MenuBuilder menu;
    private View anchorView;

    // TextView or WebView param
    private Rect baseRect;
    /**
     * Screen-space rectangle of the selection: baseRect offset by the view location and clipped to
     * the visible area, or empty when the content is off screen. This and the other geometry
     * fields below are allocated only in floating mode.
     */
    private Rect contentRect;
    private Rect lastContentRect;
    private int[] viewLocation;
    private int[] lastViewLocation;
    private int[] rootLocation;
    private Rect visibleRect;
    private Rect lastVisibleRect;
    private Rect screenRect;
    /**
     * 4 dp in pixels, added below the visible bottom when clipping, so content just under the
     * lower edge still counts.
     */
    private int bottomPadding;
    /**
     * Key under which obtain stored this instance in modes; finish removes the entry by it.
     */
    int cacheKey;


    /**
     * Parallel lists filled by populateMenu: entry i of menuIds is the client menu position of
     * display title i.
     */
    final ArrayList<String> menuTitles = new ArrayList<>();
    final ArrayList<Integer> menuIds = new ArrayList<>();

    /**
     * Internal action ids used in toolbarIds and overflowIds; they are not menu positions, and the
     * value 8 is not used.
     */
    private final int idSelectAll = 1;
    private final int idCopy = 2;
    private final int idPaste = 3;
    private final int idCut = 4;
    private final int idSearch = 5;
    private final int idShare = 6;
    private final int idTranslate = 7;
    private final int idNote = 9;
    private final int idVoice = 10;
    private final int idOpen = 11;
    private final int idCall = 12;
    private final int idSendSms = 13;
    List<Workflow> textActivities = null;
    List<ResolveInfo> resolveInfos = null;


    /**
     * In the floating action type, the actions shown inline and those moved into the popup;
     * rebuilt by updateToolbarItems.
     */
    List<Integer> toolbarIds = new ArrayList<>();
    List<Integer> overflowIds = new ArrayList<>();
    /**
     * Client menu positions of the select all, copy, cut and paste items as found by populateMenu;
     * -1 means the item is absent.
     */
    private int selectAllIndex = -1, copyIndex = -1, cutIndex = -1, pasteIndex = -1;

    /**
     * Text of the current selection; for a WebView it arrives later through dataListener.
     */
    private String selectedText = null;


    private ActionListener actionListener = null;

    /**
     * Feeds the widget either the recognised menu items by title, or, in action type 1, the
     * toolbar icons plus one trailing overflow button.
     */
    ChoiceAdapter itemProvider = new ChoiceAdapter() {
        @Override
        public int getCount() {
            if (floatWidget.getActionType() != 1)
                return menuTitles.size();
            else {
                // One extra slot for the overflow button, counted only when copy exists and the
                // popup has something to show. Example: 4 toolbar ids with non-empty overflowIds
                // give a count of 5.
                int otherCount = 0;
                if (copyIndex >= 0 && ((overflowIds != null && overflowIds.size() > 0) || (textActivities != null && textActivities.size() > 0) || (resolveInfos != null && resolveInfos.size() > 0)))
                    otherCount++;
                return toolbarIds.size() + otherCount;

            }
        }

        @Override
        public Object getIcon(int position) {
            if (floatWidget.getActionType() != 1) {
                // In this branch the title string itself is handed to the widget as the icon;
                // otherwise the drawable of the client item at the stored menu position is used.
                if (modeType == ActionMode.TYPE_FLOATING)
                    return menuTitles.get(position);
                else
                    return menu.getItem(menuIds.get(position)).getIcon();
            } else {
                // Positions past the toolbar ids belong to the overflow button.
                if (position < toolbarIds.size())
                    return getIcon2(toolbarIds.get(position));
                else
                    return ResourceUtil.getDrawable(R.drawable.toolbar_menu);
            }

        }

    };

    ListPopup popupMenu = null;
    /**
     * Builds the popup in three groups, in order: overflow actions, matching workflows, then text
     * processors. A divider follows the last entry of a group only when a later group has entries.
     * Each entry dismisses the popup and finishes the mode after acting.
     */
    private void showPopupMenu(View anchorView) {

        popupMenu = FloatWindowManager.getUICreatorOf(anchorView).create(anchorView.getContext());
        List<PluginMenuItem> items = new ArrayList<>();

        boolean hasTextActivities = textActivities != null && textActivities.size() > 0;
        boolean hasResolveInfos = resolveInfos != null && resolveInfos.size() > 0;
        for (int i = 0; i < overflowIds.size(); i++) {
            final int id = overflowIds.get(i);
            PluginMenuItem item = new PluginMenuItem(getActionLabel(overflowIds.get(i)), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String title) {
                    performAction(id);
                    popupMenu.dismiss();
                    finish();
                }
            });
            if (i == overflowIds.size() - 1 && (hasTextActivities || hasResolveInfos))
                item.setDivider(true);
            items.add(item);
        }

        for (int i = 0; textActivities != null && i < textActivities.size(); i++) {
            PluginMenuItem item = new PluginMenuItem(textActivities.get(i).name, new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String title) {
                    // The workflow is looked up again by the clicked title; if it is no longer
                    // found the mode simply closes.
                    WorkflowManager workflowManager = WorkflowManager.getInstance();
                    Workflow workflow = WorkflowManager2.findWorkflow(title);
                    if (workflow == null) {
                        popupMenu.dismiss();
                        finish();
                        return;
                    }
                    // A workflow that is already running is cancelled so it starts again with the
                    // new text.
                    if (workflowManager.isWorkflowRunning(workflow)) {
                        workflowManager.cancelByWorkflowInfo(workflow);
                    }

                    // The start is posted to the main handler, so the workflow starts, and the
                    // popup closes, on a later loop pass.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            workflowManager.startWorkflow(workflow, new Text(selectedText));
                            popupMenu.dismiss();
                            finish();
                        }
                    });
                }
            });
            if (i == textActivities.size() - 1 && hasResolveInfos)
                item.setDivider(true);
            items.add(item);
        }

        PackageManager pm = FooApp.context.getPackageManager();
        for (int i = 0; resolveInfos != null && i < resolveInfos.size(); i++) {
            // If loading a label throws, that entry is left out and the remaining processors still
            // show.
            try {
                // Captured so each callback opens its own processor.
                final int index = i;
                items.add(new PluginMenuItem(resolveInfos.get(i).loadLabel(pm).toString(), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String title) {
                        openResolveInfo(index);
                        popupMenu.dismiss();
                        finish();
                    }
                }));
            } catch (Exception ignored) {
            }
        }

        popupMenu.setItems(items);
        popupMenu.showAt(anchorView);
    }

    /**
     * Closes the mode when the host float window changes size or becomes invisible; finish is
     * posted so it runs after the window callback returns.
     */
    FloatWindow.WndListener layoutListener = new FloatWindow.WndListener() {
        @Override
        public void onPositionChanged(int x, int y, boolean endMove) {

        }

        @Override
        public void onRectChanged(int w, int h, int oldW, int oldH) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @Override
        public void onGravityChanged(int gravity) {

        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (!visible) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }
    };


    private void clearFocusState() {
    }


    /**
     * Private; instances come from obtain. The client's onCreateActionMode runs inside createMenu
     * here, before anchorView and the floating geometry fields are assigned.
     */
    private FVActionMode(Context context, ActionMode.Callback callback, int type, View anchorView) {
        this.context = context;
        this.callback = callback;
        menu = new MenuBuilder(context).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.setCallback(this);

        // ActionMode.setType exists only from API 23.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            setType(type);
        }

        this.modeType = type != 0 ? 1 : 0;

        createMenu();

        this.anchorView = anchorView;
        if (modeType == ActionMode.TYPE_FLOATING) {
            baseRect = new Rect();
            contentRect = new Rect();
            lastContentRect = new Rect();
            lastViewLocation = new int[2];
            rootLocation = new int[2];
            visibleRect = new Rect();
            lastVisibleRect = new Rect();
            screenRect = new Rect();
            viewLocation = new int[2];
            // The first screen location is taken here so updateContentRect has an offset before
            // updateLocation runs.
            anchorView.getLocationOnScreen(viewLocation);
            bottomPadding = ViewDimens.toPixels(context, 4);
        }

    }

    /**
     * Live modes keyed by anchor hash code plus type, guarded by synchronizing on the array
     * itself.
     */
    static SparseArray modes = new SparseArray();

    /**
     * Returns the cached mode for this anchor and type while it is still open; otherwise builds
     * one, which runs the client's onCreateActionMode. Example: an anchor with hash 1000 and type
     * 1 uses key 1001 until finish removes it.
     */
    public static FVActionMode obtain(Context context, ActionMode.Callback callback, View anchorView, int type) {
        synchronized (modes) {
            int id = anchorView.hashCode() + type;
            FVActionMode mode = (FVActionMode) modes.get(id);
            if (mode == null) {
                mode = new FVActionMode(context, callback, type, anchorView);
                mode.cacheKey = id;
                modes.put(id, mode);
            }

            return mode;
        }


    }


    /**
     * For a TextView returns the selected substring, or null when the text is empty or the
     * selection is a bare cursor; selection 2 to 5 of abcdefg gives cde. For a WebView it asks the
     * enclosing FVWebWidget through dataCallback and returns null at once.
     */
    private String getSelectedText(DataCallback dataCallback) {
        if (anchorView instanceof TextView) {
            CharSequence text = ((TextView) anchorView).getText();
            String textStr = text.toString();
            if (AndroidUtils.isEmpty(textStr))
                return null;

            int minIndex = ((TextView) anchorView).getSelectionStart();
            int maxIndex = ((TextView) anchorView).getSelectionEnd();
            if (minIndex >= 0 && maxIndex > minIndex) {
                textStr = textStr.substring(minIndex, maxIndex);
                return textStr;
            }
        } else if (anchorView instanceof WebView) {
            View parent = anchorView;
            // Walks up the parents until an FVWebWidget is found; without one, null is returned.
            while (parent != null && !(parent instanceof FVWebWidget)) {
                parent = (View) parent.getParent();
            }
            if (parent != null) {
                ((FVWebWidget) parent).getSelectedText(dataCallback);
                return null;
            }
        }

        return null;
    }


    /**
     * Edges are inclusive, so rectangles that only touch count as intersecting: a right edge of
     * 100 and a left edge of 100 give true.
     */
    private static boolean rectsIntersect(Rect r1, Rect r2) {
        return r1.left <= r2.right && r2.left <= r1.right && r1.top <= r2.bottom && r2.top <= r1.bottom;
    }

    /**
     * Content counts as visible only if it overlaps both the whole display and the anchor's
     * visible rectangle.
     */
    private boolean isContentVisible() {
        screenRect.set(0, 0, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        return rectsIntersect(contentRect, screenRect) && rectsIntersect(contentRect, visibleRect);
    }

    /**
     * Converts baseRect to screen space and clips it to the visible area. When the result moved,
     * the widget is hidden as scrolling and showRunnable is reposted for 300 ms, so during
     * continuous scrolling it stays hidden until movement stops. Off-screen content hides the
     * widget and empties the rectangle.
     */
    private void updateContentRect() {
        contentRect.set(baseRect);
        contentRect.offset(viewLocation[0], viewLocation[1]);
        if (isContentVisible()) {
            visibilityHelper.setHiddenByContent(false);
            contentRect.set(Math.max(contentRect.left, visibleRect.left),
                    Math.max(contentRect.top, visibleRect.top),
                    Math.min(contentRect.right, visibleRect.right),
                    Math.min(contentRect.bottom, visibleRect.bottom + bottomPadding));
            // Only a changed rectangle restarts the timer and moves the widget; an unchanged one
            // leaves it where it is.
            if (!contentRect.equals(lastContentRect)) {
                anchorView.removeCallbacks(showRunnable);
                visibilityHelper.setHiddenByScroll(true);
                visibilityHelper.updateVisibility();
                anchorView.postDelayed(showRunnable, 300);
                floatWidget.setContentRect(contentRect);
            }
        } else {
            visibilityHelper.setHiddenByContent(true);
            visibilityHelper.updateVisibility();
            contentRect.setEmpty();
        }

        // Remembered so the next call can tell whether the content moved.
        lastContentRect.set(contentRect);
    }

    /**
     * Returns the mode to an idle state: hides the widget, drops the popup, empties the lists and
     * cancels pending show and hide runnables. It does not notify the callback; finish does that.
     */
    private void reset() {
        floatWidget.hide();

        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (resolveInfos != null)
            resolveInfos.clear();
        if (textActivities != null)
            textActivities.clear();
        if (toolbarIds != null)
            toolbarIds.clear();
        if (overflowIds != null)
            overflowIds.clear();

        if (visibilityHelper != null) {
            visibilityHelper.release();
        }

        anchorView.removeCallbacks(showRunnable);
        anchorView.removeCallbacks(hideRunnable);
    }

    /**
     * A null list or an out-of-range position is ignored.
     */
    private void openResolveInfo(int pos) {
        if (resolveInfos == null)
            return;
        if (pos >= 0 && pos < resolveInfos.size()) {
            ResolveInfo item = resolveInfos.get(pos);
            AndroidUtils.startTextProcessor(item, selectedText);
        }
    }

    /**
     * Builds an intent to open the text, or returns null. Text with a scheme gets its action from
     * resolveIntentAction, a bare e-mail address becomes a mailto send-to, and a file path of a
     * known type gets a view intent with its MIME type. Exceptions are logged and leave null.
     * Example: tel:12345 gives ACTION_DIAL with that URI.
     */
    public Intent buildIntent(String url) {
        if (url == null) {
            return null;
        }
        Intent intent = null;
        try {

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!AndroidUtils.isEmpty(scheme)) {
                String action = this.resolveIntentAction(scheme);
                if (action != null) {
                    intent = new Intent(action, uri);
                }
            } else if (Patterns.EMAIL_ADDRESS.matcher(url).matches()) {
                uri = Uri.parse("mailto:" + url);
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            } else if (PathUtils2.isFilePath(url)) {
                int type = FileTypes.getTypeCode(url);
                // -1 means the file type has no known code, so no intent is built.
                if (type == -1) {
                    return null;
                }

                uri = Uri.fromFile(new File(url));
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, FileTypes.getMimeTypeOfCode(type));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An intent for which the activity query returns nothing is dropped, so a non-null result
        // means at least one match was found.
        if (intent != null) {
            List<?> activities = AppCache.queryIntent(this.context, intent, 0);
            if (activities == null || activities.size() == 0) {
                intent = null;
            }
        }

        return intent;
    }

    /**
     * tel maps to dial, smsto and mailto to send-to, and any other scheme, http and https
     * included, maps to view.
     */
    private String resolveIntentAction(String scheme) {
        if (scheme == null) {
            return null;
        } else if (scheme.equals("tel")) {
            return Intent.ACTION_DIAL;
        } else if (scheme.equals("smsto")) {
            return Intent.ACTION_SENDTO;
        } else if (scheme.equals("mailto")) {
            return Intent.ACTION_SENDTO;
        } else {
            return Intent.ACTION_VIEW;
        }
    }

    /**
     * Runs one internal action id. Select all, copy, cut and paste replay the client's own menu
     * item at the position populateMenu recorded, so the client performs them; those positions
     * must be non-negative, which updateToolbarItems ensures by adding these ids only then. The
     * other ids act on selectedText directly. The listener is told afterwards, except when open
     * hands an http or https address to the web widget and returns early.
     */
    private void performAction(int id) {
        if (id == idSelectAll) {
            if (DeviceUtils.isHarmonyOs()) {
                // On HarmonyOS an EditText selects all directly
                if (anchorView instanceof EditText) {
                    ((EditText) anchorView).selectAll();
                } else {
                    onMenuItemSelected(menu, menu.getItem(selectAllIndex));
                }
            } else {
                onMenuItemSelected(menu, menu.getItem(selectAllIndex));
            }
        } else if (id == idCopy) {
            onMenuItemSelected(menu, menu.getItem(copyIndex));
        } else if (id == idCut) {
            onMenuItemSelected(menu, menu.getItem(cutIndex));
        } else if (id == idPaste) {
            onMenuItemSelected(menu, menu.getItem(pasteIndex));
        } else if (id == idSearch) {
            FooApp.WebWidgetHelper.openPath(null, selectedText);
        } else if (id == idTranslate) {
            FooApp.WebWidgetHelper.removeFromHistory(selectedText);
        } else if (id == idShare) {
            ShareUtils.shareTextWithSubject(AndroidUtils.appendSuffix(selectedText), null);
        } else if (id == idNote) {
            FooApp.WebWidgetHelper.showToast(selectedText);
        } else if (id == idVoice) {
            // Any current speech is stopped and a new listener set first; speaking starts 500 ms
            // later on the main handler, using selectedText as it is when the runnable runs.
            final TtsEngine tts = TtsEngine.getInstance();
            if (tts != null) {

                tts.stop();
                tts.setListener(new TtsEngine.Listener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onError() {
                        LogUtil.logError("EEE", "TTSEngine error");
                        ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                    }
                });

                FooApp.mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tts.speak(selectedText, true);
                    }
                }, 500);

            } else {
                // Without an engine instance a failure toast is shown.
                ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
            }
        } else if (id == idOpen) {
            Intent intent = buildIntent(selectedText);
            // A null result from buildIntent, or an intent without data, makes this action do
            // nothing.
            if (intent != null && intent.getData() != null) {
                String scheme = intent.getData().getScheme();
                if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                    FooApp.WebWidgetHelper.openPath(null, selectedText);
                    return;
                } else {
                    FooApp.WebWidgetHelper.sendIntent(intent, false, ResourceUtil.getString(StringResources.action_open), null);
                }
            }
        } else if (id == idCall) {
            Uri uri = Uri.parse("tel:" + selectedText);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FooApp.WebWidgetHelper.sendIntent(intent, false, ResourceUtil.getString(StringResources.action_open), null);
        } else if (id == idSendSms) {
            Uri uri = Uri.parse("smsto:" + selectedText);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            FooApp.WebWidgetHelper.sendIntent(intent, false, ResourceUtil.getString(StringResources.action_open), null);
        }

        if (actionListener != null) {
            actionListener.onActionPerformed(id);
        }
    }

    /**
     * Scans the client menu for select all, copy, paste and cut, matching either the English word
     * or a localized string. Each match records its menu position in the index fields and adds an
     * upper-cased display title; other items are left out of the widget. Titles are cast to
     * String, so the client's titles must be String instances. Returns true on every call.
     */
    boolean populateMenu(Menu menu) {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();


        selectAllIndex = cutIndex = pasteIndex = copyIndex = -1;
        // The local named cut holds the action_copy string and copy holds action_cut; the branches
        // below use them in that crossed form, so the copy branch compares against action_copy and
        // the cut branch against action_cut.
        String cut = context.getString(StringResources.action_copy);
        String selectAll = context.getString(StringResources.action_mode_select_all);
        String paste = context.getString(StringResources.action_mode_paste);
        String copy = context.getString(StringResources.action_cut);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            CharSequence title = item.getTitle();
            String space = (String) title;

            if ("copy".equalsIgnoreCase(space) || cut.equals(space)) {
                copyIndex = i;
                titles.add(cut.toUpperCase());
                ids.add(i);
            } else if ("select all".equalsIgnoreCase(space) || selectAll.equals(space)) {
                titles.add(selectAll.toUpperCase());
                ids.add(i);
                selectAllIndex = i;
            } else if ("paste".equalsIgnoreCase(space) || paste.equals(space)) {
                pasteIndex = i;
                titles.add(paste.toUpperCase());
                ids.add(i);
            } else if ("cut".equalsIgnoreCase(space) || copy.equals(space)) {
                cutIndex = i;
                titles.add(copy.toUpperCase());
                ids.add(i);
            }
        }

        // The previous entries are replaced wholesale each time the menu is prepared.
        menuTitles.clear();
        menuIds.clear();

        menuTitles.addAll(titles);
        menuIds.addAll(ids);

        // In the floating action type the selection is read again and the toolbar split rebuilt,
        // since the recognised items may have changed.
        if (floatWidget.getActionType() == ActionMode.TYPE_FLOATING) {
            selectedText = getSelectedText(dataListener);
            updateToolbarItems();
        }
        return true;
    }

    /**
     * Refreshes the anchor's screen position and visible rectangle; returns false with no further
     * work when both match the last call, otherwise recomputes the content rectangle and remembers
     * the new values.
     */
    public boolean updateLocation() {

        anchorView.getLocationOnScreen(viewLocation);
        anchorView.getRootView().getLocationOnScreen(rootLocation);
        anchorView.getGlobalVisibleRect(visibleRect);
        // getGlobalVisibleRect is relative to the root view, so adding the root's screen location
        // puts it in the same space as viewLocation.
        visibleRect.offset(rootLocation[0], rootLocation[1]);

        if (Arrays.equals(viewLocation, lastViewLocation) && visibleRect.equals(lastVisibleRect))
            return false;
        updateContentRect();
        lastViewLocation[0] = viewLocation[0];
        lastViewLocation[1] = viewLocation[1];
        lastVisibleRect.set(visibleRect);

        return true;
    }

    /**
     * Resets state, then calls onDestroyActionMode once, since callback is cleared and a later
     * finish skips it. It then drops the cache entry, so obtain builds a new mode next time, and
     * stops listening to the window.
     */
    @Override
    public void finish() {
        reset();

        if (callback != null) {
            callback.onDestroyActionMode(this);
            callback = null;
        }

        synchronized (modes) {
            modes.remove(cacheKey);
        }

        FloatWindow window = FloatWindowManager.getWindowOf(anchorView);
        if (window != null)
            window.removeWndListener(layoutListener);
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is created on every call.
        return new SupportMenuInflater(context);
    }

    /**
     * Combines independent reasons for hiding the floating widget: it is visible only when no
     * menu, scroll or content flag is set and the window has focus. Hidden means INVISIBLE, so the
     * widget keeps its layout.
     */
    private static final class FloatVisibilityHelper {
        private FVFloatActionWidget widget;
        private boolean initialized;
        private boolean hiddenByMenu, hiddenByScroll, hiddenByContent;
        private boolean windowFocused = true;

        public FloatVisibilityHelper(FVFloatActionWidget floatActionView) {
            this.widget = floatActionView;
        }

        public void initState() {
            hiddenByMenu = false;
            hiddenByScroll = false;
            hiddenByContent = false;
            windowFocused = true;
            initialized = true;
        }

        public void release() {
            initialized = false;
            widget.hide();
        }

        public void setHiddenByMenu(boolean hiddenByMenu) {
            this.hiddenByMenu = hiddenByMenu;
        }

        public void setHiddenByScroll(boolean hiddenByScroll) {
            this.hiddenByScroll = hiddenByScroll;
        }

        public void setHiddenByContent(boolean hiddenByContent) {
            this.hiddenByContent = hiddenByContent;
        }

        public void setWindowFocused(boolean windowFocused) {
            this.windowFocused = windowFocused;
        }

        /**
         * Does nothing before initState or after release, so a late runnable cannot show a
         * released widget.
         */
        public void updateVisibility() {
            if (!initialized)
                return;

            boolean visible = !hiddenByMenu && !hiddenByScroll && !hiddenByContent && windowFocused;
            widget.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private FloatVisibilityHelper visibilityHelper;

    /**
     * Ends the scroll pause that updateContentRect starts.
     */
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            visibilityHelper.setHiddenByScroll( false);
            visibilityHelper.updateVisibility();
        }
    };
    /**
     * Ends a hide period started by hide by clearing the menu flag.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            visibilityHelper.setHiddenByMenu(false);
            visibilityHelper.updateVisibility();
        }
    };

    /**
     * -1 becomes 2000 ms and any value is capped at 3000 ms. Zero or less shows the widget again
     * at once; otherwise it hides and reappears after the duration. Example: 5000 hides for 3000
     * ms. Each call first cancels a pending reappearance.
     */
    @Override
    public void hide(long duration) {
        if (duration == -1) {
            duration = 2000;
        }

        // Cap the hide duration
        duration = Math.min(3000, duration);

        anchorView.removeCallbacks(hideRunnable);

        if (duration <= 0) {
            hideRunnable.run();
        } else {
            visibilityHelper.setHiddenByMenu(true);
            visibilityHelper.updateVisibility();

            anchorView.postDelayed(hideRunnable, duration);
        }
    }

    /**
     * Re-prepares the menu with item-change dispatch paused. The client's onPrepareActionMode runs
     * while the web helper locale is Locale.US, and the finally block sets it back to null on
     * every exit. An empty menu closes the mode on the next loop pass; otherwise the recognised
     * items are rebuilt and the widget repositioned, from the content rectangle in floating mode
     * on API 23 and later, from the anchor view otherwise.
     */
    @Override
    public void invalidate() {
        menu.stopDispatchingItemsChanged();

        try {

            MainInterface mainInterface = FooApp.WebWidgetHelper;
            if (mainInterface != null) {
                mainInterface.setLocale(Locale.US);
            }
            callback.onPrepareActionMode(this, menu);
            if (menu.size() == 0) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                return;
            }

            mainInterface = FooApp.WebWidgetHelper;
            if (mainInterface != null) {
                mainInterface.setLocale(null);
            }

            if (populateMenu(menu)) {
                floatWidget.populateItems();
            }

            if (modeType == ActionMode.TYPE_FLOATING && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
                updateLocation();
                invalidateContentRect();
            } else {
                floatWidget.updatePosition(anchorView);
            }
        } finally {
            MainInterface mainInterface = FooApp.WebWidgetHelper;
            if (mainInterface != null) {
                mainInterface.setLocale(null);
            }
            menu.startDispatchingItemsChanged();
        }
    }

    /**
     * Needs the callback to be an ActionMode.Callback2 and the floating geometry fields to exist;
     * the client fills baseRect in view coordinates, which updateContentRect turns into screen
     * coordinates.
     */
    @Override
    public void invalidateContentRect() {
        ((ActionMode.Callback2) callback).onGetContentRect(this, anchorView, baseRect);
        updateContentRect();
        floatWidget.updatePosition(anchorView);
    }

    /**
     * Title, subtitle and custom view are not supported: the setters do nothing and the getters
     * return null.
     */
    @Override
    public void setTitle(CharSequence title) {

    }

    @Override
    public void setTitle(int resId) {

    }

    @Override
    public void setSubtitle(CharSequence subtitle) {

    }

    @Override
    public void setSubtitle(int resId) {

    }

    @Override
    public void setCustomView(View view) {

    }

    @Override
    public void setTitleOptionalHint(boolean b) {

    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }


    /**
     * Asks the client to fill the menu with change dispatch paused and the web helper locale set
     * to Locale.US, and returns the client's answer.
     */
    public boolean createMenu() {
        menu.stopDispatchingItemsChanged();
        try {
            MainInterface mainInterface = FooApp.WebWidgetHelper;
            if (mainInterface != null) {
                mainInterface.setLocale(Locale.US);
            }
            return callback.onCreateActionMode(this, menu);
        } finally {
            menu.startDispatchingItemsChanged();
        }
    }

    /**
     * Covers every id updateToolbarItems can put inline; any other id gives null.
     */
    Drawable getIcon2(int id) {
        Drawable dr = null;
        if (id == idSelectAll)
            dr = ResourceUtil.getDrawable(R.drawable.toolbar_selectall);
        else if (id == idCopy)
            dr = ResourceUtil.getDrawable(R.drawable.toolbar_copy);
        else if (id == idPaste)
            dr = ResourceUtil.getDrawable(R.drawable.toolbar_paste);
        else if (id == idCut)
            dr = ResourceUtil.getDrawable(R.drawable.toolbar_cut);
        else if (id == idSearch)
            dr = ResourceUtil.getDrawable(R.drawable.toolbar_search);
        else if (id == idShare)
            dr = ResourceUtil.getDrawable(R.drawable.toolbar_share);
        else if (id == idTranslate)
            dr = ResourceUtil.getDrawable(R.drawable.toolbar_translate);

        return dr;
    }

    /**
     * Popup label for an id; unknown ids give null.
     */
    String getActionLabel(int id) {
        if (id == idSelectAll)
            return ResourceUtil.getString(StringResources.action_mode_select_all);
        else if (id == idCopy)
            return ResourceUtil.getString(StringResources.action_copy);
        else if (id == idPaste)
            return ResourceUtil.getString(StringResources.action_mode_paste);
        else if (id == idCut)
            return ResourceUtil.getString(StringResources.action_cut);
        else if (id == idSearch)
            return ResourceUtil.getString(StringResources.action_search);
        else if (id == idShare)
            return ResourceUtil.getString(StringResources.action_share);
        else if (id == idTranslate)
            return ResourceUtil.getString(StringResources.action_translate);
        else if (id == idNote)
            return ResourceUtil.getString(StringResources.note);
        else if (id == idVoice)
            return ResourceUtil.getString(StringResources.voice);
        else if (id == idOpen)
            return ResourceUtil.getString(StringResources.action_open);
        else if (id == idCall)
            return ResourceUtil.getString(StringResources.action_call);
        else if (id == idSendSms)
            return ResourceUtil.getString(StringResources.action_send_sms);

        return null;
    }

    /**
     * Forwards to the client while the mode is open; once finish has cleared callback, selections
     * return false.
     */
    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
        if (callback != null) {
            return callback.onActionItemClicked(this, item);
        }
        return false;
    }

    /**
     * A menu mode change re-prepares the mode, unless it has already finished.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        if (callback == null) {
            return;
        }
        invalidate();
    }

    /**
     * Losing focus hides the floating widget, and regaining it lets the other flags decide; this
     * needs visibilityHelper, which exists only in floating mode.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        clearFocusState();

        visibilityHelper.setWindowFocused(hasWindowFocus);
        visibilityHelper.updateVisibility();
    }

    /**
     * Matches an optional plus, then at least three digits, each optionally followed by spaces,
     * parentheses or hyphens; the whole string must match. Example: +1 (23) 4 matches, 12 does
     * not. The pattern is compiled on every call.
     */
    public boolean isPhoneNumber(String sz) {
        String regexPhone = "\\+?[\\s()-]*(\\d[\\s()-]*){3,}";
        Pattern pattern = Pattern.compile(regexPhone);
        return pattern.matcher(sz).matches();
    }

    public void attachWidget(FVFloatActionWidget floatWidget) {
        this.floatWidget = floatWidget;

        floatWidget.setAdapter(itemProvider, modeType == ActionMode.TYPE_FLOATING ? 1 : 2);
        floatWidget.setDataSelectedListener(choiceListener);
        FloatWindow window = FloatWindowManager.getWindowOf(anchorView);
        if (window != null)
            window.addWndListener(layoutListener);

        if (modeType == ActionMode.TYPE_FLOATING) {
            visibilityHelper = new FloatVisibilityHelper(floatWidget);
            visibilityHelper.initState();
        }

        selectedText = getSelectedText(dataListener);
        textActivities = WorkflowManager2.listMatchingWorkflows("text/*");
        resolveInfos = AndroidUtils.getTextProcessors();
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    /**
     * Handles widget clicks. Outside action type 1, pos indexes menuIds and the client item runs;
     * select all keeps the mode open, and any other item or an invalid pos closes it. In action
     * type 1, toolbar positions run performAction, the position just past them opens the popup and
     * keeps the mode open, and anything else closes it.
     */
    private ChoicesChangeListener choiceListener = new ChoicesChangeListener() {
        @Override
        public void onChoiceChanged(int pos, Object e) {

            if (floatWidget.getActionType() != ActionMode.TYPE_FLOATING) {
                if (pos < 0) {
                    finish();
                    return;
                }

                if (menuIds == null || pos >= menuIds.size()) {
                    finish();
                    return;
                }
                int id = menuIds.get(pos);
                onMenuItemSelected(menu, menu.getItem(id));

                if (selectAllIndex == id) {
                } else {
                    finish();
                }
            } else {
                if (pos >= 0 && pos < toolbarIds.size())
                    performAction(toolbarIds.get(pos));
                else if (pos == toolbarIds.size()) {
                    showPopupMenu((View) e);
                    return;
                }

                // Select all keeps the mode open only at position 0, where updateToolbarItems
                // always puts it when present.
                if (pos == 0 && toolbarIds.size() > 0 && toolbarIds.get(0) == idSelectAll)
                    return;
                finish();
            }
        }
    };

    /**
     * Splits actions between toolbar and popup by how many icons fit the root width, minus one
     * slot kept for the overflow button. Select all, copy and cut always go inline; paste, search,
     * share and translate fill the remaining slots, then overflow. Open, call, SMS, note and voice
     * always overflow and need non-empty text. Example: width 400, item width 80 give 4 slots;
     * with select all, copy and cut, paste takes the fourth and the rest overflow.
     */
    public void updateToolbarItems() {
        // The anchor must sit in a float window; integer division drops any partial slot.
        int maxw = FloatWindowManager.getWindowOf(anchorView).getRootUI().getWidth() / floatWidget.getFloatImageItemWidth();
        maxw--;
        toolbarIds.clear();
        overflowIds.clear();

        List<Integer> firstAddArr = toolbarIds;
        if (selectAllIndex >= 0)
            firstAddArr.add(idSelectAll);
        if (copyIndex >= 0)
            firstAddArr.add(idCopy);
        if (cutIndex >= 0)
            firstAddArr.add(idCut);


        List<Integer> addArr = firstAddArr.size() >= maxw ? overflowIds : firstAddArr;


        if (pasteIndex >= 0)
            addArr.add(idPaste);
        if (copyIndex >= 0) {
            // Once addArr switches to overflowIds it stays there, since each check keeps whichever
            // list is current.
            addArr = addArr.size() >= maxw ? overflowIds : addArr;
            addArr.add(idSearch);

            addArr = addArr.size() >= maxw ? overflowIds : addArr;
            addArr.add(idShare);

            addArr = addArr.size() >= maxw ? overflowIds : addArr;
            addArr.add(idTranslate);

            if (!AndroidUtils.isEmpty(selectedText)) {
                // buildIntent also checks that some activity matches, so open is offered only when
                // one was found.
                if (buildIntent(selectedText) != null)
                    overflowIds.add(idOpen);
                if (isPhoneNumber(selectedText)) {

                    overflowIds.add(idCall);
                    overflowIds.add(idSendSms);
                }

                overflowIds.add(idNote);

                overflowIds.add(idVoice);
            }

        }
    }


    /**
     * Receives the internal id after each performAction call that does not return early.
     */
    public static interface ActionListener {
        void onActionPerformed(int id);
    }


    /**
     * Receives the WebView selection that getSelectedText requested; in the floating action type
     * it stores the text and rebuilds the split so text-dependent actions appear.
     */
    DataCallback dataListener = new DataCallback() {
        @Override
        public void onData(Object context, Object data) {
            if (floatWidget.getActionType() == ActionMode.TYPE_FLOATING) {
                selectedText = (String) data;
                updateToolbarItems();
            }
        }
    };
}
