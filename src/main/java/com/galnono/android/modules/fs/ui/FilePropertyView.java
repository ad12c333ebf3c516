/*
 * Fills a LinearLayout property panel for one or more selected file items: name, location, size,
 * item counts, time, permission, link target, tags, source URL, checksum and media details. The
 * host calls findViews once after inflation, then showProperties (or showProperty) for each
 * selection. Each showProperties call cancels the previous CountTask, bumps showCount, resets rows
 * and shows rows based on the first item's type. For directories and multi-item selections a
 * CountTask runs, and its listeners route results through postUpdate to updateCounts on the main
 * thread. Results from an older call are dropped by comparing showCount. The host gets counts
 * through FileCountListener and user actions through PropertyViewCallback.
 */
package com.galnono.android.modules.fs.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.modules.fs.ui.widget.WidgetFileContains;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.task.TaskProgressListener;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.widget.Destroyable;
import com.galnono.android.widget.TagItem;

import app.task.CountTask;
import app.task.FolderStats;
import app.backup.FileActions;
import app.dialogs.FileChecksumDialog;
import app.dialogs.PermissionDialog;
import app.item.AppEntry;
import app.item.FileItem2;
import app.item.MediaItem;
import app.item.MusicFile;
import app.item.PictureFile;
import app.item.VideoItem;
import app.album.AlbumItem;
import app.album.LocalAlbumFile;
import app.album.MediaAlbumFile;
import app.album.VideoAlbum;
import app.media.MediaStoreFile;
import app.media.MediaStoreFile.MediaMetadata2;
import app.model.FloatWindowManager;
import app.talretro.StringIds;
import app.util2.AppCache.AppItem;
import app.util2.ImageUtils;
import app.util2.ClipboardUtil;
import app.util2.DateUtils;
import app.util2.DurationFormatter;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import app.util2.UriUtils;
import app.util2.ViewDimens;
import ftpserver.session.CountProgress;
import image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import me.gujun.android.taggroup.ItemTagGroup;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Implements Destroyable so the host can stop a running count through onDestroy when the panel
 * goes away.
 */
public class FilePropertyView extends LinearLayout implements Destroyable {
    /**
     * Receives the total size and folder and file counts after each count update; a single plain
     * file reports its own size, 0 folders and 1 file.
     */
    private FileCountListener fileCountListener;
    private TextView typeText;
    private ImageView editNameButton;
    private TextView pathText;
    private WidgetFileContains containsWidget;

    private View rowSize;
    private TextView sizeText;

    /**
     * Row fields stay null until findViews runs; calling showProperties earlier throws inside its
     * try block, and the exception is only printed.
     */
    private View rowCount = null;
    private TextView nameCountText;

    private View rowTime = null;
    private TextView timeText;

    private View rowLocation = null;
    private View rowLinkLocation = null;
    private View rowTag = null;
    private View rowPermission = null;
    private View rowChecksum = null;
    private TextView permissionText;
    private View rowResolution;
    private TextView resolutionText;

    /**
     * Generic label and value rows reused per item type: package name and version for apps and
     * APKs, album, artist and duration for audio, duration for video, resolution for images.
     */
    private View rowUnique1 = null;
    private View rowUnique2 = null;
    private View rowUnique3 = null;
    private TextView linkTargetText;
    private ItemTagGroup tagGroup = null;
    private ImageView thumbnailView;
    /**
     * When true, updateCounts passes per-type sizes to setAllCounts; otherwise it passes only
     * counts to setCounts.
     */
    private boolean showMediaFilesSize = false;
    /**
     * When false, selections whose first item is a MediaItem get no count row and no CountTask;
     * other items are counted either way.
     */
    private boolean allowCount = true;
    private TaskProgressListener progressListener = null;
    private TaskStatusListener statusListener = null;
    private CountTask propertyTask;
    /**
     * Generation number of the current showProperties call; postUpdate captures it, and the posted
     * runnable skips its work if a newer call has incremented it. It is volatile because
     * postUpdate may read it from the task's listener thread.
     */
    private volatile int showCount = 0;
    /**
     * Package-private so TagEditCallback can notify it after tags are edited.
     */
    PropertyViewCallback callback;
    

    public FilePropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String formatDuration(long duration) {
        return new DurationFormatter().format(duration);
    }

    /**
     * Reads the tags stored under the item's folder URI and keeps only entries that pass
     * UriUtils.isAllowedPath. setTags is posted to the main thread because the data callback may
     * arrive on another thread. Null data yields an empty list, which clears the tag group.
     * TagEditCallback calls this again after an edit.
     */
    final void loadTags(FileItem2 item) {
        KeywordList.getUrlTags(UriUtils.buildFolderUri(item), new DataCallback() {
            @Override
            public void onData(Object key, Object data) {
                final List<TagItem> tags = new ArrayList<TagItem>();
                if (data != null) {
                    // The callback data is assumed to be a List of String; any other type fails
                    // this cast.
                    List<String> dataTags = (List<String>) data;
                    for (int j = 0; j < dataTags.size(); j++) {
                        String text = dataTags.get(j);
                        LogUtil.logError("EEE", "get file tag:" + text);
                        if (UriUtils.isAllowedPath(text))
                            tags.add(new TagItem(text));
                    }
                }

                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        tagGroup.setTags(tags);
                    }
                });
            }
        });
    }

    /**
     * Clears only what counting and tags fill in later; showProperties hides the other optional
     * rows itself.
     */
    private void resetViews() {
        containsWidget.setFolderAndFileCount(0, 0);
        sizeText.setText(null);
        rowCount.setVisibility(View.VISIBLE);
        tagGroup.clearTags();
    }

    /**
     * A total of -1 suppresses the percentage line in setSizeWithPercent.
     */
    private void setSize(TextView sizeView, long length) {
        setSizeWithPercent(sizeView, length, -1);
    }

    /**
     * A negative length shows "N/A". Otherwise the text is the formatted size plus the
     * locale-formatted byte count. A second line with the share of total, rounded to two decimals,
     * is added only when total is positive. For example, length 1 and total 3 give 0.3333, times
     * 10000 rounded to 3333, divided by 100 to 33.33, shown as "33.33%".
     */
    private void setSizeWithPercent(TextView sizeView, long length, long total) {
        StringBuilder sb = new StringBuilder();
        if (length < 0) {
            sb.append("N/A");
        } else {
            sb.append(FileUtils.formatSize(length));
            sb.append(" (");
            sb.append(LocaleUtils.formatNumber(length));
            sb.append(" ");
            sb.append(ResourceUtil.getString(StringIds.property_bytes));
            sb.append(")");
            if (total > 0) {
                float percent = (float) length / total;
                sb.append("\n" + (0.0f != percent ? Float.toString(Math.round(percent * 10000f) / 100f) : "0.0"));
                sb.append("%");
            }
        }
        sizeView.setText(sb.toString());
    }

    /**
     * Takes values from the live CountProgress when task is non-null, otherwise from the finished
     * FolderStats; with both null nothing changes. For a single chosen folder, one folder is
     * subtracted so the count shows only what it contains, matching the "contains" label. For
     * example, dirCount 4 becomes 3.
     */
    private void updateCounts(List<FileItem2> items, CountProgress task, FolderStats folderStat,
            boolean isOneDirChoose) {
        long fileCount = 0;
        long dirCount = 0;
        long pictureCount = 0;
        long musicCount = 0;
        long videoCount = 0;
        long totalSize = 0;
        long pictureSize = 0;
        long musicSize = 0;
        long videoSize = 0;

        if (task == null) {
            if (folderStat == null) {
                return;
            }
            fileCount = folderStat.fileCount;
            dirCount = folderStat.dirCount;
            pictureCount = folderStat.pictureCount;
            musicCount = folderStat.musicCount;
            videoCount = folderStat.videoCount;
            totalSize = folderStat.totalSize;
            pictureSize = folderStat.pictureSize;
            musicSize = folderStat.musicSize;
            videoSize = folderStat.videoSize;
        } else {
            fileCount = task.fileCount;
            dirCount = task.dirCount;
            pictureCount = task.imageCount;
            musicCount = task.audioCount;
            videoCount = task.videoCount;
            totalSize = task.totalSize;
            pictureSize = task.imageSize;
            musicSize = task.audioSize;
            videoSize = task.videoSize;
        }
        // The dirCount > 0 guard keeps the count from going negative.
        if (isOneDirChoose && dirCount > 0)
            --dirCount;
        if (showMediaFilesSize)
            containsWidget.setAllCounts(dirCount, fileCount, pictureCount, pictureSize, musicCount, musicSize, videoCount, videoSize);
        else
            containsWidget.setCounts(dirCount, fileCount, pictureCount, musicCount, videoCount);
        setSize(sizeText, totalSize);
        // The listener is skipped while the current task is stopping, so a cancelled count does
        // not report partial totals; with no task, cached FolderStats are always reported.
        if (fileCountListener != null) {
            if (propertyTask != null) {
                if (!propertyTask.isStopping()) {
                    fileCountListener.onCountUpdate(items, totalSize, dirCount, fileCount);
                }
            } else
                fileCountListener.onCountUpdate(items, totalSize, dirCount, fileCount);
        }
    }

    /**
     * Does nothing when no task exists. The runnable runs on the main thread and returns if
     * showProperties was called again since it was posted. A null task means the final-status
     * path: the result is read from propertyTask.getResult(), and the runnable returns if
     * onDestroy has cleared propertyTask.
     */
    private void postUpdate(List<FileItem2> items, CountProgress task, boolean isOneDirChoose) {
        if (propertyTask != null) {
            final int postedCount = showCount;
            AndroidUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (postedCount != showCount)
                        return;
                    if (task == null) {
                        if (propertyTask == null)
                            return;
                        FolderStats folderStat = propertyTask.getResult();
                        updateCounts(items, null, folderStat, isOneDirChoose);
                    } else {
                        updateCounts(items, task, null, isOneDirChoose);
                    }
                }
            });
        }
    }

    /**
     * Takes effect on the next showProperties call.
     */
    public void setAllowCount(boolean allowCount) {
        this.allowCount = allowCount;
    }

    /**
     * Must run once after the layout is inflated and before any showProperties call. It also binds
     * the contains widget's own views, and starts with the link-target row hidden.
     */
    public void findViews() {
        typeText = findViewById(R.id.property_type_text);
        editNameButton = findViewById(R.id.iv_edit_name);
        pathText = findViewById(R.id.property_type_path);
        containsWidget = findViewById(R.id.v_file_contains);
        containsWidget.bindViews();
        rowSize = findViewById(R.id.row_size);
        sizeText = findViewById(R.id.property_type_size);
        rowCount = findViewById(R.id.row_count);
        nameCountText = findViewById(R.id.property_type_name_count);
        rowTime = findViewById(R.id.row_time);
        timeText = findViewById(R.id.property_type_time);
        rowLocation = findViewById(R.id.row_location);
        rowTag = findViewById(R.id.row_tag);
        tagGroup = findViewById(R.id.tag_group);
        rowUnique1 = findViewById(R.id.row_property_unique1);
        rowUnique2 = findViewById(R.id.row_property_unique2);
        rowUnique3 = findViewById(R.id.row_property_unique3);
        rowPermission = findViewById(R.id.row_perm);
        permissionText = rowPermission.findViewById(R.id.property_type_permission);
        rowChecksum = findViewById(R.id.row_checksum);
        thumbnailView = findViewById(R.id.iv_thumbnail);
        rowResolution = findViewById(R.id.row_resolution);
        resolutionText = findViewById(R.id.property_resolution_value);

        rowLinkLocation = findViewById(R.id.row_link_location);
        rowLinkLocation.setVisibility(View.GONE);
        linkTargetText = findViewById(R.id.link_target_path);

    }

    /**
     * Listeners and the task are cleared after cancelling, so a pending final-result runnable
     * finds propertyTask null and returns.
     */
    @Override
    public void onDestroy() {
        cancelTasks();
        statusListener = null;
        progressListener = null;
        propertyTask = null;
    }

    /**
     * The whole body sits in a try block: any exception is printed and the rows keep whatever
     * state they had reached. The first item decides most rows. A single item returns early when
     * it is a plain file or a folder with cached stats; every other non-empty path may end by
     * starting a CountTask.
     */
    public void showProperties(final List<FileItem2> items, boolean isOnlyOneDirChoose) {
        try {
            // Cancelling before incrementing showCount means runnables already posted by the old
            // task carry the older number and are ignored.
            cancelTasks();
            showCount++;
            resetViews();
            typeText.setPadding(0, 0, 0, 0);
            rowSize.setVisibility(View.VISIBLE);
            editNameButton.setVisibility(View.GONE);
            rowUnique1.setVisibility(View.GONE);
            rowUnique2.setVisibility(View.GONE);
            rowUnique3.setVisibility(View.GONE);
            thumbnailView.setVisibility(View.GONE);
            rowLinkLocation.setVisibility(View.GONE);
            findViewById(R.id.row_source_url).setVisibility(View.GONE);
            rowChecksum.setVisibility(View.GONE);
            rowResolution.setVisibility(View.GONE);

            final int size = items.size();
            // The single-folder treatment, the "contains" label and the subtracted folder apply
            // only when exactly one item is passed.
            final boolean isOneDirChoose = isOnlyOneDirChoose && size == 1;

            nameCountText.setText(isOneDirChoose ? StringIds.contains
                    : StringIds.total_size);
            pathText.setOnClickListener(null);
            // The title is a joined preview of the item names.
            String typeString = FileActions.joinNamesPreview(items, 6);
            typeText.setText(typeString);

            // An empty selection keeps only the title and size rows, and no count is started.
            if (size <= 0) {
                rowTime.setVisibility(View.GONE);
                rowCount.setVisibility(View.GONE);
                rowChecksum.setVisibility(View.GONE);
                rowLocation.setVisibility(View.GONE);
                rowTag.setVisibility(View.GONE);
                rowPermission.setVisibility(View.GONE);
                return;
            }

            final FileItem2 sampleItem0 = items.get(0);
            // A MediaItem first item decides whether counting is allowed when allowCount is false,
            // and whether the checksum and APK rows can appear.
            boolean isMediaStoreFile = sampleItem0 instanceof MediaItem;
            if (allowCount || !isMediaStoreFile)
                rowCount.setVisibility(View.VISIBLE);
            else
                rowCount.setVisibility(View.GONE);
            containsWidget.setShowZeroFolder(!(sampleItem0 instanceof MediaStoreFile));
            // Since && binds tighter than ||, location is hidden in two cases. The first is a
            // MediaStoreFile selection with several items or a supported single item. The second
            // is an AlbumItem that is not a directory or is the "others" item.
            if ((sampleItem0 instanceof MediaStoreFile) && items.size() >= 1
                    && (items.size() > 1 || ((MediaStoreFile) sampleItem0).isSupported()) || (sampleItem0 instanceof AlbumItem)
                    && (!sampleItem0.isDirectory2() || ((AlbumItem) sampleItem0).isOthersItem())) {
                rowLocation.setVisibility(View.GONE);
            } else {
                rowLocation.setVisibility(View.VISIBLE);
                String path = null;
                // A mount root is shown as itself, since it has no meaningful parent to show; any
                // other identifier shows its parent path.
                if (PathUtils2.findMountRoot(sampleItem0.getIdentifier()) != null)
                    path = sampleItem0.getIdentifier();
                else
                    path = PathUtils2.getParentPath(sampleItem0.getIdentifier());

                FileItem2 parent = FileItem2.create(path);
                pathText.setText(parent.toUrl());
                if (callback != null && callback.isLinkable(path)) {
                    pathText.setTextColor(ResourceUtil.getColor2(R.color.text_link));
                    // path is assigned in two branches, so this final copy is needed for the
                    // anonymous listener. The click passes the item's identifier only for a single
                    // selection, and null otherwise.
                    final String pathCopy = path;
                    pathText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (FilePropertyView.this.callback != null) {
                                FilePropertyView.this.callback.onOpenPath(pathCopy, size == 1 ? sampleItem0.getIdentifier() : null);
                            }
                        }
                    });
                } else {
                    pathText.setTextColor(ResourceUtil.getColor2(R.color.text_dialog_content));
                }
            }

            // 只在选择一个时显示时间
            boolean isShowTime = false;
            if (size == 1) {
                // Whether the item loads from cache decides whether the time, size, checksum and
                // media detail rows are shown.
                isShowTime = sampleItem0.loadFromCache();
                // The subtitle serves as the permission text, and the row appears only for local
                // paths with a non-empty subtitle.
                if (!AndroidUtils.isEmpty(sampleItem0.getSubtitle())
                        && PathUtils2.isLocalPath(sampleItem0.getIdentifier())) {
                    rowPermission.setVisibility(View.VISIBLE);
                    permissionText.setText(sampleItem0.getSubtitle());
                    findViewById(R.id.iv_edit_permission).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Editing needs FooApp.rootExplorer; when the dialog closes,
                                    // the subtitle is re-read so the row shows the new permission.
                                    if (FooApp.rootExplorer) {
                                        PermissionDialog dialog = new PermissionDialog(
                                                getContext(), sampleItem0, FloatWindowManager.getUICreatorOf(FilePropertyView.this));
                                        dialog.setDismissListener(new DismissListener2() {

                                            @Override
                                            public void onDismiss() {
                                                permissionText.setText(sampleItem0.getSubtitle());
                                            }
                                        });
                                        dialog.show();
                                    } else {
                                        ToastUtils.show(StringIds.need_open_root_explorer,
                                                Toast.LENGTH_LONG);
                                    }
                                }
                            });

                    // Flagged items carry a link target in getExtraData. Clicking it opens the
                    // target's parent and passes the target itself as the extra.
                    if (sampleItem0.isFlagged()) {
                        rowLinkLocation.setVisibility(View.VISIBLE);
                        final String parent = PathUtils2.getParentPath(sampleItem0.getExtraData());
                        linkTargetText.setText(sampleItem0.getExtraData());
                        if (callback != null && callback.isLinkable(parent)) {
                            linkTargetText.setTextColor(ResourceUtil.getColor2(R.color.text_link));
                            linkTargetText.setOnClickListener(v -> {
                                if (callback != null) {
                                    callback.onOpenPath(parent, sampleItem0.getExtraData());
                                }
                            });
                        } else {
                            linkTargetText.setTextColor(ResourceUtil.getColor2(R.color.text_dialog_content));
                        }
                    }

                } else {
                    rowPermission.setVisibility(View.GONE);
                }

                // The 34 dp right padding keeps the title from running under the edit button; each
                // showProperties call resets the padding to 0 first.
                if (callback != null && callback.canEdit(sampleItem0)) {
                    typeText.setPadding(0, 0, ViewDimens.dpToPx(34), 0);
                    editNameButton.setVisibility(View.VISIBLE);
                    editNameButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onEdit(sampleItem0);
                        }
                    });
                }
                if (isShowTime) {
                    rowTime.setVisibility(View.VISIBLE);
                    timeText.setText(DateUtils.formatDateTime(sampleItem0.getLastModified()));
                } else {
                    rowTime.setVisibility(View.GONE);
                }

                // An item with a "download_item" extra shows its source URL row instead of tags.
                // Click goes to the callback, long-click toasts the full URL, and the copy and
                // share buttons act on the same URL.
                DownloadItem downloadItem = (DownloadItem) sampleItem0.getExtra("download_item");
                if (downloadItem == null) {
                    // Tags are loaded even when FooApp.tagsHidden hides the row.
                    rowTag.setVisibility(FooApp.tagsHidden ? View.GONE : View.VISIBLE);
                    loadTags(sampleItem0);
                    findViewById(R.id.iv_edit_tag).setOnClickListener(new TagEditClickListener(this, sampleItem0));
                } else {
                    rowTag.setVisibility(View.GONE);
                    findViewById(R.id.row_source_url).setVisibility(View.VISIBLE);
                    TextView tv = findViewById(R.id.property_source_url);
                    tv.setText(downloadItem.sourceUrl);
                    tv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (FilePropertyView.this.callback != null) {
                                FilePropertyView.this.callback.onSourceUrlClick(downloadItem.sourceUrl);
                            }
                        }
                    });

                    tv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ToastUtils.show(downloadItem.sourceUrl, Toast.LENGTH_LONG);
                            return true;
                        }
                    });

                    findViewById(R.id.iv_copy).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardUtil.copyToClipboard(downloadItem.sourceUrl);
                            ToastUtils.show(StringIds.copy_to_clipboard, Toast.LENGTH_SHORT);
                        }
                    });

                    findViewById(R.id.iv_share).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String content = AndroidUtils.buildShareUrl(downloadItem.sourceUrl, null);
                            ShareUtils.shareTextWithSubject(content, null);
                        }
                    });
                }

                // A single non-directory item never shows a count row. Its size shows only when it
                // loaded from cache, with a percentage when a "dir_stat_dus" array exists; element
                // 1 of that array is used as the total.
                if (!sampleItem0.isDirectory2()) {
                    rowCount.setVisibility(View.GONE);
                    long fileSize = sampleItem0.getSize();
                    if (isShowTime) {
                        long[] stats = (long[]) sampleItem0.getExtra("dir_stat_dus");
                        if (stats != null)
                            setSizeWithPercent(sizeText, fileSize, stats[1]);
                        else
                            setSize(sizeText, fileSize);
                    } else {
                        rowSize.setVisibility(View.GONE);
                    }
                    if (sampleItem0 instanceof app.item.AppEntry) {
                        AppItem appInfo = ((app.item.AppEntry) sampleItem0).getAppInfo();
                        rowTag.setVisibility(View.GONE);
                        rowLocation.setVisibility(View.GONE);
                        rowUnique1.setVisibility(View.VISIBLE);
                        rowUnique2.setVisibility(View.VISIBLE);
                        ((TextView) rowUnique1.findViewById(R.id.property_type_name_unique1))
                                .setText(StringIds.package_name);
                        ((TextView) rowUnique1.findViewById(R.id.property_type_unique1)).setText(appInfo.packageName);

                        ((TextView) rowUnique2.findViewById(R.id.property_type_name_unique2))
                                .setText(StringIds.version);
                        ((TextView) rowUnique2.findViewById(R.id.property_type_unique2)).setText(
                                appInfo.versionName + " (" + appInfo.versionCode + ")");
                        thumbnailView.setVisibility(View.VISIBLE);
                        if (AndroidUtils.isEmpty(appInfo.activityName)) {
                            ImageLoader.displayImageWithOptions(appInfo.sourceDir, thumbnailView, ImageLoader.getDisplayOptions());
                        }
                        else
                            ImageLoader.displayImageWithOptions("app://" + appInfo.getKey(),
                                thumbnailView, ImageLoader.getDisplayOptions());
                    } else if (isShowTime) {
                        // Checksum is offered only for items that are not MediaItem.
                        if (!isMediaStoreFile) {
                            rowChecksum.setVisibility(View.VISIBLE);
                            findViewById(R.id.property_checksum).setOnClickListener(
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new FileChecksumDialog(getContext(), sampleItem0, FloatWindowManager.getUICreatorOf(FilePropertyView.this)).show();
                                        }
                                    });
                        }

                        int typeCode = FileTypes.getTypeCode(sampleItem0.getIdentifier());
                        if (FileTypes.isAudio(typeCode)) {
                            // Album, artist and duration come from MusicFile or MediaAlbumFile
                            // fields, or else from reading the file's metadata. A metadata failure
                            // is ignored, leaving the values null or -1, which are shown as
                            // "unknown".
                            String musicAlbum = null;
                            String musicArtist = null;
                            long musicDuration = -1;
                            if (sampleItem0 instanceof MusicFile) {
                                musicAlbum = ((MusicFile) sampleItem0).album;
                                musicArtist = ((MusicFile) sampleItem0).artist;
                                musicDuration = ((MusicFile) sampleItem0).getDuration();
                            } else if (sampleItem0 instanceof MediaAlbumFile) {
                                musicAlbum = ((MediaAlbumFile) sampleItem0).album;
                                musicArtist = ((MediaAlbumFile) sampleItem0).artist;
                                musicDuration = ((MediaAlbumFile) sampleItem0).duration;
                            } else {
                                try {
                                    MediaMetadata2 res = MediaStoreFile.readMetadata(sampleItem0.getIdentifier());
                                    if (res != null) {
                                        musicAlbum = res.album;
                                        musicArtist = res.artist;
                                        musicDuration = res.duration;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            rowUnique1.setVisibility(View.VISIBLE);
                            rowUnique2.setVisibility(View.VISIBLE);
                            rowUnique3.setVisibility(View.VISIBLE);
                            ((TextView) rowUnique1.findViewById(R.id.property_type_name_unique1))
                                    .setText(StringIds.music_album);
                            ((TextView) rowUnique1.findViewById(R.id.property_type_unique1))
                                    .setText(TextUtils.isEmpty(musicAlbum) ? ResourceUtil.getString(StringIds.unknown) : musicAlbum);

                            ((TextView) rowUnique2.findViewById(R.id.property_type_name_unique2))
                                    .setText(StringIds.music_artist);
                            ((TextView) rowUnique2.findViewById(R.id.property_type_unique2))
                                    .setText(TextUtils.isEmpty(musicArtist) ? ResourceUtil.getString(StringIds.unknown) : musicArtist);

                            ((TextView) rowUnique3.findViewById(R.id.property_type_name_unique3)).setText(StringIds.duration);
                            ((TextView) rowUnique3.findViewById(R.id.property_type_unique3))
                                    .setText(musicDuration != -1 ? formatDuration(musicDuration) : ResourceUtil.getString(StringIds.unknown));
                        } else if (FileTypes.isVideo(typeCode)) {
                            // Only VideoItem and VideoAlbum supply a resolution row; other videos
                            // get only a duration read from metadata, with -1 meaning unknown.
                            rowUnique3.setVisibility(View.VISIBLE);
                            long duration = -1;
                            if (sampleItem0 instanceof VideoItem) {
                                duration = ((VideoItem) sampleItem0).getDuration();
                                rowResolution.setVisibility(View.VISIBLE);
                                resolutionText.setText(((VideoItem) sampleItem0).getResolution());
                            } else if (sampleItem0 instanceof VideoAlbum) {
                                duration = ((VideoAlbum) sampleItem0).duration;
                                rowResolution.setVisibility(View.VISIBLE);
                                resolutionText.setText(((VideoAlbum) sampleItem0).getResolution());
                            } else {
                                try {
                                    MediaMetadata2 res = MediaStoreFile.readMetadata(sampleItem0.getIdentifier());
                                    if (res != null) {
                                        duration = res.duration;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            ((TextView) rowUnique3.findViewById(R.id.property_type_name_unique3)).setText(StringIds.duration);
                            ((TextView) rowUnique3.findViewById(R.id.property_type_unique3)).setText(
                                    duration != -1 ? formatDuration(duration) : ResourceUtil.getString(StringIds.unknown));

                        } else if (FileTypes.isImage(typeCode)) {
                            // Dimensions come from PictureFile, then LocalAlbumFile, then
                            // ImageUtils.getImageSize on the identifier. A null result hides the
                            // row; otherwise the text is width x height, for example "1920x1080".
                            int[] imageSize =
                                    sampleItem0 instanceof PictureFile
                                            ? ((PictureFile) sampleItem0).getDimensions()
                                            : sampleItem0 instanceof LocalAlbumFile
                                                    ? ((LocalAlbumFile) sampleItem0).getDimensions()
                                                    : ImageUtils.getImageSize(sampleItem0.getIdentifier());
                            if (imageSize != null) {
                                rowUnique1.setVisibility(View.VISIBLE);
                                ((TextView) rowUnique1.findViewById(R.id.property_type_name_unique1))
                                        .setText(StringIds.picture_resolution);
                                ((TextView) rowUnique1.findViewById(R.id.property_type_unique1))
                                        .setText(imageSize[0] + "x" + imageSize[1]);
                            }
                        } else if (!isMediaStoreFile && FileTypes.isApk(typeCode)) {
                            rowUnique1.setVisibility(View.VISIBLE);
                            rowUnique2.setVisibility(View.VISIBLE);
                            ((TextView) rowUnique1.findViewById(R.id.property_type_name_unique1))
                                    .setText(StringIds.package_name);
                            ((TextView) rowUnique1.findViewById(R.id.property_type_unique1)).setText("...");
                            ((TextView) rowUnique2.findViewById(R.id.property_type_name_unique2))
                                    .setText(StringIds.version);
                            ((TextView) rowUnique2.findViewById(R.id.property_type_unique2)).setText("...");
                            FooApp.workHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final PackageInfo info = PackageUtils.getArchivePackageInfo(sampleItem0.getIdentifier());
                                    if (info != null) {
                                        FooApp.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((TextView) rowUnique1.findViewById(R.id.property_type_unique1)).setText(info.packageName);
                                                ((TextView) rowUnique2.findViewById(R.id.property_type_unique2)).setText(
                                                        info.versionName + " (" + info.versionCode + ")");
                                            }
                                        });
                                    }
                                }
                            });
                        }

                    }
                    // A single file needs no CountTask, so its own size is reported and the method
                    // returns here.
                    if (fileCountListener != null) {
                        fileCountListener.onCountUpdate(items, fileSize, 0, 1);
                    }
                    return;
                } else {
                    // MediaItem folders show "N/A" for size. Folder stats cached in the
                    // "dir_stat_count" extra are used directly, with an optional percentage from
                    // "dir_stat_dus", and counting is skipped.
                    if (isMediaStoreFile)
                        sizeText.setText("N/A");
                    if (sampleItem0.getExtra("dir_stat_count") != null) {
                        FolderStats folderStat = (FolderStats) sampleItem0.getExtra("dir_stat_count");
                        updateCounts(items, null, folderStat, isOneDirChoose);
                        long[] stats = (long[]) sampleItem0.getExtra("dir_stat_dus");
                        if (stats != null)
                            setSizeWithPercent(sizeText, folderStat.totalSize, stats[1]);
                        return;
                    }
                }
            } else {
                rowTime.setVisibility(View.GONE);
                rowTag.setVisibility(View.GONE);
                rowChecksum.setVisibility(View.GONE);
                if (sampleItem0 instanceof AppEntry) {
                    rowCount.setVisibility(View.GONE);
                    rowLocation.setVisibility(View.GONE);
                }
                rowPermission.setVisibility(View.GONE);
            }

            // Counting by type fills the picture, music and video figures that updateCounts passes
            // to the contains widget.
            if (allowCount || !isMediaStoreFile) {
                propertyTask = new CountTask(items);
                propertyTask.setCountByType(true);
                progressListener = new TaskProgressListener() {
                    // lastUpdate starts at 0, so the first progress event posts at once; after
                    // that at most one update is posted per 800 ms.
                    long lastUpdate = 0;

                    @Override
                    public void onProgress(BaseTask task, TaskProgress progress) {
                        long now = System.currentTimeMillis();
                        if (now - lastUpdate > 800) {
                            lastUpdate = now;
                            postUpdate(items, (CountProgress) progress, isOneDirChoose);
                        }
                    }

                };
                propertyTask.addProgressListener(progressListener);
                statusListener = new TaskStatusListener() {

                    @Override
                    public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                        // The final result is posted on status 3, and on status 4 unless it
                        // follows 3, so a 3 then 4 sequence posts only once.
                        if ((newStatus == 4 && oldStatus != 3) || newStatus == 3)
                            postUpdate(items, null, isOneDirChoose);
                    }
                };
                propertyTask.addTaskStatusChangeListener(statusListener);
                propertyTask.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnFileCountUpdateListener(FileCountListener fileCountListener) {
        this.fileCountListener = fileCountListener;
    }

    public void setPropertyViewCallback(PropertyViewCallback callback) {
        this.callback = callback;
    }

    public void setShowMediaFilesSize(boolean show) {
        showMediaFilesSize = show;
    }

    /**
     * Wraps one item in a list so single and multiple selections share one code path.
     */
    public void showProperty(FileItem2 item, boolean isOnlyOneDirChoose) {
        List<FileItem2> items = new ArrayList<FileItem2>();
        items.add(item);
        showProperties(items, isOnlyOneDirChoose);
    }

    /**
     * Host hooks: isLinkable decides whether a path is styled and clickable, and onOpenPath gets
     * that path plus an identifier to select, or null. canEdit decides whether the edit button
     * appears, and onEdit runs when it is clicked. TagEditCallback calls onTagsChanged after the
     * tag dialog saves.
     */
    public interface PropertyViewCallback {
        void onOpenPath(String path, String extra);

        boolean isLinkable(String path);

        boolean canEdit(FileItem2 item);

        void onEdit(FileItem2 item);

        void onTagsChanged(FileItem2 item);

        void onSourceUrlClick(String url);
    }

    interface FileCountListener {
        void onCountUpdate(List<FileItem2> items, long totalSize, long dirCount, long fileCount);
    }

    /**
     * Supplies a no-op onSourceUrlClick; subclasses still implement the other methods.
     */
    public static abstract class PropertyViewCallbackAdapter implements PropertyViewCallback {
        @Override
        public void onSourceUrlClick(String url) {
        }
    }

    /**
     * Listeners are removed before stop, so status changes caused by stopping post no update; the
     * propertyTask field itself is left set.
     */
    public void cancelTasks() {
        if (propertyTask != null) {
            if (statusListener != null)
                propertyTask.removeTaskStatusChangeListener(statusListener);
            if (progressListener != null)
                propertyTask.removeProgressListener(progressListener);
            propertyTask.stop();
        }
    }
}
