package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.view.View;

import com.galnono.android.plugin.PluginAdapter;
import com.galnono.android.plugin.PluginBase;

import app.document.DocumentRWUtil;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.util2.PathUtils2;
import app.util2.ItemPolicy;
import app.util2.StoragePermissionUtil;

/**
 * Click handler for home plugin rows; each row's tag is its PluginViewHolder. The click is dropped
 * when promptAllFilesAccess returns true. On scoped storage, quick access items wait for full
 * storage access and relaunch through a callback.
 */
class PluginClickListener implements View.OnClickListener {
    final FvMainHomeUI outer;

    PluginClickListener(FvMainHomeUI homeUI) {
        outer = homeUI;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            PluginBase.PluginItem item = ((PluginAdapter.PluginViewHolder) tag).item;
            TaskContext context = FloatWindowManager.getUICreatorOf(v);
            if (!StoragePermissionUtil.promptAllFilesAccess(context, null, null)) {
                if (AndroidVersion.isScopedStorage() && ItemPolicy.isQuickAccessItem(item)) {
                    if (!DocumentRWUtil.hasFullStorageAccess()) {
                        DocumentRWUtil.checkSdcardAccess(new PluginDataCallback(this, item, context));
                        return;
                    }
                }
                outer.onPluginClicked(item, context);
            }
        }
    }
}
