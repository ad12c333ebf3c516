/*
 * Exposes the filter picker layout as a clip edit adapter: it shows or hides the layout when
 * activated and forwards the editor host to the layout, which holds the selection and builds the
 * filter renderer.
 */
package com.galnono.android.galnono.videoeditor.module;

import android.view.View;

import app.videoeditor.adapter.ClipEditAdapter;
import editor.CropEditor;
import app.media2.TextureRenderer;

public class VideoFilterModule extends ClipEditAdapter {
    private VideoFilterModuleLayout layout;

    public VideoFilterModule(VideoFilterModuleLayout layout) {
        // Thumbnails and drag handles are turned off because the layout draws its own filter list.
        super(null, null);
        setShowThumbnail(false);
        setHandlesVisible(false);
        this.layout = layout;
    }

    public TextureRenderer getFilter() {
        return layout.getFilter();
    }

    public void setFilterChangedListener(VideoFilterModuleLayout.OnFilterChangedListener l) {
        layout.setOnFilterChangedListener(l);
    }
    
    @Override
    public boolean setActive(boolean active, Runnable deactivatedAnim) {
        // Visibility changes before the base class handles activation, so the layout is shown even
        // if that call returns false.
        if (active) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        return super.setActive(active, deactivatedAnim);
    }

    @Override
    public void attach(CropEditor host) {
        layout.attach(host);
    }

}
