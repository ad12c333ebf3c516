package com.galnono.android.modules.fs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.utils.OpenCV;
import com.galnono.android.widget.FVPreviewTextWidget;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.backup.SelectionCallback;
import app.item.FileItem2;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.FileTypes;
import app.util2.ImageUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import callback.DataCallback;
import image.ImageLoader;

/**
 * Preview pane of a file list (file_preview_content). With no file chosen it shows the folder's
 * properties; a chosen picture, video or text file is shown in play mode, any other file (or any
 * file in property mode) by its properties. Positions index the list given to showPreviewAt.
 */
public class FilePreviewUI extends FrameLayout {
    public boolean autoPlayVideo = false;
    /** Shows playback controls on a previewed video. */
    public boolean showPlayActionbar = true;
    private SelectionCallback listener;
    private List<FileItem2> files;
    private int position = -1;
    private FileItem2 folder;
    private FileItem2 currentFile;
    private boolean propertyMode = false;
    private FilePropertyView propertyView;
    private ImageView imageView;
    private VideoView videoView;
    private FVPreviewTextWidget textWidget;

    public FilePreviewUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds the property, picture, video and text views under the shadow views. */
    public void initViews() {
        Context c = getContext();
        propertyView = (FilePropertyView) ThemeLayoutInflater.from(c).inflate(R.layout.file_property, this, false);
        propertyView.findViews();
        propertyView.setPropertyViewCallback(new FilePropertyView.PropertyViewCallbackAdapter() {
            @Override
            public void onOpenPath(String path, String extra) {
                if (listener != null) listener.onPathChanged(path, extra);
            }

            @Override
            public boolean isLinkable(String path) {
                return listener != null && listener.isFolder(path);
            }

            @Override
            public boolean canEdit(FileItem2 item) {
                return false;
            }

            @Override
            public void onEdit(FileItem2 item) {
            }

            @Override
            public void onTagsChanged(FileItem2 item) {
                if (listener != null) listener.refreshItem(item);
            }
        });
        imageView = new ImageView(c);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        videoView = new VideoView(c);
        textWidget = new FVPreviewTextWidget(c, null);
        LinearLayout textBox = new LinearLayout(c);
        textBox.setOrientation(LinearLayout.VERTICAL);
        addChild(textBox, new TextView(c), R.id.foo_widget_text_content);
        addChild(textBox, new View(c), R.id.divider).setBackgroundResource(R.drawable.line);
        addChild(textBox, new TextView(c), R.id.text_more_hint);
        addChild(textBox, new ImageView(c), R.id.text_img);
        textWidget.addView(textBox);
        ProgressBar progress = new ProgressBar(c);
        progress.setId(R.id.load_progress);
        progress.setVisibility(View.GONE);
        textWidget.addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        View[] views = {propertyView, imageView, videoView, textWidget};
        for (int i = 0; i < views.length; i++) {
            addView(views[i], i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // A tap on the shown picture, text or video opens the file, as a second click on its row does.
        OnClickListener open = v -> {
            if (listener != null && currentFile != null) listener.onItemRemoved(currentFile);
        };
        imageView.setOnClickListener(open);
        textWidget.setOnClickListener(open);
        videoView.setOnPreparedListener(mp -> {
            if (autoPlayVideo) videoView.start();
            else videoView.seekTo(1);
        });
        showContent(null);
    }

    private static View addChild(LinearLayout parent, View child, int id) {
        child.setId(id);
        parent.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return child;
    }

    /** Makes only the given child visible (null hides them all). */
    private void showContent(View shown) {
        for (View v : new View[]{propertyView, imageView, videoView, textWidget}) {
            v.setVisibility(v == shown ? View.VISIBLE : View.GONE);
        }
    }

    public void setPreviewListener(SelectionCallback listener) {
        this.listener = listener;
    }

    /** Pictures, videos and text files have a play-mode preview. */
    public boolean isWidgetPreviewable(FileItem2 item) {
        String p = item.getIdentifier();
        return FileTypes.isImageFile(p) || FileTypes.isVideoFile(p) || FileTypes.isTextFile(p);
    }

    public boolean isCurrentImageOrPdf() {
        return currentFile != null && (FileTypes.isImageFile(currentFile.getIdentifier())
                || FileTypes.isPdf(FileTypes.getTypeCode(currentFile.getIdentifier())));
    }

    public FileItem2 getCurrentPreviewFile() {
        return currentFile;
    }

    public int getCurrentPreviewPosition() {
        return position;
    }

    public boolean isPropertyMode() {
        return propertyMode;
    }

    public void setPropertyMode(boolean propertyMode) {
        this.propertyMode = propertyMode;
        if (currentFile != null) showCurrent();
    }

    /**
     * Previews list[pos] of the folder at path and reports the move to the listener. With reload
     * false the file already shown is left as it is.
     */
    public void showPreviewAt(int pos, List list, String path, boolean reload) {
        if (list == null || pos < 0 || pos >= list.size()) return;
        int oldPos = position;
        FileItem2 item = (FileItem2) list.get(pos);
        files = list;
        position = pos;
        if (folder == null || !path.equals(folder.getIdentifier())) folder = FileItem2.create(path);
        if (reload || item != currentFile) {
            currentFile = item;
            showCurrent();
        }
        if (listener != null) listener.onSelectionChanged(oldPos, pos);
    }

    public void showPreview(int pos, List list, String path) {
        showPreviewAt(pos, list, path, false);
    }

    /** Shows a folder (or file) by its properties, with no list item chosen. */
    public void showSingleFile(FileItem2 item) {
        stopVideo();
        position = -1;
        currentFile = null;
        if (item == null) {
            showContent(null);
            return;
        }
        folder = item;
        propertyView.showProperty(item, item.isDirectory2());
        showContent(propertyView);
    }

    /** Shows the properties of the selected files; none selected shows the folder. */
    public void showFileList(FileItem2 folder, List files, boolean onlyOneDir) {
        if (files == null || files.isEmpty()) {
            showSingleFile(folder);
            return;
        }
        stopVideo();
        position = -1;
        currentFile = null;
        propertyView.showProperties(files, onlyOneDir);
        showContent(propertyView);
    }

    private void showCurrent() {
        stopVideo();
        FileItem2 f = currentFile;
        String p = f.getIdentifier();
        if (propertyMode || !isWidgetPreviewable(f)) {
            propertyView.showProperty(f, false);
            showContent(propertyView);
        } else if (FileTypes.isImageFile(p)) {
            ImageLoader.displayImage(p, imageView);
            showContent(imageView);
        } else if (FileTypes.isVideoFile(p)) {
            videoView.setMediaController(showPlayActionbar ? new MediaController(getContext()) : null);
            videoView.setVideoPath(f.getPathOrDefault(p));
            showContent(videoView);
        } else {
            textWidget.initViews();
            textWidget.loadText(f, null);
            showContent(textWidget);
        }
    }

    /** The list changed under the preview: the shown file keeps its place by identity. */
    public void notifyAdapterChanged() {
        if (files != null && currentFile != null) position = files.indexOf(currentFile);
    }

    public void pauseCurrentVideo() {
        if (videoView != null && videoView.isPlaying()) videoView.pause();
    }

    private void stopVideo() {
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) videoView.stopPlayback();
    }

    /** The pane was hidden or its host paused. */
    public void onHidden() {
        pauseCurrentVideo();
    }

    /** Back in front: a previewed text file that changed meanwhile is read again. */
    public void releaseTextPreview() {
        if (textWidget != null && textWidget.getVisibility() == View.VISIBLE) textWidget.reloadIfModified();
    }

    /** Media event 501 (another player started or stopped) pauses the previewed video. */
    public void onMediaEvent(int event, TypedMap extras) {
        if (event == 501) pauseCurrentVideo();
    }

    public void reset2() {
        stopVideo();
        if (propertyView != null) propertyView.cancelTasks();
        if (imageView != null) {
            ImageLoader.cancelDisplay(imageView);
            imageView.setImageDrawable(null);
        }
        files = null;
        position = -1;
        currentFile = null;
    }

    /** Keeps the preview clear of the window's insets. */
    public void setSelectedRect(Rect insets) {
        setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    public void setContentBg(Drawable bg) {
        setBackground(bg);
    }

    public void setStatusText(String title, int iconId, String desc) {
        if (listener != null) listener.onProgress(title, iconId, desc);
    }

    public void setShowMediaFilesSize(boolean show) {
        propertyView.setShowMediaFilesSize(show);
    }

    /**
     * Finds text boxes in the previewed picture, in screen coordinates, and hands them to
     * callback.onData(null, rects) on the worker thread; null when no picture is shown or the
     * detection library is not installed.
     */
    public void detectText(final DataCallback callback) {
        if (imageView.getVisibility() != View.VISIBLE || imageView.getWidth() == 0 || OpenCV.currentVersion() < 3) {
            callback.onData(null, null);
            return;
        }
        final int[] offset = new int[2];
        imageView.getLocationOnScreen(offset);
        final Bitmap bitmap = ImageUtils.createViewBitmap(imageView, Bitmap.Config.ARGB_8888);
        FooApp.workHandler.post(() -> {
            if (bitmap == null) {
                callback.onData(null, null);
                return;
            }
            int minSize = ViewDimens.dpToPx(20);
            ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);
            bitmap.copyPixelsToBuffer(pixels);
            List<Rect> rects = new ArrayList<>();
            for (List found : new List[]{AndroidUtils.mergeRects(AndroidUtils.buildRects(OpenCV.textDetect(pixels, bitmap.getWidth(), bitmap.getHeight(), 2), minSize)),
                    AndroidUtils.buildRects(OpenCV.textDetect(pixels, bitmap.getWidth(), bitmap.getHeight(), 4), minSize)}) {
                if (found != null) rects.addAll(found);
            }
            for (Rect r : rects) r.offset(offset[0], offset[1]);
            callback.onData(null, rects);
        });
    }
}
