/*
 * Edits a file's permission bits and its owner and group ids. setPermission needs the inflated
 * layout: it fills twelve checkboxes from a permission string through StoragePermissionUtil and
 * shows the owner and group entries from an id-keyed map. It also wires each label to a
 * single-choice dialog listing that map. getPermission, getUserId and getGroupId read back the
 * edited state.
 */
package com.galnono.android.modules.fs.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.StoragePermissionUtil;

import app.model.FloatWindowManager;

import app.talretro.StringIds;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FilePermissionView extends ScrollView {
    /**
     * Three entries per class (owner, group, other) in read, write, execute order, then the two
     * set-id boxes and sticky. setPermission and getPermission both index into this, and the flags
     * handed to toPermissionString follow the same order.
     */
    private int[] checkboxIds = {
            R.id.owner_read_checkbox, R.id.owner_write_checkbox, R.id.owner_execute_checkbox,
            R.id.group_read_checkbox, R.id.group_write_checkbox, R.id.group_execute_checkbox,
            R.id.other_read_checkbox, R.id.other_write_checkbox, R.id.other_execute_checkbox,
            R.id.suid_checkbox, R.id.guid_checkbox, R.id.sticky_checkbox
    };

    private int originalOwnerId, originalGroupId;
    /**
     * Start from the passed ids and change only when an entry is picked in the owner or group
     * dialog.
     */
    private int ownerId, groupId;
    /**
     * Assigned at the end of setPermission; the click handlers read it when tapped, by which time
     * it is set.
     */
    TreeMap permissionOptions;

    public FilePermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPermission(String permission, int userId, int groupId, final TreeMap permissions) {
        this.originalOwnerId = userId;
        this.originalGroupId = groupId;
        this.ownerId = userId;
        this.groupId = groupId;

        // i picks the class, and 3 * i, 3 * i + 1 and 3 * i + 2 are its read, write and execute
        // boxes; e.g. i = 1 uses indices 3, 4 and 5 for group.
        for (int i = 0 ; i < 3; i++) {
            ((CheckBox)findViewById(checkboxIds[3 * i])).setChecked(StoragePermissionUtil.isReadable(permission, i));
            ((CheckBox)findViewById(checkboxIds[3 * i + 1])).setChecked(StoragePermissionUtil.isWritable(permission, i));
            ((CheckBox)findViewById(checkboxIds[3 * i + 2])).setChecked(StoragePermissionUtil.isExecutable(permission, i));
        }

        ((CheckBox)findViewById(checkboxIds[9])).setChecked(StoragePermissionUtil.isOwnerSetId(permission));
        ((CheckBox)findViewById(checkboxIds[10])).setChecked(StoragePermissionUtil.isGroupSetId(permission));
        ((CheckBox)findViewById(checkboxIds[11])).setChecked(StoragePermissionUtil.isOtherSticky(permission));

        TextView textView = (TextView)findViewById(R.id.file_permission_owner);
        // With no entry for userId, the label keeps its text from the layout.
        RootShell.RootUser user = (RootShell.RootUser)permissions.get(userId);
        if (user != null) {
            textView.setText(user.name);
        }
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists every entry in ascending key order, since the map is a TreeMap, and
                // preselects the one whose key equals ownerId, or the first entry if none matches.
                final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringIds.permission_owner), FloatWindowManager.getUICreatorOf(FilePermissionView.this));
                final ArrayList nameList = new ArrayList();
                Set keys = permissionOptions.keySet();

                int index = 0; int selectedPos = 0;
                for (final Integer k : ((Set<Integer>)keys)) {
                    nameList.add(((RootShell.RootUser)permissionOptions.get(k)).name);
                    if (k == ownerId) {
                        selectedPos = index;
                    }
                    index ++;
                }

                dialog.setSingleChoiceItems(nameList, selectedPos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();

                        // Maps the chosen index back to a key by walking the same key set in the
                        // same order; e.g. which = 2 selects the third smallest key.
                        int i = 0;
                        for (final Integer k : ((Set<Integer>)keys)) {
                            if (i == which) {
                                ownerId = k;
                            }
                            i ++;
                        }
                        ((TextView)findViewById(R.id.file_permission_owner)).setText((CharSequence)nameList.get(which));
                    }
                });
                dialog.show();
            }
        });

        TextView textView2 = (TextView)findViewById(R.id.file_permission_group);
        // The group label and the group dialog show each entry's password field rather than its
        // name.
        RootShell.RootUser user2 = (RootShell.RootUser)permissions.get(groupId);
        if (user2 != null) {
            textView2.setText(user2.password);
        }
        textView2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringIds.permission_group), FloatWindowManager.getUICreatorOf(FilePermissionView.this));
                final ArrayList nameList = new ArrayList();
                Set keys = permissionOptions.keySet();

                int index = 0; int selectedPos = 0;
                for (final Integer k : ((Set<Integer>)keys)) {
                    // Same ordering and preselection as the owner dialog, matched against groupId.
                    nameList.add(((RootShell.RootUser)permissionOptions.get(k)).password);
                    if (k == groupId) {
                        selectedPos = index;
                    }
                    index ++;
                }

                dialog.setSingleChoiceItems(nameList, selectedPos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();

                        // Same index-to-key walk as for the owner, storing the result in groupId.
                        int i = 0;
                        for (final Integer k : ((Set<Integer>)keys)) {
                            if (i == which) {
                                FilePermissionView.this.groupId = k;
                            }
                            i ++;
                        }
                        ((TextView)findViewById(R.id.file_permission_group)).setText((CharSequence)nameList.get(which));
                    }
                });
                dialog.show();

            }
        });

        this.permissionOptions = permissions;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getPermission() {
        // Reads all twelve boxes in checkboxIds order into flags, then converts them into a
        // permission string.
        boolean[] flags = new boolean[12];
        for (int i = 0; i < 12; i++) {
            if (((CheckBox)findViewById(checkboxIds[i])).isChecked()) {
                flags[i] = true;
            } else
                flags[i] = false;
        }

        return StoragePermissionUtil.toPermissionString(flags);
    }

    public int getUserId() {
        return ownerId;
    }
}
