/*
 * Satisfies the main UI interface mostly with methods that do nothing or return fixed values. A
 * few methods message a main UI service over a local socket or delegate to helpers. The class
 * keeps no fields, so no method depends on an earlier call. isVisible, setWindowFlags and the
 * three-argument setAnimated each open a new connection to the same abstract-namespace address,
 * write a short byte request and close it in a finally block. setLoading and the two-argument
 * setAnimated route into them. Only isVisible reads a reply; the other two send and return without
 * confirmation and swallow any error.
 */
package com.galnono.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.view.View;
import android.view.ViewGroup;

import callback.ChoicesChangeListener;
import callback.DataCallback;
import callback.DismissListener2;
import callback.PluginView;
import callback.ResultCallback2;
import callback.StatusCallback;
import workflow2.Workflow;
import app.item.FileItem2;
import app.items.Shortcut;
import app.model.DialogHost;
import app.model.FloatWindow;
import app.model.ListPopup;
import app.model.TaskContext;
import app.search3.SearchEngine;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.StreamUtils;
import app.util2.ScreenUtils;
import app.util2.TypedMap;
import app.view.ToggleState;
import app.view.ViewSwitchListener;
import accessibility.input.ActionList;
import file.filter.FileFilter;

import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.plugin.MainInterface;
import com.galnono.android.plugin.PluginBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class PluginUiStub implements MainInterface {
    /**
     * All arguments are ignored, so neither filterOnly nor callback is ever invoked.
     */
    @Override
    public void chooseFile(String url, boolean downloadManager, boolean useNotification, String callbackData, FileFilter callback, DataCallback filterOnly, TaskContext usePi) {

    }

    @Override
    public void showPreviewDialog(String target, FileItem2 options, TaskContext onResult, DataCallback onComplete) {

    }

    @Override
    public void openItem(SearchEngine isArchive, String openData, boolean openFolderItem) {

    }

    @Override
    public void sendIntent(Intent context, boolean onFragmentResultData, String target, Bitmap onFragmentResult) {

    }

    @Override
    public void putInformation(KeywordResultItem keyword) {

    }

    @Override
    public void openPath(SearchEngine container, String context) {

    }

    @Override
    public void performFileAction(String dialogContent, String openData, List usePi, TaskContext context) {

    }

    @Override
    public void handleShareIntent(Intent shareIntent, AppCache.PreferEntry pi, ArrayList onSaved, boolean server, Bitmap onResult) {

    }

    /**
     * Nothing is sent, and the data callback is never invoked.
     */
    @Override
    public void sendMessage(String button, DataCallback data, TaskContext listener) {

    }

    /**
     * Returns null rather than a Point, so callers must check for null before reading coordinates.
     */
    @Override
    public Point getOffset() {
        return null;
    }

    /**
     * Returns null, not an empty list, for every combination of the two flags.
     */
    @Override
    public List getSelectedItems(boolean v, boolean onData) {
        return null;
    }

    /**
     * No chooser is built. The method returns null and never calls either callback.
     */
    @Override
    public DialogHost createMediaChooser(boolean listener, boolean pi, DataCallback onFragmentResultData, TaskContext onFragmentResult) {
        return null;
    }

    @Override
    public void addFileEntry(String target, int usePi, int usePi2, int key, boolean p, DataCallback callback) {

    }

    /**
     * This overload and the five-argument showNotification further down both do nothing. Only
     * clearNotifications has an effect.
     */
    @Override
    public void showNotification(String target, int x, int y, int key, String text, boolean p, DataCallback callback) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setPageIndex(int v) {

    }

    /**
     * Returns null for any anchor view, so no popup menu exists to show.
     */
    @Override
    public ListPopup getPopupMenu(View v) {
        return null;
    }

    @Override
    public void selectTab(int v, DataCallback listener) {

    }

    @Override
    public void setItemData(int ctx, TypedMap p) {

    }

    @Override
    public void shareFiles(String container, String usePi, boolean context, List usePi2, DataCallback onResult, TaskContext context2) {

    }

    @Override
    public void launchIntent(Context i, Intent target, boolean activity) {

    }

    @Override
    public void openPlugin(String url, TypedMap param) {

    }

    @Override
    public void setEntry(FloatWindow target) {

    }

    /**
     * Always false. Compare tryEnable, which does consult the keyguard.
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void selectItems(List v, String target, boolean context) {

    }

    @Override
    public void removeWidget(StatusCallback w) {

    }

    @Override
    public void updateList(List newList) {

    }

    @Override
    public void closeDrawer() {

    }

    @Override
    public void setSearchText(TaskContext task, String value) {

    }

    @Override
    public void renameFile(String container, String usePi, DataCallback onResult) {

    }

    @Override
    public void startPlugin(String name, boolean p) {

    }

    /**
     * Returns true on every call, independent of getSelectedItems, which returns null.
     */
    @Override
    public boolean hasSelection() {
        return true;
    }

    @Override
    public void applyTheme(boolean isDefaultUi, boolean setUpdateMenuItem, boolean p, boolean p2, TaskContext target) {

    }

    @Override
    public void hideToolbar() {

    }

    @Override
    public void setSize(int w, int h) {

    }

    @Override
    public void setFullScreen(boolean fullScreen) {

    }

    @Override
    public void updateTitle(String value, FloatWindow p) {

    }

    @Override
    public void setDisplayList(ArrayList newList) {

    }

    /**
     * Fixed false. Visibility of the service-side UI is only reported by isVisible.
     */
    @Override
    public boolean isShowing() {
        return false;
    }

    @Override
    public void saveSetting(String target, String usePi, String pi) {

    }

    @Override
    public void copyText(String data) {

    }

    @Override
    public void reloadPlugins() {

    }

    @Override
    public void addWidget(StatusCallback w) {

    }

    @Override
    public void startShare(Intent i, boolean serverName, String p, ArrayList onFragmentResultData, boolean p2, Bitmap onFragmentResult, ResultCallback2 onActivityResult) {

    }

    /**
     * Returns 0 for either flag value.
     */
    @Override
    public int getColumnCount(boolean onFragmentResultData) {
        return 0;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void runAsync(List fixedValue2, Runnable isDebugEntry, DismissListener2 recycle, boolean M) {

    }

    @Override
    public void deleteItem(String picPath) {

    }

    @Override
    public void setNavigation(boolean lastPage, boolean visible) {

    }

    /**
     * Returns null, so there is no current path to read.
     */
    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public void removeFromHistory(String url) {

    }

    @Override
    public void showItems(List selectedFiles, DataCallback callback) {

    }

    @Override
    public Point getPosition() {
        return null;
    }

    /**
     * Reports zero windows whatever the arguments.
     */
    @Override
    public int countWindowsShowing(FloatWindow context, String event) {
        return 0;
    }

    @Override
    public void setTheme(int newTheme) {

    }

    /**
     * No browser host is created; the method returns null and leaves the callback uncalled.
     */
    @Override
    public DialogHost createBrowser(DataCallback value, boolean pi, boolean pi2, TaskContext context) {
        return null;
    }

    @Override
    public void clearCache() {

    }

    @Override
    public void openFolder(String path, DataCallback listener) {

    }

    @Override
    public void backupSettings(String path, DataCallback listener) {

    }

    @Override
    public Point getScreenSize(boolean forThis) {
        return null;
    }

    @Override
    public void setHidden(String dialogContent, boolean usePi) {

    }

    /**
     * Returns -1 rather than 0 for every view, including null.
     */
    @Override
    public int getViewPosition(View view) {
        return -1;
    }

    @Override
    public void setCurrentItem(PluginBase.PluginItem photoItem) {

    }

    /**
     * Forwards with noAnim set to false, so this overload sends the five-byte request with a
     * trailing 0.
     */
    @Override
    public void setAnimated(boolean setUpdateMenuItem, boolean anim) {
        setAnimated(setUpdateMenuItem, anim, false);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onItemLongClick(DataCallback callback) {

    }

    @Override
    public void unregisterHandler(ViewSwitchListener listener) {

    }

    @Override
    public void registerHandler(ViewSwitchListener listener) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public String getPluginLabel(String path) {
        return null;
    }

    @Override
    public void addTaskAt(Shortcut task, TaskContext target, int isNewFilePath, DataCallback usePi) {

    }

    /**
     * Returns null for every argument combination.
     */
    @Override
    public FooInternalUI createInternalUi(FloatWindow usePi, String editorFactory, DataCallback context) {
        return null;
    }

    @Override
    public void openLink(String l, TaskContext displayUrl) {

    }

    @Override
    public void setViewIndex(View currentView, int nextIndex) {

    }

    @Override
    public void setSearchMode(String mode, boolean isLauncher) {

    }

    @Override
    public ViewGroup createPageView(String pageId, TypedMap args) {
        return null;
    }

    @Override
    public void exportItems(List items, String exportPath, boolean receiver, boolean equals, DataCallback icon) {

    }

    @Override
    public void addItems(List items) {

    }

    @Override
    public void showMessageText(String msg) {

    }

    @Override
    public void onItemClick(DataCallback callback) {

    }

    @Override
    public void openWith(String requestId, AppCache.PreferEntry pi) {

    }

    @Override
    public void addBookmark(String title, String url, String iconBase64, String isHidden, DataCallback listener) {

    }

    /**
     * The template flag is unused. The result is whatever ScreenUtils.isKeyguardLocked reports at
     * the moment of the call.
     */
    @Override
    public boolean tryEnable(boolean template) {
        return ScreenUtils.isKeyguardLocked();
    }

    @Override
    public void startAction(int candidate, String s, String k, boolean disableSubMenu, String key) {

    }

    @Override
    public void showCategory(String tabId, List items, String side, DataCallback listener) {

    }

    /**
     * Returns 0 for the tab index.
     */
    @Override
    public int getCurrentTab() {
        return 0;
    }

    @Override
    public void showMessage(int resultId, DataCallback onActivityResult) {

    }

    @Override
    public void swapItems(PluginBase.PluginItem p1, PluginBase.PluginItem imageUrl) {

    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void putPreference(String key, String valuePath) {

    }

    @Override
    public void bindService(PluginBase service, ToggleState state, boolean p2) {

    }

    @Override
    public void finish() {

    }

    /**
     * Returns the fixed mode 0.
     */
    @Override
    public int getDisplayMode() {
        return 0;
    }

    @Override
    public void runScreenAction(int position, int offset, DataCallback listener) {

    }

    /**
     * The bundle is not read and the consumer is never invoked.
     */
    @Override
    public void observe(BinaryBundle bb, Consumer callback) {

    }

    @Override
    public void runScript(String script, DataCallback onFragmentResultData, TaskContext usePi) {

    }

    /**
     * The byte array is discarded and nothing is stored.
     */
    @Override
    public void saveContent(byte[] data) {

    }

    @Override
    public int getScrollPosition() {
        return 0;
    }

    @Override
    public void setViewText(String text, View v, boolean isSdcardPath) {

    }

    @Override
    public void openInPage(String url, TaskContext listener) {

    }

    @Override
    public void showError(int onFragmentResult, String context, String onFragmentResultData, DataCallback bgColorName) {

    }

    @Override
    public void setDarkMode(boolean on) {

    }

    @Override
    public void addSelectedItems(List p1) {

    }

    @Override
    public void setItems(TaskContext target, List items) {

    }

    /**
     * Returns null, so callers get no task context from here.
     */
    @Override
    public TaskContext getTaskContext() {
        return null;
    }

    @Override
    public boolean isVisible() {
        // Uses the same abstract-namespace name as setWindowFlags and setAnimated; the prefix
        // comes from LocalSocketService.
        LocalSocketAddress localSocketAddress = new LocalSocketAddress(LocalSocketService.socketPrefix + "FVMainUIService", LocalSocketAddress.Namespace.ABSTRACT);
        LocalSocket localSocket = new LocalSocket();
        boolean visible = false;
        DataOutputStream dataOutputStream = null;
        try {
            localSocket.connect(localSocketAddress);
            dataOutputStream = new DataOutputStream(localSocket.getOutputStream());
            // The request is two bytes. The first byte is the same one the other socket methods
            // send. This second byte differs from the second byte each of them writes.
            dataOutputStream.writeByte(2);
            dataOutputStream.writeByte(3);
            DataInputStream dataInputStream = new DataInputStream(localSocket.getInputStream());
            // Waits for the single reply byte and returns true only when it equals 1. Any other
            // byte gives false, and end of stream throws EOFException, which the catch turns into
            // false.
            visible = dataInputStream.readByte() == (byte) 1;
        } catch (Exception e) {
            // Any connect or I/O failure gives false. The finally block still runs and closes the
            // streams before the method returns.
            return false;
        } finally {
            // The output stream is closed first, then the socket. Close errors are swallowed, so
            // cleanup never throws to the caller.
            StreamUtils.closeQuietly(dataOutputStream);
            try {
                localSocket.close();
            } catch (Exception e) {
            }
        }
        return visible;
    }

    @Override
    public int getNavBarHeight(boolean defaultUi) {
        // Reports 0 for both values of defaultUi.
        return 0;
    }

    @Override
    public boolean isSearchEnabled() {
        return false;
    }

    @Override
    public void attachView(View taskController) {

    }

    @Override
    public void handleCommand(ActionList baseCtx, DataCallback context) {

    }

    @Override
    public void executeCommand(ActionList actions, List items, DataCallback callback) {

    }

    @Override
    public void onPrimaryClipChanged() {

    }

    @Override
    public void addTask(Shortcut task) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void setLoading(boolean menuEntry) {
        // Sends menuEntry as the first flag byte and always 1 as the second flag byte of the
        // window-flags request.
        setWindowFlags(menuEntry, true);
    }

    @Override
    public void onBack() {

    }

    @Override
    public void createShortcut(String base64Icon, String key, boolean base64IconPref, String activityTab, String preferenceBuilder, String name) {

    }

    @Override
    public List getHistory() {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public boolean isViewAttached(View view) {
        return false;
    }

    @Override
    public void openPluginWithCallback(String context, TypedMap url, DataCallback usePi) {

    }

    @Override
    public void chooseApp(String target, int keys, List actionJson, Intent in, DataCallback listener, TaskContext task) {

    }

    @Override
    public void playMedia(String text, TaskContext context) {

    }

    @Override
    public void setPosition(int scrollY, int scrollAnimated) {

    }

    @Override
    public Object getTag() {
        // Returns null for the tag.
        return null;
    }

    @Override
    public void setMode(int viewMode) {

    }

    @Override
    public PluginView createViewHolder(PluginBase callback) {
        // No view holder is created; the method returns null.
        return null;
    }

    @Override
    public PluginBase.PluginItem findInfoByName(String name) {
        return null;
    }

    @Override
    public Point getDefaultIconPosition() {
        return null;
    }

    @Override
    public void removeItem(PluginBase.PluginItem s) {

    }

    @Override
    public void renameItem(String s, String p, DataCallback callback, TaskContext target) {

    }

    /**
     * Works as fire-and-forget: it writes the request and closes without reading any reply, so the
     * caller cannot tell whether the service received it.
     */
    @Override
    public void setWindowFlags(boolean setTitle, boolean setFlags) {
        LocalSocketAddress localSocketAddress = new LocalSocketAddress(LocalSocketService.socketPrefix + "FVMainUIService", LocalSocketAddress.Namespace.ABSTRACT);
        LocalSocket localSocket = new LocalSocket();
        DataOutputStream dataOutputStream = null;
        try {
            localSocket.connect(localSocketAddress);
            dataOutputStream = new DataOutputStream(localSocket.getOutputStream());
            dataOutputStream.writeByte(2);
            dataOutputStream.writeByte(2);
            // Each boolean becomes one byte, 1 or 0, in parameter order. For example, (true,
            // false) sends the bytes 2, 2, 1, 0.
            dataOutputStream.writeByte(setTitle ? 1 : 0);
            dataOutputStream.writeByte(setFlags ? 1 : 0);
        } catch (Exception e) {
            // errors are ignored
        } finally {
            // Same cleanup order as isVisible: the stream is closed first, then the socket, and
            // failures are ignored.
            StreamUtils.closeQuietly(dataOutputStream);
            try {
                localSocket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Follows the one-way pattern of setWindowFlags with three flag bytes. For example, (false,
     * true, false) sends 2, 1, 0, 1, 0.
     */
    @Override
    public void setAnimated(boolean setUpdateMenuItem, boolean anim, boolean noAnim) {
        LocalSocketAddress localSocketAddress = new LocalSocketAddress(LocalSocketService.socketPrefix + "FVMainUIService", LocalSocketAddress.Namespace.ABSTRACT);
        LocalSocket localSocket = new LocalSocket();
        DataOutputStream dataOutputStream = null;
        try {
            localSocket.connect(localSocketAddress);
            dataOutputStream = new DataOutputStream(localSocket.getOutputStream());
            dataOutputStream.writeByte(2);
            dataOutputStream.writeByte(1);
            dataOutputStream.writeByte(setUpdateMenuItem ? 1 : 0);
            dataOutputStream.writeByte(anim ? 1 : 0);
            // A failed connect skips every write. The catch leaves no trace, and the finally block
            // still closes the socket.
            dataOutputStream.writeByte(noAnim ? 1 : 0);
        } catch (Exception e) {
            // errors are ignored
        } finally {
            StreamUtils.closeQuietly(dataOutputStream);
            try {
                localSocket.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void setProperty(String name, String p) {

    }

    @Override
    public void onItemRefresh(DataCallback callback) {

    }

    @Override
    public int getCount(String dialogContent) {
        // Returns 0 for any dialogContent.
        return 0;
    }

    @Override
    public void setLocale(Locale locale) {

    }

    @Override
    public void setFavorites(List items) {

    }

    @Override
    public void setKeepScreenOn(boolean on) {

    }

    @Override
    public void setSelectable(boolean selectable, boolean animated) {

    }

    @Override
    public void setSelectedList(List selectedList) {

    }

    @Override
    public void setAdjustSizeIconVisibility(boolean visible) {

    }

    @Override
    public boolean isAdjustSizeIconVisible() {
        // Returns false even after setAdjustSizeIconVisibility(true), since this class stores
        // nothing.
        return false;
    }

    @Override
    public void resetAdjustSize() {
    }

    @Override
    public boolean isAdjustSizeEnabled() {
        // Stays false regardless of any earlier setAdjustSizeEnabled call.
        return false;
    }

    @Override
    public void setAdjustSizeEnabled(boolean enabled) {
    }

    @Override
    public void showDialogFor(int msg, DismissListener2 context, FloatWindow finishListener) {

    }

    @Override
    public void showMenuFor(Workflow source, boolean multiple, List items, ChoicesChangeListener listener, FloatWindow window) {

    }

    @Override
    public void openDialog(Context context, TaskContext task, int x, int y, String text, DataCallback callback) {

    }

    @Override
    public void showPopup(boolean selected, TaskContext target, DataCallback onResultData) {

    }

    @Override
    public void showHint(String msg) {

    }

    @Override
    public void showToast(String msg) {

    }

    @Override
    public void refreshAll() {

    }

    @Override
    public void setCurrentInfo(PluginBase.PluginItem pi) {

    }

    @Override
    public void applyWindowAlpha() {
    }

    @Override
    public void closePinnedWindow() {
    }

    @Override
    public void restoreMainUI(boolean force) {
    }

    @Override
    public void setVideoSize(int width, int height) {
    }

    @Override
    public boolean isLandscape() {
        // Fixed false, whatever the actual screen orientation.
        return false;
    }

    @Override
    public void showBackGuide() {
    }

    @Override
    public void showMenu(View anchor) {
    }

    @Override
    public void addShortcut(String workflowName) {
    }

    @Override
    public boolean isGameMode() {
        // Returns false even after setGameMode(true), because the setter keeps nothing.
        return false;
    }

    @Override
    public void setGameMode(boolean on) {
    }

    @Override
    public boolean isTouchable() {
        // Always false; setTouchable below does not change it.
        return false;
    }

    @Override
    public void setTouchable(boolean touchable) {
    }

    @Override
    public boolean isFloatingEnabled() {
        // Returns the fixed value false.
        return false;
    }

    /**
     * The callback is never run, whatever the delay.
     */
    @Override
    public void runWithDelay(int delay, DataCallback callback) {
    }

    @Override
    public void showNotification(int id, String title, String text, boolean ongoing, String tag) {
    }

    @Override
    public void cancelNotification(int id) {
    }

    @Override
    public void clearNotifications() {
        // Delegates to the static cancelAll of the notification listener service. The
        // showNotification and cancelNotification methods do nothing.
        com.galnono.android.galnono.fvprocess.FooNotificationListenerService.cancelAll();
    }

    @Override
    public void stopPlayerService(String key, TypedMap args) {
    }

    @Override
    public void inputText(boolean folder, TaskContext taskContext, DataCallback callback) {
    }

    @Override
    public void openEditor(String path, TaskContext taskContext) {
    }

    @Override
    public void changeResolution(TaskContext taskContext, String path) {
    }

    /**
     * This method and dismissForPermissionRequest below both return without doing anything.
     */
    @Override
    public void beforePermissionRequest() {
    }

    @Override
    public void dismissForPermissionRequest() {
    }

}
