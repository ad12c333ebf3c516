/*
 * Shows a single file in a preview panel half the window's height, with video autoplay on and the
 * play action bar off. The file is previewed at index 0 of a one-item list whose folder is the
 * file's parent path.
 */
package app.dialogs;

import android.content.Context;
import android.widget.FrameLayout;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.modules.fs.ui.FilePreviewUI;

import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import callback.DismissListener2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayUtil;
import app.util2.PathUtils2;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FilePreviewDialog extends StandardDialog {
    DismissListener2 dismissListener;
    FilePreviewUI previewUI;
    FileItem2 item;

    public FilePreviewDialog(Context context, String title, FileItem2 file, TaskContext host) {
        super(context, title, host);
        this.item = file;
        FilePreviewUI filePreviewUI = (FilePreviewUI) ThemeLayoutInflater.from(context).inflate(R.layout.file_preview_content, null);
        this.previewUI = filePreviewUI;
        filePreviewUI.initViews();
        int h = DisplayUtil.getWindowHeight(getDialogView().getContext());
        // h / 2 uses integer division, so a 1921 px window gives a 960 px body.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h/ 2);
        setBodyView(this.previewUI, lp);
        List arrayList = new ArrayList();
        arrayList.add(file);
        this.previewUI.autoPlayVideo = true;
        this.previewUI.showPlayActionbar = false;
        this.previewUI.showPreviewAt(0, arrayList, PathUtils2.getParentPath(file.getIdentifier()), true);
        // The internal dismiss handler is registered on the superclass, while setDismissListener
        // below only stores the caller's listener. The caller's callback therefore runs first, and
        // the preview is reset afterwards on every dismiss.
        super.setDismissListener(() -> {
            DismissListener2 el2 = dismissListener;
            if (el2 != null) {
                el2.onDismiss();
            }
            previewUI.reset2();
        });
    }

    @Override
    public void setDismissListener(DismissListener2 onDismissListener) {
        this.dismissListener = onDismissListener;
    }

}
