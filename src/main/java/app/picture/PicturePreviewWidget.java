/*
 * Content widget for pictures that stores its preview setting under picture_preview and sets the
 * pending-show flag before each navigation and item open, leaving the work to PreviewWidget.
 */
package app.picture;

import android.content.Context;

import com.galnono.android.modules.fs.ui.widget.PreviewWidget;

import app.item.ExtraItem;
import app.item.FileItem2;

/**
 * Preview widget of the picture plugin.
 */
public class PicturePreviewWidget extends PreviewWidget {
    public PicturePreviewWidget(Context context) {
        super(context);
    }

    @Override
    protected String previewSettingKey() {
        return "picture_preview";
    }

    @Override
    public void navigateTo(String path) {
        setPendingShow(true);
        super.navigateTo(path);
    }

    @Override
    public void openItem(ExtraItem item) {
        // Routes through showItem so the pending flag is set; the item must be a FileItem2.
        showItem((FileItem2) item);
    }

    /**
     * Marks the preview as pending and opens the item.
     */
    public void showItem(FileItem2 file) {
        setPendingShow(true);
        super.openItem(file);
    }
}
