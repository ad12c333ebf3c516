/*
 * Hosts a video editor in a floating window: the user arranges a list of videos, lays text, emoji
 * and bitmap shapes over them, adds one background track, a filter and a crop, and exports the
 * result through VideoCreateTask. attachService must run once to build the window and wire the
 * child views. showEditor then loads a list, and the preview's next status 2 callback runs queued
 * setup that copies clip durations and opens menu 0. Six menu indexes map to lazily built modules
 * that share one item list adapter and one VideoEditorCanvas holding the shapes. Changing the
 * export resolution remaps every shape from the old display to the new one.
 */
package com.galnono.android.galnono.videoeditor;

import app.annotation.BaseShape;
import app.annotation.BitmapCopyShape;
import app.annotation.ShapeStyle;
import app.annotation.TextStyle;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.FloatWndAnimator;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.videoeditor.module.VideoFilterModule;
import com.galnono.android.galnono.videoeditor.module.VideoFilterModuleLayout;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;
import com.galnono.android.widget.FVVideoWidget;
import com.galnono.android.widget.imgwidget.FVImageEditCropModule;
import com.galnono.android.widget.imgwidget.FVImageEditEmojiModule;
import com.galnono.android.widget.imgwidget.FVImageEditStyleModule;
import com.galnono.android.widget.imgwidget.FVImageEditTextModule;
import com.galnono.android.widget.imgwidget.FVImageWidget;
import com.galnono.android.widget.imgwidget.ImageEditPlugin;
import com.galnono.android.widget.imgwidget.LargeZoomImageView;

import adapter.AudioMixHelper;
import app.videoeditor.adapter.ClipEditAdapter;
import app.videoeditor.adapter.SimpleClipAdapter;
import app.videoeditor.adapter.EmojiClipAdapter;
import app.videoeditor.adapter.ImageCropController;
import app.videoeditor.adapter.TextClipAdapter;
import app.videoeditor.adapter.TrackEditListener;
import app.capture.VideoResolution;
import app.item.FileItem2;
import app.view.ExitListener;
import app.media.MediaInfo2;
import app.media.MediaMetadataReader;
import app.monitor.ActionHandler;
import app.permission2.PermissionManager;
import playback.PlaybackTask;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.AudioUtil;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.GraphicsUtils;
import app.util2.LogUtil;
import app.util2.MediaItem;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.VideoInfo;
import app.util2.ViewDimens;
import app.util2.WatermarkHelper;
import app.videoedit.VideoCreateTask;
import app.videoedit.VideoSaveDialog;
import app.videoedit.VideoSettingDialog;
import app.model.DialogHost;
import app.model.FloatWindowManager;
import app.model.WindowContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing WindowContent lets the float window route back presses, configuration changes and
 * destruction here. isShown is overridden further down to return the editor's own shown flag, not
 * the view's visibility.
 */
public class VideoEditorPanel extends FrameLayout implements WindowContent {
    /**
     * Index into menuButtons and modules for the active mode, or -1 when none is active.
     * selectMenu sets it only after the mode's show method has run, and showEditor resets it to
     * -1.
     */
    private int selectedMenu = -1;
    /**
     * Filled by initMenus; each button's tag holds its own index, which menuClickListener passes
     * to selectMenu.
     */
    private ImageView[] menuButtons = new ImageView[6];
    /**
     * Built on first use by createModule and indexed like menuButtons: 0 clip list, 1 text, 2
     * background music, 3 emoji, 4 filter, 5 crop. Many methods cast entries by these indexes, so
     * the order must match createModule.
     */
    private ImageEditPlugin[] modules = new ImageEditPlugin[6];
    private FVMainUIService uiService = null;
    private MultiVideoPreviewWidget previewWidget;
    /**
     * Zoom view laid over the preview that draws the shapes and receives edit touches.
     * editorController uses it as its tile provider.
     */
    private LargeZoomImageView thumbnailView;
    private View baseMenuList;
    private FrameLayout subMenuContainer;
    private View addNewButton;
    private ImageView saveButton;
    private View progressView;
    private TextView filenameView;
    /**
     * Vertical list whose single adapter is reused by every mode; each show method swaps in the
     * active module's callback and clips.
     */
    protected RecyclerView itemList;
    protected SimpleRecyclerViewAdapter itemAdapter;
    /**
     * Horizontal timeline shown only in clip mode; its adapter gets an ItemTouchHelper so rows can
     * be dragged to reorder.
     */
    protected RecyclerView thumbnailList;
    protected SimpleRecyclerViewAdapter thumbnailAdapter;
    private ImageView silenceButton;
    private ImageView settingButton;
    private ImageView inputDoneButton;
    /**
     * Raw list handed to showEditor. It is also passed to ClipEditAdapter, VideoItemBinder and
     * AudioMixHelper, and durations are written into its items by index.
     */
    private List videoList;

    private FooFloatWndUI floatWindow;
    private View baseMenus;
    private LinearLayout titleBar;
    private View inputContainer;
    private EditText inputEditText = null;
    /**
     * Bit flags read through TextStyle.hasFlag: 0 bold, 1 italic, 2 underline, 3 strikethrough.
     * onItemEdited sets them and afterTextChanged applies them.
     */
    private int textStyleFlags = 0;
    /**
     * Set by onItemEdited. It receives the centered bounds and typed text on Done, or an empty
     * Rect and "" when a touch outside closes the input.
     */
    private DataCallback textCallback = null;
    /**
     * Makes attachService a one-time call; later calls return at once.
     */
    private boolean initialized;
    /**
     * Value returned by the overridden isShown. It becomes true at the end of showEditor and false
     * in closeEditor and onDestroy.
     */
    private boolean shown;
    public boolean saveOnExit = false;
    private int defaultTextColor = ResourceUtil.getColor2(R.color.content_click_bg);
    private VideoEditorCanvas editorController;
    /**
     * Non-null while an export runs; taskListener clears it at status 4. While it is set,
     * showSaveDialog refuses a second save and handleBack returns false.
     */
    private VideoCreateTask exportTask = null;
    /**
     * Queued by showEditor and run once by the next status 2 callback, then cleared so later loads
     * do not repeat it.
     */
    private Runnable pendingAction = null;
    private DialogHost menuDialog = null;
    private AudioMixHelper audioHelper = null;
    private VideoItemBinder timelineHelper;
    /**
     * Set when seekRunnable reloads in clip mode, since trimming changes the total length. The
     * next status 2 callback then stretches every text and emoji item to the new duration and
     * clears the flag.
     */
    private boolean durationsStale = false;
    /**
     * Tracks edits that editorController.isChanged does not cover: filter, crop, clip add or
     * remove, and range or zoom changes. confirmExit reads it to decide whether to ask about
     * saving.
     */
    private boolean dirty = false;
    private Context context;
    /**
     * True after showEditor and after an export resolution change. The next status 2 callback then
     * calls updateImageViewLayout, whose delayed step remaps the shapes and clears the flag.
     */
    private boolean matrixPending = false;
    /**
     * Decoder used only to render a cover frame while a range is being dragged. It is created and
     * moved by PreviewSeekTask on FooApp.workHandler and released by a runnable closeEditor posts
     * to the same handler.
     */
    private PlaybackTask currentTask = null;
    private boolean pendingRefresh = false;
    /**
     * Last style index read from a style module by hasStyleSelected. Any value above 0 counts as
     * an unsaved change at exit.
     */
    int selectedStyle = 0;

    /**
     * Renders the frame at a trim position while the user drags a clip's range. The listener calls
     * setTarget and then reposts this task 20 ms later, so a fast drag collapses into one seek for
     * the last target. run reuses currentTask while the path is unchanged and otherwise releases
     * it and opens a new one. Any exception is printed and the cover is left as it was.
     */
    private class PreviewSeekTask implements Runnable {
        private String path;
        private long position;

        public PreviewSeekTask() {
        }

        public void setTarget(String path, long position) {
            this.path = path;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                if (currentTask == null || !currentTask.getPath().equals(path)) {
                    if (currentTask != null) {
                        currentTask.release();
                    }
                    currentTask = new PlaybackTask(path);
                }
                currentTask.setPosition(position);
                previewWidget.setCoverBitmap(currentTask.getCoverBitmap());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Size and bitrate of the loaded video, captured once by updateImageViewLayout and reset by
     * showEditor. showExportDialog and updateViewMatrices read it, so both need a completed first
     * load.
     */
    private VideoResolution originalSize = null;
    /**
     * Resolution chosen in the export settings dialog; null keeps the original, and showEditor
     * resets it.
     */
    private VideoResolution exportSize = null;

    /**
     * Snapshot taken in showExportDialog just before the preview reloads at the new resolution.
     * updateViewMatrices reads these old matrices and display sizes to move shapes into the new
     * image space.
     */
    private Matrix viewMatrix;
    private Matrix imageMatrix;
    private float oldDisplayWidth, oldDisplayHeight;
    /**
     * Copies of the crop area stored by onCrop and passed to the export task. They are cleared
     * when the crop module reports index -1.
     */
    private Path clipPath;
    private RectF clipRect;
    private Matrix newViewToImageMatrix;

    /**
     * Called by the input Done handler with the typed text. Empty text adds no list item.
     */
    private void addVideoClip(String path) {
        if (AndroidUtils.isEmpty(path)) {
            return;
        }
        if (videoList.size() > 0) {
            // Adds a list item bound both ways to the selected shape: item.info, and
            // shape.callback back to the item. It spans the whole preview duration and takes the
            // last item's scale. Nothing is added with no videos loaded.
            MediaItem item = new MediaItem(path);
            (item.info = editorController.getSelectedObject()).callback = item;
            item.createTime = item.size = previewWidget.getDuration();
            MediaItem lastItem = (MediaItem) itemAdapter.getLastItem();
            if (lastItem != null) {
                item.info.setScale(lastItem.info.getStyle().getScale());
            }
            itemAdapter.addItem(item);
        }
    }

    /**
     * Moves every shape into the new image space after a resolution change. Each point goes from
     * old image space to view space through viewMatrix, is scaled to the new display, then goes
     * back to image space through the canvas's new draw matrix. Outside a pending change only the
     * surface size is adjusted.
     */
    private void updateViewMatrices() {
        if (!matrixPending) {
            previewWidget.adjustSurfaceSize();
            return;
        }

        newViewToImageMatrix = editorController.getDrawMatrix();

        float newDisplayWidth = previewWidget.getDisplayWidth();
        float newDisplayHeight = previewWidget.getDisplayHeight();

        float fixedOldDisplayWidth = oldDisplayWidth;
        float fixedOldDisplayHeight = oldDisplayHeight;

        float postdx = 0;
        float postdy = 0;
        float predx = 0;
        float predy = 0;

        Matrix v2VMatrix2 = null;
        Matrix v2VMatrix3 = null;
        // Scale matrices are built only when a previous display size exists and has changed;
        // otherwise shapes pass through the old view matrix and the new image matrix without
        // scaling.
        if (oldDisplayWidth != 0 && oldDisplayHeight != 0 && (oldDisplayWidth != newDisplayWidth || oldDisplayHeight != newDisplayHeight)) {
            LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged newDisplayWidth " + newDisplayWidth + ", newDisplayHeight" + newDisplayHeight + ", mOldDisplayWidth " + oldDisplayWidth + ", mOldDisplayHeight " + oldDisplayHeight);

            // Original pixels per display pixel on each axis. The larger ratio sets the fitted
            // size, and the other axis gets centering padding. Example: 1920x1080 shown in
            // 1080x540 gives 1.78 and 2.0, so the width fits to 1920 / 2 = 960 with postdx (1080 -
            // 960) / 2 = 60.
            float newDisplayRatioX = originalSize.width / newDisplayWidth;
            float newDisplayRatioY = originalSize.height / newDisplayHeight;

            float fixedOldDisplayRatioX = originalSize.width / oldDisplayWidth;
            float fixedOldDisplayRatioY = originalSize.height / oldDisplayHeight;

            if (newDisplayRatioX > newDisplayRatioY) {
                float fixedHeight = originalSize.height / newDisplayRatioX;
                postdy = (newDisplayHeight - fixedHeight) / 2;
                newDisplayHeight = fixedHeight;
            } else {
                float fixedWidth = originalSize.width / newDisplayRatioY;
                postdx = (newDisplayWidth - fixedWidth) / 2;
                newDisplayWidth = fixedWidth;
            }
            // The old display goes through the same fit. Its padding is stored negated so the old
            // margin is removed before scaling; with an old display of 960x540 for 1920x1080 both
            // ratios are 2, so predx is 0.
            if (fixedOldDisplayRatioX > fixedOldDisplayRatioY) {
                fixedOldDisplayHeight = originalSize.height / fixedOldDisplayRatioX;
                predy = -(oldDisplayHeight - fixedOldDisplayHeight) / 2;
            } else {
                fixedOldDisplayWidth = originalSize.width / fixedOldDisplayRatioY;
                predx = -(oldDisplayWidth - fixedOldDisplayWidth) / 2;
            }

            LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged newDisplayWidth changed " + newDisplayWidth + ", newDisplayHeight" + newDisplayHeight + ", fixedOldDisplayWidth " + fixedOldDisplayWidth + ", fixedOldDisplayHeight " + fixedOldDisplayHeight + ", postdx " + postdx + ", postdy " + postdy + ", predx " + predx + ", predy " + predy);

            // maps old view coordinates to new view coordinates
            v2VMatrix2 = new Matrix();
            // Combined with the example above, the scale is 960 / 960 = 1 on both axes. The matrix
            // then applies predx/predy first, then the scale, then postdx/postdy, so an old view x
            // of 100 becomes 160.
            float scaleX = newDisplayWidth / fixedOldDisplayWidth;
            float scaleY = newDisplayHeight / fixedOldDisplayHeight;
            v2VMatrix2.setScale(scaleX, scaleY);
            v2VMatrix2.preTranslate(predx, predy);
            v2VMatrix2.postTranslate(postdx, postdy);

            // Scale only, with no margin shift. The translate point uses this, while the bounds
            // rectangle goes through v2VMatrix2 with the offsets.
            v2VMatrix3 = new Matrix();
            v2VMatrix3.setScale(scaleX, scaleY);
        }

        for (BaseShape obj : editorController.objects) {
            // The shape's translate is treated as an image-space point.
            float[] oldImagePoint = new float[]{obj.getStyle().getTranslateX(), obj.getStyle().getTranslateY()};
            LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged old image Point " + oldImagePoint[0] + ", " + oldImagePoint[1]);
            viewMatrix.mapPoints(oldImagePoint);
            LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged view Point " + oldImagePoint[0] + ", " + oldImagePoint[1]);
            if (v2VMatrix3 != null) {
                v2VMatrix3.mapPoints(oldImagePoint);
                LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged scaled Point " + oldImagePoint[0] + ", " + oldImagePoint[1]);
            }
            newViewToImageMatrix.mapPoints(oldImagePoint);
            LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged new image Point " + oldImagePoint[0] + ", " + oldImagePoint[1] + ", mNewView2ImageMatrix " + newViewToImageMatrix);

            Rect objLimit = obj.getBounds();
            LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged old image limit " + objLimit);

            // The bounds follow the same path as a rectangle, and the rounded result is written
            // back into the Rect returned by getBounds.
            RectF viewLimit = new RectF(objLimit);
            viewMatrix.mapRect(viewLimit);
            LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged view limit " + viewLimit);

            if (v2VMatrix2 != null) {
                v2VMatrix2.mapRect(viewLimit);
                LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged scaled limit " + viewLimit);
            }

            newViewToImageMatrix.mapRect(viewLimit);
            viewLimit.round(objLimit);
            LogUtil.logDebug("VideoEditorPanel", "onViewMatrixChanged new Image limit " + objLimit);
            // Integer casts truncate the new position toward zero.
            obj.setTranslate((int) oldImagePoint[0], (int) oldImagePoint[1]);
        }
        editorController.invalidateView();

        previewWidget.adjustSurfaceSize();
    }

    public VideoEditorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Status 4 marks the end of an export and clears exportTask even when the editor is no longer
     * shown. The UI reaction is posted to the main handler. A failure shows a toast only when the
     * result code is not 1 and a message exists, and the editor stays open. Success closes the
     * editor.
     */
    private TaskStatusListener taskListener = new TaskStatusListener() {
        @Override
        public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
            if (newStatus == 4) {
                exportTask = null;
                if (!isShown()) {
                    return;
                }

                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!task.isSucceed()) {
                            String error = null;
                            TaskResult result = task.getTaskResult();
                            if (result != null && result.code != 1) {
                                error = BaseTask.getErrorMessage(result);
                            }
                            if (error != null) {
                                ToastUtils.show(error, Toast.LENGTH_LONG);
                            }
                            return;
                        }
                        closeEditor();
                    }
                });
            }
        }
    };

    /**
     * One export at a time: a running exportTask only triggers a toast. The chosen folder is
     * stored under "s_record_location". The output path joins that folder, with a trailing slash
     * ensured, and the file name, so "dir" and "clip.mp4" become "dir/clip.mp4".
     */
    private void showSaveDialog() {
        if (exportTask != null) {
            ToastUtils.show(R.string.saving_file_msg, Toast.LENGTH_LONG);
            return;
        }

        VideoSaveDialog dialog = new VideoSaveDialog(context, FloatWindowManager.getUICreatorOf(VideoEditorPanel.this));
        dialog.setPositiveButton(R.string.action_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings2.getInstance().setStringPref("s_record_location", dialog.getSavePath());
                String outputPath = PathUtils2.withTrailingSlash(dialog.getSavePath()) + dialog.getFileName();
                startExport(outputPath);
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectIndex = (int) v.getTag();
            selectMenu(selectIndex);
        }
    };

    /**
     * Switching to the already active index does nothing, so the call from attachService with -1
     * is a no-op while selectedMenu is still -1. A new module is created hidden on first use. The
     * old module is deactivated and hidden before the new one is activated and shown, and the old
     * button's tint is cleared.
     */
    private void selectMenu(int index) {
        if (index != selectedMenu) {
            ImageEditPlugin module = modules[index];
            if (module == null) {
                module = createModule(index);
                modules[index] = module;
                setModuleVisible(module, false);
            }

            int oldSelectedMenu = selectedMenu;
            ImageEditPlugin oldModule = null;
            if (oldSelectedMenu >= 0) {
                oldModule = modules[oldSelectedMenu];
                ImageView oldSelectedMenuButton = menuButtons[oldSelectedMenu];
                oldSelectedMenuButton.setSelected(false);
                oldSelectedMenuButton.setColorFilter(null);
            }
            if (module != null) {
                if (oldModule != null) {
                    oldModule.setActive(false, null);
                    setModuleVisible(oldModule, false);
                }

                module.setActive(true, null);
                // A hit test at (-1, -1) before the redraw when the mode changes.
                editorController.findObjectAt(-1, -1);
                editorController.invalidateView();

                setModuleVisible(module, true);

                // Each show method points the shared item adapter at the new module's clips and
                // sets the panel layout for that mode.
                switch (index) {
                    case 0:
                        showMainMenu();
                        break;
                    case 1:
                        showTextMode();
                        break;
                    case 2:
                        showMusicMode();
                        break;
                    case 3:
                        showEmojiMode();
                        break;
                    case 4:
                        showFilterMode();
                        break;
                    case 5:
                        showCropMode();
                        break;
                }

                selectedMenu = index;
                ImageView selectedMenuButton = menuButtons[index];
                selectedMenuButton.setSelected(true);
                ThemeManager2.setTintColor(selectedMenuButton, ResourceUtil.getColor2(R.color.filter_icon_select));
            }
        }
    }

    /**
     * Only modules that are Views are shown or hidden; adapter-style modules are left alone.
     */
    private void setModuleVisible(ImageEditPlugin module, boolean visible) {
        if (module instanceof View) {
            AndroidUtils.setVisibilitySafe(((View) module), visible ? VISIBLE : GONE);
        }
    }

    /**
     * Offers output sizes based on originalSize, so it needs a completed first load. A saved
     * exportSize is preselected; otherwise the dialog shows the summed input file size. Confirming
     * the same size and bitrate only reloads when the dialog reports another change. A new size
     * snapshots the current matrices and display size, sets matrixPending and reloads the preview
     * at the new resolution; the next status 2 callback then remaps the shapes.
     */
    private void showExportDialog() {
        VideoSettingDialog dialog = new VideoSettingDialog(
                context,
                FloatWindowManager.getUICreatorOf(VideoEditorPanel.this),
                originalSize.width,
                originalSize.height,
                originalSize.bitrate);
        if (exportSize != null) {
            dialog.applySetting(exportSize);
        } else {
            dialog.showFileSize(getTotalFileSize());
        }
        dialog.setFileDuration(previewWidget.getDuration());
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WatermarkHelper.getInstance().clearCache();
                VideoResolution result = dialog.getSelectedSetting();
                if (exportSize != null && exportSize.width == result.width && exportSize.height == result.height && exportSize.bitrate == result.bitrate) {
                    if (dialog.isChanged()) {
                        try {
                            previewWidget.reloadVideos(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                exportSize = result;
                // Keeps the output in the original's orientation. Example: a 1920x1080 original
                // with 720x1280 chosen is swapped to 1280x720. A square original is never swapped.
                if ((originalSize.width > originalSize.height && exportSize.width < exportSize.height) ||
                        (originalSize.width < originalSize.height && exportSize.width > exportSize.height)) {
                    // swap width and height
                    int tmp = exportSize.width;
                    exportSize.width = exportSize.height;
                    exportSize.height = tmp;
                }

                viewMatrix = editorController.getMatrix();
                imageMatrix = editorController.getDrawMatrix();
                oldDisplayWidth = previewWidget.getDisplayWidth();
                oldDisplayHeight = previewWidget.getDisplayHeight();
                try {
                    matrixPending = true;
                    thumbnailView.cleanup();
                    previewWidget.setDestResolution(exportSize);
                    previewWidget.reloadVideos(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Volume, background volume and silence changes are applied at once through the listener, and
     * volume changes stop the player. Confirm just closes the dialog. Cancel, after any
     * interaction, calls the dialog's saveSettings, stops the player and reapplies the silence
     * state the dialog opened with.
     */
    private void showSettingsDialog() {
        final VolumeSettingDialog dialog = new VolumeSettingDialog(
                context,
                FloatWindowManager.getUICreatorOf(VideoEditorPanel.this),
                AudioUtil.isSilenceEnabled(),
                hasBackgroundMusic());
        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (dialog.hasUserInteracted()) {
                    dialog.saveSettings();
                    previewWidget.stopPlayer();
                    setVideoSilenceMode(dialog.isInitiallySilenced());
                }
            }
        });

        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setListener(new VolumeSettingDialog.VolumeChangeListener() {
            @Override
            public void onVolumeChanged(int volume) {
                AudioUtil.setVolumeOrigin(volume);
                previewWidget.stopPlayer();
            }

            @Override
            public void onBackgroundVolumeChanged(int volume) {
                AudioUtil.setVolumeBack(volume);
                previewWidget.stopPlayer();
            }

            @Override
            public void onSilenceChanged(boolean isSilent) {
                AudioUtil.setSilenceEnabled(isSilent);
                setVideoSilenceMode(isSilent);
            }
        });

        dialog.show();
    }

    /**
     * Sizes the overlay view to the preview's display size and records originalSize the first
     * time. The draw listener is detached, then restored 20 ms later with a blank bitmap the size
     * of the video frame, so shape coordinates are video pixels. updateViewMatrices runs in that
     * delayed step, and matrixPending is cleared there even if it throws.
     */
    private void updateImageViewLayout() {
        try {
            ViewGroup.LayoutParams params = thumbnailView.getLayoutParams();
            int newWidth = previewWidget.getDisplayWidth();
            int newHeight = previewWidget.getDisplayHeight();
            params.width = newWidth;
            params.height = newHeight;
            LogUtil.logError("VideoEditorPanel", "updateImageViewLayout " + newWidth + ", " + newHeight + ", " + previewWidget.getVideoWidth() + ", " + previewWidget.getVideoHeight());
            thumbnailView.invalidate();
            if (originalSize == null) {
                originalSize = new VideoResolution(previewWidget.getVideoWidth(), previewWidget.getVideoHeight(), previewWidget.getVideoBitrate());
            }
            thumbnailView.setEditOnDrawListener(null);
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap tmpBitmap = Bitmap.createBitmap(previewWidget.getVideoWidth(), previewWidget.getVideoHeight(), Bitmap.Config.ARGB_8888);
                    thumbnailView.setBitmap(tmpBitmap, true, true);
                    try {
                        thumbnailView.setEditOnDrawListener(editDrawListener);
                        updateViewMatrices();
                    } catch (Exception e) {
                    }
                    matrixPending = false;
                }
            }, 20);
        } catch (Exception e) {

        }
    }

    /**
     * One video shows its name as the title; an empty list disables save; otherwise the generic
     * edit title is used.
     */
    private void updateTitle() {
        String title = ResourceUtil.getString(R.string.action_edit);
        AndroidUtils.setImageEnabled(saveButton, true);
        if (videoList.size() == 1) {
            title = ((DisplayItem) videoList.get(0)).name;
        } else if (videoList.size() == 0) {
            AndroidUtils.setImageEnabled(saveButton, false);
        }
        filenameView.setText(title);
    }

    /**
     * Clip-list module for menu 0: selectable rows with titles and thumbnails, editable times and
     * hidden handles. Range and delete events go to clipEditListener.
     */
    private ImageEditPlugin createVideoModule() {
        ImageEditPlugin module;
        ClipEditAdapter t = new ClipEditAdapter(videoList, itemAdapter);
        t.setShowTitle(true);
        t.setShowThumbnail(true);
        t.setPlaceholderResId(R.drawable.file_format_video);
        t.setSelectable(true);
        t.setHandlesVisible(false);
        t.setListener(clipEditListener);
        t.setTimeEditable(true);
        module = t;
        return module;
    }

    /**
     * View-backed modules (text, emoji, filter, crop) inflate their layout into subMenuContainer
     * with attachToRoot set, so the new view is the container's last child. Every created module
     * is attached to editorController.
     */
    private ImageEditPlugin createModule(int i) {
        ImageEditPlugin module = null;
        if (i == 1) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget_edit_edittext_module, subMenuContainer, true);
            FVImageEditTextModule t = (FVImageEditTextModule) subMenuContainer.getChildAt(subMenuContainer.getChildCount() - 1);
            module = new TextClipAdapter(t, itemAdapter);
            ((TextClipAdapter) module).setSelectable(true);
            ((TextClipAdapter) module).setListener(clipEditListener);
        } else if (i == 3) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget_edit_emoji_module, subMenuContainer, true);
            FVImageEditEmojiModule t = (FVImageEditEmojiModule) subMenuContainer.getChildAt(subMenuContainer.getChildCount() - 1);
            module = new EmojiClipAdapter(t, itemAdapter);
            ((EmojiClipAdapter) module).setSelectable(true);
            ((EmojiClipAdapter) module).setListener(clipEditListener);
        } else if (i == 0) {
            module = createVideoModule();
        } else if (i == 2) {
            SimpleClipAdapter t = new SimpleClipAdapter(itemAdapter);
            t.setSelectable(true);
            t.setPlaceholderResId(R.drawable.file_format_music);
            t.setListener(clipEditListener);
            module = t;
        } else if (i == 4) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.video_filter_module, subMenuContainer, true);
            VideoFilterModuleLayout layout = (VideoFilterModuleLayout) subMenuContainer.getChildAt(subMenuContainer.getChildCount() - 1);
            VideoFilterModule t = new VideoFilterModule(layout);
            module = t;
            // A filter change applies the layout's filter texture to the preview and reloads it so
            // the new look is visible.
            t.setFilterChangedListener(new VideoFilterModuleLayout.OnFilterChangedListener() {
                @Override
                public void onFilterChanged(int selectIndex) {
                    previewWidget.setFilterTexture(layout.getFilter());
                    dirty = true;
                    try {
                        previewWidget.loadVideos(false, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (i == 5) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget_edit_crop_module, subMenuContainer, true);
            FVImageEditCropModule layout = (FVImageEditCropModule) subMenuContainer.getChildAt(subMenuContainer.getChildCount() - 1);
            ImageCropController t = new ImageCropController(layout);
            module = t;
            t.setSelectable(true);
            t.setListener(clipEditListener);
            // Picking crop index -1 removes the crop from the preview and from the export fields.
            // Other indexes only stop the player here; the crop itself arrives through onCrop.
            t.setPathSelectedListener(new FVImageEditCropModule.OnPathSelectedListener() {
                @Override
                public void onPathSelected(int cropIndex) {
                    previewWidget.stopPlayer();
                    if (cropIndex == -1) {
                        previewWidget.setClip(null, null);
                        clipRect = null;
                        clipPath = null;
                    }
                }
            });
        }

        if (module != null) {
            module.attach(editorController);
        }

        return module;
    }

    /**
     * Hides the item's shape instead of removing it from the canvas, then redraws.
     */
    private void releaseItem(DisplayItem item) {
        if (item instanceof MediaItem) {
            BaseShape obj = ((MediaItem) item).info;
            if (obj != null) {
                obj.hide();
                editorController.invalidateView();
            }
        }
    }

    /**
     * Shared by the clip, text, music, emoji and crop modules. Range and zoom changes show the
     * cover and restart a 100 ms seekRunnable, so a burst of changes triggers one reload. In clip
     * mode a 20 ms PreviewSeekTask also renders the frame at the new position.
     */
    private TrackEditListener clipEditListener = new TrackEditListener() {
        @Override
        public void onRangeChanged(DisplayItem itemBinder, long newPosition, boolean isLeft) {
            previewWidget.setCoverVisible(true);
            FooApp.mainHandler.removeCallbacks(seekRunnable);
            FooApp.mainHandler.postDelayed(seekRunnable, 100L);

            // When a range change finishes, only the start handle updates the cover, since that
            // frame is where the clip begins.
            if (isLeft && selectedMenu == 0) {
                seekTask.setTarget(itemBinder.file.getIdentifier(), newPosition);
                FooApp.workHandler.removeCallbacks(seekTask);
                FooApp.workHandler.postDelayed(seekTask, 20L);
            }
        }

        @Override
        public void onRangeDragged(DisplayItem itemBinder, long newPosition, boolean isLeft) {
            previewWidget.setCoverVisible(true);
            FooApp.mainHandler.removeCallbacks(seekRunnable);
            FooApp.mainHandler.postDelayed(seekRunnable, 100L);

            // While dragging, either handle updates the cover.
            if (selectedMenu == 0) {
                seekTask.setTarget(itemBinder.file.getIdentifier(), newPosition);
                FooApp.workHandler.removeCallbacks(seekTask);
                FooApp.workHandler.postDelayed(seekTask, 20L);
            }
        }

        // A tap on a clip row or on its range arrives here (ClipEditAdapter, VideoEditorClipItemView),
        // as in MusicEditorPanel: it selects the clip.
        @Override
        public void onItemRemoved(DisplayItem itemBinder) {
            // The tapped row's shape becomes selected unless it already is, and the row is
            // refreshed in both lists.
            if (itemBinder instanceof MediaItem) {
                BaseShape shape = ((MediaItem) itemBinder).info;
                if (editorController.getSelectedObject() != shape) {
                    editorController.setSelected(shape);
                }
            }
            itemAdapter.refreshItem(itemBinder);
            thumbnailAdapter.refreshItem(itemBinder);
        }

        @Override
        public void onItemSelected(DisplayItem itemBinder) {

        }

        // The row's delete button arrives here: it removes the clip.
        @Override
        public void onItemClick(DisplayItem itemBinder) {
            // Removal from the adapter is followed by a timeline refresh, because both lists show
            // the same clips in clip mode.
            videoList.indexOf(itemBinder);
            itemAdapter.removeItem(itemBinder);
            thumbnailAdapter.notifyDataSetChanged();
            releaseItem(itemBinder);
            // In music mode the single background track is gone, so the preview drops it and the
            // add button is enabled again. Every removal reloads the preview from the start and
            // marks the editor dirty.
            if (selectedMenu == 2) {
                previewWidget.setBackgroundMusic(null);
                addNewButton.setEnabled(true);
            }
            previewWidget.reloadVideos(false);
            previewWidget.seekTo(0);
            updateTitle();
            dirty = true;
        }

        @Override
        public void onZoomChanged(float zoom) {
            previewWidget.setCoverVisible(true);
            FooApp.mainHandler.removeCallbacks(seekRunnable);
            FooApp.mainHandler.postDelayed(seekRunnable, 100L);
        }

        @Override
        public void onLockChanged(boolean locked) {

        }

        @Override
        public void onMove(int fromPosition, int toPosition) {

        }
    };

    /**
     * One shared instance, so removeCallbacks cancels the previously queued seek.
     */
    public PreviewSeekTask seekTask = new PreviewSeekTask();

    /**
     * Runs 100 ms after the last range or zoom change. Music mode pauses, rewinds and detaches the
     * player. Clip mode reloads with the new trims and flags overlay durations as stale. Any mode
     * marks the editor dirty.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (selectedMenu == 2) {
                previewWidget.pausePlayback();
                previewWidget.seekTo(0);
                previewWidget.detachPlayer();
            } else if (selectedMenu == 0) {
                try {
                    previewWidget.loadVideos(false, false);
                    durationsStale = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dirty = true;
        }
    };

    /**
     * Builds the export from the clip module's clips, the canvas shapes, the crop and, when set,
     * the chosen resolution. modules[0] exists once the first load has opened menu 0. A filter is
     * applied only if the filter module was ever opened. The background track is skipped while the
     * audio helper reports silence. Shapes are then all shown and the preview stopped.
     */
    private void startExport(String destPath) {
        ClipEditAdapter selectionController = (ClipEditAdapter) modules[0];
        exportTask = new VideoCreateTask(floatWindow.getUICreator(), selectionController.getClips(), destPath);
        exportTask.setVideoEditor(editorController);
        ImageEditPlugin filterPlugin = null;
        filterPlugin = modules[4];
        VideoFilterModule filterModule = (VideoFilterModule) filterPlugin;
        if (filterPlugin != null) {
            exportTask.setFrameRenderer(filterModule.getFilter());
        }
        exportTask.setClip(clipRect, clipPath);
        if (exportSize != null) {
            exportTask.setEditConfig(exportSize);
        }
        DisplayItem bgm = getBackgroundMusic();
        if (bgm != null) {
            if (audioHelper == null || !audioHelper.isSilenceEnabled()) {
                exportTask.setTrackConfig(bgm);
            }
        }
        exportTask.addTaskStatusChangeListener(taskListener);
        exportTask.start();
        editorController.setSelectedOnly(false);
        previewWidget.stopPlayer();
    }

    /**
     * Emoji mode: hides the add button and timeline, shows the emoji sub-menu and overlay, lists
     * emoji items, shows only the selected shape and pauses playback.
     */
    private void showEmojiMode() {
        this.addNewButton.setVisibility(View.GONE);
        this.subMenuContainer.setVisibility(View.VISIBLE);
        this.thumbnailList.setVisibility(View.GONE);
        this.thumbnailView.setVisibility(View.VISIBLE);
        ClipEditAdapter emojiHelper = (EmojiClipAdapter) modules[3];
        itemAdapter.setCallback(emojiHelper);
        itemAdapter.setItems(emojiHelper.getClips());
        itemList.setAdapter(itemAdapter);
        editorController.setSelectedOnly(true);
        if (previewWidget.isPlaying()) {
            previewWidget.pausePlayback();
        }
    }

    /**
     * Music mode allows one background track: the add button is disabled while the list has an
     * item. The sub-menu and timeline are hidden.
     */
    private void showMusicMode() {
        this.addNewButton.setVisibility(View.VISIBLE);
        this.subMenuContainer.setVisibility(View.GONE);
        this.thumbnailList.setVisibility(View.GONE);
        ClipEditAdapter musicHelper = (SimpleClipAdapter) modules[2];
        itemAdapter.setCallback(musicHelper);
        itemAdapter.setItems(musicHelper.getClips());
        if (itemAdapter.getItemCount() > 0) {
            addNewButton.setEnabled(false);
        } else {
            addNewButton.setEnabled(true);
        }
        itemList.setAdapter(itemAdapter);
        if (previewWidget.isPlaying()) {
            previewWidget.pausePlayback();
        }
    }

    /**
     * Reads the current style from the active module if it is a style module, otherwise reuses the
     * last stored value. Exceptions and no active menu give false.
     */
    private boolean hasStyleSelected() {
        try {
            if (selectedMenu == -1) {
                return false;
            }
            if (modules[selectedMenu] instanceof FVImageEditStyleModule) {
                selectedStyle = ((FVImageEditStyleModule) modules[selectedMenu]).getCurrentSelStyle();
            }
            if (selectedStyle > 0) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * True only when the music module exists and holds at least one clip.
     */
    private boolean hasBackgroundMusic() {
        ClipEditAdapter helper = (SimpleClipAdapter) modules[2];
        return helper != null && helper.getClips() != null && helper.getClips().size() > 0;
    }

    /**
     * Sums the byte sizes of the loaded files as an estimate for the export dialog. An exception
     * stops the sum and returns what was added so far, so a null list gives 0.
     */
    private long getTotalFileSize() {
        long size = 0;
        try {
            for (DisplayItem itemBinder : (List<DisplayItem>) videoList) {
                size += itemBinder.file.getSize();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * The first music clip is the background track; later clips are ignored.
     */
    private DisplayItem getBackgroundMusic() {
        ClipEditAdapter musicHelper = (SimpleClipAdapter) modules[2];
        if (musicHelper != null) {
            if (musicHelper.getClips() != null && musicHelper.getClips().size() > 0) {
                return (DisplayItem) musicHelper.getClips().get(0);
            }
        }
        return null;
    }

    /**
     * Text mode: same layout as emoji mode but listing text items from module 1.
     */
    private void showTextMode() {
        this.addNewButton.setVisibility(View.GONE);
        this.subMenuContainer.setVisibility(View.VISIBLE);
        this.thumbnailList.setVisibility(View.GONE);
        this.thumbnailView.setVisibility(View.VISIBLE);
        ClipEditAdapter textHelper = (TextClipAdapter) modules[1];
        itemAdapter.setCallback(textHelper);
        itemAdapter.setItems(textHelper.getClips());
        itemList.setAdapter(itemAdapter);
        editorController.setSelectedOnly(true);
        if (previewWidget.isPlaying()) {
            previewWidget.pausePlayback();
        }
    }

    /**
     * Crop mode: lists the crop module's items and shows only the selected shape.
     */
    private void showCropMode() {
        this.addNewButton.setVisibility(View.GONE);
        this.subMenuContainer.setVisibility(View.VISIBLE);
        this.thumbnailList.setVisibility(View.GONE);
        this.thumbnailView.setVisibility(View.VISIBLE);
        ClipEditAdapter cropHelper = (ImageCropController) modules[5];
        itemAdapter.setCallback(cropHelper);
        itemAdapter.setItems(cropHelper.getClips());
        itemList.setAdapter(itemAdapter);
        editorController.setSelectedOnly(true);
        if (previewWidget.isPlaying()) {
            previewWidget.pausePlayback();
        }
    }

    /**
     * Filter mode has no item list, so the adapter is emptied; it leaves the selected-only state
     * as it was.
     */
    private void showFilterMode() {
        this.addNewButton.setVisibility(View.GONE);
        this.subMenuContainer.setVisibility(View.VISIBLE);
        this.thumbnailList.setVisibility(View.GONE);
        this.thumbnailView.setVisibility(View.VISIBLE);
        itemAdapter.setItems(null);
        itemList.setAdapter(itemAdapter);
        if (previewWidget.isPlaying()) {
            previewWidget.pausePlayback();
        }
    }

    /**
     * Clip mode shows both the clip list and the draggable timeline, fed with the clip module's
     * clips. The timeline uses timelineHelper as its callback so reorders reach
     * timelineMoveListener. The add button is enabled and all shapes are shown.
     */
    private void showMainMenu() {
        updateTitle();
        this.addNewButton.setVisibility(View.VISIBLE);
        this.subMenuContainer.setVisibility(View.GONE);
        this.thumbnailList.setVisibility(View.VISIBLE);

        ClipEditAdapter textHelper = (ClipEditAdapter) modules[0];
        itemAdapter.setCallback(textHelper);
        itemAdapter.setItems(textHelper.getClips());
        itemList.setAdapter(itemAdapter);

        thumbnailAdapter.setCallback(timelineHelper);
        thumbnailAdapter.setItems(textHelper.getClips());
        thumbnailList.setAdapter(thumbnailAdapter);

        addNewButton.setEnabled(true);
        saveButton.setImageResource(R.drawable.toolbar_save);
        editorController.setSelectedOnly(false);
        if (previewWidget.isPlaying()) {
            previewWidget.pausePlayback();
        }
    }

    /**
     * Releases the preview and overlay, drops every module and clears the canvas. Modules are
     * recreated by selectMenu if the panel is shown again.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (previewWidget != null) {
            previewWidget.onDestroy();
        }
        thumbnailView.release();
        for (int i = 0; i < modules.length; i++) {
            modules[i] = null;
        }
        editorController.clear();
        FooApp.WebWidgetHelper.onDestroy();
        shown = false;
    }

    /**
     * pointCount picks the gesture: 0 lets the active module handle the event first, 1 hit-tests
     * the handles on release, 2 rotates and scales around the shape's center, and 3 drags the
     * shape. Touch points are mapped through the canvas draw matrix into image space. Start values
     * are captured on ACTION_DOWN and every later event is applied relative to them. Each event is
     * consumed.
     */
    private FVImageWidget.EditTouchListener editTouchListener = new FVImageWidget.EditTouchListener() {
        int startTranslateX;
        int startTranslateY;
        int startRotation;
        float startScale;
        float startSize;
        float startWidth;
        float[] startPoint = new float[2];
        float[] point = new float[2];
        float[] center = new float[2];
        RectF tmpRect = new RectF();
        Matrix tmpMatrix = new Matrix();

        @Override
        public boolean onTouch(View v, MotionEvent event, int pointCount) {
            hideInputOnTouchOutside(event);
            if (selectedMenu != -1) {
                ImageEditPlugin module = modules[selectedMenu];
                if (pointCount == 0) {
                    if (module.onEditTouch(event)) {
                        return true;
                    }
                }
            }

            if (pointCount == 0) {
                return true;
            }
            BaseShape selected = editorController.getSelectedObject();
            // Without a visible selected shape, gestures 1 to 3 are consumed with no effect.
            if (selected == null || selected.getStyle().isHidden()) {
                return true;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startPoint[0] = event.getX();
                startPoint[1] = event.getY();
                editorController.getDrawMatrix().mapPoints(startPoint);
                startTranslateX = selected.getStyle().getTranslateX();
                startTranslateY = selected.getStyle().getTranslateY();
                if (pointCount == 2) {
                    startRotation = selected.getStyle().getRotation();
                    startScale = selected.getStyle().getScale();
                    startSize = selected.getStyle().getStrokeWidth();
                    // Records how wide the stroke looks on screen at the start so scaling can keep
                    // that width.
                    editorController.applyObjectTransform(selected, tmpMatrix, thumbnailView.tileMatrix, false);
                    tmpRect.set(0, 0, startSize, startSize);
                    tmpMatrix.mapRect(tmpRect);
                    startWidth = tmpRect.width();
                    selected.getCenter(center);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                switch (pointCount) {
                    case 1:
                        if (event.getAction() != MotionEvent.ACTION_MOVE) {
                            point[0] = event.getX();
                            point[1] = event.getY();
                            editorController.getDrawMatrix().mapPoints(point);
                            // A handle hit test on release; a result of 1 commits the shape and
                            // removes its bound list item.
                            int r = editorController.hitTestHandle(selected, (int) point[0], (int) point[1], thumbnailView.exifRotation);
                            if (r == 1) {
                                editorController.commitObject(selected);
                                DisplayItem item = selected.callback;
                                if (item != null) {
                                    itemAdapter.removeItem(item);
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        point[0] = event.getX();
                        point[1] = event.getY();
                        editorController.getDrawMatrix().mapPoints(point);
                        if (pointCount == 3) {
                            selected.setTranslate(startTranslateX + (int) (point[0] - startPoint[0]),
                                    startTranslateY + (int) (point[1] - startPoint[1]));
                        } else if (pointCount == 2) {
                            // The angle swept around the center is added to the start rotation and
                            // wrapped with % 360. The scale is the start scale times the change in
                            // distance from the center.
                            selected.setRotation((startRotation + GraphicsUtils.getAngle(center[0], center[1], startPoint[0], startPoint[1], point[0], point[1])) % 360);
                            float ratio = GraphicsUtils.getDistanceRatio(center[0], center[1], startPoint[0], startPoint[1], point[0], point[1]);
                            selected.setScale(startScale * ratio);
                            if (editorController.isObjectRemovable(selected)) {
                                editorController.applyObjectTransform(selected, tmpMatrix, thumbnailView.tileMatrix, false);
                                tmpRect.set(0, 0, startSize, startSize);
                                tmpMatrix.mapRect(tmpRect);
                                // Keeps the on-screen stroke width fixed while scaling. Example:
                                // startSize 10 mapped to startWidth 20 at the start, and mapped to
                                // 40 after zooming, gives a stroke of 20 * 10 / 40 = 5, which
                                // again draws 20 pixels wide.
                                selected.setStrokeWidth(startWidth * startSize / tmpRect.width());
                            }
                        }

                        editorController.invalidateView();
                        // Only ACTION_UP commits the transform; ACTION_CANCEL redraws without
                        // committing.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            editorController.commitObject(selected);
                        }
                        break;
                }
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    editorController.invalidateView();
                }
            }
            return true;
        }
    };

    /**
     * Draws the canvas shapes and the module overlays, plus a dashed frame and two handle icons
     * around the selected shape. The paint is created on first use and the icons are loaded once.
     */
    private FVImageWidget.ObjectDrawListener editDrawListener = new FVImageWidget.ObjectDrawListener() {
        float[] mappedPoint = new float[2];
        Paint borderPaint = null;
        Matrix tmpMatrix = new Matrix();

        RectF tmpRect = new RectF();
        Bitmap closeIcon = ResourceUtil.getBitmap(R.drawable.pic_edit_close);
        Bitmap dragIcon = ResourceUtil.getBitmap(R.drawable.pic_edit_drag);

        @Override
        public void drawObjects(Canvas canvas, Rect viewPort, Matrix matrix) {
            editorController.draw(canvas, viewPort, matrix);
        }

        // The crop overlay is also drawn when another mode is active and a crop exists, so the
        // crop frame stays visible there.
        @Override
        public void drawBelow(Canvas canvas) {
            if (selectedMenu != -1) {
                modules[selectedMenu].onDrawOver(canvas);
                ImageCropController cropController = (ImageCropController) modules[5];
                if (selectedMenu != 5 && cropController != null && cropController.isCropAvailable()) {
                    cropController.onDrawOver(canvas);
                }
            }
        }

        @Override
        public void drawAbove(Canvas canvas) {
            if (selectedMenu != -1) {
                modules[selectedMenu].onDrawOver(canvas);
            }
        }

        @Override
        public void drawOverlay(Canvas canvas, Rect viewPort, Matrix matrix) {

        }

        // Draws a dashed red frame with close and drag icons for the selected shape. For a rotated
        // shape the canvas is rotated back around the mapped center of its bounds so the frame
        // lines up with it.
        @Override
        public void drawSelection(Canvas canvas, Rect viewPort, Matrix matrix, int exifRotation) {
            BaseShape selected = editorController.getSelectedObject();
            if (selected == null) {
                return;
            }
            ShapeStyle style = selected.getStyle();
            if (style.isHidden()) {
                return;
            }

            if (style.getRotation() != 0) {
                canvas.save();
            }

            try {
                if (borderPaint == null) {
                    borderPaint = new Paint();
                    borderPaint.setColor(Color.RED);
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setStrokeWidth(ViewDimens.dpToPx(1));
                    borderPaint.setPathEffect(new DashPathEffect(new float[]{15, 15, 15, 15}, 1));
                    borderPaint.setColor(Color.RED);
                }

                Rect limit = selected.getBounds();

                editorController.applyObjectTransform(selected, tmpMatrix, matrix, false);

                if (style.getRotation() != 0) {
                    mappedPoint[0] = limit.left + limit.width() / 2;
                    mappedPoint[1] = limit.top + limit.height() / 2;
                    tmpMatrix.mapPoints(mappedPoint);
                    canvas.rotate(0 - style.getRotation(), mappedPoint[0], mappedPoint[1]);
                }

                tmpRect.set(limit);
                tmpMatrix.mapRect(tmpRect);
                canvas.drawRect(tmpRect, borderPaint);

                // Handle size is 32 dp on screen, turned into image units by the ratio of image
                // width to screen width. Example: bounds 200 image pixels wide drawn 100 pixels
                // wide double the radius in image units.
                float objCheckRadius = ViewDimens.dpToPx(32) * (limit.width() / tmpRect.width());
                editorController.computeHandleRect(exifRotation - selected.density, true, tmpRect, limit, objCheckRadius);
                tmpMatrix.mapRect(tmpRect);
                canvas.drawBitmap(closeIcon, null, tmpRect, null);
                editorController.computeHandleRect(exifRotation - selected.density, false, tmpRect, limit, objCheckRadius);
                tmpMatrix.mapRect(tmpRect);
                canvas.drawBitmap(dragIcon, null, tmpRect, null);
            } catch (Exception e) {
                LogUtil.logErrorThrowable("EEE", "onDrawObject exception", e);
            } finally {
                if (selected.getRotation() != 0) {
                    canvas.restore();
                }
            }
        }
    };

    /**
     * Status callbacks are posted to the main handler. Outside an export, any status shows the
     * overlay in selected-only mode. Status 2 runs the queued setup once, remaps the overlay when
     * a change is pending, and posts the duration reset one step later. Status 3 hides the overlay
     * and shows all shapes. Status 6 closes the editor.
     */
    private void initPreviewWidget() {
        previewWidget = findViewById(R.id.multi_video_widget);
        previewWidget.initViews();
        previewWidget.setClickToPause(false);
        previewWidget.setRangeAsDuration(true);
        previewWidget.showController();
        previewWidget.setOnStatusChangedListener(new FVVideoWidget.StatusChangedListener() {
            @Override
            public void onStatusChanged(int oldStatus, int newStatus) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exportTask == null) {
                            thumbnailView.setVisibility(VISIBLE);
                            editorController.setSelectedOnly(true);
                        }
                        if (newStatus == 2) {
                            if (pendingAction != null) {
                                pendingAction.run();
                                pendingAction = null;
                            }
                            if (matrixPending) {
                                updateImageViewLayout();
                            }
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (durationsStale) {
                                            TextClipAdapter textModule = (TextClipAdapter) modules[1];
                                            if (textModule != null) {
                                                textModule.setAllTimes(previewWidget.getDuration());
                                            }
                                            EmojiClipAdapter emojiModule = (EmojiClipAdapter) modules[3];
                                            if (emojiModule != null) {
                                                emojiModule.setAllTimes(previewWidget.getDuration());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    durationsStale = false;
                                }
                            });
                        } else if (newStatus == 3) {
                            thumbnailView.setVisibility(View.GONE);
                            editorController.setSelectedOnly(false);
                        } else if (newStatus == 6) {
                            closeEditor();
                        }
                    }
                });

            }
        });
    }

    /**
     * The silence button opens the volume dialog and the setting button the export resolution
     * dialog. Back goes through confirmExit, and save is refused while an export runs.
     */
    private void initTitleBar() {
        titleBar = findViewById(R.id.video_editor_edit_title);
        silenceButton = titleBar.findViewById(R.id.video_editor_title_silence);
        silenceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsDialog();
            }
        });
        saveButton = titleBar.findViewById(R.id.video_editor_title_save);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog();
            }
        });
        titleBar.findViewById(R.id.video_editor_title_edit_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmExit();
            }
        });
        filenameView = findViewById(R.id.video_editor_title_filename);
        settingButton = titleBar.findViewById(R.id.video_editor_title_setting);
        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showExportDialog();
            }
        });
    }

    /**
     * Builds both lists and their adapters. The timeline adapter's touch callback is attached
     * through an ItemTouchHelper so rows can be dragged. Must run before showEditor, whose
     * initTimeline needs thumbnailAdapter.
     */
    private void initLists() {
        itemList = findViewById(R.id.edit_item_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        itemList.setLayoutManager(mLayoutManager);
        SpaceItemDecoration linearSpace = new SpaceItemDecoration(ViewDimens.dpToPx(4));
        itemList.addItemDecoration(linearSpace);
        itemAdapter = new SimpleRecyclerViewAdapter<>(context);

        thumbnailList = findViewById(R.id.edit_thumbnail_list);
        mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        thumbnailList.setLayoutManager(mLayoutManager);
        SpaceItemDecoration thumbnailSpace = new SpaceItemDecoration(ViewDimens.dpToPx(6));
        thumbnailList.addItemDecoration(thumbnailSpace);
        thumbnailAdapter = new SimpleRecyclerViewAdapter<>(context);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(thumbnailAdapter.getTouchCallback());
        itemTouchHelper.attachToRecyclerView(thumbnailList);
    }

    /**
     * Rebuilt by each showEditor call for the new list. Rows cannot be tapped, have no delete
     * button and are 32 dp square.
     */
    private void initTimeline() {
        timelineHelper = new VideoItemBinder(videoList, thumbnailAdapter);
        timelineHelper.setClickable(false);
        timelineHelper.setDeleteVisible(false);
        timelineHelper.setItemSize(ViewDimens.dpToPx(32), ViewDimens.dpToPx(32));
        timelineHelper.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        timelineHelper.setListener(timelineMoveListener);
    }

    /**
     * A tap is mapped to image space and hit-tested against the shapes. A tap on empty space
     * resumes, restarts or starts playback depending on the preview state and shows the
     * controller. A tap on a different shape redraws the overlay. Exceptions are logged and the
     * tap ignored.
     */
    private void initThumbnailView() {
        thumbnailView = findViewById(R.id.video_editor_thumbnail_content);
        thumbnailView.setEditOnTouchListener(editTouchListener);
        thumbnailView.setEditOnDrawListener(editDrawListener);
        thumbnailView.setOnClickListener(new FVImageWidget.PointClickListener() {

            float[] point = new float[2];

            @Override
            public void onPointClick(View view, float x, float y) {
                try {
                    BaseShape selected = editorController.getSelectedObject();

                    Matrix imageMatrix = editorController.getDrawMatrix();
                    point[0] = x;
                    point[1] = y;
                    imageMatrix.mapPoints(point);
                    BaseShape tapped = editorController.findObjectAt((int) point[0], (int) point[1]);
                    if (tapped != null) {
                        tapped.minDepth = (int) x;
                        tapped.maxDepth = (int) y;
                    }
                    if (tapped == null) {
                        if (previewWidget.isStarted()) {
                            if (previewWidget.isPaused()) {
                                previewWidget.resumePlayback();
                            } else if (previewWidget.isEnded()) {
                                previewWidget.reloadVideos(true);
                            } else if (previewWidget.isPreparing()) {
                                previewWidget.startPlayback();
                            }
                            previewWidget.showController();
                        }
                    } else if (selected != tapped) {
                        editorController.invalidateView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logException(e);
                }
            }
        });
    }

    /**
     * The empty click listener makes the input container clickable, so taps on it are consumed
     * instead of reaching the views behind it.
     */
    private void initInputViews() {
        inputContainer = (LinearLayout) findViewById(R.id.video_editor_input_container);
        inputContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        inputEditText = findViewById(R.id.video_editor_input_edittext);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // After each edit the active style flags are applied as spans over the whole current
            // text.
            @Override
            public void afterTextChanged(Editable editable) {
                if (TextStyle.hasFlag(textStyleFlags, 0)) {
                    editable.setSpan(new StyleSpan(Typeface.BOLD), 0, editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (TextStyle.hasFlag(textStyleFlags, 1)) {
                    editable.setSpan(new StyleSpan(Typeface.ITALIC), 0, editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (TextStyle.hasFlag(textStyleFlags, 2)) {
                    editable.setSpan(new UnderlineSpan(), 0, editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (TextStyle.hasFlag(textStyleFlags, 3)) {
                    editable.setSpan(new StrikethroughSpan(), 0, editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        });

        // Done hides the input and keyboard and restores the base menus. With a pending text
        // callback, it passes a box the size of the edit field centered in the canvas display
        // rect. Example: display 0,0,1080,1920 and a 400x100 field give 340,910,740,1010. The text
        // is also added as a list item, then the field is cleared.
        inputDoneButton = findViewById(R.id.video_editor_input_done);
        inputDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.setVisibilitySafe(inputContainer, View.GONE);
                baseMenus.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if (textCallback != null) {
                    inputEditText.setMaxWidth(Integer.MAX_VALUE);
                    Rect bound = new Rect();
                    Rect viewPort = editorController.getDisplayRect();
                    bound.left = viewPort.left + (viewPort.width() - inputEditText.getWidth()) / 2;
                    bound.top = viewPort.top + (viewPort.height() - inputEditText.getHeight()) / 2;
                    bound.right = bound.left + inputEditText.getWidth();
                    bound.bottom = bound.top + inputEditText.getHeight();
                    String text = inputEditText.getText().toString();
                    textCallback.onData(bound, text);
                    addVideoClip(text);
                    inputEditText.setText("");
                }
            }
        });
    }

    /**
     * The canvas wraps the overlay view and also serves as its tile provider. Undo, redo and any
     * change re-enable the save button.
     */
    private void initEditorCanvas() {
        editorController = new VideoEditorCanvas(thumbnailView);
        thumbnailView.setTileProvider(editorController);
        editorController.setListener(new VideoEditorCanvas.EditListener() {

            @Override
            public void onChanged() {
                AndroidUtils.setImageEnabled(saveButton, true);
            }

            @Override
            public void onUndo() {
                AndroidUtils.setImageEnabled(saveButton, true);
            }

            @Override
            public void onRedo() {
                AndroidUtils.setImageEnabled(saveButton, true);
            }

            // Stores copies of the target rect and path for export and shows the source crop on
            // the preview. Crop mode is switched on and playback resumed, restarted or started.
            // The listener returns false.
            @Override
            public boolean onCrop(RectF fromRect, Path fromPath, RectF toRect, Path toPath) {
                dirty = true;
                clipPath = toPath;
                if (clipPath != null) {
                    clipPath = new Path(clipPath);
                }
                clipRect = toRect;
                if (clipRect != null) {
                    clipRect = new RectF(clipRect);
                }
                previewWidget.setClip(fromRect, fromPath);
                ((ImageCropController) modules[5]).setCropMode(true);
                if (previewWidget.isStarted()) {
                    if (previewWidget.isPaused()) {
                        previewWidget.resumePlayback();
                    } else if (previewWidget.isEnded()) {
                        previewWidget.reloadVideos(true);
                    } else if (previewWidget.isPreparing()) {
                        previewWidget.startPlayback();
                    }
                }
                return false;
            }

            // Copied bitmap shapes get a list item bound both ways to the selected shape, spanning
            // the whole duration and taking the last item's scale, as in addVideoClip. Nothing is
            // added while no videos are loaded.
            @Override
            public void onObjectAdded(BaseShape obj) {
                if (obj instanceof BitmapCopyShape) {
                    if (videoList.size() > 0) {
                        BitmapCopyShape copyShape = (BitmapCopyShape) obj;
                        MediaItem item = new MediaItem(copyShape.getBitmap());
                        (item.info = editorController.getSelectedObject()).callback = item;
                        item.createTime = item.size = previewWidget.getDuration();
                        MediaItem lastItem = (MediaItem) itemAdapter.getLastItem();
                        if (lastItem != null) {
                            item.info.setScale(lastItem.info.getStyle().getScale());
                        }
                        itemAdapter.addItem(item);
                    }
                }
            }

            // In text mode, the selected shape's style flags are pushed into the text module so
            // its controls match; the cast expects a TextStyle there.
            @Override
            public void onObjectSelected(BaseShape obj) {
                if (1 == selectedMenu) {
                    int nStyle = ((TextStyle) obj.getStyle()).getStyleFlags();
                    ((TextClipAdapter) modules[selectedMenu]).setTextAttribute(nStyle);
                }
            }

            // Opens the text input unless it is already open. Color, size and style flags are
            // copied from the shape, and the width is capped at the panel width minus 32 dp. The
            // keyboard is shown and the base menus hidden until the input closes.
            @Override
            public void onItemEdited(DataCallback callback, int textSize, int color, int styleFlags) {
                if (inputContainer.getVisibility() == VISIBLE) {
                    return;
                }
                inputEditText.setTextColor(color);
                inputEditText.setTextSize(textSize);
                textStyleFlags = styleFlags;

                inputContainer.setVisibility(View.VISIBLE);
                inputEditText.requestFocus();
                inputEditText.setMaxWidth(VideoEditorPanel.this.getWidth() - ViewDimens.dpToPx(32));
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEditText, 0);
                textCallback = callback;
                baseMenus.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reacts to the timeline: a drag reorder refreshes the item list, scrolls to the new position
     * and reloads the preview in the new order. A tap scrolls the item list to that clip.
     */
    private TrackEditListener timelineMoveListener = new TrackEditListener() {
        @Override
        public void onItemSelected(DisplayItem itemBinder) {

        }

        @Override
        public void onMove(int fromPosition, int toPosition) {
            itemAdapter.notifyDataSetChanged();
            itemList.scrollToPosition(toPosition);
            previewWidget.reloadVideos(false);
        }

        @Override
        public void onItemRemoved(DisplayItem itemBinder) {

        }

        @Override
        public void onRangeDragged(DisplayItem itemBinder, long newPosition, boolean isStartDrag) {

        }

        @Override
        public void onRangeChanged(DisplayItem itemBinder, long newPosition, boolean isStartDrag) {

        }

        @Override
        public void onZoomChanged(float zoom) {

        }

        @Override
        public void onLockChanged(boolean isLocked) {

        }

        @Override
        public void onItemClick(DisplayItem itemBinder) {
            itemList.scrollToPosition(videoList.indexOf(itemBinder));
            itemAdapter.refreshItem(itemBinder);
            thumbnailAdapter.refreshItem(itemBinder);
        }
    };

    /**
     * The add button acts by mode. Music mode opens a chooser only when videos are loaded and
     * takes just the first file picked: its duration comes from the metadata reader, it becomes
     * the background track and the button is disabled. Clip mode appends every picked file with
     * its duration and reloads once. Other modes do nothing.
     */
    private void initMenus() {
        subMenuContainer = findViewById(R.id.video_editor_sub_menus);
        baseMenus = findViewById(R.id.video_editor_base_menus);
        baseMenuList = findViewById(R.id.base_menus_1ist);
        addNewButton = findViewById(R.id.base_menus_add_new);
        addNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMenu == 2) {
                    menuDialog = FooApp.WebWidgetHelper.createMediaChooser(false, true, new DataCallback() {
                        @Override
                        public void onData(Object param, Object result) {
                            if (result != null && videoList.size() != 0) {
                                for (FileItem2 localItem : (List<FileItem2>) result) {
                                    DisplayItem item = new MediaItem(localItem);
                                    MediaInfo2 mediaInfo = MediaMetadataReader.getInstance().readMetadata(localItem);
                                    item.modifyTime = 0;
                                    item.createTime = item.size = mediaInfo.duration;
                                    itemAdapter.addItem(item);
                                    previewWidget.setBackgroundMusic(item);
                                    previewWidget.reloadVideos(false);
                                    break;
                                }

                                addNewButton.setEnabled(false);
                                ((ImageView) addNewButton).setColorFilter(null);
                            }
                        }
                    }, FloatWindowManager.getUICreatorOf(v));

                    if (videoList.size() > 0) {
                        menuDialog.show();
                    }
                } else {
                    if (selectedMenu == 0) {
                        menuDialog = FooApp.WebWidgetHelper.createMediaChooser(true, false, new DataCallback() {
                            @Override
                            public void onData(Object param, Object result) {
                                if (result == null) {
                                    return;
                                }

                                DisplayItem item = null;
                                for (FileItem2 localItem : (List<FileItem2>) result) {
                                    item = new MediaItem(localItem);
                                    VideoInfo mediaInfo = new VideoInfo(localItem);
                                    item.createTime = item.size = mediaInfo.duration;
                                    itemAdapter.addItem(item);
                                }
                                if (item != null) {
                                    previewWidget.reloadVideos(false);
                                    itemList.scrollToPosition(videoList.indexOf(item));
                                    itemAdapter.refreshItem(item);
                                    thumbnailAdapter.refreshItem(item);
                                }
                                updateTitle();
                                dirty = true;
                            }
                        }, FloatWindowManager.getUICreatorOf(v));

                        menuDialog.show();
                    }
                }

            }
        });
        menuButtons[0] = findViewById(R.id.video_editor_menu_crop);
        menuButtons[1] = findViewById(R.id.video_editor_menu_text);
        menuButtons[2] = findViewById(R.id.video_editor_menu_music);
        menuButtons[3] = findViewById(R.id.video_editor_menu_emoji);
        menuButtons[4] = findViewById(R.id.video_editor_menu_filter);
        menuButtons[5] = findViewById(R.id.video_editor_menu_clip);
        // Each button's tag is its index, which menuClickListener reads back.
        for (int i = 0; i < 6; i++) {
            menuButtons[i].setTag(i);
            menuButtons[i].setOnClickListener(menuClickListener);
        }
    }

    /**
     * Does nothing more when the window is already shown, though the permission manager is
     * disabled first. Otherwise the editor state is reset, the window shown, and the remote
     * service's onStop2 called. The list is loaded into the preview at its own resolution. Setup
     * that needs loaded durations is queued for the first status 2 callback.
     */
    public void showEditor(List list) {
        PermissionManager.getInstance().setEnabled(false);
        if (floatWindow.isShown()) {
            return;
        }
        ActionHandler actionHandler = FooApp.actionHandler;
        if (actionHandler != null) {
            actionHandler.performAction(65);
        }
        selectedMenu = -1;
        dirty = false;
        floatWindow.setContentView(VideoEditorPanel.this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        floatWindow.attachToWindow();

        floatWindow.show();
        exportSize = null;
        originalSize = null;
        try {
            if (uiService.getRemoteService() != null) {
                uiService.getRemoteService().onStop2();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.videoList = list;
        initTimeline();
        // Copies each video's duration from the preview into the list item of the same index as
        // both size and createTime. A failure for one index is printed and skipped. Menu 0 then
        // opens, and the canvas is handed to the preview.
        pendingAction = new Runnable() {
            @Override
            public void run() {
                List listDuration = previewWidget.getListOrgDuration();
                if (listDuration != null) {
                    for (int i = 0; i < listDuration.size(); i++) {
                        LogUtil.logError("VideoEditorPanel", "######list i " + listDuration.get(i) + ", videoList Size " + videoList.size());
                        try {
                            DisplayItem itemBinder = (DisplayItem) videoList.get(i);
                            itemBinder.size = itemBinder.createTime = (int) listDuration.get(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                selectMenu(0);
                previewWidget.setVideoEditor(editorController);
            }
        };
        matrixPending = true;
        previewWidget.setDestResolution(null);
        previewWidget.setVideo(list);
        previewWidget.setAudioEnabled(true);
        thumbnailView.setEditMode(true);
        FooApp.WebWidgetHelper.setTheme(1);
        audioHelper = new AudioMixHelper(videoList);
        setVideoSilenceMode(AudioUtil.isSilenceEnabled());
        shown = true;
    }

    /**
     * audioHelper is created in showEditor, so this must run after it. The icon, the mix helper
     * and the preview's audio are switched together.
     */
    private void setVideoSilenceMode(boolean mute) {
        if (mute) {
            silenceButton.setImageResource(R.drawable.toolbar_volume_off);
        } else {
            silenceButton.setImageResource(R.drawable.toolbar_volume);
        }
        audioHelper.setSilence(mute);
        previewWidget.setAudioEnabled(!mute);
    }

    /**
     * A touch outside the open input box closes it, hides the keyboard and reports an empty Rect
     * with an empty string to the text callback. Raw screen coordinates are compared with the
     * container's position. Exceptions are ignored.
     */
    public void hideInputOnTouchOutside(MotionEvent event) {
        if (inputContainer == null || inputContainer.getVisibility() != VISIBLE) {
            return;
        }
        if (AndroidUtils.isPointInView((int) event.getRawX(), (int) event.getRawY(), inputContainer)) {
            return;
        }
        try {
            Rect bound = new Rect();
            AndroidUtils.setVisibilitySafe(inputContainer, View.GONE);
            baseMenus.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (textCallback != null) {
                textCallback.onData(bound, "");
            }
        } catch (Exception e) {

        }
    }

    public void setOnExitListener(ExitListener listener) {
    }

    public void setTextPos(int[] pos) {
        thumbnailView.unusedInts = pos;
        thumbnailView.postInvalidate();
    }

    public String getImagePath() {
        return thumbnailView.getImagePath();
    }

    public int getOriginalRotation() {
        return thumbnailView.exifRotation;
    }

    /**
     * Uses the overridden isShown, so it acts only between showEditor and closeEditor.
     */
    public void pauseIfPlaying() {
        if (isShown() && previewWidget.isPlaying()) {
            previewWidget.pausePlayback();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean screenChanged) {

    }

    /**
     * An open text input is closed first. During an export the press is left unhandled. Otherwise
     * confirmExit decides: true when a save prompt is shown, false when the editor closes
     * directly.
     */
    @Override
    public boolean handleBack() {
        if (hideInputIfShown()) {
            return true;
        }
        if (exportTask != null) {
            return false;
        }
        if (confirmExit()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    /**
     * Clears button highlights, deactivates every module, drops the preview's background track and
     * crop, and dismisses the window. The queued seek is cancelled and currentTask released on the
     * work handler, the same thread that uses it. selectedMenu is left as is; showEditor resets
     * it.
     */
    public void closeEditor() {
        for (ImageView menuView : menuButtons) {
            if (menuView != null) {
                menuView.setSelected(false);
                menuView.setColorFilter(null);
            }
        }

        for (ImageEditPlugin module : modules) {
            if (module != null) {
                module.setActive(false, null);
            }
        }

        previewWidget.setBackgroundMusic(null);
        previewWidget.setClip(null, null);
        floatWindow.dismiss();
        FooApp.workHandler.removeCallbacks(seekTask);
        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentTask != null) {
                    currentTask.release();
                    currentTask = null;
                }
            }
        });
        shown = false;
    }

    /**
     * Asks about saving only when videos are loaded and a style, canvas change, background track
     * or dirty flag exists. Yes opens the save dialog, and taskListener closes the editor once the
     * export succeeds. No, or nothing to save, clears the canvas and closes.
     */
    public boolean confirmExit() {
        if (videoList != null && videoList.size() > 0) {
            if (hasStyleSelected() || editorController.isChanged() || hasBackgroundMusic() || dirty) {
                final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_save), ResourceUtil.getString(R.string.txt_save_msg), FloatWindowManager.getUICreatorOf(this));
                dialog.setEnableOutsideDismiss(false);
                dialog.setPositiveButton(R.string.button_yes, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        saveOnExit = true;
                        showSaveDialog();
                    }
                });
                dialog.setNegativeButton(R.string.button_no, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        editorController.clear();
                        saveOnExit = false;
                        closeEditor();
                    }
                });
                dialog.show();
                return true;
            }
        }
        saveOnExit = false;
        editorController.clear();
        closeEditor();
        return false;
    }

    /**
     * Unlike hideInputOnTouchOutside, this does not call the text callback.
     */
    public boolean hideInputIfShown() {
        if (inputContainer.getVisibility() == View.VISIBLE) {
            inputContainer.setVisibility(View.GONE);
            baseMenus.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

    /**
     * One-time setup: the service becomes the context, a float window is created, and the child
     * views are wired. initEditorCanvas must follow initThumbnailView because the canvas wraps
     * that view. Calls after the first return at once.
     */
    public void attachService(FVMainUIService service) {
        if (initialized) {
            return;
        }
        initialized = true;
        uiService = service;
        context = service;
        FooFloatWndUI window = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(service);
        floatWindow = window;
        window.setOpenMinHelper(new FloatWndAnimator(window));
        setTag(StoragePaths.marker);
        initTitleBar();
        initPreviewWidget();
        initThumbnailView();
        initInputViews();
        initMenus();
        initEditorCanvas();
        initLists();
        progressView = findViewById(R.id.progress);
        selectMenu(selectedMenu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new configuration is also forwarded to the preview widget.
        previewWidget.onConfigChanged(newConfig);
    }

    /**
     * Set by onDestroy.
     */
    public boolean destroyed = false;

}
