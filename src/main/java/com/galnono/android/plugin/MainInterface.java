/*
 * Declares the host operations that plugin code calls, with no default bodies, so any implementing
 * class must supply every method. The shown plugin code reaches only two of them, setCurrentInfo
 * and setItemData, through FooApp.WebWidgetHelper from HomeViewPlugin's default menu. Many methods
 * take or return raw List, ArrayList or Consumer types. Callers and implementers must therefore
 * agree on element types themselves, because the compiler checks none of them and a wrong cast
 * fails only at run time with a ClassCastException.
 */
package com.galnono.android.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import callback.ChoicesChangeListener;
import callback.DataCallback;
import callback.DismissListener;
import callback.DismissListener2;
import callback.PluginView;
import callback.ResultCallback2;
import app.view.ViewSwitchListener;

import com.galnono.android.FooInternalUI;
import com.galnono.android.keywords.KeywordResultItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import app.util2.BinaryBundle;
import app.util2.TypedMap;

import app.item.FileItem2;
import app.util2.AppCache;

import accessibility.input.ActionList;

import app.model.DialogHost;
import app.model.FloatWindow;
import app.model.ListPopup;
import app.model.TaskContext;

import callback.StatusCallback;
import app.view.ToggleState;

import app.search3.SearchEngine;

import workflow2.Workflow;

import file.filter.FileFilter;

import app.items.Shortcut;

/**
 * Host operations reached through FooApp.WebWidgetHelper. HomeViewPlugin uses createPluginShortcut
 * and setItemData from its default menu.
 */
public interface MainInterface {
    void showPreviewDialog(String keyword, FileItem2 item, TaskContext taskContext, DataCallback callback);

    void openItem(SearchEngine engine, String keyword, boolean flag);

    void putInformation(KeywordResultItem item);

    int getViewPosition(View view);

    /**
     * Takes the same PluginItem type that findInfoByName returns and that HomeViewPlugin keeps as
     * its info.
     */
    void removeItem(PluginBase.PluginItem item);

    void addWidget(StatusCallback listener);

    void showItems(List items, DataCallback callback);

    void addTask(Shortcut shortcut);

    void closeDrawer();

    /**
     * Overloaded with the five-argument showNotification further down; Java picks the overload by
     * argument list, so this one needs a String first and seven arguments in all.
     */
    void showNotification(String name, int id, int iconId, int color, String title, boolean persistent, DataCallback callback);

    void hideToolbar();

    int getNavBarHeight(boolean realHeight);

    void showMessage(int messageId, DataCallback callback);

    int getScrollPosition();

    void setWindowFlags(boolean first, boolean second);

    void launchIntent(Context context, Intent intent, boolean flag);

    void backupSettings(String url, DataCallback callback);

    void updateList(List items);

    FooInternalUI createInternalUi(FloatWindow window, String path, DataCallback callback);

    void setFullScreen(boolean fullScreen);

    /**
     * HomeViewPlugin's shortcut entry calls this with its own PluginItem, and that entry is
     * offered only when the item's showInLauncher is true.
     */
    void setCurrentInfo(PluginBase.PluginItem item);

    void onDestroy();

    void sendMessage(String message, DataCallback callback, TaskContext taskContext);

    void showPopup(boolean visible, TaskContext taskContext, DataCallback callback);

    void onPause();

    void showMenuFor(Workflow workflow, boolean showOthers, List items, ChoicesChangeListener choicesListener, FloatWindow window);

    void setLoading(boolean loading);

    Point getScreenSize(boolean usable);

    void openFolder(String path, DataCallback callback);

    void applyTheme(boolean darkMode, boolean theme, boolean syncRoot, boolean lightTheme, TaskContext taskContext);

    void runScript(String script, DataCallback callback, TaskContext taskContext);

    /**
     * Raw List return: callers must cast each element to whatever type the implementation stores.
     */
    List getHistory();

    void addSelectedItems(List items);

    boolean isRunning();

    ListPopup getPopupMenu(View view);

    void openDialog(Context context, TaskContext taskContext, int first, int second, String title, DataCallback callback);

    void handleCommand(ActionList actions, DataCallback callback);

    void setSearchText(TaskContext taskContext, String text);

    void removeWidget(StatusCallback listener);

    void attachView(View view);

    boolean tryEnable(boolean enabled);

    PluginBase.PluginItem findInfoByName(String name);

    boolean isViewAttached(View view);

    void saveContent(byte[] data);

    PluginView createViewHolder(PluginBase plugin);

    void onResume();

    void showError(int code, String title, String message, DataCallback callback);

    void selectTab(int index, DataCallback callback);

    void shareFiles(String title, String label, boolean flag, List files, DataCallback callback, TaskContext taskContext);

    void swapItems(PluginBase.PluginItem first, PluginBase.PluginItem second);

    void chooseApp(String url, int page, List items, Intent intent, DataCallback callback, TaskContext taskContext);

    /**
     * Overloaded with the three-boolean setAnimated below; a call with two booleans resolves here
     * and one with three resolves there.
     */
    void setAnimated(boolean inAnim, boolean outAnim);

    void setAnimated(boolean animated, boolean inMode, boolean fadeIn);

    void saveSetting(String key, String path, String value);

    void startPlugin(String option, boolean value);

    void exportItems(List items, String title, boolean folder, boolean fromSdcard, DataCallback callback);

    void addBookmark(String title, String path, String icon, String extra, DataCallback callback);

    void onItemClick(DataCallback callback);

    void onBack();

    /**
     * Takes an ArrayList rather than a List, so a caller holding another List implementation has
     * to copy it into an ArrayList first.
     */
    void setDisplayList(ArrayList items);

    void openPath(SearchEngine engine, String path);

    DialogHost createBrowser(DataCallback callback, boolean first, boolean second, TaskContext taskContext);

    void setItems(TaskContext taskContext, List items);

    void refresh();

    void showToast(String message);

    /**
     * The names parameter is also a raw ArrayList, so its element type is unchecked.
     */
    void handleShareIntent(Intent intent, AppCache.PreferEntry entry, ArrayList names, boolean flag, Bitmap icon);

    void showMessageText(String message);

    Object getTag();

    void setKeepScreenOn(boolean keep);

    void onStop();

    void renameItem(String oldName, String newName, DataCallback callback, TaskContext taskContext);

    void addItems(List items);

    int getCurrentTab();

    /**
     * Raw List return, like getHistory; the two booleans are passed through to the implementation
     * unchanged.
     */
    List getSelectedItems(boolean first, boolean second);

    void onItemLongClick(DataCallback callback);

    void setSize(int width, int height);

    void setNavigation(boolean show, boolean animated);

    void setEntry(FloatWindow window);

    /**
     * HomeViewPlugin's hide entry calls this with action 201 and a null TypedMap right after
     * disabling the item, so an implementation serving that call has to accept null data.
     */
    void setItemData(int action, TypedMap data);

    boolean hasSelection();

    void executeCommand(ActionList actions, List items, DataCallback callback);

    void clearCache();

    void onCreate();

    void setCurrentItem(PluginBase.PluginItem item);

    boolean isLocked();

    void copyText(String text);

    void removeFromHistory(String path);

    void selectItems(List items, String message, boolean flag);

    void setProperty(String name, String value);

    void openPluginWithCallback(String module, TypedMap data, DataCallback callback);

    int getDisplayMode();

    void bindService(PluginBase plugin, ToggleState state, boolean flag);

    void reloadPlugins();

    void setSearchMode(String query, boolean enabled);

    void setSelectable(boolean selectable, boolean flag);

    ViewGroup createPageView(String name, TypedMap data);

    void setPosition(int x, int y);

    Point getOffset();

    void openPlugin(String url, TypedMap data);

    void setTheme(int theme);

    void sendIntent(Intent intent, boolean flag, String path, Bitmap icon);

    void runAsync(List items, Runnable task, DismissListener2 listener, boolean flag);

    void showDialogFor(int index, DismissListener2 listener, FloatWindow window);

    void performFileAction(String path, String item, List items, TaskContext taskContext);

    void setPageIndex(int index);

    void finish();

    void chooseFile(String url, boolean first, boolean second, String name, FileFilter filter, DataCallback callback, TaskContext taskContext);

    void setViewText(String text, View view, boolean flag);

    void registerHandler(ViewSwitchListener handler);

    void startShare(Intent intent, boolean flag, String path, ArrayList names, boolean secondFlag, Bitmap icon, ResultCallback2 callback);

    boolean isSearchEnabled();

    Point getPosition();

    void setDarkMode(boolean darkMode);

    void openWith(String permission, AppCache.PreferEntry entry);

    void onPrimaryClipChanged();

    void showCategory(String category, List filters, String title, DataCallback callback);

    int getColumnCount(boolean flag);

    void addTaskAt(Shortcut shortcut, TaskContext taskContext, int index, DataCallback callback);

    void refreshAll();

    void setHidden(String path, boolean hidden);

    void deleteItem(String path);

    void startAction(int key, String name, String value, boolean flag, String extra);

    /**
     * The Consumer is raw, so its accept method receives a plain Object and the implementation
     * must cast it.
     */
    void observe(BinaryBundle bundle, Consumer consumer);

    void renameFile(String oldPath, String newPath, DataCallback callback);

    String getCurrentPath();

    void runScreenAction(int position, int offset, DataCallback callback);

    void openLink(String url, TaskContext taskContext);

    void setAdjustSizeIconVisibility(boolean visible);

    /** True when the root window's flags call for the resize icons (flag 2 or 4). */
    boolean isAdjustSizeIconVisible();

    /** Gives resizing back to the root window after setAdjustSizeEnabled(false). */
    void resetAdjustSize();

    /**
     * Declared beside setAdjustSizeEnabled, resetAdjustSize and the icon-visibility pair as a
     * separate query; how its result relates to them is up to the implementation.
     */
    boolean isAdjustSizeEnabled();

    /** false makes the root window ignore touches on its resize icons (the camera, while it shows). */
    void setAdjustSizeEnabled(boolean enabled);

    void setLocale(Locale locale);

    void updateTitle(String title, FloatWindow window);

    boolean isVisible();

    void createShortcut(String name, String path, boolean flag, String packageName, String icon, String id);

    TaskContext getTaskContext();

    DialogHost createMediaChooser(boolean first, boolean second, DataCallback callback, TaskContext taskContext);

    void addFileEntry(String name, int color, int type, int index, boolean flag, DataCallback callback);

    void putPreference(String key, String value);

    void playMedia(String keyword, TaskContext taskContext);

    void onItemRefresh(DataCallback callback);

    void setMode(int mode);

    String getPluginLabel(String path);

    int countWindowsShowing(FloatWindow window, String name);

    int getCount(String path);

    void showHint(String hint);

    void unregisterHandler(ViewSwitchListener handler);

    boolean isShowing();

    void openInPage(String path, TaskContext taskContext);

    void setViewIndex(View view, int index);

    Point getDefaultIconPosition();

    void setSelectedList(List items);

    void setFavorites(List favorites);

    void applyWindowAlpha();

    void closePinnedWindow();

    void restoreMainUI(boolean force);

    void setVideoSize(int width, int height);

    boolean isLandscape();

    void showBackGuide();

    void showMenu(View anchor);

    void addShortcut(String workflowName);

    boolean isGameMode();

    void setGameMode(boolean on);

    boolean isTouchable();

    void setTouchable(boolean touchable);

    boolean isFloatingEnabled();

    void runWithDelay(int delay, DataCallback callback);

    /**
     * The second showNotification overload, chosen when the first argument is an int;
     * cancelNotification also takes an int id.
     */
    void showNotification(int id, String title, String text, boolean ongoing, String tag);

    void cancelNotification(int id);

    void clearNotifications();

    void stopPlayerService(String key, TypedMap args);

    void inputText(boolean folder, TaskContext taskContext, DataCallback callback);

    void openEditor(String path, TaskContext taskContext);

    void changeResolution(TaskContext taskContext, String path);

    /** A system permission page is about to show: the main UI is not to collapse when it does. */
    void beforePermissionRequest();

    /** Gets the main window out of the way of the system permission page. */
    void dismissForPermissionRequest();

}
