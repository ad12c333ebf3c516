package app.talretro;

import app.util2.AndroidVersion;
import android.view.View;

import app.document.DocumentRWUtil;
import app.items.Shortcut;
import app.model.FloatWindowManager;
import app.util2.PathUtils2;
import app.util2.ItemPolicy;

class ShortcutClickListener implements View.OnClickListener {
    final ExpandableHomeCard card;
    final Shortcut item;

    ShortcutClickListener(ExpandableHomeCard card, Shortcut i) {
        this.card = card;
        this.item = i;
    }

    @Override
    public void onClick(View v) {
        // On scoped-storage devices, pinnable items need full storage access. Without it, the
        // click requests access and the launch happens later from the callback.
        if (AndroidVersion.isScopedStorage() && ItemPolicy.isPinnableItem(item)) {
            if (!DocumentRWUtil.hasFullStorageAccess()) {
                DocumentRWUtil.checkSdcardAccess(new ItemPermissionCallback(this, v));
                return;
            }
        }
        card.launchItem(item, FloatWindowManager.getUICreatorOf(v));
    }
}
