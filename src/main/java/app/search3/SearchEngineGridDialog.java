/*
 * Shows engines in a grid, with their icons or initials. setItems stores the engine list before
 * passing the labels to GridListDialog. onBindItem prefers SearchManager's icon for the engine,
 * then the engine's own icon, drawn over a gray circular background. With no icon, it shows the
 * engine's first letter in bold, colored by the engine color or a theme fallback. The "set
 * default" checkbox is shown only after setupCheckbox, and isDefaultChecked reads it.
 */
package app.search3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;

import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;

import java.util.List;

import app.util2.ResourceUtil;

import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Grid picker of engines. engines lines up by position with the label list passed to setItems.
 */
public class SearchEngineGridDialog extends GridListDialog {

    private FVCheckboxInput defaultCheckbox;
    List<SearchEngine> engines;
    public SearchEngineGridDialog(Context context, TaskContext tc) {
        super(context, tc);
    }

    @Override
    public void onBindItem(GridListDialog.ItemViewHolder h, int position) {
        super.onBindItem(h, position);
        // If engines is shorter than the label list, binding the extra positions throws
        // IndexOutOfBoundsException.
        SearchEngine engine = engines.get(position);
        Bitmap engineIcon = SearchManager.getInstance().getEngineIcon(engine);
        if (engineIcon == null) {
            engineIcon = engine.getIcon();
        }
        // The background is applied on every bind, whichever branch follows.
        h.iconView.setCircleBitmap(true, ResourceUtil.getBitmap(R.drawable.home_icon_bg_gray));
        if (engineIcon != null) {
            h.charView.setVisibility(View.INVISIBLE);
            h.iconView.setImageBitmap(engineIcon);
        } else {
            // no icon: show the first letter of the name instead
            h.iconView.setImageBitmap(null);
            h.charView.setVisibility(View.VISIBLE);
            // OR-ing keeps the view's existing paint flags while adding fake bold.
            h.charView.setPaintFlags(h.charView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            int color = engine.getColor();
            // A color of 0 means the engine has none, so the theme's icon text color is used.
            if (color == 0) {
                color = ResourceUtil.getColor2(R.color.search_engine_icon_text);
            }
            // The alpha byte is forced to opaque, e.g. 0x3366cc becomes 0xff3366cc.
            h.charView.setTextColor(0xff000000 | color);
            // An empty name would throw StringIndexOutOfBoundsException here.
            h.charView.setText(engine.getName().substring(0, 1));
        }
    }

    public void setupCheckbox() {
        // dialogView must already contain the set_default view, or the cast and the calls below
        // fail.
        defaultCheckbox = (FVCheckboxInput)dialogView.findViewById(R.id.set_default);
        defaultCheckbox.setVisibility(View.VISIBLE);
        defaultCheckbox.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
    }

    public boolean isDefaultChecked() {
        // Returns false when setupCheckbox was never called.
        return defaultCheckbox == null ? false : defaultCheckbox.isChecked();
    }

    public void setItems(List<String> items, List<SearchEngine> engines, OnItemClickListener onItemClickListener) {
        // engines is assigned first so onBindItem can read it whenever binding happens.
        this.engines = engines;
        super.setItems(items, onItemClickListener);
    }
}
