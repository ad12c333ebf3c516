/*
 * Lets the user pick an image style for the whole edit bitmap and previews it live. attach builds
 * styleIds from the known ids, filtered by the loaded OpenCV version or chosen by whether a
 * download is possible, and shows each id as a SelfDrawView tile. After a tap changes
 * selectedIndex, onDrawOver sizes pixelBuffer and posts applyStyleTask to workHandler. The task
 * copies the edit bitmap in, styles the pixels through OpenCV or NativeUtils, and redraws. The
 * next onDrawOver copies the styled pixels back when the style, size and editor version still
 * match. Deactivating with a style selected asks whether to save, handing the save path to
 * StyleSaveClickListener and StyleSaveRunnable, which write this module's fields directly.
 */
package com.galnono.android.widget.imgwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FloatWindowManager;
import app.util2.GraphicsUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.talretro.StringIds;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.SelfDrawView;
import com.galnono.android.utils.NativeUtils;
import com.galnono.android.utils.OpenCV;

import java.nio.ByteBuffer;

import editor.CropEditor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVImageEditStyleModule extends FrameLayout implements ImageEditPlugin{

    /**
     * Side length of each style tile and of the preview bitmap drawn in it.
     */
    private static int STYLE_ICON_SIZE = ViewDimens.dpToPx(48);
    /**
     * Known style ids in tile order. Id 0 means no style, ids 1 and 2 are applied by NativeUtils,
     * and the rest need the OpenCV library.
     */
    private static final int[] STYLE_IDS = { 0, 1, 2, 3 , 4 , 5, 6};

    RecyclerView recyclerView;
    CropEditor editor;
    RecyclerView.Adapter adapter;
    /**
     * Position of the selected tile in styleIds, or -1 when none. Binding position 0 while it is
     * -1 selects tile 0.
     */
    public int selectedIndex = -1;
    public View selectedView = null;


    public FVImageEditStyleModule(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private class StyleViewHolder extends RecyclerView.ViewHolder{
        SelfDrawView styleView;
        public StyleViewHolder(View itemView) {
            super(itemView);
            styleView = (SelfDrawView) itemView;
        }
    }


    /**
     * The tag is the tile's position in styleIds, and tapping the tile already selected does
     * nothing. Ids other than 0, 1 and 2 first need OpenCV loaded at a high enough version.
     */
    private View.OnClickListener onStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag();
            if (selectedIndex == index) return;

            if(styleIds[index] != 0 && styleIds[index] != 1 && styleIds[index] != 2) {
                boolean ret = OpenCV.loadLibrary(false, false, null, FloatWindowManager.getUICreatorOf(v));
                // Library not loaded: the tap stops silently if no download is possible, and shows
                // a wait toast if a download is already running. Otherwise it starts a download
                // whose callback redraws the editor and refreshes the tiles on mainHandler. This
                // branch never selects the style, so it must be tapped again once the library has
                // loaded.
                if (!ret) {
                    if(!OpenCV.canDownload()) {
                        return;
                    }

                    if(OpenCV.downloading) {
                        ToastUtils.show( ResourceUtil.getString(StringIds.msg_waiting) + ",imgLib "+ ResourceUtil.getString(StringIds.action_download) + ResourceUtil.getString(StringIds.action_etc), Toast.LENGTH_SHORT);
                        return;
                    }
                    OpenCV.loadLibrary(true, false, new Runnable() {
                        @Override
                        public void run() {
                            editor.invalidateView();
                            if (adapter != null) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }, FloatWindowManager.getUICreatorOf(v));
                    return;
                } else {
                    // A style whose required value exceeds OpenCV.libVersion is rejected with a
                    // toast.
                    if(GraphicsUtils.getStyleValue(styleIds[index]) > OpenCV.libVersion) {
                        ToastUtils.show( ResourceUtil.getString(StringIds.msg_version_mismatch),Toast.LENGTH_SHORT);
                        return;
                    }
                }
            }

            // The highlight moves from the old tile to the tapped one, and the redraw makes
            // onDrawOver start styling.
            if (selectedView != null) {
                SelfDrawView sdv = (SelfDrawView) selectedView;
                sdv.setSelectionColors(false, 0, 0);
            }
            selectedView = v;
            selectedIndex = index;

            SelfDrawView sdv = (SelfDrawView) selectedView;
            sdv.setSelectionColors(true, 0, 0);
            editor.invalidateView();
            editor.updateSaveButton();
        }
    };


    @Override
    public boolean setActive(boolean active, Runnable onDone) {
        if (active) {
            // Clearing dirty lets applyStyleTask run again. Draw mode goes on, object selection
            // goes off, and the library load is tried without downloading.
            dirty = false;
            editor.setObjectSelectable(false);
            editor.setDrawMode(true);
            adapter.notifyDataSetChanged();
            OpenCV.loadLibrary(false, false, null, FloatWindowManager.getUICreatorOf(this));
        } else {
            // Setting dirty makes any queued applyStyleTask return early. With a real style
            // selected (index above 0), a save dialog is shown and false is returned, so onDone
            // runs only after Save or Cancel. Cancel sets selectedIndex to 0, which
            // getCurrentSelStyle reports as no style.
            dirty = true;
            if (selectedIndex > 0) {
                final int styleId = styleIds[selectedIndex];
                // save?
                final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.txt_save_msg), FloatWindowManager.getUICreatorOf(this));
                dialog.setPositiveButton(StringIds.action_save, new StyleSaveClickListener(this, dialog, styleId, onDone));
                dialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = 0;
                        dialog.dismiss();
                        if (onDone != null){
                            onDone.run();
                        }
                    }
                });

                dialog.show();
                return false;
            } else {
                // With no style selected, draw mode is left at once and the buffer, applied style
                // and selection are cleared.
                editor.setDrawMode(false);
                editor.setObjectSelectable(true);
                pixelBuffer = null;
                appliedStyle = 0;
                if (selectedView != null) {
                    SelfDrawView sdv = (SelfDrawView) selectedView;
                    sdv.setSelectionColors(false, 0, 0);
                }
                selectedIndex = -1;

                editor.updateSaveButton();
            }
        }
        return true;
    }

    @Override
    public boolean onEditTouch(MotionEvent event) {
        return false;
    }

    Bitmap previewBitmap = null;
    private int[] styleIds = null;

    /**
     * Direct buffer for the edit bitmap's pixels, 4 bytes each, with its mark at position 0.
     * onDrawOver and applyStyleTask share it, and the task runs on workHandler.
     */
    ByteBuffer pixelBuffer = null;

    /**
     * Resets the same state as deactivating with no style, and sets dirty so queued styling is
     * dropped.
     */
    @Override
    public void onRelease() {
        editor.setObjectSelectable(true);
        pixelBuffer = null;
        editor.setDrawMode(false);
        if (selectedView != null) {
            SelfDrawView sdv = (SelfDrawView) selectedView;
            sdv.setSelectionColors(false, 0, 0);
        }
        selectedIndex = -1;

        appliedStyle = 0;

        dirty = true;
    }

    /**
     * Returns the selected style id, or 0 when nothing or tile 0 is selected.
     */
    public int getCurrentSelStyle() {
        if (selectedIndex > 0) {
            return styleIds[selectedIndex];
        } else {
            return 0;
        }
    }


    /**
     * While true, applyStyleTask returns at once. Only setActive(true) clears it.
     */
    boolean dirty = false;
    //if already applied
    int appliedStyle = 0;
    /**
     * appliedStyle, appliedWidth and appliedHeight describe what pixelBuffer holds; lastFlag is
     * the editor version the last task was posted for. onDrawOver reuses the buffer only when all
     * of them match.
     */
    int appliedWidth = 0;
    int appliedHeight = 0;

    /**
     * Size of the bitmap the buffer was sized for, set in onDrawOver and read by the task.
     */
    int previewWidth, previewHeight;
    /**
     * Set in onDrawOver. The task copies it once at the start, so the progress indicator is shown
     * and hidden on the same path.
     */
    boolean useOpenCv = false;
    int lastFlag = -1;
    /**
     * Runs on workHandler and copies the current edit bitmap into the buffer, styles it in place,
     * records what was applied, then redraws so onDrawOver can copy the result back. Exceptions
     * are logged, and the progress indicator is still hidden afterwards.
     */
    Runnable applyStyleTask = new Runnable() {
        @Override
        public void run() {
            boolean useOpenCV = useOpenCv;
            try {
                if (dirty) {
                    return;
                }
                final int width = previewWidth;
                final int height = previewHeight;
                final ByteBuffer buffer = pixelBuffer;
                if (buffer == null) {
                    return;
                }
                // The rotated rect's edges are passed only to OpenCV.stylize.
                Rect displayRect = editor.getRotatedRect();

                if (useOpenCV) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            editor.setProgress(true);
                        }
                    });
                }

                editor.getEditBitmap(null).copyPixelsToBuffer(buffer);

                if (useOpenCV) {
                    OpenCV.stylize(buffer, width, height, displayRect.left, displayRect.top, displayRect.right, displayRect.bottom, styleIds[selectedIndex], 1);
                } else {
                    NativeUtils.applyImgStyle(buffer, width, height, styleIds[selectedIndex], 1);
                }

                appliedStyle = styleIds[selectedIndex];
                appliedWidth = width;
                appliedHeight = height;
                // The copy moved the buffer's position to the end of the pixels. Resetting to the
                // mark at 0 lets onDrawOver read from the start.
                buffer.reset();

                editor.invalidateView();
            } catch (Exception e) {
                LogUtil.logErrorThrowable("EEE", "apply style task exception", e);
            }
            if (useOpenCV) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        editor.setProgress(false);
                    }
                });
            }
        }
    };

    @Override
    public void onDrawContent(Canvas canvas) {

    }

    @Override
    public void onDrawOver(Canvas canvas) {
        // Style 0 leaves the edit bitmap untouched.
        if (styleIds[selectedIndex] == 0) return;
        Bitmap bmp = editor.getEditBitmap(null);
        int flag = editor.getVersion();

        // A new buffer is allocated only when missing or too small. A 1000x800 bitmap needs
        // 1000*800*4 = 3,200,000 bytes, and a smaller bitmap later reuses the larger buffer.
        // Marking position 0 gives every reset() its target.
        if(pixelBuffer == null || bmp.getWidth()*bmp.getHeight()*4 > pixelBuffer.capacity()) {
            pixelBuffer = ByteBuffer.allocateDirect(bmp.getWidth() * bmp.getHeight() * 4);
            pixelBuffer.mark();
        }
        try {
            previewWidth = bmp.getWidth();
            previewHeight = bmp.getHeight();
            pixelBuffer.reset();
            useOpenCv = styleIds[selectedIndex] != 1
                    && styleIds[selectedIndex] != 2;
            // Styles 1 and 2 need no library; others go on only if OpenCV loads without a
            // download.
            boolean ret = !useOpenCv || OpenCV.loadLibrary(false, false, null, FloatWindowManager.getUICreatorOf(this));
            if (ret) {
                // A cache hit means the same style, size and editor version as the finished run.
                // The styled pixels are then copied into the edit bitmap and no task is posted. On
                // a miss, the version is recorded before the task is queued.
                if (appliedStyle == styleIds[selectedIndex] && appliedWidth == previewWidth && appliedHeight == previewHeight && flag == lastFlag) {
                    pixelBuffer.reset();
                    bmp.copyPixelsFromBuffer(pixelBuffer);
                    return;
                } else {
                    lastFlag = flag;
                }

                // Dropping any queued run first keeps at most one styling task pending.
                FooApp.workHandler.removeCallbacks(applyStyleTask);
                FooApp.workHandler.post(applyStyleTask);
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "apply style exception", e);
        }
    }
    @Override
    public void attach(CropEditor editor) {
        this.editor = editor;

        recyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(FooApp.context,LinearLayoutManager.HORIZONTAL,false));

        // A fixed drawable scaled to tile size, handed to every tile together with its style id.
        this.previewBitmap = ResourceUtil.getBitmap(R.drawable.guideline_06_1);
        this.previewBitmap = ImageUtils.scale(previewBitmap, STYLE_ICON_SIZE, STYLE_ICON_SIZE);

        // With the library loaded, ids are kept only if GraphicsUtils.getStyleValue gives at most
        // OpenCV.libVersion. One pass counts them to size the array and a second copies them in
        // order; for example, if ids 5 and 6 need more, styleIds is {0,1,2,3,4}. Otherwise all
        // seven ids are offered when a download is possible, or only 0, 1 and 2.
        boolean ret = OpenCV.loadLibrary(false, false, null, FloatWindowManager.getUICreatorOf(this));
        if (ret) {
            int count = 0;
            for (int i = 0; i <  STYLE_IDS.length; i++) {
                if (OpenCV.libVersion >= GraphicsUtils.getStyleValue(STYLE_IDS[i])) {
                    count++;
                }
            }
            this.styleIds = new int[count];
            for (int i = 0, j = 0; i < STYLE_IDS.length; i++) {
                if (OpenCV.libVersion >= GraphicsUtils.getStyleValue(STYLE_IDS[i])) {
                    this.styleIds[j++] = STYLE_IDS[i];
                }
            }
        } else {
            if(OpenCV.canDownload()) {
                this.styleIds = new int[] {0,1,2 ,3 ,4 ,5 ,6};
            }  else {
                this.styleIds = new int[] {0,1,2};
            }

        }

        adapter = new RecyclerView.Adapter() {
            int padding = ViewDimens.dpToPx(1);
            int margin = ViewDimens.dpToPx(14);
            @Override
            public int getItemCount() {
                return styleIds.length;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                StyleViewHolder styleHolder = (StyleViewHolder)holder;
                // With nothing selected, position 0 is drawn selected and becomes the selection,
                // making the no-style tile the default.
                boolean selected = (selectedIndex == -1 && position == 0 ) ||  selectedIndex == position;

                styleHolder.styleView.setImage(styleIds[position], previewBitmap, padding, selected, margin);
                if (selected) {
                    selectedIndex = position;
                    selectedView = styleHolder.styleView;
                }
                // The tap handler uses this position to index styleIds.
                styleHolder.styleView.setTag(position);
                styleHolder.styleView.setOnClickListener(onStyleClickListener);
                styleHolder.styleView.invalidate();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                SelfDrawView v = new SelfDrawView(FooApp.context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(STYLE_ICON_SIZE, STYLE_ICON_SIZE);
                v.setLayoutParams(lp);

                return new StyleViewHolder(v);
            }
        };
        recyclerView.setAdapter(adapter);

    }
}
