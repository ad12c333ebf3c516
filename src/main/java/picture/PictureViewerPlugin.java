/*
 * Shows images in a pageable viewer plugin. openWithArgs reads the launch arguments, builds the
 * views once through initViews, and calls loadImages, which gathers the page list on a background
 * thread and hands it to the image widget on the main handler. Each page change updates
 * currentPath and the centre title, and the toolbar menu, share, delete, property and extra menu
 * items all read that path. Toolbar hiding runs through hideToolbarTask, posted with a 3000 ms
 * delay. The preview bitmap goes through OpenCV text detection on the work handler, while a region
 * given to onInsetsChanged is cropped and sent to OCR, whose answer comes back through
 * showResultTask.
 */
package picture;

import app.util2.AndroidVersion;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;
import callback.PluginView;
import callback.ResultCallback2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.service.ocrservice.OcrClient;
import com.galnono.android.modules.fs.ui.FilePropertyView;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.plugin.PluginMenuItem.ActionCallback;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.utils.OpenCV;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMultiImageWidget;
import com.galnono.android.widget.multimenu.MultiMenuLayout;

import menu.MultiMenuProvider;

import app.cast.CastButtonController;
import app.cast.CastCallback;
import app.cast.CastDeviceInfo;
import app.cast.CastManager2;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.DisplayUtil;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import app.model.FloatWindowManager;
import app.model.ListPopup;

import app.talretro.ActionBarPresenter;
import app.talretro.StringIds;

import app.capture.CandidateData;
import app.capture.ImageCandidate;

import app.dialogs.FilePropertyDialog;

import bookmark.BookmarkManager;

import app.theme.ThemeLayoutInflater;

import app.filetype.HistoryCache;

import app.item.ExtraItem;
import app.item.FileItem2;

import app.sort.ViewSortUtil;

import app.task.DeleteTask;

import app.view.ExitListener;
import app.view.PageView;

import file.filter.FileFilter;

import sort.BaseComparator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PictureViewerPlugin extends PluginBase {

    /**
     * Static, so all instances share it; getPluginInfo builds it on first use and returns the same
     * object afterwards.
     */
    private static PluginItem pluginInfo;
    FVActionBarWidget actionBar;
    View rootView;
    FVMultiImageWidget imageWidget = null;

    /**
     * Set in openWithArgs when no "url" argument was given; post, isReady and loadImages then fall
     * back to a random MediaStore image or the "luckyset" plugin.
     */
    boolean noUrl = false;
    /**
     * Raised by applyArgs and cleared by isViewerActive and onDestroy; onCastConnected only starts
     * image casting while it is set, and isPlaying reports it.
     */
    boolean castPending = false;
    /**
     * True only when "luckyType" is explicitly 0; post then opens "luckyset" instead of loading
     * another random image.
     */
    private boolean luckyMode = false;

    Context context;
    /**
     * Replaced by onPageChanged on every page switch, so readers see the page currently shown
     * rather than the one passed in the arguments.
     */
    String currentPath = null;
    /**
     * Only assigned by openWithArgs for non-note pictures; loadImages lists this folder only when
     * it is non-empty.
     */
    String parentPath = null; // used to query images in same folder

    /**
     * Hides the action bar, bottom menu and cast label at once. It is run directly for an
     * immediate hide and posted with a delay by showToolbar and onResume; it needs initViews to
     * have created actionBar and castText first.
     */
    Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            actionBar.setVisibility(View.GONE);
            if (menuLayout != null)
                menuLayout.setVisibility(View.GONE);
            castText.setVisibility(View.GONE);
        }
    };

    /**
     * A tap during a slideshow only stops it and shows the toolbar; otherwise the tap toggles the
     * toolbar, and hiding also drops the pending delayed hide.
     */
    OnClickListener pictureClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imageWidget.isAutoPlaying()) {
                imageWidget.stopAutoPlay();
                showToolbar();
                return;
            }

            if (actionBar.getVisibility() == View.VISIBLE) {
                hideToolbarTask.run();
                FooApp.mainHandler.removeCallbacks(hideToolbarTask);
            } else {
                showToolbar();
            }
        }
    };

    /**
     * Called by the widget when it leaves edit mode; if the plugin was opened with "edit" set,
     * leaving the edit also closes the plugin through finishCallback.
     */
    private ExitListener editExitListener = new ExitListener() {
        @Override
        public void onExit() {
            if (null != imageWidget) {
                imageWidget.setEditMode(false);
                if (editMode)
                    finishCallback.onExit();
            }
        }
    };

    /**
     * Puts the widget into edit mode and hides the toolbar immediately; loadImages also calls it
     * with a null view when the plugin was opened with "edit".
     */
    OnClickListener editClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != imageWidget) {
                imageWidget.setEditMode(true);
            }
            hideToolbarTask.run();
        }
    };

    /**
     * Stays null unless rootView is a FrameLayout, because addMenuLayout is only called in that
     * case; hence the null checks wherever it is used.
     */
    MultiMenuLayout menuLayout = null;

    private boolean editMode = false;
    private boolean isNotePic = false;

    private boolean slideMode = false;
    /**
     * Slideshow step in milliseconds, read from "slide_interval_time" with a default of 3000, and
     * only when slideMode is set.
     */
    private long slideInterval;
    private String displayName = null;
    /**
     * Raw list from the "urls" argument; its entries are cast to String when read.
     */
    private List urlList;

    private CastButtonController castController;
    private ImageView castIcon;

    /**
     * Set by setExitListener; most callers invoke onExit without a null check, so it must be set
     * before menus, dialogs or edit exits can fire.
     */
    ExitListener finishCallback = null;

    /**
     * Label at the bottom of rootView that names the cast device; built by createCastText and
     * shown or hidden together with the toolbar.
     */
    private TextView castText;

    /**
     * Title bar actions: the access button closes the plugin, the window-size button refreshes all
     * widgets, and the menu button opens a popup filled from getExtraList.
     */
    PluginView titleBarCallback = new PluginView.TitleBarCallback() {
        @Override
        public void onAccessClick() {
            finishCallback.onExit();
        }

        @Override
        public void onWindowSizeClick() {
            FooApp.WebWidgetHelper.refreshAll();
        }

        @Override
        public void onMenuClick(View v) {
            ListPopup popup = FloatWindowManager.getUICreatorOf(v).create(context);
            List<PluginMenuItem> extraList = new ArrayList<>();
            extraList.addAll(getExtraList());
            popup.setItems(extraList);
            popup.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Caps the popup at four fifths of the display width, for example 864 px on a 1080 px
            // wide display.
            popup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
            popup.showAt(v, null);
        }
    };

    public PictureViewerPlugin(Context context) {
        this.context = context;
    }

    /**
     * Inflates with the frame as parent but not attached, so getLayoutParams already returns
     * FrameLayout.LayoutParams that can take BOTTOM gravity before the view is added.
     */
    private void addMenuLayout(FrameLayout frameLayout) {
        MultiMenuLayout multiSelectMenu = (MultiMenuLayout) ThemeLayoutInflater.from(context).inflate(R.layout.widget_multi_select_menu, frameLayout, false);
        menuLayout = multiSelectMenu;
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) multiSelectMenu.getLayoutParams();
        param.gravity = Gravity.BOTTOM;
        multiSelectMenu.setMultiMenuProvider(new ToolbarMenuProvider());
        frameLayout.addView(multiSelectMenu);
    }

    /**
     * Supplies the bottom toolbar. getMenus2 rebuilds its list from four fixed items on each call
     * and leaves out edit and delete for note pictures; updateMenuStates later rewrites the items'
     * enabled flags.
     */
    class ToolbarMenuProvider extends MultiMenuProvider {
        private ArrayList<MultiMenuItem> items = new ArrayList<>();
        /**
         * A tap shares directly and a long press shares with alertDialog set; the item draws its
         * icon through ShareMenuItem.getIcon.
         */
        private ToolbarMenuItem shareItem = new ShareMenuItem(this, R.drawable.toolbar_share, ResourceUtil.getString(StringIds.action_share), true, new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(false);
            }
        }, new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                shareFile(true);
                return true;
            }
        }, PictureViewerPlugin.this);
        /**
         * Starts enabled; updateMenuStates recomputes it from the current path and the installed
         * image libraries.
         */
        private ToolbarMenuItem editItem = new ToolbarMenuItem(R.drawable.toolbar_edit, ResourceUtil.getString(StringIds.action_edit), true, editClickListener);
        /**
         * Opens the property dialog for the current page. Links are allowed and open the "file"
         * plugin at that path, plus an optional sub-path, before the viewer closes; editing is
         * refused through canEdit.
         */
        private ToolbarMenuItem propertyItem = new ToolbarMenuItem(R.drawable.toolbar_property, ResourceUtil.getString(StringIds.property), true, new OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = getCurrentPath();
                if (TextUtils.isEmpty(path))
                    return;
                FilePropertyDialog dialog = new FilePropertyDialog(context, FileItem2.create(path), FloatWindowManager.getUICreatorOf(v));
                dialog.setCallback(new FilePropertyView.PropertyViewCallbackAdapter() {
                    @Override
                    public boolean isLinkable(String path) {
                        return true;
                    }

                    @Override
                    public void onOpenPath(String path, String subPath) {
                        dialog.dismiss();
                        TypedMap params = new TypedMap();
                        params.putValue("url", path);
                        if (subPath != null) {
                            params.putValue("url_pos_file", subPath);
                        }
                        FooApp.WebWidgetHelper.openPlugin("file", params);
                        finishCallback.onExit();
                    }

                    @Override
                    public boolean canEdit(FileItem2 f) {
                        return false;
                    }

                    @Override
                    public void onEdit(FileItem2 f) {

                    }

                    @Override
                    public void onTagsChanged(FileItem2 f) {

                    }
                });
                dialog.show();
            }
        });
        /**
         * The initial enabled state depends on currentPath at the moment the provider is built
         * inside initViews; updateMenuStates later sets it to true.
         */
        private ToolbarMenuItem deleteItem = new ToolbarMenuItem(R.drawable.toolbar_delete, ResourceUtil.getString(StringIds.action_delete), !AndroidUtils.isEmpty(currentPath), new OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(StringIds.action_delete), ResourceUtil.getString(StringIds.delete_confirm), FloatWindowManager.getUICreatorOf(rootView));
                final String deletedPath = currentPath;
                List<FileItem2> files = new ArrayList<>();
                files.add(FileItem2.create(deletedPath));
                dialog.setPositiveButton(StringIds.button_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the single captured file; the listener below only acts once the
                        // status becomes 4.
                        final DeleteTask deleteTask = new DeleteTask(files, null, true, FloatWindowManager.getUICreatorOf(v));
                        deleteTask.addTaskStatusChangeListener(new TaskStatusListener() {
                            @Override
                            public void onTaskStatusChanged(BaseTask task, int oldStatus, int status) {
                                if (status == 4) {
                                    // On success, shows the task's success title, then updates the
                                    // widget on the main thread; on failure, result code 1 shows
                                    // the cancel message, and any other code shows the failed
                                    // title with the error text appended when there is one.
                                    if (task.isSucceed()) {
                                        ToastUtils.show(deleteTask.getSuccessTitle(), Toast.LENGTH_LONG);
                                        AndroidUtils.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The deleted path is captured when the delete
                                                // dialog opens, because currentPath follows the page
                                                // shown and can change.
                                                String removedPath = deletedPath;
                                                imageWidget.getFileList().remove(removedPath);
                                                // Deleting the last remaining image closes the
                                                // viewer instead of refreshing an empty pager.
                                                if (imageWidget.getFileList().isEmpty()) {
                                                    finishCallback.onExit();
                                                } else {
                                                    imageWidget.refreshPages();
                                                }
                                                TypedMap map = new TypedMap();
                                                map.putValue("url", removedPath);
                                                map.putValue("parent_path", parentPath);
                                                // Reports the removed path and its folder to other
                                                // widgets under item data id 101.
                                                FooApp.WebWidgetHelper.setItemData(101, map);
                                            }
                                        });
                                    } else {
                                        if (task.getTaskResult().code == 1) {
                                            ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                                        } else {
                                            String errMessage = BaseTask.getErrorMessage(task.getTaskResult());
                                            if (!TextUtils.isEmpty(errMessage)) {
                                                ToastUtils.show(deleteTask.getFailedTitle() + " : " + errMessage, Toast.LENGTH_LONG);
                                            } else {
                                                ToastUtils.show(deleteTask.getFailedTitle(), Toast.LENGTH_LONG);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        deleteTask.start();
                        // The dialog closes as soon as the task starts; the outcome arrives later
                        // through the status listener.
                        dialog.dismiss();
                    }
                });
                dialog.setDefaultNegativeButton();
                dialog.show();
            }
        });

        public ToolbarMenuProvider() {
        }

        /**
         * Does nothing without a current path; after the share completes, the menu is refreshed so
         * its items are redrawn.
         */
        private void shareFile(boolean alertDialog) {
            String path = getCurrentPath();
            if (TextUtils.isEmpty(path)) {
                return;
            }

            ShareUtils.shareFileVia(path, true, ResourceUtil.getString(StringResources.action_share_via), alertDialog, new ResultCallback2<AppCache.PreferEntry>() {
                @Override
                public void onResult(AppCache.PreferEntry result) {
                    menuLayout.getMultiMenuProvider().refresh();
                }
            });
        }

        /**
         * Reuses one list by clearing it, so callers must not keep the returned list across calls.
         */
        @Override
        public List<MultiMenuItem> getMenus2() {
            items.clear();
            items.add(shareItem);
            if (!isNotePic)
                items.add(editItem);
            items.add(propertyItem);
            if (!isNotePic)
                items.add(deleteItem);
            return items;
        }

        /**
         * Its public enabled flag is the only source for isEnabled and is written directly by
         * updateMenuStates.
         */
        class ToolbarMenuItem extends MultiMenuItem {
            public boolean enabled;

            public ToolbarMenuItem(int icon, String title, boolean enable, OnClickListener l) {
                this(icon, title, enable, l, null);
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            public ToolbarMenuItem(int icon, String title, boolean enable, OnClickListener l, OnLongClickListener ll) {
                super(icon, title, l, ll);
                this.enabled = enable;
            }

        }
    }

    /**
     * Builds the descriptor once and returns the cached instance afterwards: hidden from listings
     * and not pinned on top, with a background colour taken from the theme for its icon.
     */
    public static PluginItem getPluginInfo(Context context) {
        if (pluginInfo == null) {
            pluginInfo = new PluginItem();
            pluginInfo.id = "pictureviewer";
            pluginInfo.iconRes = R.drawable.home_pic;
            pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
            pluginInfo.pinnedOnTop = false;
            pluginInfo.hidden = true;
        }
        return pluginInfo;
    }

    /**
     * Returns the data path and title of one random MediaStore image, or null if there are none or
     * the query fails. From API 30 (R) on, a first query counts the rows and a second one fetches
     * a single row at a random offset, for example an offset between 0 and 249 when there are 250
     * images. Below R, the sort order string adds a "random() limit 1" clause. When called from
     * loadImages, this runs on the main handler.
     */
    private String[] queryRandomImage(Context context) {
        String[] result = new String[2];
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
                Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cursor = contentResolver.query(uriExternal, null, null,
                        null, null);
                if ((cursor == null) || (cursor.getCount() == 0)) {
                    LogUtil.logErrorForce("EEE", "not found song file");
                    return null;
                }
                int count = cursor.getCount();
                // The counting cursor is closed here because the variable is reassigned; the
                // finally block only closes the last cursor.
                cursor.close();
                Random random = new Random();
                int skipRow = random.nextInt(count);

                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, skipRow);
                cursor = contentResolver.query(uriExternal, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE},
                        queryArgs, null);
            } else {
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.TITLE}, null, null, " random() limit 1"
                );
            }

            if ((cursor == null) || (cursor.getCount() == 0)) {
                LogUtil.logErrorForce("EEE", "not found image file");
                return null;
            }
            cursor.moveToFirst();

            // The indexes follow the projection order, so 0 is DATA and 1 is TITLE; an empty title
            // falls back to the file name of the path.
            result[0] = cursor.getString(0);
            result[1] = cursor.getString(1);
            if (result[1] == null || result[1].length() == 0)
                result[1] = PathUtils2.getName(result[0]);
            return result;
        } catch (Exception e) {
            LogUtil.logErrorForce("EEE", "exception:" + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The view tree is built only while rootView is null, so reopening reuses the same widgets.
     * The OCR client, however, is replaced on every call, and errors while destroying or creating
     * it are ignored.
     */
    private void initViews(boolean enterEditMode) {
        if (rootView == null) {
            LayoutInflater inflater = ThemeLayoutInflater.from(context);
            imageWidget = (FVMultiImageWidget) inflater.inflate(R.layout.widget_multi_image, null);
            View[] toolbar = wrapWithTitleBar(inflater, imageWidget);

            // The wrapper's first view becomes the plugin root and its second view is the action
            // bar.
            rootView = toolbar[0];
            actionBar = (FVActionBarWidget) toolbar[1];
            actionBar.setMenuBtnVisibility(true);
            actionBar.setSearchVisible(false, false);
            actionBar.setWindowSizeBtnVisibility(!FooApp.isTabletMode);
            actionBar.setPluginSeparable(false);


            actionBar.setAccessIconAndText(R.drawable.toolbar_close, ResourceUtil.getString(StringIds.action_close));
            actionBar.setTitleBarCallback(titleBarCallback);
            actionBar.setCenterTextBg(null);

            // Must follow the rootView and actionBar assignments, because it adds a button to the
            // bar and the cast label into rootView.
            initCastController();

            imageWidget.setPictureClickListener(pictureClickListener);
            imageWidget.setMultiImageWidgetCallback(new FVMultiImageWidget.MultiImageCallback() {
                @Override
                public void onPageChanged(int page, int size, String path) {
                    currentPath = path;
                    pluginName = (page + 1) + "/" + size;
                    actionBar.setCenterText(pluginName);
                    updateMenuStates();
                }
            });
            imageWidget.setEditMode(enterEditMode);
            imageWidget.setEditModeExitListener(editExitListener);

            if (rootView != null && rootView instanceof FrameLayout) {
                addMenuLayout((FrameLayout) rootView);
            }
        }

        try {
            if (ocrService != null)
                ocrService.destroy();
        } catch (Exception ex) {
        }
        try {
            ocrService = new OcrClient();
            // Each outcome posts showResultTask only while a crop is waiting (cropItem set); a
            // recognised text is first stored as a sticky candidate so it is sent along with the
            // crop.
            ocrService.setListener(new OcrClient.OcrResultListener() {
                @Override
                public void onEmpty() {
                    if (cropItem != null)
                        FooApp.mainHandler.post(showResultTask);
                }

                @Override
                public void onResult(String text) {
                    ocrItem = new CandidateData(text);
                    ocrItem.sticky = true;
                    if (cropItem != null)
                        FooApp.mainHandler.post(showResultTask);
                }

                @Override
                public void onError() {
                    if (cropItem != null)
                        FooApp.mainHandler.post(showResultTask);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a dark, white-text label centred at the bottom, 56 dp up, with 8 dp of horizontal
     * padding, and starts it hidden; it is only attached when rootView is a FrameLayout, and
     * errors are printed.
     */
    private void createCastText() {

        try {
            castText = new TextView(context);
            castText.setBackgroundColor(Color.parseColor("#333333"));
            castText.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            param.bottomMargin = ViewDimens.dpToPx(56);
            castText.setPadding(ViewDimens.dpToPx(8), castText.getPaddingTop(), ViewDimens.dpToPx(8), castText.getPaddingBottom());
            if (rootView != null && rootView instanceof FrameLayout) {
                ((FrameLayout) rootView).addView(castText, param);
            }
            castText.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the current menu items, telling them apart by comparing getId() with the icon drawable
     * ids. Edit is recomputed from the current path and delete is set to enabled; the provider is
     * then refreshed.
     */
    private void updateMenuStates() {
        if (menuLayout != null) {
            List<MultiMenuProvider.MultiMenuItem> itemList = menuLayout.getMultiMenuProvider().getMenus2();
            if (itemList != null && itemList.size() > 0) {
                for (int i = 0; i < itemList.size(); i++) {
                    if (itemList.get(i).getId() == R.drawable.toolbar_edit) {
                        String path = getCurrentPath();
                        boolean isSdk17 = false;
                        // Holds only for an internal-storage path on an SDK level above 17.
                        if (PathUtils2.isInternalStorage(path) && AndroidVersion.getSdkInt() > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            isSdk17 = true;
                        }
                        // Traced: a JPEG with isSdk17 true gives jniNotReady exactly when
                        // jpeg_lib_version is 1; any other file gives jniNotReady only when it is
                        // PNG or WebP, isSdk17 is true and png_lib_version is 1. For example, a
                        // JPEG on an external path gives false.
                        boolean jniNotReady = !((FileTypes.isJpegFile(path) && isSdk17)
                                ? AppSettings2.getInstance().getIntPref("jpeg_lib_version", 0) != 1
                                : (!FileTypes.isPngFile(path) && !FileTypes.isWebpFile(path)) || !isSdk17 || AppSettings2.getInstance().getIntPref("png_lib_version", 0) != 1);
                        // Edit needs a non-empty local path that is not on an external SD card
                        // under scoped storage, must be a JPEG, PNG or WebP file, and must have
                        // jniNotReady false.
                        boolean enabled = !AndroidUtils.isEmpty(path) && PathUtils2.isLocalPath(path) && !(AndroidVersion.isScopedStorage() && PathUtils2.isExternalSdPath(path)) &&
                                (FileTypes.isJpegFile(path) || FileTypes.isPngFile(path) || FileTypes.isWebpFile(path)) && !jniNotReady;
                        ((ToolbarMenuProvider.ToolbarMenuItem) itemList.get(i)).enabled = enabled;
                    } else if (itemList.get(i).getId() == R.drawable.toolbar_delete) {
                        ((ToolbarMenuProvider.ToolbarMenuItem) itemList.get(i)).enabled = true;
                    }
                }
            }
            menuLayout.getMultiMenuProvider().refresh();
        }
    }

    /**
     * Shows the bars, shows the cast label only while the widget has an image editor, and restarts
     * the 3000 ms hide timer; removing the pending hide first keeps repeated taps from stacking
     * hides.
     */
    private void showToolbar() {
        actionBar.setVisibility(View.VISIBLE);
        if (menuLayout != null)
            menuLayout.setVisibility(View.VISIBLE);

        if (imageWidget != null && imageWidget.hasImageEditor()) {
            castText.setVisibility(View.VISIBLE);
        }

        FooApp.mainHandler.removeCallbacks(hideToolbarTask);
        FooApp.mainHandler.postDelayed(hideToolbarTask, 3000);
    }

    /**
     * Builds the page list on a new thread, then applies it on the main handler. Slide mode or a
     * non-empty urlList is copied as is. Otherwise the parent folder is listed, sorted and reduced
     * to image files, but only when a current path exists, a url was given and parentPath is set.
     * An exception there is printed and leaves whatever was collected so far.
     */
    private void loadImages(String path) {
        imageWidget.setOnLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> urls = new ArrayList<>();
                if (slideMode) {
                    urls.addAll(urlList);
                } else if (urlList != null && urlList.size() > 0) {
                    urls.addAll(urlList);
                } else {
                    try {
                        if (!AndroidUtils.isEmpty(currentPath) && !noUrl && !TextUtils.isEmpty(parentPath)) {
                            BaseComparator sort = null;
                            FileFilter filter = null;
                            // Album and picture folders use the picture sort key, and hide small
                            // files when "hide_small_pic" is on; other folders use the plain file
                            // sort with no filter.
                            if (PathUtils2.isAlbumPath(parentPath) || PathUtils2.isPicturePath(parentPath)) {
                                sort = ViewSortUtil.createSortByKey("VIEW_SORT_PICTURE");

                                if (AppSettings2.getInstance().getBoolean("hide_small_pic", false)) {
                                    filter = new FileFilter() {
                                        @Override
                                        public boolean accept(ExtraItem f) {
                                            return acceptFile((FileItem2) f);
                                        }

                                        public boolean acceptFile(FileItem2 f) {
                                            return DIRECTORY_OR_LARGE.accept(f);
                                        }
                                    };
                                }
                            } else {
                                sort = ViewSortUtil.createSortByKey("VIEW_SORT_FILE");
                            }
                            List<FileItem2> images = FileItem2.create(parentPath).listFiltered(filter);
                            Collections.sort(images, sort);
                            for (FileItem2 image : images) {
                                String p = image.getIdentifier();
                                if (FileTypes.isImageFile(p)) {
                                    urls.add(p);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String[] imageUrls = new String[2];
                        // With nothing listed and no usable path (for example post calling
                        // loadImages(null) on a noUrl viewer), a random image is shown; if none is
                        // found, the widget gets an empty list and nothing else runs.
                        if (urls.isEmpty() && (AndroidUtils.isEmpty(currentPath) || noUrl)) {
                            urls.clear();
                            String[] res = queryRandomImage(context);
                            if (res == null || AndroidUtils.isEmpty(res[0])) {
                                imageWidget.setFilesAndSelect(urls, null);
                                return;
                            }

                            urls.add(res[0]);

                            imageUrls[0] = res[0];
                            imageUrls[1] = res[1];
                            imageWidget.setFilesAndSelect(urls, imageUrls[0]);
                        } else {
                            // An empty list with a usable path still shows that single file, and
                            // currentPath is selected among the listed pages.
                            if (urls.isEmpty()) {
                                urls.add(path);
                            }
                            imageWidget.setFilesAndSelect(urls, currentPath);
                            // The history entry uses the path argument and its file name, not the
                            // selected page.
                            imageUrls[0] = path;
                            imageUrls[1] = PathUtils2.getName(imageUrls[0]);
                        }

                        imageWidget.setDisplayName(displayName);

                        if (!AndroidUtils.isEmpty(imageUrls[0])) {
                            // Visits are only recorded when a path exists, so an empty random
                            // query adds no history entry.
                            HistoryCache.getInstance().addVisit("file", imageUrls[1], imageUrls[0]);
                        }
                        // Edit mode wins over slide mode; both run only after the pages are set on
                        // the widget.
                        if (editMode) {
                            editClickListener.onClick(null);
                        } else if (slideMode) {
                            startSlideshow(slideInterval);
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Starts auto play with the interval in milliseconds and, if the toolbar is showing, hides it
     * immediately and drops the pending delayed hide.
     */
    private void startSlideshow(long interval) {
        imageWidget.startAutoPlay(interval);
        if (actionBar.getVisibility() == View.VISIBLE) {
            hideToolbarTask.run();
            FooApp.mainHandler.removeCallbacks(hideToolbarTask);
        }
    }

    /**
     * First clears castPending and the hide timer. Returns true when it consumed the action: while
     * scrolling is locked it undoes one edit, or discards all edits if there was nothing to undo,
     * and during auto play it stops and shows the toolbar. Otherwise it destroys the widget and
     * returns false.
     */
    @Override
    public boolean isViewerActive() {
        castPending = false;
        FooApp.mainHandler.removeCallbacks(hideToolbarTask);
        if (imageWidget != null) {
            if (imageWidget.isScrollLocked()) {
                if (imageWidget.undoCurrentEdit())
                    return true;

                imageWidget.discardCurrentEdits();
                return true;
            } else {
                if (imageWidget.isAutoPlaying()) {
                    imageWidget.stopAutoPlay();
                    showToolbar();
                    return true;
                } else {
                    imageWidget.onDestroy();
                }
            }
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * When a cast device is connected and the current cast media is an image, image casting on the
     * widget is switched off; this needs initViews to have run.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (CastManager2.getInstance().isDeviceConnected()) {
            CastManager2.MediaInfo2 info = CastManager2.getInstance().getCurrentMedia();
            if (info != null && FileTypes.isImageFile(info.url)) {
                imageWidget.setImageEditing(false);
            }
        }
    }

    /**
     * Forwards every plugin event to the cast controller once it exists, so the cast button
     * follows media state changes.
     */
    @Override
    public void onEvent(int event, TypedMap data) {
        super.onEvent(event, data);
        if (castController != null) {
            castController.onMediaEvent(event, data);
        }
    }

    @Override
    public void onPause() {
        // Cancels the pending hide so the toolbar task does not run while paused.
        FooApp.mainHandler.removeCallbacks(hideToolbarTask);

    }

    @Override
    public void onResume() {
        // Schedules the toolbar to hide 3000 ms after resuming, and rechecks the available cast
        // devices.
        FooApp.mainHandler.postDelayed(hideToolbarTask, 3000);
        refreshCastController();
    }

    /**
     * Marks a cast as pending so a later onCastConnected starts casting, sets dataPath to the
     * picture keyword string, and hides the toolbar immediately; this needs the views to exist.
     */
    @Override
    public void applyArgs(TypedMap data) {
        super.applyArgs(data);
        castPending = true;
        dataPath = context.getString(StringIds.picture_plugin_keyword);

        hideToolbarTask.run();
    }

    /**
     * Clears the cast flag and hide timer and destroys the widget; errors from destroying the OCR
     * client are ignored.
     */
    @Override
    public void onDestroy() {
        castPending = false;
        FooApp.mainHandler.removeCallbacks(hideToolbarTask);
        if (imageWidget != null) {
            imageWidget.onDestroy();
        }

        try {
            ocrService.destroy();
        } catch (Exception e) {

        }
    }

    @Override
    public void setExitListener(ExitListener listener) {
        finishCallback = listener;
    }

    /**
     * Order matters: arguments are parsed first, then the views are built, the menus updated,
     * images loaded, cast devices checked and, for "cast_play", casting started. With null data,
     * every flag is false and noUrl is true. Always returns 0.
     */
    @Override
    public int openWithArgs(TypedMap data) {
        currentPath = (data == null ? null : data.getStringOr("url", null));
        editMode = (data == null ? false : data.getBooleanOr("edit", false));
        slideMode = (data == null ? false : data.getBooleanOr("slide", false));
        boolean imageEditing = (data == null ? false : data.getBooleanOr("cast_play", false));
        boolean enterEdit = (data == null ? false : data.getBooleanOr("enterImgEditMode", false));
        noUrl = currentPath == null;
        // "luckyType" defaults to 4, so only an explicit 0 selects lucky mode.
        luckyMode = data != null && data.getIntOr("luckyType", 4) == 0;
        isNotePic = data == null ? false : data.getBooleanOr("is_note_pic", false);
        displayName = data != null ? data.getStringOr("real_name", null) : null;

        if (!isNotePic) {
            // Without "parent_path", the folder comes from the url, for example "/a/b.jpg" gives
            // its parent directory.
            parentPath = data == null ? null : data.getString("parent_path");
            if (TextUtils.isEmpty(parentPath))
                parentPath = PathUtils2.getParentPath(currentPath);
        }

        urlList = data == null ? null : (List<String>) data.get("urls");
        // With no url, the first entry of "urls" becomes the current path, so the widget selects
        // it.
        if (urlList != null && !urlList.isEmpty() && AndroidUtils.isEmpty(currentPath)) {
            currentPath = (String) urlList.get(0);
        }

        if (slideMode) {
            // slideMode can only be true when data was given, so data is non-null here.
            slideInterval = data.getLongOr("slide_interval_time", 3000);
        }
        initViews(enterEdit);
        // Runs before images load, using the path from the arguments; onPageChanged repeats it for
        // each page later.
        updateMenuStates();

        loadImages(currentPath);

        refreshCastController();

        if (imageEditing) {
            if (imageWidget != null) {
                imageWidget.setImageEditing(true);
                updateCastText();
            }
        }

        return 0;
    }

    /**
     * Crop region in bitmap coordinates, set by onInsetsChanged; imageOffset is filled by
     * getPreviewBitmap and translates between bitmap and view coordinates.
     */
    Rect pictureRect;
    int[] imageOffset = new int[2];
    OcrClient ocrService = null;
    /**
     * Receives the detected text rectangles from textDetectTask, or nulls when there is no bitmap
     * or no library.
     */
    DataCallback ocrCallback = null;

    Bitmap currentBitmap = null;
    /**
     * Direct buffer that is reused across detections and only replaced when a bitmap needs more
     * room.
     */
    ByteBuffer pixelBuffer = null;
    ActionBarPresenter actionBarHelper;

    /**
     * Mode values handed to OpenCV.textDetect; a fast pass and an accurate pass are both run on
     * each detection.
     */
    private static int textDetectFast = 2;
    private static int textDetectAccurate = 4;
    /**
     * Rectangles built from the detection results use this size, 20 dp converted to pixels, as
     * their minimum.
     */
    private static final int minTextSize = ViewDimens.dpToPx(20);
    /**
     * Runs on the work handler. It grabs the preview bitmap, makes sure the native library is at
     * version 3 or later, copies the pixels into pixelBuffer and runs two detection passes. The
     * merged fast-pass rectangles come first and the accurate-pass rectangles are appended
     * unmerged; all are shifted by imageOffset into view coordinates before ocrCallback gets them.
     */
    Runnable textDetectTask = new Runnable() {
        @Override
        public void run() {
            if (imageWidget != null) {
                currentBitmap = imageWidget.getPreviewBitmap(imageOffset);
            }

            if (currentBitmap == null) {
                ocrCallback.onData(null, null);
                return;
            }

            List<Rect> resultRects = null;
            int version = OpenCV.currentVersion();

            // When the library is too old and cannot be downloaded, it returns without calling
            // ocrCallback at all.
            if (version < 3 && !OpenCV.canDownload())
                return;

            if (version < 3) {
                // The downloading flag ensures only one download is started; it is reset when the
                // callback's second value is false, so a later run can try again, and this run
                // reports no rectangles.
                if (!OpenCV.downloading) {
                    OpenCV.downloading = true;
                    PluginLibManager.downloadLib("imgLib", true, true, new DataCallback() {
                        @Override
                        public void onData(Object data0, Object data1) {
                            if (!(Boolean) data1)
                                OpenCV.downloading = false;
                        }
                    }, null);
                }
                ocrCallback.onData(null, null);
                return;
            }

            // Four bytes per pixel, for example 1000×800 needs 3,200,000 bytes; the mark is set at
            // position 0 right after allocation.
            if (pixelBuffer == null || pixelBuffer.capacity() < currentBitmap.getWidth() * currentBitmap.getHeight() * 4) {
                pixelBuffer = ByteBuffer.allocateDirect(currentBitmap.getWidth() * currentBitmap.getHeight() * 4);
                pixelBuffer.mark();
            }

            // Resets to the mark so each copy writes from the start of the buffer.
            pixelBuffer.reset();
            currentBitmap.copyPixelsToBuffer(pixelBuffer);
            int[] results = OpenCV.textDetect(pixelBuffer, currentBitmap.getWidth(), currentBitmap.getHeight(), textDetectFast);
            List<Rect> rects = AndroidUtils.mergeRects(AndroidUtils.buildRects(results, minTextSize));
            results = OpenCV.textDetect(pixelBuffer, currentBitmap.getWidth(), currentBitmap.getHeight(), textDetectAccurate);
            resultRects = AndroidUtils.buildRects(results, minTextSize);
            if (resultRects != null && resultRects.size() > 0) {
                if (rects == null)
                    rects = new ArrayList<>();
                rects.addAll(resultRects);
            }

            if (rects != null && rects.size() > 0) {
                for (Rect r : rects) {
                    r.offset(imageOffset[0], imageOffset[1]);
                }
            }
            ocrCallback.onData(null, rects);
        }
    };

    /**
     * Runs on the main handler. Regions no larger than the touch slop in width or height are
     * ignored. Otherwise the rectangle grows by 5 px on each side, clamped to the bitmap; for
     * example (2,10,100,60) on a 98-pixel-wide bitmap becomes (0,5,98,65). The region is then
     * cropped and offered as a candidate.
     */
    Runnable cropTask = new Runnable() {
        @Override
        public void run() {

            if (pictureRect.width() > ViewDimens.getTouchSlop() && pictureRect.height() > ViewDimens.getTouchSlop()) {
                pictureRect.left -= 5;
                if (pictureRect.left < 0) pictureRect.left = 0;
                pictureRect.top -= 5;
                if (pictureRect.top < 0) pictureRect.top = 0;
                pictureRect.right += 5;
                if (pictureRect.right > currentBitmap.getWidth()) {
                    pictureRect.right = currentBitmap.getWidth();
                }

                pictureRect.bottom += 5;
                if (pictureRect.bottom > currentBitmap.getHeight()) {
                    pictureRect.bottom = currentBitmap.getHeight();
                }
                Bitmap bmp = Bitmap.createBitmap(currentBitmap, pictureRect.left, pictureRect.top, pictureRect.width(), pictureRect.height());
                List<CandidateData> newItems = new ArrayList<>();

                ImageCandidate item = new ImageCandidate(bmp, null);
                newItems.add(item);
                try {
                    // When OCR accepts the crop, a disabled sticky loading entry is placed first
                    // and cropItem keeps the crop, with its bounds in view coordinates, so the OCR
                    // listener can post showResultTask later. OCR errors are ignored, and the crop
                    // is still offered.
                    if (ocrService.isBitmapLargeEnough(bmp) && ocrService.recognize(bmp)) {
                        CandidateData loadingItem = new CandidateData(FooApp.context.getString(StringIds.loading));
                        loadingItem.sticky = true;
                        loadingItem.enabled = false;
                        newItems.add(0, loadingItem);
                        cropItem = item;
                        if (item.bounds == null) {
                            item.bounds = new Rect();
                        }
                        cropItem.bounds.set(pictureRect);
                        cropItem.bounds.offset(imageOffset[0], imageOffset[1]);
                    }
                } catch (Exception e) {

                }
                // Finishing the candidate flow closes the plugin on the main thread; dismissing it
                // cancels recognition and clears cropItem, so a late OCR answer is not sent.
                FooApp.WebWidgetHelper.runAsync(newItems, new Runnable() {
                    @Override
                    public void run() {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finishCallback != null) {
                                    finishCallback.onExit();
                                }
                            }
                        });
                    }
                }, new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        try {
                            ocrService.cancelRecognition();
                        } catch (Exception e) {
                        }
                        cropItem = null;
                    }
                }, true);
            }
        }
    };
    /**
     * Non-null only while an OCR answer for a crop is awaited; ocrItem holds the recognised text
     * when it arrives.
     */
    ImageCandidate cropItem = null;
    CandidateData ocrItem = null;
    /**
     * Sends the crop, plus the text if any, to the favourites; an empty or failed OCR sends only
     * the crop. Both fields are then cleared, so the same result is not sent twice.
     */
    private Runnable showResultTask = new Runnable() {
        @Override
        public void run() {
            List<CandidateData> items = new ArrayList<>();
            if (cropItem != null)
                items.add(cropItem);

            if (ocrItem != null) {
                items.add(ocrItem);
            }
            FooApp.WebWidgetHelper.setFavorites(items);
            cropItem = null;
            ocrItem = null;
        }
    };

    /**
     * Keeps the given rectangle object and turns it from view into bitmap coordinates by
     * subtracting imageOffset; no crop is posted until a preview bitmap exists.
     */
    @Override
    public void onInsetsChanged(Rect m) {
        pictureRect = m;
        pictureRect.offset(-imageOffset[0], -imageOffset[1]);
        if (currentBitmap == null) {
            return;
        }

        FooApp.mainHandler.post(cropTask);
    }

    /**
     * Reports the plugin as running at all times.
     */
    @Override
    public boolean isRunning() {
        return true;
    }

    /**
     * Sets the label to the cast prefix, a colon and the device name, only when a media status is
     * available.
     */
    private void updateCastText() {
        CastDeviceInfo device = CastManager2.getInstance().getMediaStatus();
        if (device != null) {
            castText.setText(ResourceUtil.getString(StringResources.cast_to) + ": " + device.getName());
        }
    }

    /**
     * For viewers opened without a url, it commits the current edit, then either loads a new
     * random image or opens "luckyset" inside the widget; the callback runs in every case when
     * non-null.
     */
    @Override
    public void post(Runnable processedCallback) {
        if (imageWidget != null && noUrl) {
            imageWidget.commitCurrentEdit();
            if (!luckyMode) {
                loadImages(null);
            } else {
                TypedMap data = new TypedMap();
                data.putValue("luckyType", 0);
                data.putValue("open_in_lucky_plugin", Boolean.TRUE);
                data.putValue("open_in_container", imageWidget);
                FooApp.WebWidgetHelper.openPlugin("luckyset", data);
            }
        }
        if (processedCallback != null) {
            processedCallback.run();
        }
    }

    @Override
    public boolean isReady() {
        // A viewer opened with a url is ready at once; otherwise it becomes ready once the current
        // image has been edited. When noUrl is set, imageWidget must exist.
        return !noUrl || imageWidget.isCurrentImageEdited();
    }

    /**
     * Removing the queued detection first keeps at most one textDetectTask pending for the newest
     * callback.
     */
    @Override
    public void setDataCallback(DataCallback callback) {
        this.ocrCallback = callback;
        FooApp.workHandler.removeCallbacks(textDetectTask);
        FooApp.workHandler.post(textDetectTask);
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public ExitListener getExitListener() {
        return finishCallback;
    }

    @Override
    public boolean hasUnsavedChanges() {
        return true;
    }

    /**
     * Creates the presenter on first use and returns the same instance afterwards.
     */
    @Override
    public PageView getActionHandler() {
        if (actionBarHelper == null)
            actionBarHelper = new ActionBarPresenter(FooApp.context, actionBar);
        return actionBarHelper;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(context);
    }

    /**
     * Builds a fresh list on each call. A main-window item is put first when not in tablet, dialog
     * or floating-view mode. After it come refresh, a GIF item for local images whose type code is
     * not 65555, close, three view items, wallpaper items outside e-ink mode, slideshow when more
     * than one file is open, main icon, favourite and cast.
     */
    @Override
    public List<PluginMenuItem> getExtraList() {
        List<PluginMenuItem> menuItems = new ArrayList<>();
        PluginMenuItem.ActionCallback action = new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String text) {
            }
        };
        PluginMenuItem toolbarRefreshItem = new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), action).setPinned(true);
        menuItems.add(toolbarRefreshItem);
        // Captured once here; the GIF action uses this value, not the page shown when it is
        // tapped.
        String currentPath = getCurrentPath();
        if (!TextUtils.isEmpty(currentPath) && PathUtils2.isLocalPath(currentPath)) {
            int type = FileTypes.getTypeCode(currentPath);
            if (FileTypes.isImage(type) && type != 65555) {
                PluginMenuItem gifItem = new PluginMenuItem(ResourceUtil.getString(StringIds.new_gif), ResourceUtil.getDrawable(R.drawable.toolbar_gif), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String text) {
                        List<FileItem2> files = new ArrayList<>();
                        files.add(FileItem2.create(currentPath));
                        FooApp.WebWidgetHelper.updateList(files);
                    }
                }).setPinned(true);
                menuItems.add(gifItem);
            }
        }

        PluginMenuItem closeItem = new PluginMenuItem(ResourceUtil.getString(StringIds.action_close), ResourceUtil.getDrawable(R.drawable.toolbar_close), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String text) {
                finishCallback.onExit();
            }
        }).setPinned(true).setStayOpen(false);
        menuItems.add(closeItem);

        if (!FooApp.isTabletMode && !FooApp.dialogMode && !FooApp.floatWindowManager.isViewWindow(rootView)) {
            PluginMenuItem itemMainWindow = new PluginMenuItem(context.getString(StringIds.main_window), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String text) {
                    FooApp.WebWidgetHelper.refreshAll();
                }
            });
            // Inserted at index 0, so it precedes the pinned refresh item.
            menuItems.add(0, itemMainWindow);
        }

        // The wallpaper and main-icon actions use this snapshot of the path, taken when the menu
        // is built.
        String path = getCurrentPath();
        // Each of the three view items calls one method on the current image widget, when there is
        // one, and then hides the toolbar.
        PluginMenuItem pluginMenuItem = new PluginMenuItem(ResourceUtil.getString(StringIds.action_rotation), new PluginMenuItem.ActionCallback() {
            public void onAction(View v, String text) {
                if (imageWidget.getCurrentImageWidget() != null) {
                    imageWidget.getCurrentImageWidget().resetZoom();
                }
                hideToolbarTask.run();
            }
        });
        menuItems.add(pluginMenuItem);
        pluginMenuItem = new PluginMenuItem(ResourceUtil.getString(StringIds.flip_vertical), new PluginMenuItem.ActionCallback() {
            public void onAction(View v, String text) {
                if (imageWidget.getCurrentImageWidget() != null) {
                    imageWidget.getCurrentImageWidget().finishMove();
                }
                hideToolbarTask.run();
            }
        });
        menuItems.add(pluginMenuItem);
        pluginMenuItem = new PluginMenuItem(ResourceUtil.getString(StringIds.flip_horizontal), new PluginMenuItem.ActionCallback() {
            public void onAction(View v, String text) {
                if (imageWidget.getCurrentImageWidget() != null) {
                    imageWidget.getCurrentImageWidget().resetContent();
                }
                hideToolbarTask.run();
            }
        });
        menuItems.add(pluginMenuItem);

        if (!AppSettings2.getInstance().isEInkMode()) {
            PluginMenuItem wallPaperItem = new PluginMenuItem(ResourceUtil.getString(StringIds.setting_wall_paper), new PluginMenuItem.ActionCallback() {
                public void onAction(View v, String text) {
                    if (TextUtils.isEmpty(path))
                        return;
                    Intent intent = new Intent(FooApp.context, MainUIShadowActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("start_activity_request", 16);
                    intent.putExtra("file", path);
                    ShadowActivity.startShadowActivity(intent, false);
                }
            });
            menuItems.add(wallPaperItem);

            // The lock-screen wallpaper item is only offered from API 24 (N) on.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
                wallPaperItem = new PluginMenuItem(ResourceUtil.getString(StringIds.setting_wall_paper_on_lockscreen), new PluginMenuItem.ActionCallback() {
                    public void onAction(View v, String text) {
                        if (TextUtils.isEmpty(path))
                            return;
                        Intent intent = new Intent(FooApp.context, MainUIShadowActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("start_activity_request", 24);
                        intent.putExtra("file", path);
                        ShadowActivity.startShadowActivity(intent, false);
                    }
                });
                menuItems.add(wallPaperItem);
            }
        }

        // Choices are 1, 3, 5, 10 and 15 seconds, with index 1 (3 s) preselected; the chosen value
        // is multiplied by 1000, so index 3 starts a 10000 ms slideshow.
        if (imageWidget.getFileList().size() > 1) {
            pluginMenuItem = new PluginMenuItem(ResourceUtil.getString(StringIds.action_slide), new PluginMenuItem.ActionCallback() {
                public void onAction(View v, String text) {
                    final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringIds.action_slide), FloatWindowManager.getUICreatorOf(v));
                    final List<Integer> values = new ArrayList<>();
                    values.add(1);
                    values.add(3);
                    values.add(5);
                    values.add(10);
                    values.add(15);
                    List<String> choices = new ArrayList<>();
                    for (Integer i : values) {
                        choices.add(ResourceUtil.getFormattedString(StringIds.time_seconds, i));
                    }
                    dialog.setSingleChoiceItems(choices, 1, null);
                    dialog.show();
                    dialog.setDefaultNegativeButton();
                    dialog.setPositiveButton(StringIds.game_play_start, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int choice = dialog.getCurrentChoice();
                            startSlideshow(values.get(choice) * 1000);
                            dialog.dismiss();
                        }
                    });
                }
            });
            menuItems.add(pluginMenuItem);
        }
        // GIF files go straight to openInPage; other files are confirmed in a dialog first.
        if (!FooApp.isTabletMode && PathUtils2.isLocalPath(path)) {
            pluginMenuItem = new PluginMenuItem(ResourceUtil.getString(StringIds.setting_main_icon), new PluginMenuItem.ActionCallback() {
                public void onAction(View v, String text) {
                    if (FileTypes.isGifFile(PathUtils2.getName(path))) {
                        FooApp.WebWidgetHelper.openInPage(path, FloatWindowManager.getUICreatorOf(v));
                        return;
                    }
                    Context context = FooApp.context;
                    final MessageDialog dialog = new MessageDialog(context, context.getString(StringIds.setting_main_icon), context.getString(StringIds.setting_main_icon_dialog_msg), FloatWindowManager.getUICreatorOf(imageWidget));
                    dialog.setEnableOutsideDismiss(true);
                    dialog.setDefaultNegativeButton();
                    dialog.setPositiveButton(StringIds.button_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            FooApp.WebWidgetHelper.openInPage(path, FloatWindowManager.getUICreatorOf(v));
                        }
                    });
                    dialog.show();
                }
            });
            menuItems.add(pluginMenuItem);
        }

        // Reads the current path when tapped, so the favourite is the page shown at that moment.
        pluginMenuItem = new PluginMenuItem(ResourceUtil.getString(StringIds.favorite), new PluginMenuItem.ActionCallback() {
            public void onAction(View v, String text) {
                if (TextUtils.isEmpty(getCurrentPath())) {
                    return;
                }
                BookmarkManager.getInstance().addEntry(FloatWindowManager.getUICreatorOf(v), FileItem2.create(getCurrentPath()));
            }
        });
        menuItems.add(pluginMenuItem);

        // Offered only while a cast device is connected; it starts image casting and updates the
        // device label.
        if (CastManager2.getInstance().isDeviceConnected()) {
            pluginMenuItem = new PluginMenuItem(ResourceUtil.getString(StringIds.cast_title), new PluginMenuItem.ActionCallback() {
                public void onAction(View v, String text) {
                    imageWidget.setImageEditing(true);
                    updateCastText();
                }
            });
            menuItems.add(pluginMenuItem);
        }

        return menuItems;
    }

    public void refreshCastController() {
        if (castController != null) {
            castController.checkDevices();
        }
    }

    /**
     * Adds the cast button to the action bar and binds the controller to it. A connection starts
     * image casting only while castPending is set, and a stop turns it off. The cast label is
     * created last, into rootView, which therefore must already be assigned.
     */
    public void initCastController() {
        castIcon = actionBar.setExtraBtn(null, ResourceUtil.getString(StringIds.cast_title), null);
        castController = new CastButtonController(castIcon);
        castController.setCallback(new CastCallback() {
            @Override
            public void onCastConnected() {
                if (castPending) {
                    imageWidget.setImageEditing(true);
                    updateCastText();
                }
            }

            @Override
            public void onCastStopped() {
                imageWidget.setImageEditing(false);
            }

            @Override
            public void onCastDisconnected() {
            }
        });
        createCastText();
    }

    /**
     * Only view id 0 is supported; it reuses the inherited viewInfo object for rootView, and any
     * other id gives null.
     */
    @Override
    public ViewInfo getViewInfo(int viewId) {
        if (viewId == 0) {
            viewInfo.viewType = viewId;
            viewInfo.view = rootView;
            viewInfo.layoutParams = null;
            return viewInfo;
        }

        return null;
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    @Override
    public boolean dispatchGesture(int action, int x, int y, int value) {
        if (imageWidget != null) {
            return imageWidget.handleRegionTouch(action, x, y, value);
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        return castPending;
    }
}
