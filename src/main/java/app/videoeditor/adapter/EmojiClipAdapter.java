/*
 * Clip adapter for emoji overlays that always shows titles and thumbnails, and ties an emoji
 * module's visibility and editor to the tool.
 */
package app.videoeditor.adapter;

import android.view.View;

import editor.CropEditor;
import app.util2.DisplayItem;
import com.galnono.android.galnono.videoeditor.SimpleRecyclerViewAdapter;
import com.galnono.android.widget.imgwidget.FVImageEditEmojiModule;

import java.util.List;

/**
 * 编辑视图表情
 */
public class EmojiClipAdapter extends ClipEditAdapter {
    private FVImageEditEmojiModule emojiModule;

    public EmojiClipAdapter(FVImageEditEmojiModule emojiModule, SimpleRecyclerViewAdapter ra) {
        super(null, ra);
        this.emojiModule = emojiModule;
        setShowTitle(true);
        setShowThumbnail(true);
    }

    @Override
    public boolean setActive(boolean active, Runnable onClick) {
        // The module is shown only while the tool is active.
        if (active) {
            this.emojiModule.setVisibility(View.VISIBLE);
        } else {
            this.emojiModule.setVisibility(View.GONE);
        }

        return super.setActive(active, onClick);
    }

    @Override
    public void attach(CropEditor editor) {
        this.emojiModule.attach(editor);
    }

    /**
     * Gives every clip a start of 0 and sets its end and size to time, then redraws the whole
     * list; time 5000 makes each clip span 0 to 5000. Any exception is printed and ends the loop.
     */
    public void setAllTimes(long time) {
        try {
            List items = getClips();
            if(items != null) {
                for (DisplayItem item : (List<DisplayItem>)items) {
                    item.modifyTime = 0;
                    item.createTime = time;
                    item.size = time;
                }
                getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
