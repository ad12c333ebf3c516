/*
 * Presents a directory-only picker over workflow storage, built on PathPickerDialog2. The create
 * button opens a name dialog that makes a folder through FooWorkflowPlugin, and the list refreshes
 * once it succeeds. show opens the start path as a WorkflowEntry in a centered full-screen window.
 * The menu button and the popup menu's bookmark, recent, copy, clipboard, note and storage
 * shortcuts are hidden.
 */
package app.workflow;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.dialogs.PathPickerDialog2;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.WorkflowEntry;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;

import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.modules.autotask.FooWorkflowPlugin;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import fileview.adapter.FileItemAdapter;

import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WorkflowFileChooser extends PathPickerDialog2 {
    View.OnClickListener newFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The title is the "new" and "folder" strings joined by the storage path separator.
            String title = ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.folder);
            final EditTextDialog dlg = new EditTextDialog(mContext, title, null, FloatWindowManager.getUICreatorOf(view));
            dlg.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = dlg.getText();
                    // Drops the first 11 characters of the current path; when what remains is "/",
                    // null is passed to createFolder instead.
                    String path = fileView.getCurrentPath2().substring(11);
                    // The dialog closes only when createFolder returns true, so a rejected name
                    // keeps it open for another try; the runnable passed in reloads the list.
                    if (FooWorkflowPlugin.createFolder(path.equalsIgnoreCase("/") ? null : path, name, FloatWindowManager.getUICreatorOf(v), new Runnable() {
                        @Override
                        public void run() {
                            fileView.refreshList(true);
                        }
                    })) {
                        dlg.dismiss();
                    }
                }
            });
            // The negative button uses the dialog's default behavior.
            dlg.setDefaultNegativeButton();
            dlg.show();
        }
    };
    public WorkflowFileChooser(Context context, String startPath, TaskContext taskContext) {
        super(context, startPath, taskContext);
    }

    @Override
    protected boolean shouldShowCreateButton() {
        return true;
    }

    @Override
    protected boolean shouldShowMenuButton() {
        return false;
    }

    @Override
    protected void setupFileView(String path) {
        super.setupFileView(path);
        // Only directories are listed, since the chooser picks a folder.
        this.fileView.setFileFilter(FileFilter.DIRECTORIES_ONLY);
        // Rows use the chooser_file_item layout. Binding casts each holder to FileViewHolder and
        // each item to FileItem2, so the adapter must only ever receive those types.
        this.fileView.getAdapter().setAdapter(new FileItemAdapter(mContext){
            @Override
            public void bindViewHolder(BaseViewHolder holder, Object data) {
                bindItem((FileViewHolder) holder, (FileItem2) data);
            }

            @Override
            public View createItemView(ViewGroup parent) {
                return ThemeLayoutInflater.from(WorkflowFileChooser.this.mContext).inflate(R.layout.chooser_file_item, parent, false);
            }

            @Override
            public void bindItem(FileViewHolder holder, FileItem2 item) {
                super.bindItem(holder, item);
            }
        });
    }

    @Override
    protected void onCreateClicked(View view) {
        // The create button reuses the new-folder listener.
        newFolderListener.onClick(view);
    }

    @Override
    public void show() {
        // The start path is opened before the window is shown, so the list begins at that folder.
        WorkflowEntry entry = new WorkflowEntry(startPath);
        fileView.openItem(entry);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        show(lp);
    }

    @Override
    public void show(android.widget.FrameLayout.LayoutParams lp, boolean showBottom, boolean allowOutTouch) {
        super.show(lp, showBottom, allowOutTouch);
        // popupMenu may still be null after super.show, hence the check.
        if (popupMenu != null) {
            popupMenu.setShowBookmarks(false);
            popupMenu.setShowRecent(false);
            popupMenu.setShowLastCopy(false);
            popupMenu.setShowClipboard(false);
            popupMenu.setShowNote(false);
            popupMenu.setShowStorage(false);
        }
    }
}
