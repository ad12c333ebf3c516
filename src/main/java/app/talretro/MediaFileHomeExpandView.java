/*
 * A home panel that shows the newest files of one media kind: pictures, music, videos or
 * documents, chosen by mode. setMode picks the media-store root, its sort order, the plugin to
 * open and the access key, then sizes the slot arrays. getView inflates the layout and fills those
 * arrays, and it must run before load. load posts loadTask to the worker handler, which queries
 * with a filter and a limit, then posts a main-thread pass that binds each slot. Thumbnails load
 * asynchronously, and boundPaths lets late callbacks detect that their slot now shows another
 * file.
 */
package app.talretro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.RoundedBitmapDrawable;
import com.galnono.android.modules.fs.ui.FilePropertyView;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import app.backup.FileActions;
import app.dialogs.DeleteConfirmDialog;
import app.dialogs.FilePropertyDialog;
import image.FormatIconCache;
import image.ImageLoader;
import app.item.BookFile;
import app.item.FileItem2;
import app.item.ExtraItem;
import app.item.MusicFile;
import app.item.PictureFile;
import app.item.VideoItem;
import app.media.MediaStoreFile;
import app.model.FloatWindowManager;
import app.task.DeleteTask;
import app.theme.ThemeLayoutInflater;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.AndroidUtils;
import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MediaFileHomeExpandView implements TalreTroViewHelper.PluginPageView {
    /**
     * Media-store root set by setMode. It stays null for a mode outside 1 to 4, and refreshState
     * then does nothing.
     */
    private FileItem2 dataSource;
    /**
     * From setMode: 1 pictures, 2 music, 3 video, 4 documents.
     */
    private int mode  = -1;
    private Context context;
    private int itemCount = 5;
    /**
     * The slot arrays are parallel and indexed by slot position, and initArrays allocates them
     * together.
     */
    private View[] itemViews = null;
    private CircleImageView[] thumbViews = null;
    private TextView[] itemTextViews = null;
    private ImageView[] playLogoViews = null;
    /**
     * Identifier each slot currently shows, or null before its first bind. loadTask compares
     * against it to skip unchanged slots, and image callbacks compare against it to drop stale
     * results.
     */
    private String[] boundPaths = null;

    private View rootView;
    private View contentView;
    private TextView emptyView;

    /**
     * Shown in place of contentView when the access check for settingKey fails.
     */
    private TextView screenLockView;

    private View listView;

    /**
     * Passed as parent_path when opening an item.
     */
    private String parentPath;
    /**
     * Plugin that opens a tapped item. It is null in mode 4, so openItem falls back to
     * FileActions.
     */
    private String playerActivity;
    /**
     * Plugin opened by the "more" menu entry.
     */
    private String targetName;
    /**
     * Holds the value given to setBottomInset and is passed to setRoundRect when a thumbnail fails
     * to load.
     */
    int errorPlaceholder;
    /**
     * Access key that setMode and hide pass to AndroidUtils.checkAccess.
     */
    private String settingKey;
    /**
     * Used as both the width and the height of the requested thumbnail size, so requests are
     * square.
     */
    private int displayMode = ImageLoader.thumbWidth;

    /**
     * Carries "limit" equal to itemCount, so the query returns no more rows than there are slots.
     */
    private TypedMap queryParams = new TypedMap();

    int layoutRes = R.layout.home_media_file_plugin_item;

    /**
     * Written from the worker thread, hence volatile.
     */
    volatile boolean loading = false;

    /**
     * Runs on FooApp.workHandler so the media query stays off the main thread. The view updates
     * are then posted back to the main handler.
     */
    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            try {
                loading = true;
                List list = dataSource.list(createFilter(), queryParams);
                // Captured as a final local so the posted Runnable can read it.
                final int count = list.size();
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (count > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.INVISIBLE);
                            // Every slot is visited. With count 3, slots 0 to 2 are bound and
                            // slots 3 and 4 become INVISIBLE, which keeps their layout space.
                            for (int i = 0; i < itemCount; i++) {
                                if (i < count) {
                                    itemViews[i].setVisibility(View.VISIBLE);
                                    if (count > 0) {
                                        FileItem2 item = (FileItem2) list.get(i);
                                        final String path = item.getIdentifier();
                                        // Rebind only when the slot shows a different file
                                        if (!path.equals(boundPaths[i])) {
                                            // Stored before binding so that the image callbacks
                                            // started below compare against this path.
                                            boundPaths[i] = path;
                                            final CircleImageView thumb = thumbViews[i];
                                            final TextView titleView = itemTextViews[i];
                                            bindThumbnail(thumb, titleView, path, item);
                                            // Final copy so the long-click listener can capture
                                            // it.
                                            final FileItem2 finalItem = item;
                                            itemViews[i].setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    openItem(path);
                                                }
                                            });
                                            itemViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View v) {
                                                    return showItemMenu(v, finalItem);
                                                }
                                            });
                                            // The play overlay is shown only for videos.
                                            if (mode == 3) {
                                                playLogoViews[i].setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                } else {
                                    // A hidden slot keeps its boundPaths entry. If the same file
                                    // later returns to this slot, it is not rebound and its
                                    // earlier listeners stay.
                                    itemViews[i].setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            listView.setVisibility(View.INVISIBLE);
                            emptyView.setVisibility(View.VISIBLE);
                            // The same text is shown whether the query found nothing or everything
                            // was filtered out.
                            emptyView.setText(StringIds.empty);
                        }
                    }
                });
            } catch (Exception e) {
                // On failure nothing is posted, so the panel keeps whatever it showed before.
                LogUtil.logErrorThrowable("MediaFileHomeExpandView", "refresh exception " + e.getMessage(), e);
            } finally {
                // Runs on success and on failure, so the flag never stays set after the task ends.
                loading = false;
            }
        }
    };

    /**
     * Pixel radius used both for the rounded bitmap and for the placeholder shape.
     */
    int cornerRadius = (int) ResourceUtil.getDimension2(R.dimen.home_thumbnail_corner_radius);

    boolean screenLocked = false;

    /**
     * If a player plugin is set, opens it with the file as url and the list root as parent_path.
     * Otherwise, as in mode 4, the path goes to FileActions.
     */
    private void openItem(String path) {
        if (playerActivity != null) {
            TypedMap params = new TypedMap();
            params.putValue("url", path);
            params.putValue("parent_path", parentPath);
            FooApp.WebWidgetHelper.openPlugin(playerActivity, params);
        } else {
            FileActions.openFileWithParent(path, parentPath);
        }
    }

    /**
     * With removePrevious true, only the lock and content visibility is switched and nothing is
     * reloaded. With false, any queued loadTask is removed before a new one is posted, so at most
     * one waits on the worker. A load requested while one is running waits behind it. getView must already have
     * run, because contentView and screenLockView are read here.
     */
    private void refreshState(boolean removePrevious) {
        // With a mode outside 1 to 4 there is no source, and neither visibility nor loading
        // changes.
        if (dataSource != null) {
            if (screenLocked) {
                contentView.setVisibility(View.INVISIBLE);
                screenLockView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                screenLockView.setVisibility(View.INVISIBLE);
                if (!removePrevious) {
                    com.galnono.android.FooApp.workHandler.removeCallbacks(loadTask);
                    com.galnono.android.FooApp.workHandler.post(loadTask);
                }
            }
        }

    }

    DisplayImageOptions imageOptions;

    /**
     * Built lazily once and shared by every thumbnail load. It caches in memory and on disk,
     * applies EXIF orientation, downsamples by an integer factor and decodes as RGB_565, which
     * uses two bytes per pixel and has no alpha.
     */
    private DisplayImageOptions getImageOptions() {
        if (imageOptions == null) {
            imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        return imageOptions;
    }

    /**
     * The settings are read on every call, so a changed setting applies from the next load. For
     * example, mode 2 with hide_short_music true gives showShortMusic false, so a track must also
     * pass LONG_MEDIA.
     */
    private FileFilter createFilter() {
        int mode = this.mode;
        if (mode == 1) {
            // With "hide_small_pic" set, a picture must also pass DIRECTORY_OR_LARGE.
            final boolean showSmallPictures = !AppSettings2.getInstance().getBoolean("hide_small_pic", false);
            return new FileFilter() {
                @Override
                public boolean accept(ExtraItem listItem) {
                    return acceptFile((FileItem2) listItem);
                }

                public boolean acceptFile(FileItem2 file) {
                    return FileFilter.VISIBLE_ONLY.accept(file) && FileFilter.NOT_IGNORED.accept(file) && (showSmallPictures || FileFilter.DIRECTORY_OR_LARGE.accept(file));
                }
            };
        }
        if (mode == 2) {
            // With "hide_short_music" set, a track must also pass LONG_MEDIA.
            final boolean showShortMusic = !AppSettings2.getInstance().getBoolean("hide_short_music", false);
            return new FileFilter() {
                @Override
                public boolean accept(ExtraItem listItem) {
                    return acceptFile((FileItem2) listItem);
                }

                public boolean acceptFile(FileItem2 file) {
                    return FileFilter.VISIBLE_ONLY.accept(file) && FileFilter.NOT_IGNORED.accept(file) && (showShortMusic || FileFilter.LONG_MEDIA.accept(file));
                }
            };
        }
        // Modes 3 and 4, and any other mode, only require visible, non-ignored files.
        return new FileFilter() {
            @Override
            public boolean accept(ExtraItem listItem) {
                return acceptFile((FileItem2) listItem);
            }

            public boolean acceptFile(FileItem2 file) {
                return FileFilter.VISIBLE_ONLY.accept(file) && FileFilter.NOT_IGNORED.accept(file);
            }
        };
    }

    /**
     * Replaces all slot arrays and drops earlier bindings. getView fills the view arrays only on
     * first inflation, so a later setMode leaves the new arrays unfilled.
     */
    private void initArrays(int itemCount) {
        this.itemCount = itemCount;
        itemViews = new View[itemCount];
        thumbViews = new CircleImageView[itemCount];
        itemTextViews = new TextView[itemCount];
        playLogoViews = new ImageView[itemCount];
        boundPaths = new String[itemCount];
    }


    /**
     * In modes 1 to 3 the title is cleared and an image is requested at displayMode by
     * displayMode. The title comes back only if loading fails. In mode 4 the format icon and the
     * title are set at once, with no async work.
     */
    private void bindThumbnail(CircleImageView thumb, TextView titleView, String path, final FileItem2 item) {
        if (mode == 2 || mode == 1 || mode == 3) {
            titleView.setText(null);
            ImageLoader.loadImageSized(item.getPathOrDefault(path), new ImageSize(displayMode, displayMode), getImageOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String uri, View view) {

                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason failCause) {
                    // The slot may have been rebound while this image loaded, so the stale result
                    // is dropped.
                    if (!isStillBound(thumb, path)) {
                        return;
                    }
                    thumb.setRoundRect(true, MediaFileHomeExpandView.this.errorPlaceholder, MediaFileHomeExpandView.this.cornerRadius);
                    thumb.setImageDrawable(null);
                    titleView.setText(item.getTitle2());
                }

                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedBitmap) {
                    if (!isStillBound(thumb, path)) {
                        return;
                    }
                    // A successful load clears the placeholder shape and shows the bitmap rounded
                    // with the same radius.
                    thumb.setRoundRect(false, 0, MediaFileHomeExpandView.this.cornerRadius);
                    thumb.setImageDrawable(new RoundedBitmapDrawable(loadedBitmap, MediaFileHomeExpandView.this.cornerRadius));
                    titleView.setText(null);
                }

                @Override
                public void onLoadingCancelled(String uri, View view) {

                }
            });
        } else if (mode == 4) {
            titleView.setText(item.getTitle2());
            thumb.setImageDrawable(FormatIconCache.getInstance().getEntryForFile(item).icon);
        }
    }

    /**
     * Finds the slot by reference identity, then checks that it still shows path. For example,
     * slot 2 starts loading A, a reload rebinds it to B, and A's callback gets false. A view not
     * found in thumbViews also gives false.
     */
    private boolean isStillBound(CircleImageView thumb, String path) {
        for (int i = 0; i < thumbViews.length; i++) {
            if (thumbViews[i] == thumb) {
                return path.equals(boundPaths[i]);
            }
        }
        return false;
    }

    /**
     * Edit appears only for pictures, so the position of the later entries shifts. For that
     * reason, clicks are dispatched by comparing label text, not by index. Returns true to consume
     * the long click.
     */
    private boolean showItemMenu(View v, final FileItem2 item) {
        final ChoiceDialog dialog = new ChoiceDialog(com.galnono.android.FooApp.context, FloatWindowManager.getUICreatorOf(v));
        dialog.setShowRadio(false);

        final List<String> items = new ArrayList<>();
        items.add(ResourceUtil.getString(StringIds.action_share));
        items.add(ResourceUtil.getString(StringIds.action_delete));
        if (item instanceof PictureFile) {
            items.add(ResourceUtil.getString(StringIds.action_edit));
        }
        items.add(ResourceUtil.getString(StringIds.property));
        items.add(ResourceUtil.getString(StringIds.more));
        dialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // The menu closes before any follow-up dialog or task starts.
                dialog.dismiss();
                if (items.get(which).equals(ResourceUtil.getString(StringIds.action_delete))) {
                    final ArrayList list = new ArrayList();
                    list.add(item);

                    final DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(com.galnono.android.FooApp.context, ResourceUtil.getString(StringIds.action_delete), FloatWindowManager.getUICreatorOf(v));

                    confirmDialog.setFiles(list);
                    confirmDialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            final DeleteTask task = new DeleteTask(list, null, true, FloatWindowManager.getUICreatorOf(v));
                            task.addTaskStatusChangeListener(new TaskStatusListener() {
                                @Override
                                public void onTaskStatusChanged(BaseTask taskItem, int fromStatus, int toStatus) {
                                    // Only the transition to finished is handled, and earlier
                                    // status changes are ignored.
                                    if (toStatus == BaseTask.TASK_STATUS_FINISH) {
                                        if (taskItem.isSucceed()) {
                                            ToastUtils.show(task.getSuccessTitle(), Toast.LENGTH_LONG);
                                            // Asks the owner, through the callback from
                                            // setRefreshCallback, to refresh, and sends the
                                            // source's identifier as parent_path to setItemData.
                                            FooApp.mainHandler.post(refreshTask);
                                            TypedMap params = new TypedMap();
                                            params.putValue("parent_path", dataSource.getIdentifier());
                                            FooApp.WebWidgetHelper.setItemData(101, params);
                                        } else {
                                            // Result code 1 is reported as a cancel rather than as
                                            // a failure.
                                            if (taskItem.getTaskResult().code == 1) {
                                                ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                                            } else {
                                                String errorStr = BaseTask.getErrorMessage(taskItem.getTaskResult());
                                                // The error detail is appended only when it is
                                                // non-empty. Otherwise the failed title is shown
                                                // alone.
                                                if (!TextUtils.isEmpty(errorStr)) {
                                                    ToastUtils.show(task.getFailedTitle() + " : " + errorStr, Toast.LENGTH_LONG);
                                                } else {
                                                    ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            task.start();
                        }
                    });
                    confirmDialog.setDefaultNegativeButton();
                    confirmDialog.show();
                } else if (items.get(which).equals(ResourceUtil.getString(StringIds.action_share))) {
                    final ArrayList<FileItem2> list = new ArrayList<>();
                    list.add(item);
                    Intent intent = AndroidUtils.buildShareIntent(list);
                    // When no share intent can be built, the choice does nothing.
                    if (intent != null) {
                        final Intent finalIntent = intent;
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ShareUtils.shareIntentVia(finalIntent, true, ResourceUtil.getString(StringIds.action_share_via), false, null);
                            }
                        });
                    }
                } else if (items.get(which).equals(ResourceUtil.getString(StringIds.property))) {
                    final FilePropertyDialog propertyDialog = new FilePropertyDialog(com.galnono.android.FooApp.context, item, FloatWindowManager.getUICreatorOf(v));
                    propertyDialog.setCallback(new FilePropertyView.PropertyViewCallbackAdapter() {

                        @Override
                        public void onOpenPath(String key, String name) {
                            propertyDialog.dismiss();
                            TypedMap params = new TypedMap();
                            params.putValue("url", key);
                            if (name != null) {
                                params.putValue("url_pos_file", name);
                            }
                            FooApp.WebWidgetHelper.openPlugin("file", params);
                        }

                        @Override
                        public boolean isLinkable(String path) {
                            return true;
                        }

                        @Override
                        public boolean canEdit(FileItem2 file) {
                            return false;
                        }

                        @Override
                        public void onEdit(FileItem2 file) {

                        }

                        @Override
                        public void onTagsChanged(FileItem2 file) {

                        }
                    });
                    propertyDialog.show();
                } else if (items.get(which).equals(ResourceUtil.getString(StringIds.more))) {
                    // Opens the full list plugin for this media kind with no parameters.
                    FooApp.WebWidgetHelper.openPlugin(targetName, null);
                } else if (items.get(which).equals(ResourceUtil.getString(StringIds.action_edit))) {
                    // Checked again because the label could match even if the type differs.
                    if (item instanceof PictureFile) {
                        TypedMap params = new TypedMap();
                        params.putValue("url", item.getIdentifier());
                        params.putValue("edit", Boolean.TRUE);
                        FooApp.WebWidgetHelper.openPlugin("pictureviewer", params);
                    }
                }
            }
        });

        dialog.show();

        // Cancel the ongoing touch gesture so the long press does not continue under the dialog
        MotionEvent cancelEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        // Dispatched from the root so that every view in the hierarchy sees the cancel.
        View root = v.getRootView();
        root.dispatchTouchEvent(cancelEvent);
        // Recycled right after dispatch because obtain takes it from a shared pool.
        cancelEvent.recycle();
        return true;
    }

    /**
     * Posted to the main handler after a successful delete. It is null until setRefreshCallback is
     * called.
     */
    private Runnable refreshTask;

    /**
     * Returns this so calls can be chained after the constructor.
     */
    public MediaFileHomeExpandView setRefreshCallback(Runnable refreshTask) {
        this.refreshTask = refreshTask;
        return this;
    }


    /**
     * Configuration happens here through setMode, but views are not created until getView.
     */
    public MediaFileHomeExpandView(Context context, int mode) {
        this.context = context;
        setMode(mode);
    }

    /**
     * Resets itemCount to 5 on each call. A mode outside 1 to 4 leaves the source, names and key
     * as they were, or null on first use.
     */
    public void setMode(int mode) {
        this.mode = mode;
        this.itemCount = 5;

        if (mode == 1) {
            MediaStoreFile parent = PictureFile.fromPathIfValid("pic://");
            // Newest first by modification date, with capture date breaking ties.
            parent.setSortOrder(MediaStore.MediaColumns.DATE_MODIFIED + " DESC ," + MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            parentPath = "pic://";
            playerActivity = "pictureviewer";
            targetName = "picture";
            settingKey = "lse_pic";
            dataSource = parent;
        } else if (mode == 2) {
            MediaStoreFile parent = MusicFile.fromPath("music://");
            parent.setSortOrder(MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            playerActivity = "fvmusicplayer";
            parentPath = "music://";
            targetName = "music";
            settingKey = "lse_music";
            dataSource = parent;
        } else if (mode == 3) {
            MediaStoreFile parent = VideoItem.create3("video://");
            parent.setSortOrder(MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC ," + MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            playerActivity = "fvvideoplayer";
            parentPath = "video://";
            targetName = "video";
            settingKey = "lse_video";
            dataSource = parent;
        } else if (mode == 4) {
            MediaStoreFile parent = BookFile.fromPath("book://");
            parent.setSortOrder(MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC ," + MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            parentPath = "book://";
            targetName = "document";
            settingKey = "lse_document";
            dataSource = parent;
            // Only this branch assigns layoutRes, and getView reads it at first inflation.
            layoutRes = R.layout.home_abs_expand_view;
            itemCount = 5;
        }

        initArrays(itemCount);
        // Keeps the query limit equal to the number of slots.
        queryParams.putValue("limit", itemCount);

        // The lock state is decided here and again in hide, but it takes effect on screen only
        // through refreshState.
        if (AndroidUtils.checkAccess(com.galnono.android.FooApp.context, settingKey, false)) {
            screenLocked = false;
        } else {
            screenLocked = true;
        }
    }

    /**
     * Rechecks access and updates only the lock and content visibility. Passing true to
     * refreshState means nothing is reloaded.
     */
    @Override
    public void hide() {
        if (AndroidUtils.checkAccess(com.galnono.android.FooApp.context, settingKey, false)) {
            screenLocked = false;
            refreshState(true);
        } else {
            screenLocked = true;
            refreshState(true);
        }

    }

    @Override
    public void setBottomInset(int inset) {
        errorPlaceholder = inset;
    }

    /**
     * The params are ignored, and passing false to refreshState queues a fresh loadTask.
     */
    @Override
    public void load(TypedMap params) {
        // Queues a reload unless the view is locked.
        refreshState(false);
    }

    @Override
    public LinearLayout.LayoutParams getLayoutParams() {
        // Returning null leaves the layout parameters to the host.
        return null;
    }

    /**
     * Inflates once and reuses the root afterwards. Exactly five slot views are looked up,
     * matching the itemCount of 5 that setMode sets, so a larger count would leave some slots
     * null.
     */
    @Override
    public View getView() {
        if (rootView == null) {

            rootView = ThemeLayoutInflater.from(com.galnono.android.FooApp.context).inflate(layoutRes, null);
            contentView = rootView.findViewById(R.id.v_list_content);
            emptyView = (TextView) rootView.findViewById(R.id.tv_empty_view);
            screenLockView = (TextView) rootView.findViewById(R.id.tv_screenlock_view);
            listView = rootView.findViewById(R.id.v_list_view);
            itemViews[0] = rootView.findViewById(R.id.v_item1);
            itemViews[1] = rootView.findViewById(R.id.v_item2);
            itemViews[2] = rootView.findViewById(R.id.v_item3);
            itemViews[3] = rootView.findViewById(R.id.v_item4);
            itemViews[4] = rootView.findViewById(R.id.v_item5);
            thumbViews[0] = (CircleImageView) rootView.findViewById(R.id.detail_item_img1);
            thumbViews[1] = (CircleImageView) rootView.findViewById(R.id.detail_item_img2);
            thumbViews[2] = (CircleImageView) rootView.findViewById(R.id.detail_item_img3);
            thumbViews[3] = (CircleImageView) rootView.findViewById(R.id.detail_item_img4);
            thumbViews[4] = (CircleImageView) rootView.findViewById(R.id.detail_item_img5);
            itemTextViews[0] = (TextView) rootView.findViewById(R.id.tv_item1);
            itemTextViews[1] = (TextView) rootView.findViewById(R.id.tv_item2);
            itemTextViews[2] = (TextView) rootView.findViewById(R.id.tv_item3);
            itemTextViews[3] = (TextView) rootView.findViewById(R.id.tv_item4);
            itemTextViews[4] = (TextView) rootView.findViewById(R.id.tv_item5);
            playLogoViews[0] = (ImageView) rootView.findViewById(R.id.iv_play_logo1);
            playLogoViews[1] = (ImageView) rootView.findViewById(R.id.iv_play_logo2);
            playLogoViews[2] = (ImageView) rootView.findViewById(R.id.iv_play_logo3);
            playLogoViews[3] = (ImageView) rootView.findViewById(R.id.iv_play_logo4);
            playLogoViews[4] = (ImageView) rootView.findViewById(R.id.iv_play_logo5);
        }
        return rootView;
    }
}
