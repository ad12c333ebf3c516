/*
 * Shows a dialog for editing a file's owner, group and permission string through a
 * FilePermissionView. The user list is read on the work handler and handed back to the main
 * handler to fill the view. On confirm, the work handler applies the owner change and the
 * permission change with RootShell, each only when the value differs from the item's current one,
 * and it updates the FileItem2 fields on success. The main handler then dismisses the dialog and
 * shows a toast only when either step failed.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.modules.fs.ui.FilePermissionView;

import app.item.FileItem2;
import callback.DismissListener2;
import app.model.TaskContext;
import app.talretro.StringIds;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import java.util.TreeMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PermissionDialog {

    private FilePermissionView permissionView;
    private FileItem2 file;
    private StandardDialog dialog = null;

    /**
     * The dialog is fully built here, so setDismissListener and show can be called right after
     * construction.
     */
    public PermissionDialog(Context context, final FileItem2 item, TaskContext uiCreator) {
        this.file = item;
        permissionView = (FilePermissionView) ThemeLayoutInflater.from(context)
                .inflate(R.layout.file_permission, null);
        // RootShell.getUsers runs on the work handler, and the view is filled only from the main
        // handler, because views must be touched on the UI thread.
        FooApp.workHandler.post(new Runnable() {

            @Override
            public void run() {
                final TreeMap users = RootShell.getUsers();
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The item's subtitle, priority and access values are passed as the
                        // current permission string, user id and group id.
                        permissionView.setPermission(item.getSubtitle(), item.getPriority(), item.getAccess(), users);

                    }
                });
            }
        });

        FrameLayout fl = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(ViewDimens.dpToPx(24), 0, ViewDimens.dpToPx(24), 0);
        fl.addView(permissionView, params);

        dialog = new StandardDialog(context, ResourceUtil.getString(StringIds.permission), fl, uiCreator);
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All RootShell calls happen off the UI thread; only the dismissal and the toast
                // are posted back to the main handler.
                FooApp.workHandler.post(new Runnable() {
                    public void run() {
                        int uid = permissionView.getUserId();
                        int gid = permissionView.getGroupId();
                        String perm = permissionView.getPermission();

                        // Owner and mode are only changed when they differ from the current values
                        boolean ownerPerm = false;
                        // An unchanged uid and gid pair counts as success without any shell call;
                        // otherwise the item's index and sort order fields are updated only after
                        // setFileMode reports success.
                        if (item.getPriority() == uid && item.getAccess() == gid) {
                            ownerPerm = true;
                        } else {
                            try {
                                if (RootShell.setFileMode(item.getIdentifier(), uid, gid)) {
                                    item.setIndex(uid);
                                    item.setSortOrder(gid);
                                    ownerPerm = true;
                                }
                            } catch (Exception e) {

                            }
                        }

                        boolean permPerm = false;
                        // The stored subtitle has one leading character before the part that is
                        // compared with the view's permission string, hence substring(1). An empty
                        // subtitle always triggers setFilePerm.
                        if (!AndroidUtils.isEmpty(item.getSubtitle())
                                && item.getSubtitle().substring(1).equals(perm)) {
                            permPerm = true;
                        } else {
                            try {
                                if (RootShell.setFilePerm(item.getIdentifier(), perm)) {
                                    item.setMimeType(perm);
                                    permPerm = true;
                                }
                            } catch (Exception e) {

                            }
                        }


                        // An exception in either step leaves its flag false, so a thrown error and
                        // a false return both end in the failure toast.
                        boolean res = ownerPerm && permPerm;
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The dialog closes whatever the outcome; only the toast depends
                                // on the result.
                                dialog.dismiss();
                                if (!res)
                                    ToastUtils.show(StringIds.permission_change_failed, Toast.LENGTH_LONG);
                            }

                        });
                    }
                });
            }
        });
        dialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    public void setDismissListener(DismissListener2 listener) {
        dialog.setDismissListener(listener);
    }

    public void show() {
        dialog.show();
    }

}
