package app.dialogs;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import app.browser.ItemViewFactory;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.sort.ViewSortUtil;
import com.galnono.android.modules.fs.ui.widget.ImageFileModeItemViewFactory;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MediaViewPage extends SelectableFileListPage {
    /**
     * Set once in the constructor; decides the sort key and which sort chooser factory is used.
     */
    private boolean isVideo;
    /**
     * Drawable resource id shown in place of a thumbnail that fails to load.
     */
    private int formatNameRes;

    public MediaViewPage(Context context, TaskContext taskContext, boolean isVideo) {
        this(context, isVideo ? "video://" : "music://", taskContext, isVideo);
    }

    /**
     * Read by the sort listener each time, so both the write and the comparator rebuild use the
     * same key.
     */
    String getSortKey() {
        if (isVideo) return "VIEW_SORT_VIDEO";
        return "VIEW_SORT_MUSIC";
    }

    @Override
    protected void setupFileView(String curPath) {
        super.setupFileView(curPath);
        ((PinnedSectionWidget)fileView).setGroupMode(true);
        // Folders are hidden and section headers shown, so items appear only inside their groups.
        fileView.getAdapter().setShowFolders(false);
        fileView.getAdapter().setShowHeaders(true);
        setSelectMode(true);
    }

    @Override
    protected boolean hasMoreMenu() {
        return false;
    }

    @Override
    protected void showMoreMenu(ViewFactory uiCreator, View anchorView) {

    }

    @Override
    protected void refreshContent() {
        SortChoiceDialog.OnSortSelectedListener onSortSelectedListener = new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int sortCode) {
                // The setting is saved first and the comparator is rebuilt from that stored key,
                // so the re-sort reads back exactly what was just written.
                ViewSortUtil.setIntSetting(getSortKey(), sortCode);
                fileView.setComparator(ViewSortUtil.createSortByKey(getSortKey()), true);
            }
        };
        SortChoiceDialog sortChoiceDialog;
        // Video and music pages each get their own preset sort chooser.
        if (isVideo) {
            sortChoiceDialog = SortChoiceDialog.createVideoSort(mContext, onSortSelectedListener, uiCreator);
        }else {
            sortChoiceDialog = SortChoiceDialog.createMusicSort(mContext, onSortSelectedListener, uiCreator);
        }
        sortChoiceDialog.show();
    }

    @Override
    protected int getViewMode() {
        return 2;
    }

    public MediaViewPage(Context context, String path, TaskContext taskContext, boolean isVideo) {
        // The key is computed from the argument here, because the isVideo field is assigned only
        // after the super call.
        super(context, path, taskContext, isVideo ? "VIEW_SORT_VIDEO" : "VIEW_SORT_MUSIC");
        this.isVideo = isVideo;
        if (isVideo) {
            formatNameRes = R.drawable.file_format_video;
        }else {
            formatNameRes = R.drawable.file_format_music;
        }
        // Thumbnail options apply only when the adapter's factory is an
        // ImageFileModeItemViewFactory; otherwise its defaults stay.
        ItemViewFactory itemViewFactory = fileView.getAdapter().getSelectionState();
        if (itemViewFactory instanceof ImageFileModeItemViewFactory) {
            ImageFileModeItemViewFactory imageFileModeItemViewFactory = (ImageFileModeItemViewFactory) itemViewFactory;
            // Thumbnails are cached in memory and on disk, follow EXIF orientation and are
            // stretched to fit exactly. They are decoded as RGB_565, which takes 2 bytes per pixel
            // against 4 for ARGB_8888.
            imageFileModeItemViewFactory.setPicOptions(new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true)
                    .showImageOnFail(formatNameRes)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565).build());

            // Folder tint is transparent, and items can be selected as select mode expects.
            imageFileModeItemViewFactory.setFolderColor(Color.TRANSPARENT);
            imageFileModeItemViewFactory.setSelectable(true);
        }
    }
}
