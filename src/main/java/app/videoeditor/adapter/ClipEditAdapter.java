/*
 * Binds clip rows of a video editor list and tracks which clip is selected and which row is
 * playing a preview. Click, long click and selection callbacks go to addClip, removeClip and
 * selectClip. addClip and removeClip change only pendingClips, while row positions are looked up
 * in clips, which setItems replaces while also clearing pendingClips. bindClip compares each row's
 * item by identity with selectedItem and playingView, and wires time edits and preview starts to
 * the TrackEditListener. Subclasses add tool modules through setActive and attach.
 */
package app.videoeditor.adapter;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import editor.CropEditor;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayItem;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.videoeditor.ClipListAdapterCallback;
import com.galnono.android.galnono.videoeditor.SimpleRecyclerViewAdapter;
import com.galnono.android.galnono.videoeditor.VideoEditorClipItemView;
import com.galnono.android.widget.imgwidget.ImageEditPlugin;
import image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 裁剪剪辑/视频/音频适配器
 */
public class ClipEditAdapter implements ImageEditPlugin, ClipListAdapterCallback {
    //剪辑回调接口
    private TrackEditListener listener = null;
    //剪辑列表
    private List clips = new ArrayList<DisplayItem>();
    /**
     * Clips added through addClip, kept apart from the displayed list and emptied by setItems.
     */
    private List pendingClips = new ArrayList<DisplayItem>();
    /**
     * The single row whose preview player is running, or null.
     */
    private VideoEditorClipItemView playingView;
    private SimpleRecyclerViewAdapter recyclerAdapter;
    private DisplayItem selectedItem = null;
    /**
     * Read only in createViewHolder, so a change affects only the rows created afterwards.
     */
    private boolean showTitle = true;
    private boolean selectable = false;
    private boolean showThumbnail = false;
    /**
     * Zero means no placeholder is shown while a thumbnail loads.
     */
    private int placeholderResId = 0;
    private boolean handlesVisible = false;
    private boolean timeEditable = false;
    /**
     * A null list keeps the initial empty list, so clips is not null after construction.
     */
    public ClipEditAdapter(List files, SimpleRecyclerViewAdapter ra) {
        if (files != null) {
            this.clips = files;
        }
        this.playingView = null;
        this.recyclerAdapter = ra;
    }

    /**
     * Notifies the row of the current selection so it gets rebound. It is called before
     * selectedItem changes, so the rebind finds another selection and drops the highlight; nothing
     * happens if the item is no longer in clips.
     */
    private void refreshSelected() {
        if (this.selectedItem != null) {
            int pos = this.clips.indexOf(this.selectedItem);
            if (pos >= 0) {
                recyclerAdapter.notifyItemChanged(pos);
            }
        }
    }
    public void setPlaceholderResId(int resId) {
        this.placeholderResId = resId;
    }
    //剪辑监听器
    public void setListener(TrackEditListener l) {
        this.listener = l;
    }

    /**
     * 剪辑项是否显示速度，默认为false
     */

    public void setTimeEditable(boolean editable) {
        this.timeEditable = editable;
    }

    /**
     * 停止播放预览
     */
    public void stopPlaying() {
        stopPlayingItem(null);
    }

    /**
     * 停止播放时的回调处理
     * @param item   是否需要只针对当前剪辑项停止播放
     */
    public void stopPlayingItem(DisplayItem item) {
        // Acts only while a preview is active. A null item stops any preview, otherwise only the
        // preview of that same item; the stopped row is then refreshed and playingView cleared.
        if ((this.playingView != null) && (this.playingView.isPlayerActive())) {
            if ((item == null) || (this.playingView.getMediaItem() == item)) {
                this.playingView.releasePlayer();
                VideoEditorClipItemView view = this.playingView;
                int pos = this.clips.indexOf(view.getMediaItem());
                if (pos >= 0) {
                    recyclerAdapter.notifyItemChanged(pos);
                }
                this.playingView = null;
            }
        }
    }

    @Override
    public boolean setActive(boolean b, Runnable onClick) {
        return true;
    }

    @Override
    public void attach(CropEditor editor) {
    }

    /**
     * 数据绑定
     * @param holder  ViewHolder
     * @param data    每个Item对应的数据
     */
    @Override
    public void onBindViewHolder(final SimpleRecyclerViewAdapter.SimpleViewHolder holder, final Object data) {
        // data must be a DisplayItem, or the cast throws.
        final DisplayItem item = (DisplayItem) data;
        this.bindClip(holder, item);
    }

    @Override
    public boolean onEditTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void onDrawContent(Canvas canvas) {
    }

    @Override
    public void onDrawOver(Canvas canvas) {
    }

    @Override
    public void setItems(List items) {
        if (items != null) {
            clips = items;
        }
        pendingClips.clear();
    }

    /**
     * 创建ViewHolder
     */
    @Override
    public SimpleRecyclerViewAdapter.SimpleViewHolder createViewHolder() {
        final View _MyDynamicView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.video_editor_crop_item_view,null);
        // Title visibility is fixed when the view is created.
        _MyDynamicView.findViewById(R.id.title_layout).setVisibility(showTitle ? View.VISIBLE : View.GONE);
        return new SimpleRecyclerViewAdapter.SimpleViewHolder(_MyDynamicView);
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onItemClick(Object item) {
        this.addClip((DisplayItem) item);
    }

    @Override
    public void onItemLongClick(Object item) {
        this.removeClip((DisplayItem) item);
    }

    @Override
    public void onItemSelected(Object item) {
        this.selectClip((DisplayItem) item);
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
    }

    public void removeClip(DisplayItem clip) {
        pendingClips.remove(clip);
    }

    public void setHandlesVisible(boolean handlesVisible) {
        this.handlesVisible = handlesVisible;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setShowThumbnail(boolean showThumbnail) {
        this.showThumbnail = showThumbnail;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerAdapter;
    }

    public List getClips() {
        return clips;
    }

    public void addClip(DisplayItem clip) {
        // The old selection row is refreshed before the new clip becomes selected.
        pendingClips.add(clip);
        refreshSelected();
        this.selectedItem = clip;
    }

    public void selectClip(DisplayItem clip) {
        // Ignored unless selectable is set.
        if (!selectable) return;
        refreshSelected();
        this.selectedItem = clip;
    }

    public void bindClip(final SimpleRecyclerViewAdapter.SimpleViewHolder holder, final DisplayItem item) {
        final VideoEditorClipItemView view = (VideoEditorClipItemView) holder.view;

        // Compared by identity, so an equal but different DisplayItem is not highlighted.
        if (this.selectedItem != null && this.selectedItem == item) {
            view.setBackgroundResource(R.drawable.cb_video_editor_select);
        } else {
            view.setBackgroundResource(R.color.transparent);
        }
        // With selection enabled, clicking a row reports its item to the listener through
        // onItemRemoved.
        if (selectable) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemRemoved(item);
                    }
                }
            });
        }

        // A ready bitmap is used directly; otherwise the placeholder, if any, is shown while the
        // image loads from the file identifier. An item with neither leaves the image view as it
        // was.
        if (this.showThumbnail) {
            ImageView img = view.findViewById(R.id.thumbnail);
            img.setVisibility(View.VISIBLE);
            if (item.bitmap != null) {
                img.setImageBitmap(item.bitmap);
            } else if (item.file != null) {
                if (placeholderResId > 0) {
                    img.setImageResource(placeholderResId);
                }
                ImageLoader.displayImage(item.file.getIdentifier(), img);
            }
        }

        //重绘时，停止播放
        if ((this.playingView != null) && (this.playingView.getMediaItem() == item)) {
            this.playingView.releasePlayer();
            this.playingView = null;
        }

        view.bind(item, item.size);
        view.setSpeedVisible(timeEditable);
        //编辑项数据初始化，自动初始化当前状态下的编辑项左右position
        view.applyStartTime(item.modifyTime, false);
        view.applyEndTime(item.createTime, false);
        view.setOnTimeChangeListener(this.listener);
        // Starting a preview first releases any other row's player, so only one row plays, and
        // then reports that item to the listener as selected.
        view.setOnItemPreviewPlayingListener(new VideoEditorClipItemView.OnItemPreviewPlayingListener() {
            @Override
            public void onPreviewPlaying(VideoEditorClipItemView itemView) {
                if ((playingView != null) && (playingView != itemView)) playingView.releasePlayer();
                playingView = itemView;
                if (listener != null) {
                    listener.onItemSelected(playingView.getMediaItem());
                }
            }
        });
        // Preview is allowed only when handles are visible.
        view.setPreviewEnabled(handlesVisible);
    }
}
