/*
 * Wraps the picture page's body in an inflated layout that holds an "add to library" checkbox, but
 * only when the four-argument constructor is asked to, and reports the checkbox state. The
 * three-argument constructor passes false, so dialogs built with it have no checkbox. The file
 * toolbar is always hidden once the file view is set up.
 */
package app.dialogs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.input.FVCheckboxInput;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class CheckboxInputDialog extends PictureViewPage {
    FVCheckboxInput checkbox = null;

    public CheckboxInputDialog(Context context, String path, TaskContext t) {
        this(context, path, false, t);
    }

    /**
     * Without the checkbox the field stays null, so this returns false.
     */
    public boolean isAddToLibChecked() {
        return checkbox == null ? false : checkbox.isChecked();
    }

    public CheckboxInputDialog(Context context, String path, boolean checkboxEnable, TaskContext t) {
        super(context, path, t);
        if (checkboxEnable) {
            // wrap the body view into a layout that adds the "add to library" checkbox
            LinearLayout layout = (LinearLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.emoji_pic_chooser_dlg, null);
            // A height of 0 with weight 1 lets the body take all space the layout's other rows
            // leave free.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            param.weight = 1;
            // A view may have only one parent, so the body must be detached before it is added to
            // the new layout.
            AndroidUtils.removeFromParent(rootView);
            // Index 0 places the body ahead of the views the inflated layout already holds.
            layout.addView(rootView, 0, param);
            rootView = layout;
            // The checkbox lives in the inflated layout, so it is looked up only after rootView
            // points at that layout.
            checkbox = (FVCheckboxInput) rootView.findViewById(R.id.emoji_pic_chooser_dlg_addtolib);
            setBodyView(rootView);
        }

    }

    @Override
    protected void setupFileView(String path) {
        super.setupFileView(path);
        setShowToolbar(false);
    }


}
