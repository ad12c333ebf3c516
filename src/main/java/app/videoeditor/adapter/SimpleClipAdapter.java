/*
 * Clip adapter with thumbnails and preview handles and no tool module; leaving the tool stops any
 * playing preview before the base result is returned.
 */
package app.videoeditor.adapter;

import editor.CropEditor;
import com.galnono.android.galnono.videoeditor.SimpleRecyclerViewAdapter;

/**
 * 裁剪剪辑/视频/音频适配器
 */
public class SimpleClipAdapter extends ClipEditAdapter {

    public SimpleClipAdapter(SimpleRecyclerViewAdapter ra) {
        super(null, ra);
        setShowThumbnail(true);
        setHandlesVisible(true);
    }

    @Override
    public boolean setActive(boolean active, Runnable onClick) {
        if (!active) {
            stopPlaying();
        }
        return super.setActive(active, onClick);
    }

    @Override
    public void attach(CropEditor editor) {
    }
}
