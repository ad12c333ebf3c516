/*
 * Wraps a StandardDialog around a FilePropertyView that shows the properties of one or more file
 * items, with 24 dp side margins and a confirm button that closes it. The item list is kept in
 * files. show fills the view from it before opening, setFiles refreshes the view only while the
 * dialog is shown, and dismissing cancels the view's running tasks. showPropertyDialog is the
 * single-file entry point: it adds install and view buttons and a callback that opens linked paths
 * in the file plugin.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.modules.fs.ui.FilePropertyView;

import java.util.ArrayList;
import java.util.List;

import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.ZipEntry2;
import callback.DismissListener2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import image.ImageLoader;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FilePropertyDialog {
    List files;
    private FilePropertyView propertyView;
    TaskContext host;
    private StandardDialog dialog = null;

    /**
     * Wraps the single item in a one-element list so both constructors share init.
     */
    public FilePropertyDialog(Context context, FileItem2 file, TaskContext host2) {
        List arrayList = new ArrayList();
        arrayList.add(file);
        init(context, arrayList, host2);
    }

    public FilePropertyDialog(Context context, List list, TaskContext host2) {
        init(context, list, host2);
    }

    private void init(Context context, List list, TaskContext host2) {
        FilePropertyView filePropertyView = (FilePropertyView) ThemeLayoutInflater.from(context).inflate(R.layout.file_property, null);
        this.propertyView = filePropertyView;
        filePropertyView.findViews();
        this.host = host2;
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams lLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // 24 dp converted to pixels is used as both the left and the right margin.
        int i = ViewDimens.dpToPx( 24);
        lLayoutParams.setMargins(i, 0, i, 0);
        frameLayout.addView(this.propertyView, lLayoutParams);
        this.dialog = new StandardDialog(context, ResourceUtil.getString(StringIds.property), frameLayout, host2);
        this.dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilePropertyDialog.this.dialog.dismiss();
            }
        });
        this.dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Stops any work the property view started while open.
                FilePropertyDialog.this.propertyView.cancelTasks();
            }
        });
        setFiles(list);
    }

    public static void showPropertyDialog(Context context, FileItem2 file, TaskContext host) {
        FilePropertyDialog dialog = new FilePropertyDialog(context, file, host);
        // Installable mode is always used here, so the first file gets the install and archive
        // view buttons.
        dialog.setupButtons(true);
        dialog.setCallback(new FilePropertyView.PropertyViewCallbackAdapter() {
            @Override
            public void onOpenPath(String path, String posFile) {
                // Closes the dialog before opening the path in the file plugin; posFile, when
                // present, is passed as url_pos_file.
                dialog.dismiss();
                TypedMap params = new TypedMap();
                params.putValue("url", path);
                if (posFile != null) {
                    params.putValue("url_pos_file", posFile);
                }
                FooApp.WebWidgetHelper.openPlugin("file", params);
            }

            @Override
            public boolean isLinkable(String str) {
                return true;
            }

            @Override
            public boolean canEdit(FileItem2 fileItem) {
                return false;
            }

            @Override
            public void onEdit(FileItem2 fileItem) {
            }

            @Override
            public void onTagsChanged(FileItem2 fileItem) {
            }
        });
        dialog.show();
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    public List getFiles() {
        return this.files;
    }

    public boolean isShowing() {
        return this.dialog.isShown();
    }

    /**
     * Reads files.get(0), so the list must hold at least one item; init has already stored it
     * through setFiles before this can be called.
     */
    public void setupButtons(boolean installable) {
        if (installable) {
            this.dialog.setPositiveButton(StringIds.menu_install, new InstallClickListener(this));
            this.dialog.setNegativeButton(StringIds.action_view, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FilePropertyDialog.this.dismiss();
                    TypedMap params = new TypedMap();
                    // The view button opens the first file as an archive in the zipfile plugin.
                    params.putValue("url", ZipEntry2.toZipUri(((FileItem2) files.get(0)).getIdentifier()));
                    FooApp.WebWidgetHelper.openPlugin("zipfile", params);
                }
            });
            // The title text is dropped and the title icon shows the file's image; a width of -1
            // is MATCH_PARENT, so the icon spans the title row.
            dialog.setTitle(null);
            ImageView titleActionIcon = dialog.getTitleActionIcon();
            AndroidUtils.setVisibilitySafe(titleActionIcon, View.VISIBLE);
            ImageLoader.displayImage(((FileItem2) files.get(0)).getIdentifier(), titleActionIcon);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleActionIcon.getLayoutParams();
            layoutParams.width = -1;
            titleActionIcon.setLayoutParams(layoutParams);
        }
    }

    public void setFiles(List list) {
        this.files = list;
        // Before the dialog is shown, only the list is stored; show fills the view later.
        if (this.dialog.isShown()) {
            try {
                this.propertyView.showProperties(list, false);
            } catch (Exception e) {
            }
        }
    }

    public void setCallback(FilePropertyView.PropertyViewCallback callback) {
        try {
            this.propertyView.setPropertyViewCallback(callback);
        } catch (Exception e) {
        }
    }

    public void show() {
        try {
            // An exception while filling the view is discarded, so the dialog still opens.
            this.propertyView.showProperties(this.files, false);
        } catch (Exception e) {
        }
        this.dialog.show();
    }
}
