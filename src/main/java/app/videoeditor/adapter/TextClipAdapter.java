/*
 * Clip adapter for text overlays that shows the text module only while the tool is active, passes
 * the editor and text attributes to that module, and can reset every clip's time span.
 */
package app.videoeditor.adapter;

import android.view.View;

import editor.CropEditor;
import app.util2.DisplayItem;
import com.galnono.android.galnono.videoeditor.SimpleRecyclerViewAdapter;
import com.galnono.android.widget.imgwidget.FVImageEditTextModule;

import java.util.List;

/**
 * 编辑视图文字
 */
public class TextClipAdapter extends ClipEditAdapter {
    private FVImageEditTextModule textModule;

    public TextClipAdapter(FVImageEditTextModule textModule, SimpleRecyclerViewAdapter ra) {
        super(null, ra);
        this.textModule = textModule;
    }

    /**
     * The attribute value is passed unchanged to the text module.
     */
    public void setTextAttribute(int attr) {
        this.textModule.setTextAttr(attr);
    }

    @Override
    public boolean setActive(boolean active, Runnable onClick) {
        if (active) {
            this.textModule.setVisibility(View.VISIBLE);
        } else {
            this.textModule.setVisibility(View.GONE);
        }

        return super.setActive(active, onClick);
    }

    @Override
    public void attach(CropEditor editor) {
        this.textModule.attach(editor);
    }

    /**
     * Each clip gets a start of 0, and its end and size are set to time, then all rows are
     * rebound; time 3000 makes every clip span 0 to 3000. An exception stops the loop and is only
     * printed.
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
