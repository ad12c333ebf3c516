/*
 * Shows a horizontal strip of filter previews and tracks which filter is selected. attach must run
 * first: it stores the host, loads a sample image scaled to the item size, renders one labelled
 * thumbnail per filter index and installs the RecyclerView adapter. Each thumbnail is made by
 * running the sample through that filter's renderer with FrameGrabber and drawing the filter name
 * on a light strip at the bottom. A click selects an index, rebinds all rows to move the highlight
 * and tells the listener; getFilter builds a renderer for the selected index on demand.
 */
package com.galnono.android.galnono.videoeditor.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.imgwidget.ImageEditPlugin;

import java.util.ArrayList;

import editor.CropEditor;
import app.gl.filter.BaseFilter;
import app.media2.TextureRenderer;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import app.videoedit.FrameGrabber;

public class VideoFilterModuleLayout extends FrameLayout implements ImageEditPlugin {
    /**
     * Computed once when the class loads; used both as the thumbnail scale target and as each
     * item's view size.
     */
    private static int ITEM_SIZE = ViewDimens.dpToPx(40);
    private static int selectedColor = ResourceUtil.getColor2(R.color.white_b2);
    
    /**
     * Filled in index order starting at 0, so a row's position equals its filter index.
     */
    ArrayList<FilterItem> items = new ArrayList();
    
    private class FilterViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        public FilterViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView;
        }
    }
    
    private class FilterItem {
        public Bitmap thumbnail;
        Paint paint = new Paint();
        public FilterItem(int filterIndex) {
            this.index = filterIndex;
            renderThumbnail();
        }
        public int index;
        /**
         * Reads sourceBitmap and filterNames, so both must be set before any FilterItem is
         * created.
         */
        private void renderThumbnail() {
            thumbnail = Bitmap.createBitmap(sourceBitmap);
            TextureRenderer drawer = BaseFilter.create(index);
            FrameGrabber grabber = new FrameGrabber(thumbnail, drawer);
            thumbnail = grabber.capture();
            
            paint.setTextSize(ViewDimens.dpToPx(10));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            
            String name = filterNames[index];
            Rect bounds = new Rect();
            paint.getTextBounds(name, 0, name.length(), bounds);
            RectF bgRect = new RectF();
            int bgHeight = ViewDimens.dpToPx(14);
            bgRect.set(0, thumbnail.getHeight() - bgHeight, thumbnail.getWidth(), thumbnail.getHeight());
            paint.setColor(selectedColor);
            Canvas canvas = new Canvas(thumbnail);
            canvas.drawRect(bgRect, paint);
            paint.setColor(Color.BLACK);
            // Centres the text vertically in the strip: with a 14 px strip, 8 px tall text and
            // dpToPx(1) of 1, offset is (14 - 8 + 1) / 2 = 3, so on a 40 px thumbnail the baseline
            // lands at 40 - 7 + 3 = 36.
            int offset = (bgHeight - bounds.height() + ViewDimens.dpToPx(1)) / 2;
            canvas.drawText(name, thumbnail.getWidth()/2, thumbnail.getHeight() - bgHeight/2 + offset, paint);
            
        }
    }
    
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    CropEditor host;
    public VideoFilterModuleLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * The ImageEditPlugin callbacks are no-ops here; touch events are not consumed and nothing is
     * drawn on the editor canvas.
     */
    @Override
    public boolean setActive(boolean active, Runnable deactivatedAnim) {
        return true;
    }

    @Override
    public boolean onEditTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onDrawContent(Canvas ca) {
    }

    @Override
    public void onDrawOver(Canvas ca) {
    }

    @Override
    public void attach(CropEditor host) {
        this.host = host;
        recyclerView = findViewById(R.id.id_recyclerview);
        // The sample image must be loaded and scaled before loadFilterItems, since each item
        // copies it for its preview.
        sourceBitmap = ResourceUtil.getBitmap(R.drawable.guideline_06_1);
        sourceBitmap = ImageUtils.scale(sourceBitmap, ITEM_SIZE, ITEM_SIZE);
        loadFilterItems();
        recyclerView.setLayoutManager(new LinearLayoutManager(FooApp.context, 
                RecyclerView.HORIZONTAL, false));
       adapter = new RecyclerView.Adapter() {
            int margin = ViewDimens.dpToPx(6);
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(FooApp.context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ITEM_SIZE, ITEM_SIZE);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(lp);
                int padding = ViewDimens.dpToPx(2);
                imageView.setPadding(padding, padding, padding, padding);
                lp.topMargin = margin;
                lp.bottomMargin = margin;
                lp.leftMargin = margin;
                lp.rightMargin = margin;
                return new FilterViewHolder(imageView);
            }
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                FilterItem item = items.get(position);
                FilterViewHolder fo = (FilterViewHolder) holder;
                fo.image.setImageBitmap(item.thumbnail);
                // Highlight is decided at bind time from selectedIndex, which is why a selection
                // change rebinds every row.
                if (item.index == selectedIndex) {
                    fo.image.setBackgroundResource(R.drawable.gif_select_bg);
                } else {
                    fo.image.setBackground(null);
                }
                // The tag lets the shared click listener find which item was tapped.
                fo.image.setTag(item);
                fo.image.setOnClickListener(itemClickListener);
            }
            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        recyclerView.setAdapter(adapter);
    }
    
    private OnFilterChangedListener filterListener = null;
    
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            FilterItem item = (FilterItem) v.getTag();
            // Clicking the already selected item does nothing, so the listener only hears real
            // changes.
            if (selectedIndex != item.index) {
                selectedIndex = item.index;
                adapter.notifyDataSetChanged();
                if (filterListener != null) {
                    filterListener.onFilterChanged(selectedIndex);
                }
            }
        }
    };

    /**
     * Starts at 0, so the first filter is highlighted and returned by getFilter until the user
     * picks another.
     */
    private int selectedIndex = 0;

    private Bitmap sourceBitmap;
    private String[] filterNames = null;
    private void loadFilterItems() {
        filterNames = FooApp.context.getResources().getStringArray(R.array.video_filter_names);
        // Creates filters 0 to 5; the video_filter_names array needs at least six entries, or
        // indexing filterNames throws while rendering a thumbnail.
        for ( int i = 0; i < 6; i++) {
            FilterItem item = new FilterItem(i);
            items.add(item);
        }
    }

    
    /**
     * Returns a new renderer from BaseFilter on each call rather than a shared instance.
     */
    public TextureRenderer getFilter() {
        return BaseFilter.create(selectedIndex);
    }

    public void setOnFilterChangedListener(OnFilterChangedListener l) {
        this.filterListener = l;
    }
    
    public interface OnFilterChangedListener {
        void onFilterChanged(int filterIndex);
    }
}
